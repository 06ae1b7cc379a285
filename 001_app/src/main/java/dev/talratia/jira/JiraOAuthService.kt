/*
 * Runs the browser OAuth connect in two steps that must come in order. startAuthorization opens a
 * loopback HTTP listener and builds the broker's authorize address. awaitAuthorization then blocks
 * until that listener's callback completes the shared future, and exchanges the code at the
 * broker's token endpoint. The JiraAuthorization passed between the steps carries the future, the
 * redirect address and the settings to update; the caller closes it to stop the listener, which
 * neither step does. The result is saved through SaveJiraSettingsUseCase, and disconnect saves the
 * same settings with the connection fields cleared.
 */
package dev.talratia.jira

import com.sun.net.httpserver.HttpServer
import dev.talratia.jira.domain.model.JiraSettings
import dev.talratia.jira.domain.usecase.SaveJiraSettingsUseCase
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * One authorization in progress: the browser opens [authorizationUrl] at the broker, which sends
 * it back with a one-time code to a listener on this machine's loopback address. Closing stops
 * the listener.
 */
class JiraAuthorization internal constructor(
    val authorizationUrl: URI,
    internal val redirectUri: String,
    internal val settings: JiraSettings,
    internal val code: CompletableFuture<String>,
    private val listener: HttpServer,
) : AutoCloseable {
    /**
     * A delay of 0 stops the listener at once, without waiting for exchanges in progress.
     */
    override fun close() {
        listener.stop(0)
    }
}

/**
 * Connects Jira through the OAuth broker at [brokerUrl], which holds the app's Atlassian client
 * and answers `GET /authorize` (in the browser) and `POST /token` (code for tokens, cloud id,
 * site and account name). An empty address means the build has no broker.
 */
class JiraOAuthService(
    private val brokerUrl: String,
    private val saveJiraSettingsUseCase: SaveJiraSettingsUseCase,
    private val http: HttpClient = HttpClient.newHttpClient(),
) {
    val isConfigured: Boolean
        get() = brokerUrl.isNotBlank()

    fun startAuthorization(baseUrl: String, settings: JiraSettings): Result<JiraAuthorization> = runCatching {
        check(isConfigured) { "OAuth broker не настроен в этой сборке" }
        require(baseUrl.isNotBlank()) { "Укажите Base URL в настройках Jira" }
        // The random state ties the callback to this request; a callback that carries any other
        // state fails the future.
        val state = UUID.randomUUID().toString()
        val code = CompletableFuture<String>()
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back for the redirect address.
        val listener = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val redirectUri = "http://127.0.0.1:${listener.address.port}/callback"
        // The handler completes the future, and only the first completion counts: later callbacks
        // still get the page but change nothing.
        listener.createContext("/callback") { exchange ->
            val params = queryOf(exchange.requestURI.rawQuery)
            when {
                params["state"] != state ->
                    code.completeExceptionally(IOException("Ответ авторизации не относится к этому запросу"))
                // A callback without a code carries the broker's reason in error_description or
                // error.
                params["code"] == null ->
                    code.completeExceptionally(
                        IOException("Авторизация Jira отклонена: ${params["error_description"] ?: params["error"]}"),
                    )
                else -> code.complete(params.getValue("code"))
            }
            // Every callback is answered with 200 and plain text, even a refused one, so the
            // browser tab always shows the same notice.
            val page = "Snapper: авторизация Jira получена, вернитесь в приложение.".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        // The listener starts before the URL is returned, so the browser cannot come back before
        // it is ready.
        listener.start()
        val authorizationUrl = URI.create(
            "${brokerUrl.trimEnd('/')}/authorize?site=${encode(baseUrl.trim())}" +
                "&redirect_uri=${encode(redirectUri)}&state=${encode(state)}",
        )
        JiraAuthorization(authorizationUrl, redirectUri, settings, code, listener)
    }

    /** Blocks until the browser comes back (at most 10 minutes), then trades the code for tokens. */
    fun awaitAuthorization(authorization: JiraAuthorization): Result<JiraSettings> = runCatching {
        // An ExecutionException is unwrapped so that the handler's own IOException reaches the
        // Result.
        val code = try {
            authorization.code.get(10, TimeUnit.MINUTES)
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        } catch (error: TimeoutException) {
            throw IOException("Авторизация Jira не завершена за 10 минут", error)
        }
        // The code is sent along with the same redirect address that went into the authorize
        // request.
        val form = "grant_type=authorization_code&code=${encode(code)}&redirect_uri=${encode(authorization.redirectUri)}"
        val token = http.send(
            HttpRequest.newBuilder(URI.create("${brokerUrl.trimEnd('/')}/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        ).jsonOrThrow("OAuth broker").jsonObject
        // Example: expires_in 3600 stores the current time plus 3600 seconds; without expires_in,
        // the stored expiry is the current time. A fresh connectionId marks this connect, and the
        // saved settings, including any raised revision, become the Result.
        saveJiraSettingsUseCase(
            authorization.settings.copy(
                baseUrl = token.string("site_url"),
                cloudId = token.string("cloud_id"),
                accessToken = token.string("access_token"),
                refreshToken = token.string("refresh_token"),
                accessTokenExpiresAtEpochSeconds = System.currentTimeMillis() / 1000 +
                    (token["expires_in"]?.jsonPrimitive?.long ?: 0),
                accountName = token.string("account_name"),
                connectionId = UUID.randomUUID().toString(),
            ),
        )
    }

    /** Forgets the connection of the settings' project on this machine; the site is not told. */
    fun disconnect(settings: JiraSettings) {
        // baseUrl, projectKey and issueType are kept. Clearing cloudId makes isConnected false,
        // and raises the identity revision when a cloud id was set.
        saveJiraSettingsUseCase(
            settings.copy(
                cloudId = "",
                accessToken = "",
                refreshToken = "",
                accessTokenExpiresAtEpochSeconds = 0,
                accountName = "",
                connectionId = "",
            ),
        )
    }

    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    /**
     * Example: "code=a%20b&flag" gives code "a b" and flag "". A value that contains "=" is kept
     * whole after the first "=", and a repeated name keeps its last value.
     */
    private fun queryOf(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate { pair ->
            val (name, value) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
        }
}
