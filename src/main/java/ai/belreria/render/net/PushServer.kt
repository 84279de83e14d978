package ai.belreria.render.net

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A small HTTP endpoint that receives one file per request from another device on the network:
 * `curl -T notes.md -H "Authorization: Bearer <token>" <url>/` sends notes.md as `PUT /notes.md`.
 *
 * Plain sockets, because the platform has no HTTP server. Requests are served one at a time on
 * the server's own thread.
 */
class PushServer(context: Context) {
    private val inbox = File(context.filesDir, "pushed")
    private var socket: ServerSocket? = null

    data class Endpoint(val url: String, val token: String)

    /** Listens on a free port with a fresh token; a previous server is stopped first. */
    fun start(onFile: (File) -> Unit): Result<Endpoint> = runCatching {
        stop()
        val token = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        val server = ServerSocket(0)
        socket = server
        Thread({
            // accept() throws once stop() closes the socket, which ends the thread.
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { client.use { serve(it, token, onFile) } }
            }
        }, "push-server").apply { isDaemon = true }.start()
        Endpoint("http://${deviceAddress()}:${server.localPort}", token)
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    private fun serve(client: Socket, token: String, onFile: (File) -> Unit) {
        client.soTimeout = READ_TIMEOUT_MS
        val input = client.getInputStream().buffered()
        val target = readLine(input).split(" ").getOrNull(1) ?: return
        val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val given = headers["authorization"]?.removePrefix("Bearer ")?.toByteArray()
        val length = headers["content-length"]?.toLongOrNull() ?: 0L
        // The name is the last path segment, so a request cannot write outside the inbox.
        val name = URLDecoder.decode(target.substringBefore('?'), "UTF-8").substringAfterLast('/')
        val file = File(inbox, name)
        when {
            given == null || !MessageDigest.isEqual(given, token.toByteArray()) ->
                return respond(client, "401 Unauthorized", "Missing or wrong token.")
            length <= 0L -> return respond(client, "400 Bad Request", "Send a file body.")
            name.isBlank() || name == "." || name == ".." -> return respond(client, "400 Bad Request", "Name the file in the path.")
        }
        // curl asks before sending a large body; answering at once saves it a second's wait.
        if (headers["expect"].equals("100-continue", ignoreCase = true)) {
            client.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
        }
        inbox.mkdirs()
        file.outputStream().use { out ->
            val buffer = ByteArray(8192)
            var left = length
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) throw IOException("The body ended early.")
                out.write(buffer, 0, n)
                left -= n
            }
        }
        onFile(file)
        respond(client, "200 OK", "Opened $name.")
    }

    private fun respond(client: Socket, status: String, text: String) {
        val body = "$text\n".toByteArray()
        client.getOutputStream().apply {
            write("HTTP/1.1 $status\r\nContent-Type: text/plain\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray())
            write(body)
            flush()
        }
        // Closing with an unread body would reset the connection and lose the answer, so the
        // rest of the request is read until the client hangs up.
        client.shutdownOutput()
        while (client.getInputStream().read() >= 0) Unit
    }

    /** Reads one header line (ISO-8859-1, CRLF or LF). */
    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) line.append(c.toChar())
        }
        return line.toString()
    }

    /** This device's address on the local network; loopback when there is none. */
    private fun deviceAddress(): String =
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress ?: InetAddress.getLoopbackAddress().hostAddress

    private companion object {
        const val READ_TIMEOUT_MS = 10_000
    }
}
