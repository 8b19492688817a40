package com.cs.beam

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * Starts the service; the component scan from here finds the REST client and both security
 * configurations.
 */
@SpringBootApplication
class BeamApplication

/**
 * Passing args on lets --name=value flags override application properties.
 */
fun main(args: Array<String>) {
    runApplication<BeamApplication>(*args)
}
