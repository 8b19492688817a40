/*
 * Checks the running service's security over HTTP on a random port. Requests without credentials
 * or with a wrong password get 401, the configured user gets through, and the health check needs
 * nothing.
 */
package com.cs.beam.restclient

import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.reactive.server.expectBody

/**
 * The started service in basic mode, called through its port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebSecurityBasicAuthConfigTest {
    /**
     * Spring Boot binds this client to the random port the server started on.
     */
    @Autowired
    private lateinit var webTestClient: WebTestClient

    @Value("\${basic.auth.username}")
    private lateinit var username: String

    @Value("\${basic.auth.password}")
    private lateinit var password: String

    @Test
    fun `the health check is open and other paths need the configured user`() {
        webTestClient.get().uri("/api/v1/healthCheck").exchange()
            .expectStatus().isOk
            .expectBody<String>().isEqualTo("OK")
        webTestClient.get().uri("/api/v1/tasks").exchange().expectStatus().isUnauthorized
        webTestClient.get().uri("/api/v1/tasks").headers { it.setBasicAuth(username, "wrong") }.exchange()
            .expectStatus().isUnauthorized
        // No handler answers this path, so 404 means the request passed security.
        webTestClient.get().uri("/api/v1/tasks").headers { it.setBasicAuth(username, password) }.exchange()
            .expectStatus().isNotFound
    }

    @Test
    fun `a POST with the configured user needs no CSRF token`() {
        // Where CSRF protection is on, a POST without a token is refused with 403, so a 404 shows
        // that this one passed security.
        webTestClient.post().uri("/api/v1/tasks").headers { it.setBasicAuth(username, password) }.exchange()
            .expectStatus().isNotFound
    }
}
