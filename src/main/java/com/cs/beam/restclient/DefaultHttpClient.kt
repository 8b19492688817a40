/*
 * Sends HTTP calls to outside services and downloads files to the temp directory, using two
 * WebClients built once at construction. API calls authenticate either with an OAuth2
 * client-credentials token or with basic auth, chosen by a flag. Each public call method passes
 * its body, headers and method to executeAPI. executeAPI retries certain server errors, turns
 * error responses into an APIResponse instead of throwing, and fills an optional LogsEntity that
 * is appended to the TaskContext in every case. downloadFile streams a GET response body into a
 * file and wraps any failure in FileDownloadException.
 */
package com.cs.beam.restclient

import com.cs.beam.context.TaskContext
import com.cs.beam.core.constants.FileDownloadException
import com.cs.beam.core.constants.ServiceException
import com.cs.beam.db.common.LogsEntity
import io.netty.channel.ChannelOption
import io.netty.handler.timeout.ReadTimeoutHandler
import java.net.URI
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.reactor.awaitSingle
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.MediaType
import org.springframework.http.client.reactive.ReactorClientHttpConnector
import org.springframework.http.codec.ClientCodecConfigurer
import org.springframework.security.oauth2.client.AuthorizedClientServiceReactiveOAuth2AuthorizedClientManager
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientProviderBuilder
import org.springframework.security.oauth2.client.ReactiveOAuth2AuthorizedClientService
import org.springframework.security.oauth2.client.registration.ReactiveClientRegistrationRepository
import org.springframework.security.oauth2.client.web.reactive.function.client.ServerOAuth2AuthorizedClientExchangeFilterFunction
import org.springframework.stereotype.Component
import org.springframework.util.MultiValueMap
import org.springframework.web.reactive.function.BodyInserters
import org.springframework.web.reactive.function.client.ExchangeFilterFunctions
import org.springframework.web.reactive.function.client.ExchangeStrategies
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.WebClientResponseException
import reactor.core.publisher.Mono
import reactor.netty.Connection
import reactor.netty.http.client.HttpClient
import reactor.netty.resources.ConnectionProvider
import reactor.util.retry.Retry
import reactor.util.retry.RetryBackoffSpec

/**
 * The username and password are used only when enableOAuth2 is false. The two nullable OAuth2
 * collaborators are only passed on to the authorized client manager when it is true.
 */
@Component
class DefaultHttpClient(
    clientRegistrationRepository: ReactiveClientRegistrationRepository?,
    authorizedClientService: ReactiveOAuth2AuthorizedClientService?,
    @Value("\${basic.auth.username}")
    private var username: String,
    @Value("\${basic.auth.password}")
    private var password: String,
    @Value("\${service.apiTimeout}")
    private val apiTimeout: Long,
    @Value("\${service.enableLogs}")
    private val isLogsEnabled: Boolean,
    @Value("\${enable.oauth2}")
    private val enableOAuth2: Boolean
) {
    private val logger = LoggerFactory.getLogger(DefaultHttpClient::class.java)
    /**
     * Both clients are lateinit because they are assigned in init, which runs after logger and the
     * constructor properties it reads have been initialised.
     */
    private lateinit var apiWebClient: WebClient
    private lateinit var fileDownloadWebClient: WebClient

    init {
        logger.debug("Logs Enabled = {}", isLogsEnabled)
        logger.debug("Connection, Read and Write timeout is $apiTimeout seconds")
        apiWebClient = createApiWebClient(clientRegistrationRepository, authorizedClientService)
        fileDownloadWebClient = createFileDownloadWebClient()
        logger.info("API WebClient created successfully")
    }

    private fun createApiWebClient(
        clientRegistrationRepository: ReactiveClientRegistrationRepository?,
        authorizedClientService: ReactiveOAuth2AuthorizedClientService?
    ): WebClient {
        // API calls share a pool of at most 512 connections, separate from the 128-connection
        // download pool, so slow downloads cannot exhaust the API pool.
        val apiProvider = createConnectionProvider("API_Provider", 512)
        val apiHttpClient = createHttpClient(apiProvider, apiTimeout)

        val webClientBuilder = WebClient.builder()
        if (enableOAuth2) {
            val authorizedClientManager =
                createAuthorizedClientManager(clientRegistrationRepository, authorizedClientService)
            val oauth2Client = ServerOAuth2AuthorizedClientExchangeFilterFunction(authorizedClientManager)
            // Every request through this filter obtains its token from the client registration
            // "beam", which the ReactiveClientRegistrationRepository must therefore contain.
            oauth2Client.setDefaultClientRegistrationId("beam")
            webClientBuilder.filter(oauth2Client)
        } else {
            webClientBuilder.filter(ExchangeFilterFunctions.basicAuthentication(username, password))
        }
        return webClientBuilder.clientConnector(ReactorClientHttpConnector(apiHttpClient)).build()
    }

    private fun createFileDownloadWebClient(): WebClient {
        val downloadProvider = createConnectionProvider("Download_Provider", 128)
        // Downloads use a fixed 20-second read timeout regardless of apiTimeout, which gives a
        // 25-second response timeout in createHttpClient.
        val fileDownloadHttpClient = createHttpClient(downloadProvider, 20L)
        val exchangeStrategies = ExchangeStrategies.builder()
            .codecs { configurer: ClientCodecConfigurer ->
                configurer.defaultCodecs().maxInMemorySize(50 * 1024 * 1024)
            }
            .build()
        return WebClient.builder()
            .exchangeStrategies(exchangeStrategies)
            .clientConnector(ReactorClientHttpConnector(fileDownloadHttpClient))
            .defaultHeader("Content-Type", MediaType.TEXT_XML.toString())
            .build()
    }

    private fun createConnectionProvider(
        name: String,
        maxConnections: Int
    ): ConnectionProvider {
        // Waiting callers give up after 30 seconds. Connections idle for more than 2 seconds are
        // closed, and none is kept beyond 5 seconds of life; expired ones are swept every 5
        // seconds. lifo() hands out the most recently released connection first.
        return ConnectionProvider.builder(name)
            .maxConnections(maxConnections)
            .pendingAcquireTimeout(Duration.ofSeconds(30))
            .maxIdleTime(Duration.ofSeconds(2))
            .maxLifeTime(Duration.ofSeconds(5))
            .evictInBackground(Duration.ofSeconds(5))
            .lifo()
            .build()
    }

    private fun createHttpClient(
        provider: ConnectionProvider,
        timeout: Long
    ): HttpClient {
        // Three timeouts apply. Connecting may take up to 20,000 ms. The ReadTimeoutHandler fires
        // after timeout seconds without incoming data. The whole response must arrive within
        // timeout + 5 seconds; for example, apiTimeout = 30 gives 30 s and 35 s.
        return HttpClient.create(provider)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 20000)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .doOnConnected(connectionConfigurer(timeout))
            .responseTimeout(Duration.ofSeconds(timeout + 5))
    }

    private fun connectionConfigurer(timeout: Long): (Connection) -> Unit {
        // The returned lambda runs for each newly connected channel and appends a
        // ReadTimeoutHandler at the end of its pipeline, so every pooled connection gets its own
        // handler.
        return { connection ->
            connection.addHandlerLast(ReadTimeoutHandler(timeout, TimeUnit.SECONDS))
        }
    }

    private fun createAuthorizedClientManager(
        clientRegistrationRepository: ReactiveClientRegistrationRepository?,
        authorizedClientService: ReactiveOAuth2AuthorizedClientService?
    ): AuthorizedClientServiceReactiveOAuth2AuthorizedClientManager {
        // Only the client-credentials grant is enabled, so tokens are fetched without a user. They
        // are kept in the ReactiveOAuth2AuthorizedClientService and renewed by the provider when
        // expired.
        val authorizedClientProvider = ReactiveOAuth2AuthorizedClientProviderBuilder.builder()
            .clientCredentials()
            .build()
        return AuthorizedClientServiceReactiveOAuth2AuthorizedClientManager(
            clientRegistrationRepository, authorizedClientService
        ).apply {
            setAuthorizedClientProvider(authorizedClientProvider)
        }
    }

    suspend fun postAPI(
        taskContext: TaskContext?,
        url: String,
        body: String,
        headers: HttpHeaders
    ): APIResponse {
        return executeAPI(taskContext, url, body, headers, HttpMethod.POST, false)
    }

    suspend fun postMultiPartFile(
        taskContext: TaskContext?,
        url: String,
        multipartBody: MultiValueMap<String, HttpEntity<*>>,
        headers: HttpHeaders
    ): APIResponse {
        // Passing isMultipart = true is what makes executeAPI cast the body to a multipart map;
        // the string-body methods pass false.
        return executeAPI(taskContext, url, multipartBody, headers, HttpMethod.POST, true)
    }

    suspend fun putAPI(
        taskContext: TaskContext?,
        url: String,
        body: String,
        headers: HttpHeaders
    ): APIResponse {
        return executeAPI(taskContext, url, body, headers, HttpMethod.PUT, false)
    }

    suspend fun patchAPI(
        taskContext: TaskContext?,
        url: String,
        body: String,
        headers: HttpHeaders
    ): APIResponse {
        return executeAPI(taskContext, url, body, headers, HttpMethod.PATCH, false)
    }

    suspend fun getAPI(
        taskContext: TaskContext?,
        url: String,
        headers: HttpHeaders
    ): APIResponse {
        // The empty string only fills the body parameter; executeAPI sends no body for GET.
        return executeAPI(taskContext, url, "", headers, HttpMethod.GET, false)
    }

    private suspend fun executeAPI(
        taskContext: TaskContext?,
        url: String,
        body: Any,
        headers: HttpHeaders,
        method: HttpMethod,
        isMultipart: Boolean
    ): APIResponse {
        logger.info("Executing {} request to URL = {}, Body = {}", method, url, body)
        // A log entry is produced only when logging is enabled and a TaskContext is given;
        // otherwise log stays null and addLogInfo does nothing.
        val log: LogsEntity? =
            if (isLogsEnabled && taskContext != null) taskContext.createLogInstance() else null
        val apiResponse = try {
            // The caller's headers are copied into the request per key, replacing any value
            // already set for that name.
            val requestBodySpec = apiWebClient.method(method).uri(url).headers { updateHeaders(headers, it) }

            // The unchecked cast holds because postMultiPartFile is the only caller passing
            // isMultipart = true, and it supplies a MultiValueMap.
            val spec = if (isMultipart) {
                requestBodySpec.contentType(MediaType.MULTIPART_FORM_DATA)
                    .body(
                        BodyInserters.fromMultipartData(
                            (body as MultiValueMap<String, HttpEntity<*>>)
                        )
                    )
            } else {
                if (method == HttpMethod.GET) requestBodySpec else requestBodySpec.body(BodyInserters.fromValue(body))
            }

            // retrieve() turns 4xx and 5xx responses into errors. retryWhen re-subscribes,
            // repeating the whole request, only for errors that is5xxException accepts. When the
            // three retries run out, Reactor raises a retry-exhausted exception, which the
            // WebClientResponseException catch below does not handle.
            val response = spec.retrieve()
                .toEntity(object : ParameterizedTypeReference<String>() {})
                .retryWhen(retryBackoffSpec())
                .awaitSingle()
            addLogInfo(log, url, method.name(), body.toString(), response.body)
            logger.info("{} call response - {} \n with status code - {}", method, response.body, response.statusCode)
            APIResponse(response.statusCode, response.body)
        } catch (ex: WebClientResponseException) {
            logger.error("Error during {} call to URL {} with error - {}", method, url, ex.toString())
            addLogInfo(log, url, method.name(), body.toString(), ex.responseBodyAsString)
            APIResponse(ex.statusCode, ex.responseBodyAsString)
        } finally {
            // The finally block means the log is appended whether the call succeeded, returned an
            // error status or threw.
            taskContext?.appendLog(log)
        }
        logger.info("Return from {} API", method)
        return apiResponse
    }

    suspend fun downloadFile(taskContext: TaskContext?, downloadUrl: String, fileName: String): Path {
        logger.info("Downloading file from URL = {}", downloadUrl)
        // These fields are set up front but are overwritten by addLogInfo on both the success and
        // the failure path.
        val log = if (isLogsEnabled && taskContext != null) {
            taskContext.createLogInstance().apply {
                url = downloadUrl
                requestType = "GET"
            }
        } else {
            null
        }
        // The file name is joined to the temp directory as given, so two calls with the same name
        // write to the same file, and the later download replaces the earlier one.
        val path = Paths.get(System.getProperty("java.io.tmpdir") + "/" + fileName)
        try {
            // URI.create expects an absolute, already encoded URL and throws
            // IllegalArgumentException on bad syntax; the catch below wraps that too. Downloads
            // are not retried.
            val responseBody: Mono<DataBuffer> = fileDownloadWebClient.get().uri(URI.create(downloadUrl))
                .retrieve()
                .bodyToMono(DataBuffer::class.java)
            // block() holds a thread while the file is written, so the call runs on
            // Dispatchers.IO. If writing takes longer than 10 seconds, block throws and the
            // download fails. CREATE with TRUNCATE_EXISTING overwrites any earlier file with the
            // same path.
            withContext(Dispatchers.IO) {
                DataBufferUtils.write(responseBody, path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING).block(Duration.ofSeconds(10))
            }
            // On success the log's response field records the saved file name, not the downloaded
            // content.
            addLogInfo(log, downloadUrl, HttpMethod.GET.name(), "", path.fileName.toString())
        } catch (ex: Exception) {
            logger.error("Problem downloading file from URL - {} with error - {}", downloadUrl, ex.toString())
            addLogInfo(log, downloadUrl, HttpMethod.GET.name(), "", ex.toString())
            throw FileDownloadException(ex)
        } finally {
            taskContext?.appendLog(log)
        }
        logger.info("File downloaded to path = {}", path)
        return path
    }

    private fun addLogInfo(logsEntity: LogsEntity?, url: String, httpType: String, request: String?, response: String?) {
        // A null entity makes this a no-op. Null request or response values are stored as empty
        // strings so the entity never holds null there.
        logsEntity?.apply {
            this.url = url
            requestType = httpType
            this.request = request ?: ""
            this.response = response ?: ""
        }
    }

    private fun updateHeaders(headers: HttpHeaders, target: HttpHeaders) {
        headers.forEach { (key, values) -> target[key] = values }
    }

    private fun retryBackoffSpec(): RetryBackoffSpec {
        // At most 3 retries, so up to 4 attempts per request. Delays start at 5 seconds and
        // roughly double each time (about 5, 10 and 20 s), with random jitter added.
        return Retry.backoff(3, Duration.ofSeconds(5))
            .filter { ex: Throwable -> this.is5xxException(ex) }
    }

    private fun is5xxException(ex: Throwable): Boolean {
        logger.debug("Checking if exception is server error: {}", ex.toString())
        // Only a ServiceException whose status is in the 500–599 range is retried; any other
        // Throwable, including 4xx statuses, fails at once.
        return ex is ServiceException && ex.statusCode.is5xxServerError
    }
}
