// Stand-in for the host runtime's network module: real HTTP on a background thread, callbacks on
// the main Looper. The system property `uni.hosts` ("host=127.0.0.1:port,...") sends the app's fixed
// host names to servers on this machine, over plain HTTP.
package uts.sdk.modules.DCloudUniNetwork

import android.os.Handler
import android.os.Looper
import io.dcloud.uniapp.runtime.HostLog
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.encodeURIComponent
import java.io.File
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.Executors

class RequestSuccess<T>(val data: T?, val statusCode: Number, val header: UTSJSONObject)
class RequestFail(val errCode: Number, val errMsg: String)

class RequestOptions<T>(
    val url: String,
    val data: Any? = null,
    val header: UTSJSONObject? = null,
    val method: String? = null,
    val timeout: Number? = null,
    val success: ((res: RequestSuccess<T>) -> Unit)? = null,
    val fail: ((err: RequestFail) -> Unit)? = null,
    val complete: ((res: Any) -> Unit)? = null
)

class RequestNetworkListener<T>(val options: RequestOptions<T>, val type: Type, val typeName: String)

class DownloadFileSuccess(val tempFilePath: String, val statusCode: Number)
class DownloadFileFail(val errCode: Number, val errMsg: String)

class DownloadFileOptions(
    val url: String,
    val header: UTSJSONObject? = null,
    val success: ((res: DownloadFileSuccess) -> Unit)? = null,
    val fail: ((err: DownloadFileFail) -> Unit)? = null,
    val complete: ((res: Any?) -> Unit)? = null
)

object HostNetwork {
    private val io = Executors.newCachedThreadPool()
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** The URL to connect to: a mapped host goes to its server on this machine. */
    fun resolve(url: String): URL {
        val u = URL(url)
        val target = (System.getProperty("uni.hosts") ?: "").split(",").map { it.trim() }
            .firstOrNull { it.substringBefore("=") == u.host }?.substringAfter("=") ?: return u
        return URL("http://" + target + u.file)
    }

    /** http and https as the JVM had them before [mapUrlFetches]: a URL made in their context keeps their handler. */
    private val plainHandlers = mapOf("http" to URL("http://localhost/"), "https" to URL("https://localhost/"))

    /**
     * Every `java.net.URL` fetch in this JVM (the app's modules read images with `URL.readBytes`)
     * goes through [resolve] too, so the app's hosts reach their servers on this machine. The JVM
     * takes one such factory: the first call sets it, and it reads `uni.hosts` at each fetch.
     */
    fun mapUrlFetches() {
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol !in plainHandlers) null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val target = resolve(u.toString())
                        return URL(plainHandlers[target.protocol], target.toString()).openConnection()
                    }
                }
            }
        } catch (e: Error) {
            // Set by an earlier run in this JVM.
        }
    }

    fun open(url: String, method: String = "GET", headers: UTSJSONObject? = null): HttpURLConnection {
        val conn = resolve(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        headers?.toMap()?.forEach { (k, v) -> if (v != null) conn.setRequestProperty(k, v.toString()) }
        return conn
    }

    /** Work on background threads that has not yet posted its answer to the main Looper. */
    val inFlight = java.util.concurrent.atomic.AtomicInteger()

    fun background(work: () -> Unit) {
        inFlight.incrementAndGet()
        io.execute {
            try {
                work()
            } finally {
                inFlight.decrementAndGet()
            }
        }
    }
    fun onMain(work: () -> Unit) = main.post(work)
}

private fun queryOf(data: Any?): String = when (data) {
    null -> ""
    is UTSJSONObject -> data.toMap().entries.joinToString("&") { (k, v) -> encodeURIComponent(k) + "=" + encodeURIComponent(v?.toString() ?: "") }
    else -> data.toString()
}

class NetworkManager {
    fun <T> request(options: RequestOptions<T>, listener: RequestNetworkListener<T>) {
        val method = (options.method ?: "GET").uppercase()
        HostLog.add("request " + method + " " + options.url)
        HostNetwork.background {
            try {
                var url = options.url
                val body = if (method == "GET") {
                    val q = queryOf(options.data)
                    if (q.isNotEmpty()) url += (if (url.contains("?")) "&" else "?") + q
                    null
                } else if (options.data is String) options.data else JSON.stringify(options.data)
                val conn = HostNetwork.open(url, method, options.header)
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = conn.responseCode
                val text = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                val header = UTSJSONObject()
                conn.headerFields.forEach { (k, v) -> if (k != null) header[k] = v.joinToString(",") }
                @Suppress("UNCHECKED_CAST")
                val data = (if (listener.typeName == UTSJSONObject::class.java.name) JSON.parse(text) as? UTSJSONObject else text) as T?
                HostNetwork.onMain {
                    options.success?.invoke(RequestSuccess(data, status, header))
                    options.complete?.invoke(header)
                }
            } catch (e: Exception) {
                HostNetwork.onMain {
                    options.fail?.invoke(RequestFail(600009, "request:fail " + e.message))
                    options.complete?.invoke(RequestFail(600009, "request:fail " + e.message))
                }
            }
        }
    }

    /** Downloads into the app's cache folder. */
    fun downloadFile(options: DownloadFileOptions) {
        HostLog.add("downloadFile " + options.url)
        HostNetwork.background {
            try {
                val conn = HostNetwork.open(options.url, "GET", options.header)
                val status = conn.responseCode
                val dir = File(UTSAndroid.getAppContext()!!.cacheDir, "uni-download").apply { mkdirs() }
                val name = options.url.substringBefore("?").substringAfterLast("/").ifEmpty { "file" }
                val file = File(dir, System.nanoTime().toString() + "_" + name)
                if (status < 400) conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                HostNetwork.onMain {
                    options.success?.invoke(DownloadFileSuccess(file.absolutePath, status))
                    options.complete?.invoke(null)
                }
            } catch (e: Exception) {
                HostNetwork.onMain {
                    options.fail?.invoke(DownloadFileFail(602001, "downloadFile:fail " + e.message))
                    options.complete?.invoke(null)
                }
            }
        }
    }

    companion object {
        private val instance = NetworkManager()
        fun getInstance(): NetworkManager = instance
    }
}
