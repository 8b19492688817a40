/*
 * Secures the app as an OAuth2 resource server when enable.oauth2 is exactly true, as the
 * counterpart of the Basic-auth setup; if the property is absent, neither configuration loads.
 * Requests must carry a JWT bearer token, which is validated with Spring's default JWT settings,
 * except on the open health-check path.
 */
package com.cs.beam.restclient

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer
import org.springframework.security.config.web.server.ServerHttpSecurity
import org.springframework.security.web.server.SecurityWebFilterChain

@Configuration
@ConditionalOnProperty(
    value = ["enable.oauth2"],
    havingValue = "true"
)
class WebSecurityOAuthConfig {

    @Bean
    @ConditionalOnProperty(
        value = ["enable.oauth2"],
        havingValue = "true"
    )
    fun springSecurityFilterChain(http: ServerHttpSecurity): SecurityWebFilterChain {
        http
            .authorizeExchange {
                it
                    .pathMatchers("/api/v1/healthCheck").permitAll()
                    .anyExchange().authenticated()
            }
            .oauth2ResourceServer {
                it.jwt(Customizer.withDefaults())
            }
        return http.build()
    }
}
