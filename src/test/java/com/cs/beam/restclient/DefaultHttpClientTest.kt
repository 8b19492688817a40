/*
 * Drives the client bean against a local MockWebServer. Each test queues canned responses and
 * calls DefaultHttpClient. It then reads back what the server received and what the TaskContext
 * logged. Requests are taken back in the order they were sent, so each enqueue must come before
 * its call and each takeRequest after it.
 */
package com.cs.beam.restclient

import com.cs.beam.context.TaskContext
import com.cs.beam.core.constants.FileDownloadException
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.client.MultipartBodyBuilder

/**
 * DefaultHttpClient as the application creates it in basic mode, with MockWebServer as the
 * outside API.
 */
@SpringBootTest
class DefaultHttpClientTest {
    @Autowired
    private lateinit var client: DefaultHttpClient

    @Value("\${basic.auth.username}")
    private lateinit var username: String

    @Value("\${basic.auth.password}")
    private lateinit var password: String

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server. Calling
     * url() starts it on first use, and stopServer closes it afterwards.
     */
    private val server = MockWebServer()

    @AfterEach
    fun stopServer() = server.shutdown()

    @Test
    fun `REST calls send method, body, headers and basic auth, and log each call`() = runBlocking {
        val context = TaskContext()
        val url = server.url("/api/items").toString()
        val headers = HttpHeaders().apply { set("X-Trace", "trace-1") }
        val body = """{"id":1}"""
        // GET is last and sends no body, so its expected request body and its logged request are
        // both empty strings.
        val methods = listOf(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.GET)
        for (method in methods) {
            server.enqueue(MockResponse().setResponseCode(201).setBody("done ${method.name()}"))
            val response = when (method) {
                HttpMethod.POST -> client.postAPI(context, url, body, headers)
                HttpMethod.PUT -> client.putAPI(context, url, body, headers)
                HttpMethod.PATCH -> client.patchAPI(context, url, body, headers)
                else -> client.getAPI(context, url, headers)
            }
            val request = server.takeRequest()
            assertEquals(method.name(), request.method)
            assertEquals(if (method == HttpMethod.GET) "" else body, request.body.readUtf8())
            assertEquals("trace-1", request.getHeader("X-Trace"))
            // The expected value follows the basic scheme: the word Basic, then the Base64 of the
            // configured username:password.
            assertEquals("Basic " + HttpHeaders.encodeBasicAuth(username, password, null), request.getHeader("Authorization"))
            assertEquals(APIResponse(HttpStatus.CREATED, "done ${method.name()}"), response)
        }
        // There is one log per call, in call order, and each records its method name, the full
        // URL, the sent body and the response body.
        assertEquals(methods.map { it.name() }, context.logs.map { it.requestType })
        context.logs.forEachIndexed { i, log ->
            assertEquals(url, log.url)
            assertEquals(if (methods[i] == HttpMethod.GET) "" else body, log.request)
            assertEquals("done ${methods[i].name()}", log.response)
        }
    }

    @Test
    fun `an error status comes back as a response with the error body`() = runBlocking {
        val context = TaskContext()
        // A 404 is not thrown; the client returns the status with the error body and logs that
        // body as the response.
        server.enqueue(MockResponse().setResponseCode(404).setBody("no such item"))
        val response = client.getAPI(context, server.url("/api/items/9").toString(), HttpHeaders())
        assertEquals(APIResponse(HttpStatus.NOT_FOUND, "no such item"), response)
        assertEquals("no such item", context.logs.single().response)
    }

    @Test
    fun `postMultiPartFile sends the caller's parts as multipart form data`() = runBlocking {
        val parts = MultipartBodyBuilder().apply {
            part("file", "file content".toByteArray()).filename("report.txt")
            part("kind", "report")
        }.build()
        server.enqueue(MockResponse().setBody("stored"))
        // A null context is accepted here; the test checks only the request and the 200 that
        // MockResponse sends by default.
        val response = client.postMultiPartFile(null, server.url("/upload").toString(), parts, HttpHeaders())
        val request = server.takeRequest()
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val sent = request.body.readUtf8()
        // The part headers must carry the part name and file name given to the builder.
        assertTrue(sent.contains("name=\"file\"; filename=\"report.txt\"") && sent.contains("file content"))
        assertTrue(sent.contains("name=\"kind\"") && sent.contains("report"))
        assertEquals(APIResponse(HttpStatus.OK, "stored"), response)
    }

    @Test
    fun `downloadFile writes the served bytes under the given name, and a failure throws`() = runBlocking {
        val context = TaskContext()
        val url = server.url("/files/report").toString()
        // The first body is longer than the second. Reading back exactly "new copy" shows that the
        // second download replaced the file rather than writing over its start.
        server.enqueue(MockResponse().setBody("an older and longer copy"))
        server.enqueue(MockResponse().setBody("new copy"))
        client.downloadFile(context, url, "beam-download-test.txt")
        val path = client.downloadFile(context, url, "beam-download-test.txt")
        assertEquals(Paths.get(System.getProperty("java.io.tmpdir"), "beam-download-test.txt"), path)
        assertEquals("new copy", Files.readString(path))
        // The download log records the file name as its response, not the file's content.
        assertEquals("beam-download-test.txt", context.logs.last().response)

        server.enqueue(MockResponse().setResponseCode(500))
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking; a 500
        // must surface as FileDownloadException.
        assertThrows<FileDownloadException> { runBlocking { client.downloadFile(context, url, "beam-failed.txt") } }
        // assertThrows returns the exception, so ending with Unit makes the test return Unit,
        // which JUnit needs in order to run it.
        Unit
    }
}
