/*
 * Runs the service with the oauth2 profile and checks both directions. Incoming requests to
 * protected paths need a JWT. Outgoing calls from DefaultHttpClient first fetch a
 * client-credentials token from MockWebServer and then carry it. One server plays both the token
 * endpoint and the called API, so the client test queues the token response before the API
 * response.
 */
package com.cs.beam.restclient

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.autoconfigure.web.reactive.AutoConfigureWebTestClient
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpHeaders
import org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockJwt
import org.springframework.test.context.ActiveProfiles
import org.springframework.test.context.DynamicPropertyRegistry
import org.springframework.test.context.DynamicPropertySource
import org.springframework.test.web.reactive.server.WebTestClient

/**
 * The service with the oauth2 profile: bearer JWTs for its endpoints and client credentials of
 * registration beam for DefaultHttpClient, with MockWebServer as the sign-in service.
 */
@SpringBootTest
@AutoConfigureWebTestClient
@ActiveProfiles("oauth2")
class WebSecurityOAuthConfigTest {
    companion object {
        /**
         * The server lives in the companion so it exists before the context starts and the token
         * URI can point at it. All tests share it, and it is shut down once after them.
         */
        private val server = MockWebServer()

        @JvmStatic
        @DynamicPropertySource
        fun tokenUri(registry: DynamicPropertyRegistry) {
            // The supplier is read when the context is built, and server.url starts the server, so
            // the token URI names a live port.
            registry.add("spring.security.oauth2.client.provider.beam.token-uri") { server.url("/token").toString() }
        }

        @JvmStatic
        @AfterAll
        fun stopServer() = server.shutdown()
    }

    /**
     * AutoConfigureWebTestClient binds this client to the application without a server port.
     */
    @Autowired
    private lateinit var webTestClient: WebTestClient

    @Autowired
    private lateinit var client: DefaultHttpClient

    @Value("\${spring.security.oauth2.client.registration.beam.client-id}")
    private lateinit var clientId: String

    @Value("\${spring.security.oauth2.client.registration.beam.client-secret}")
    private lateinit var clientSecret: String

    @Test
    fun `the health check is open and other paths need a JWT`() {
        webTestClient.get().uri("/api/v1/healthCheck").exchange().expectStatus().isOk
        webTestClient.get().uri("/api/v1/tasks").exchange().expectStatus().isUnauthorized
        // No handler answers this path, so 404 means the request passed security.
        webTestClient.mutateWith(mockJwt()).get().uri("/api/v1/tasks").exchange().expectStatus().isNotFound
    }

    @Test
    fun `DefaultHttpClient sends the client-credentials token as a bearer token`() = runBlocking {
        server.enqueue(
            MockResponse().setHeader("Content-Type", "application/json")
                .setBody("""{"access_token":"token-1","token_type":"Bearer","expires_in":300}""")
        )
        server.enqueue(MockResponse().setBody("ok"))
        client.getAPI(null, server.url("/api/items").toString(), HttpHeaders())

        // The token request comes first and the API request second, matching the order of the two
        // queued responses.
        val tokenRequest = server.takeRequest()
        assertEquals("/token", tokenRequest.path)
        // The client authenticates to the token endpoint with its id and secret as HTTP basic.
        assertEquals("Basic " + HttpHeaders.encodeBasicAuth(clientId, clientSecret, null), tokenRequest.getHeader("Authorization"))
        assertTrue(tokenRequest.body.readUtf8().contains("grant_type=client_credentials"))
        val apiRequest = server.takeRequest()
        assertEquals("/api/items", apiRequest.path)
        assertEquals("Bearer token-1", apiRequest.getHeader("Authorization"))
    }
}
