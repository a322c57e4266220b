// Stand-in for the app's backend and web content, which can't be had here: one HTTP server on this
// machine for every fixed host the app names (the network stand-in sends them here through the
// `uni.hosts` setting). It answers getConf and getSplash/ from the data files beside it, computes pay
// parameters for the shop's order call, and serves the pages and media the app opens.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

class BackendServer(private val dataDir: File = File("stubs/backend/data")) {
    private var server: HttpServer? = null
    val requests = java.util.Collections.synchronizedList(mutableListOf<String>())
    /** Paths that answer with this status instead (a page that is down, for example). */
    val failing = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /** Paths that answer this many milliseconds late. */
    val delays = java.util.concurrent.ConcurrentHashMap<String, Long>()
    /** Paths that answer with this JSON instead of their data file. */
    val responses = java.util.concurrent.ConcurrentHashMap<String, String>()

    val port: Int get() = server!!.address.port

    /** The `uni.hosts` setting that sends the app's hosts here. */
    val hostsSetting: String
        get() = HOSTS.joinToString(",") { "$it=127.0.0.1:$port" }

    fun start(port: Int = 0): BackendServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        // Each request on its own thread, so a late path keeps no other waiting.
        s.executor = java.util.concurrent.Executors.newCachedThreadPool()
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(ex.requestMethod + " " + ex.requestURI)
        delays[path]?.let { Thread.sleep(it) }
        val status = failing[path]
        when {
            status != null -> send(ex, status, "text/plain", "unavailable".toByteArray())
            responses[path] != null -> send(ex, 200, JSON_TYPE, responses[path]!!.toByteArray())
            path == "/26q3api/getConf" -> send(ex, 200, JSON_TYPE, File(dataDir, "getConf.json").readBytes())
            path == "/26q3api/getSplash/" -> send(ex, 200, JSON_TYPE, File(dataDir, "getSplash.json").readBytes())
            path == "/shop/shop.php" -> send(ex, 200, JSON_TYPE, payParameters(params(ex.requestURI.rawQuery) + jsonFields(body)).toByteArray())
            path.endsWith(".png") || path.endsWith(".jpg") -> send(ex, 200, "image/png", File(dataDir, "image.png").readBytes())
            path.endsWith(".mp4") || path.endsWith(".mp3") -> send(ex, 200, "application/octet-stream", ByteArray(2048) { (it % 251).toByte() })
            path.startsWith("/h5/") -> send(ex, 200, "text/html; charset=utf-8", File(dataDir, "page.html").readBytes())
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** An order for amount, body and out_trade_no: pay parameters derived from it, signed over its fields. */
    private fun payParameters(p: Map<String, String>): String {
        val amount = p["amount"] ?: ""
        val tradeNo = p["out_trade_no"] ?: ""
        if (p["ac"] != "arcweb_pay" || amount.isEmpty() || tradeNo.isEmpty()) return """{"code":400,"msg":"bad order"}"""
        val prepayId = "wx" + sha(tradeNo + amount).take(28)
        val nonce = sha(tradeNo).take(16)
        val timeStamp = (System.currentTimeMillis() / 1000).toString()
        val sign = sha("partnerId=1900000109&prepayId=$prepayId&nonceStr=$nonce&timeStamp=$timeStamp").uppercase()
        return """{"code":200,"msg":"ok","data":{"partnerId":"1900000109","prepayId":"$prepayId","package":"Sign=WXPay","nonceStr":"$nonce","timeStamp":"$timeStamp","sign":"$sign"}}"""
    }

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun params(query: String?): Map<String, String> = (query ?: "").split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun jsonFields(body: String): Map<String, String> =
        Regex("\"([^\"]+)\"\\s*:\\s*\"([^\"]*)\"").findAll(body).associate { it.groupValues[1] to it.groupValues[2] }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val JSON_TYPE = "application/json; charset=utf-8"
        val HOSTS = listOf("www.cityportal.example", "open.app.example", "static.example", "www.app.example", "ioslink.example", "news.example")
    }
}
