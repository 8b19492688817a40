/*
 * Secures the reactive web app with HTTP Basic authentication against one in-memory user, but only
 * when enable.oauth2 is exactly false. Spring builds the filter chain bean, which lets the
 * health-check path through without credentials and requires authentication on every other
 * exchange. The user-details bean supplies the single account that Basic credentials are checked
 * against, built from basic.auth.username and basic.auth.password.
 */
package com.cs.beam.restclient

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.web.server.ServerHttpSecurity
import org.springframework.security.core.userdetails.MapReactiveUserDetailsService
import org.springframework.security.web.server.SecurityWebFilterChain

@Configuration
@ConditionalOnProperty(
    value = ["enable.oauth2"],
    havingValue = "false"
)
class WebSecurityBasicAuthConfig(
    @Value("\${basic.auth.username}") private var username: String,
    @Value("\${basic.auth.password}") private var password: String) {

    private val logger = LoggerFactory.getLogger(WebSecurityBasicAuthConfig::class.java)
    @Bean
    @ConditionalOnProperty(
        value = ["enable.oauth2"],
        havingValue = "false"
    )
    fun securityWebFilterChain(http: ServerHttpSecurity): SecurityWebFilterChain? {
        logger.info("in securityWebFilterChain")
        // CSRF checks are turned off, so state-changing requests do not have to carry a CSRF
        // token.
        return http
            .csrf{it.disable()}
            .authorizeExchange {
                it
                    .pathMatchers("/api/v1/healthCheck").permitAll()
                    .anyExchange().authenticated()
            }
            .httpBasic(Customizer.withDefaults())
            .build()
    }

    @Bean
    fun userDetailsService(): MapReactiveUserDetailsService? {
        logger.info("in userDetailsService")
        // "{noop}" tells Spring the configured password is not encoded
        val user = org.springframework.security.core.userdetails.User
            .builder()
            .username(username)
            .password("{noop}$password")
            .roles("USER")
            .build()
        logger.info("return from userDetailsService")
        // The map holds only this one user, so any other username fails authentication.
        return MapReactiveUserDetailsService(user)
    }
}
