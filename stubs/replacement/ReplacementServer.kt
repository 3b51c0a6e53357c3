// Replacement for the bus information servers and the configuration server, which no machine here
// can reach: one local HTTP proxy that answers every host the code requests (CONNECT and TLS for
// https, with a certificate made when it starts), computing each reply from the request and the
// data set in src/main/db/areas.json.
package replacement

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

object ReplacementServer {
    /** A request as the host sees it: parameters from the query and from a form body. */
    class Request(
        val method: String,
        val host: String,
        val path: String,
        val parameters: Map<String, String>,
        val body: String,
        val headers: Map<String, String>
    ) {
        fun parameter(name: String): String? = parameters[name]
    }

    class Reply(val body: String, val contentType: String = "application/json", val status: Int = 200)

    /** A host's software: its text encoding and how it answers. A null reply is a 404. */
    class Host(val charset: String = "utf-8", val answer: (Request) -> Reply?)

    private val hosts = mutableMapOf<String, Host>()

    /** Every server this replaces; each registers its hosts. */
    private val servers: List<(MutableMap<String, Host>) -> Unit> = listOf(
        ConfigurationServer::register,
        IncheonServer::register,
        SeoulServer::register,
        GyeonggiServer::register,
        CheongjuServer::register,
        DaejeonServer::register,
        BusanServer::register,
        UlsanServer::register,
        GwangjuServer::register,
        HwasunServer::register,
        DaeguServer::register,
        JejuServer::register,
        CheonanServer::register,
        InqServer::register,
        MokpoServer::register,
        BusInfoServer::register,
        JeonjuServer::register,
        PohangServer::register,
        GyeongsanServer::register,
        MoMapServer::register,
        GangwonServer::register,
        JinjuServer::register,
        GeojeServer::register,
        GimhaeServer::register,
        BusMapServer::register,
        TagoServer::register,
        LegacyServer::register
    )

    private var port = 0

    /**
     * Starts the server once for the JVM (class loaders that load this class again, such as
     * Robolectric's, reuse it), then points the JVM's proxy settings at it and trusts its
     * certificate, so that the code's own URLs reach it. Returns its port.
     */
    @Synchronized
    fun start(): Int {
        if (port != 0) return port
        System.getProperty("replacement.port")?.let { port = it.toInt(); return port }
        servers.forEach { it(hosts) }
        val keys = makeCertificate()
        // made at the first connection, by the TLS provider in force then
        val tls by lazy { serverContext(keys) }
        val listener = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        port = listener.localPort
        Thread({
            while (true) {
                val socket = listener.accept()
                Thread({ socket.use { serve(it) { tls } } }, "replacement connection").apply { isDaemon = true }.start()
            }
        }, "replacement server").apply { isDaemon = true }.start()
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", port.toString())
        }
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1")
        System.setProperty("replacement.port", port.toString())
        return port
    }

    private fun serve(socket: Socket, tls: () -> SSLContext) {
        socket.tcpNoDelay = true
        var input = BufferedInputStream(socket.getInputStream())
        var output = socket.getOutputStream()
        val first = readHead(input) ?: return
        val (method, target) = first.first.split(" ")
        if (method == "CONNECT") {
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            output.flush()
            val secure = tls().socketFactory.createSocket(socket, "127.0.0.1", socket.port, true) as SSLSocket
            secure.useClientMode = false
            input = BufferedInputStream(secure.inputStream)
            output = secure.outputStream
            val host = target.substringBefore(":")
            while (true) {
                val head = readHead(input) ?: return
                answer(head, input, output, host, URI(head.first.split(" ")[1]))
            }
        }
        val uri = URI(target)
        answer(first, input, output, uri.host, uri)
        var head = readHead(input)
        while (head != null) {
            val next = URI(head.first.split(" ")[1])
            answer(head, input, output, next.host ?: uri.host, next)
            head = readHead(input)
        }
    }

    private fun answer(head: Pair<String, Map<String, String>>, input: InputStream, output: java.io.OutputStream, host: String, uri: URI) {
        val (line, headers) = head
        val length = headers["content-length"]?.toInt() ?: 0
        val bytes = ByteArray(length)
        var read = 0
        while (read < length) read += input.read(bytes, read, length - read).takeIf { it > 0 } ?: break
        val server = hosts[host]
        val charset = server?.charset ?: "utf-8"
        val body = String(bytes, charset(charset))
        val parameters = decode(uri.rawQuery, charset) +
            (if (headers["content-type"]?.startsWith("application/x-www-form-urlencoded") == true) decode(body, charset) else emptyMap())
        val request = Request(line.substringBefore(" "), host, uri.path, parameters, body, headers)
        val reply = try {
            server?.answer?.invoke(request)
        } catch (exc: Exception) {
            Reply(exc.toString(), "text/plain", 500)
        } ?: Reply("not found: $host${uri.path}", "text/plain", 404)
        val content = reply.body.toByteArray(charset(charset))
        output.write(("HTTP/1.1 ${reply.status} OK\r\nContent-Type: ${reply.contentType}; charset=$charset\r\n" +
            "Content-Length: ${content.size}\r\n\r\n").toByteArray() + content)
        output.flush()
    }

    private fun decode(text: String?, charset: String): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), charset) to URLDecoder.decode(it.substringAfter("=", ""), charset)
        }

    /** The request line and the headers (names in lower case), or null at the end of the stream. */
    private fun readHead(input: InputStream): Pair<String, Map<String, String>>? {
        val lines = mutableListOf<String>()
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte < 0) return null
            if (byte == '\n'.code) {
                val text = line.toString(Charsets.ISO_8859_1).trimEnd('\r')
                line.reset()
                if (text.isEmpty()) break
                lines.add(text)
            } else {
                line.write(byte)
            }
        }
        return lines.first() to lines.drop(1).associate { it.substringBefore(":").lowercase() to it.substringAfter(":").trim() }
    }

    /**
     * A key and a certificate for every registered host, made with the JDK's keytool, and the JVM's
     * trust store pointed at that certificate. Returns the key store.
     */
    private fun makeCertificate(): File {
        val directory = File(System.getProperty("java.io.tmpdir"), "replacement-tls-${ProcessHandle.current().pid()}").apply { mkdirs() }
        val keys = File(directory, "keys.p12")
        val trust = File(directory, "trust.p12")
        val certificate = File(directory, "replacement.crt")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val names = hosts.keys.joinToString(",") { if (it.first().isDigit()) "ip:$it" else "dns:$it" }
        fun run(vararg arguments: String) {
            val process = ProcessBuilder(keytool, *arguments).redirectErrorStream(true).start()
            val text = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { text }
        }
        listOf(keys, trust, certificate).forEach { it.delete() }
        run("-genkeypair", "-keystore", keys.path, "-storepass", "replacement", "-keypass", "replacement",
            "-alias", "replacement", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=replacement", "-ext", "san=$names", "-storetype", "PKCS12")
        run("-exportcert", "-keystore", keys.path, "-storepass", "replacement", "-alias", "replacement", "-file", certificate.path)
        run("-importcert", "-noprompt", "-keystore", trust.path, "-storepass", "replacement", "-alias", "replacement",
            "-file", certificate.path, "-storetype", "PKCS12")
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "replacement")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return keys
    }

    private fun serverContext(keys: File): SSLContext {
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "replacement".toCharArray()) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "replacement".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }
}
