// Stand-in for the app's backend, a Django server that can't be had here: a small HTTP server on
// 127.0.0.1 that answers POST /api/users/fcm/register_fcm as the app needs it, recording the push
// token of each session. It routes https://backend.example to itself through a
// URLStreamHandlerFactory set once for the JVM, so the app's URLs stay as they are.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Backend {
    /** The registered token of each sessionid. */
    val tokens = ConcurrentHashMap<String, String>()
    /** Register requests received, refused ones included. */
    val requests = AtomicInteger()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/users/fcm/register_fcm") { exchange ->
            requests.incrementAndGet()
            val session = exchange.requestHeaders.getFirst("Cookie")?.split(";")
                ?.map { it.trim() }?.firstOrNull { it.startsWith("sessionid=") }?.substringAfter("=")
            val token = runCatching {
                JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("fcm_token")
            }.getOrNull()
            val (code, body) = if (exchange.requestMethod == "POST" && session != null && !token.isNullOrEmpty()) {
                tokens[session] = token
                200 to """{"status": "registered"}"""
            } else {
                403 to """{"detail": "A session and an fcm_token are required."}"""
            }
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    init {
        val port = server.address.port
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) =
                    if (url.host == "backend.example") URL("http", "127.0.0.1", port, url.file).openConnection()
                    else throw IOException("only https://backend.example is routed here")
            }
        }
    }
}
