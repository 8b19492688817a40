package com.cs.beam

import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Answers the health check that both security configurations leave open.
 */
@RestController
class HealthCheckController {

    /**
     * The security tests expect this exact path open without sign-in.
     */
    @GetMapping("/api/v1/healthCheck")
    fun healthCheck(): String = "OK"
}
