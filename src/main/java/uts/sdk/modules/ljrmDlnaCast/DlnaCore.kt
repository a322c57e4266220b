/*
 * Finds media renderers on the local network with SSDP M-SEARCH datagrams, then controls playback
 * on a chosen renderer with UPnP AVTransport SOAP POSTs. A search runs on its own single-thread
 * executor: it parses each reply's headers, fetches the device description for each new
 * LOCATION/USN pair over HTTP, and reports a device that has an AVTransport service as a
 * deviceFound event. Control calls (cast, play, pause, stop, seek, getPosition) go to a separate
 * cached pool, so a 10 s SOAP timeout never holds up discovery. Every result leaves through
 * emitCallback as JSON posted to the main thread, and events are dropped while no callback is set,
 * so setCallback should come first. Being a singleton, the object shares its search state, caches
 * and control pool with every caller until release().
 */
package uts.sdk.modules.ljrmDlnaCast

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * DLNA 协议核心：SSDP 搜索 + UPnP AVTransport 控制
 *
 * 设计要点：
 * 1) 搜索期间持有 MulticastLock 以接收多播响应
 * 2) 搜索与控制使用各自的 ExecutorService
 * 3) 以 “LOCATION” 去重，避免重复获取设备描述
 */
object DlnaCore {

    // ==================== 常量 ====================

    private const val TAG = "DlnaCore"

    // SSDP 搜索超时（毫秒，总时长）
    private const val SEARCH_DURATION_MS = 10_000L

    // SSDP socket 单次 receive 超时
    private const val SSDP_SOCKET_TIMEOUT_MS = 10_000

    // 设备描述 XML 请求超时
    private const val DESC_TIMEOUT_MS = 5000

    // SOAP 请求超时
    private const val SOAP_TIMEOUT_MS = 10000

    // SSDP 多播地址/端口：默认 239.255.255.250:1900；系统属性 dlna.ssdp.address / dlna.ssdp.port
    // 可改为本机的替身渲染器（如 127.0.0.2 与空闲端口），每次搜索时读取
    private val SSDP_MULTICAST_ADDRESS: String
        get() = System.getProperty("dlna.ssdp.address") ?: "239.255.255.250"
    /**
     * Read on every access, like the address; a non-numeric property makes toIntOrNull return
     * null, so 1900 is used. The same value is the local bind port and the destination port of
     * M-SEARCH.
     */
    private val SSDP_PORT: Int
        get() = System.getProperty("dlna.ssdp.port")?.toIntOrNull() ?: 1900

    // 内核过滤：只需要 AVTransport（互联协议控制/播放控制）
    private const val AVTRANSPORT_KEYWORD = "AVTransport"

    // ==================== 类型定义 ====================

    /** 设备信息（内部使用） */
    private data class DlnaDevice(
        val name: String,           // friendlyName
        val usn: String,            // USN
        val location: String,       // LOCATION URL
        val controlUrl: String,     // AVTransport controlURL（完整地址）
        val serviceType: String     // AVTransport serviceType
    )

    // ==================== 模块状态 ====================

    // 回调
    private var callback: ((type: String, jsonData: String) -> Unit)? = null

    // 主线程 Handler（用于回调切换）
    private val mainHandler = Handler(Looper.getMainLooper())

    // 搜索状态
    @Volatile
    private var isSearching = false

    // 单次搜索过程：生命周期随 startSearch/stopSearch
    private var searchExecutor: ExecutorService? = null
    /**
     * Written by performSsdpSearch on the search thread and closed by stopSearch on the caller's
     * thread; closing it is how a blocked receive is woken.
     */
    private var multicastSocket: MulticastSocket? = null
    /**
     * Held only while a search runs; null whenever no lock has been acquired or the last one was
     * released.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    // 搜索到的设备缓存（usn -> device）：用于去重/补全字段
    private val discoveredDevices = ConcurrentHashMap<String, DlnaDevice>()

    // 已发出 description 请求的 LOCATION 缓存：防止重复打 HTTP
    private val discoveredLocations = ConcurrentHashMap.newKeySet<String>()

    // 控制线程池：与搜索线程解耦（SOAP 要等 10s timeout）
    private var controlExecutor: ExecutorService =
        Executors.newCachedThreadPool { r ->
            Thread(r, "DlnaControlThread").apply { isDaemon = true }
        }

    // ==================== 公开 API ====================

    /** 设置事件回调 */
    fun setCallback(callback: (type: String, jsonData: String) -> Unit) {
        // Replaces any earlier callback. Events already posted keep the callback that emitCallback
        // captured when they were posted.
        DlnaCore.callback = callback
    }

    /**
     * 开始搜索设备（异步）
     * 搜索期间持有 WifiManager.MulticastLock，以接收多播响应
     * 与 “控制线程池” 分离，不阻塞 PLAY/PAUSE/STOP
     */
    fun startSearch() {
        // A second call during a live search returns without restarting. isSearching is volatile,
        // so the search loop sees a flag that stopSearch clears on another thread.
        if (isSearching) {
            console.log("[$TAG] Already searching, ignoring startSearch()")
            return
        }
        isSearching = true
        // Both caches are emptied, so a new search reports devices again even if an earlier search
        // already found them.
        discoveredDevices.clear()
        discoveredLocations.clear()

        // Each search gets a new executor. The thread is a daemon, so a lingering search does not
        // keep the process alive.
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "DlnaSearchThread").apply { isDaemon = true }
        }
        searchExecutor = executor
        // The search thread takes the multicast lock, runs the blocking receive loop, and always
        // reaches the cleanup in finally.
        executor.execute {
            try {
                acquireMulticastLock()

                // SSDP 搜索循环（阻塞但在子线程里）
                performSsdpSearch()
            } catch (e: Exception) {
                console.log("[$TAG] Search error: ${e.message}")
                // Error code 1001 covers any failure escaping the search, for example a failure to
                // bind the SSDP port.
                emitError(1001, "Search failed: ${e.message}")
            } finally {
                // Only the current search clears the shared state; after stopSearch and a new
                // startSearch, that state is the new search's.
                if (searchExecutor === executor) {
                    releaseMulticastLock()
                    isSearching = false
                    // performSsdpSearch closes its own socket at its normal end; this close covers
                    // the path where it threw before getting there.
                    multicastSocket?.close()
                    multicastSocket = null
                }
            }
        }
    }

    /**
     * 停止搜索
     */
    fun stopSearch() {
        // Clearing the flag first lets the receive loop treat the socket exception caused by the
        // close below as a requested stop, which it does not log.
        isSearching = false
        // 关闭多播 socket 让 receive 抛出异常退出
        try {
            val socket = multicastSocket
            if (socket != null && !socket.isClosed) {
                // Closing a socket that is blocked in receive makes receive throw at once, instead
                // of waiting out its 10 s timeout.
                socket.close()
            }
        } catch (e: Exception) {
            console.log("[$TAG] stopSearch close socket error: ${e.message}")
        }
        multicastSocket = null

        // 中断搜索线程（防止 receive 超时循环继续挂在后台）
        val executor = searchExecutor
        if (executor != null) {
            // shutdownNow interrupts the search thread, which also ends the 400 ms sleep between
            // the two sends. The wait is capped at one second; a thread that outlives it finds
            // searchExecutor changed and leaves the shared state alone in its finally block.
            executor.shutdownNow()
            try {
                executor.awaitTermination(1, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                // ignore
            }
        }
        searchExecutor = null

        // Released here because, once searchExecutor is cleared, the search thread's finally block
        // no longer releases the lock.
        releaseMulticastLock()
    }

    /**
     * 投屏：SetAVTransportURI → (500ms 缓冲) → Play
     * 控制在 controlExecutor 上执行，避免阻塞主线程
     */
    fun cast(controlUrl: String, serviceType: String, mediaUrl: String, title: String, mimeType: String) {
        // Written as an anonymous fun so that a bare return leaves only the task. Any exception,
        // including a non-2xx status or a timeout from sendSoapRequest, becomes a false castResult
        // carrying its message.
        submitControl(fun() {
            try {
                // The renderer must accept the media URI before Play is sent. The metadata element
                // is left empty.
                val setUrlOk = isSoapSuccess(sendSoapRequest(controlUrl, serviceType, "SetAVTransportURI", buildSetAVTransportURISoap(serviceType, mediaUrl)))
                if (!setUrlOk) {
                    emitCastResult(false, "SetAVTransportURI failed")
                    return
                }

                // SetAVTransportURI 后稍等再 Play
                Thread.sleep(500)

                // Only the Play outcome decides success from here on; the SetAVTransportURI result
                // was already checked above.
                val playOk = isSoapSuccess(sendSoapRequest(controlUrl, serviceType, "Play", buildPlaySoap(serviceType)))
                if (playOk) {
                    emitCastResult(true, "OK")
                } else {
                    emitCastResult(false, "Play failed")
                }
            } catch (e: Exception) {
                console.log("[$TAG] cast error: ${e.message}")
                emitCastResult(false, "Cast failed: ${e.message}")
            }
        })
    }

    /** 播放/继续播放 */
    fun play(controlUrl: String, serviceType: String) {
        submitControl(fun() {
            try {
                // Play is sent with Speed 1, the same body cast uses, so it both starts and
                // resumes playback.
                val ok = isSoapSuccess(sendSoapRequest(controlUrl, serviceType, "Play", buildPlaySoap(serviceType)))
                if (ok) {
                    emitCastResult(true, "Play OK")
                } else {
                    emitCastResult(false, "Play failed")
                }
            } catch (e: Exception) {
                console.log("[$TAG] play error: ${e.message}")
                emitCastResult(false, "Play failed: ${e.message}")
            }
        })
    }

    /** 暂停播放 */
    fun pause(controlUrl: String, serviceType: String) {
        submitControl(fun() {
            try {
                // Pause follows the same send, fault check and castResult pattern as play.
                val ok = isSoapSuccess(sendSoapRequest(controlUrl, serviceType, "Pause", buildPauseSoap(serviceType)))
                if (ok) {
                    emitCastResult(true, "Pause OK")
                } else {
                    emitCastResult(false, "Pause failed")
                }
            } catch (e: Exception) {
                console.log("[$TAG] pause error: ${e.message}")
                emitCastResult(false, "Pause failed: ${e.message}")
            }
        })
    }

    /** 停止播放 */
    fun stop(controlUrl: String, serviceType: String) {
        submitControl(fun() {
            try {
                // Stop follows the same pattern; its success message is "Stop OK".
                val ok = isSoapSuccess(sendSoapRequest(controlUrl, serviceType, "Stop", buildStopSoap(serviceType)))
                if (ok) {
                    emitCastResult(true, "Stop OK")
                } else {
                    emitCastResult(false, "Stop failed")
                }
            } catch (e: Exception) {
                console.log("[$TAG] stop error: ${e.message}")
                emitCastResult(false, "Stop failed: ${e.message}")
            }
        })
    }

    /** 跳转到指定秒数 */
    fun seek(controlUrl: String, serviceType: String, seconds: Long) {
        submitControl(fun() {
            try {
                // Seconds become an H:MM:SS target; for example, 3725 becomes "1:02:05".
                val timeStr = secondsToDlnaTime(seconds)
                val ok = isSoapSuccess(sendSoapRequest(controlUrl, serviceType, "Seek", buildSeekSoap(serviceType, timeStr)))
                if (ok) {
                    emitCastResult(true, "Seek OK")
                } else {
                    emitCastResult(false, "Seek failed")
                }
            } catch (e: Exception) {
                console.log("[$TAG] seek error: ${e.message}")
                emitCastResult(false, "Seek failed: ${e.message}")
            }
        })
    }

    /** 查询播放进度 */
    fun getPosition(controlUrl: String, serviceType: String) {
        submitControl(fun() {
            try {
                // Two SOAP calls run in sequence, and a non-2xx or network error in either jumps
                // to the error event. Unparsable bodies do not throw: position and duration fall
                // back to 0 and the state falls back to "UNKNOWN".
                val (position, duration) = parsePositionInfo(sendSoapRequest(controlUrl, serviceType, "GetPositionInfo", buildGetPositionInfoSoap(serviceType)))
                val state = parseTransportState(sendSoapRequest(controlUrl, serviceType, "GetTransportInfo", buildGetTransportInfoSoap(serviceType)))
                emitPlayStateChanged(state, position, duration)
            } catch (e: Exception) {
                console.log("[$TAG] getPosition error: ${e.message}")
                // Progress failures are reported as an error event with code 1004, not as a
                // castResult.
                emitError(1004, "GetPosition failed: ${e.message}")
            }
        })
    }

    /**
     * 释放资源（关闭线程池、清理缓存）
     */
    fun release() {
        // Stopping the search first releases its socket, thread and multicast lock.
        stopSearch()
        // shutdownNow interrupts running control tasks, such as the 500 ms wait inside cast. The
        // wait for them is capped at one second.
        controlExecutor.shutdownNow()
        try {
            controlExecutor.awaitTermination(1, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // ignore
        }
        // A fresh pool lets the object be used again after release; without it, every later
        // submitControl would be rejected.
        controlExecutor = Executors.newCachedThreadPool { r ->
            Thread(r, "DlnaControlThread").apply { isDaemon = true }
        }

        discoveredDevices.clear()
        discoveredLocations.clear()
        // With the callback cleared, events from tasks that are still finishing are dropped in
        // emitCallback.
        callback = null
    }

    // ==================== 内部：控制执行 ====================

    private fun submitControl(task: () -> Unit) {
        try {
            // execute throws RejectedExecutionException when the pool is shut down, for example in
            // the window inside release before the new pool is assigned.
            controlExecutor.execute { task() }
        } catch (e: RejectedExecutionException) {
            console.log("[$TAG] Control executor rejected task: ${e.message}")
            // The rejection is reported as error 1005 instead of being thrown to the caller.
            emitError(1005, "Executor has been shut down")
        }
    }

    // ==================== 内部：MulticastLock ====================

    private fun acquireMulticastLock() {
        try {
            // The activity only serves as a Context for WifiManager. When it is absent no lock is
            // taken, but the search still runs.
            val activity = UTSAndroid.getUniActivity()
            if (activity == null) {
                console.log("[$TAG] getUniActivity() returned null, cannot acquire MulticastLock")
                return
            }
            // A missing or non-WifiManager service gives null through as?, and the method returns
            // quietly without a lock.
            val wifiManager = activity.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
            multicastLock = wifiManager.createMulticastLock("DlnaCoreMulticastLock").apply {
                // Not reference-counted, so a single release frees the lock however many times
                // acquire was called.
                setReferenceCounted(false)
                acquire()
            }
            console.log("[$TAG] MulticastLock acquired")
        } catch (e: Exception) {
            console.log("[$TAG] acquireMulticastLock error: ${e.message}")
        }
    }

    private fun releaseMulticastLock() {
        try {
            val lock = multicastLock
            // Only a held lock is released. The field is nulled in finally either way, so the next
            // search creates a new lock.
            if (lock != null && lock.isHeld) {
                lock.release()
                console.log("[$TAG] MulticastLock released")
            }
        } catch (e: Exception) {
            console.log("[$TAG] releaseMulticastLock error: ${e.message}")
        } finally {
            multicastLock = null
        }
    }

    // ==================== 内部：SSDP 搜索 ====================

    private fun performSsdpSearch() {
        // HOST is built from the current property values. MX 3 lets responders spread their
        // replies over up to 3 seconds, and ST asks only for MediaRenderer:1 devices.
        val searchMsg = (
            "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $SSDP_MULTICAST_ADDRESS:$SSDP_PORT\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 3\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                "\r\n"
            ).toByteArray(Charsets.UTF_8)

        // The socket is bound to the SSDP port itself and published in the field before any send,
        // so stopSearch can close it from the start.
        val mcast = MulticastSocket(SSDP_PORT)
        multicastSocket = mcast
        mcast.soTimeout = SSDP_SOCKET_TIMEOUT_MS
        // A TTL of 4 limits how many router hops the multicast datagram can travel.
        mcast.timeToLive = 4
        val ssdpAddress = InetAddress.getByName(SSDP_MULTICAST_ADDRESS)
        // 只有多播地址才加入组；单播地址（本机替身渲染器）直接发送
        if (ssdpAddress.isMulticastAddress) {
            mcast.joinGroup(ssdpAddress)
        }

        // 发送两次 M-SEARCH，间隔 400ms
        val sendPacket = DatagramPacket(searchMsg, searchMsg.size, ssdpAddress, SSDP_PORT)
        // Replies to both sends arrive on this same socket, because it is also the receiving end.
        mcast.send(sendPacket)
        console.log("[$TAG] M-SEARCH sent, waiting for responses...")

        // UDP may drop the first request, so it is repeated. This sleep is where shutdownNow's
        // interrupt can land.
        Thread.sleep(400)
        mcast.send(sendPacket)
        console.log("[$TAG] M-SEARCH sent again (2nd attempt)")

        // 接收循环（10s 总时长）
        val startTime = System.currentTimeMillis()
        // One 8192-byte buffer is shared by all receives. Each reply is decoded into a String
        // before the next receive overwrites it.
        val buf = ByteArray(8192)
        // The loop ends at the first of three events: the stop flag is cleared, 10 s pass from
        // this point, or a receive fails with something other than a timeout.
        while (isSearching && (System.currentTimeMillis() - startTime) < SEARCH_DURATION_MS) {
            // SocketTimeoutException extends InterruptedIOException, so its catch must come first;
            // in the other order, the first quiet receive would end the search.
            try {
                // A new packet is made on each pass because receive shrinks a packet's length to
                // the size of the reply; reusing the packet would cap later reads at that size.
                val recvPacket = DatagramPacket(buf, buf.size)
                mcast.receive(recvPacket)
                val response = String(recvPacket.data, 0, recvPacket.length, Charsets.UTF_8)
                // Handled on this thread, including the description HTTP fetch, so further replies
                // wait in the socket's queue until it returns.
                handleSsdpResponse(response)
            } catch (_: SocketTimeoutException) {
                // 单次 receive 超时继续循环
            } catch (_: InterruptedIOException) {
                // 接收被中断
                break
            } catch (e: Exception) {
                // After stopSearch the flag is already false, so the expected exception from the
                // closed socket is not logged.
                if (isSearching) {
                    console.log("[$TAG] receive error: ${e.message}")
                }
                break
            }
        }

        // Logged only when the full duration ran out, not after a stop.
        if (isSearching) {
            console.log("[$TAG] Search duration completed (${SEARCH_DURATION_MS}ms)")
        }
        try {
            // The group is left only if it was joined. On a socket that stopSearch already closed
            // this throws, and the exception is ignored.
            if (ssdpAddress.isMulticastAddress) {
                mcast.leaveGroup(ssdpAddress)
            }
        } catch (_: Exception) {
            // ignore
        }
        if (!mcast.isClosed) {
            mcast.close()
        }
    }

    // ==================== 内部：SSDP 响应处理 ====================

    private fun handleSsdpResponse(response: String) {
        // Header keys come back in upper case, so "Location:" and "LOCATION:" both match.
        val headers = parseHttpResponseHeaders(response)
        val location = headers["LOCATION"] ?: return
        val usn = headers["USN"] ?: return

        // 按 LOCATION 去重：同一设备同时响应会把多个 USN 指向同一 LOCATION
        if (!discoveredLocations.add(location)) return
        // A new LOCATION for a USN already known is unmarked, so the set keeps only locations
        // whose devices are being fetched or were found.
        if (discoveredDevices.containsKey(usn)) {
            // 该 USN 已存在：撤回本次 LOCATION 标记
            discoveredLocations.remove(location)
            return
        }

        // 标记设备已发现（占位，后续由 fetchDeviceDescription 的结果替换）
        discoveredDevices[usn] = DlnaDevice(
            name = "",
            usn = usn,
            location = "",
            controlUrl = "",
            serviceType = ""
        )

        console.log("[$TAG] New device found: USN=$usn, LOCATION=$location")

        // 同步获取描述，成功后通知 deviceFound
        try {
            // null means a non-200 response or no AVTransport service. Both marks are rolled back,
            // so a later reply, such as the answer to the second M-SEARCH, can trigger the fetch
            // again.
            val device = fetchDeviceDescription(location, usn) ?: run {
                // 描述抓取失败：回滚占位，允许后续 SSDP 重试再次抓取
                discoveredDevices.remove(usn)
                discoveredLocations.remove(location)
                return
            }
            // The complete record replaces the placeholder before the event is emitted.
            discoveredDevices[usn] = device
            emitDeviceFound(device)
        } catch (e: Exception) {
            console.log("[$TAG] fetchDeviceDescription error: ${e.message}")
            discoveredDevices.remove(usn)
            discoveredLocations.remove(location)
        }
    }

    /** 解析 HTTP 响应头，返回 key(大写)->value 的 Map */
    private fun parseHttpResponseHeaders(response: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // When several delimiters match at the same position, Kotlin's split takes the first one
        // listed, so CRLF lines leave no stray "\r", and bare LF lines are split too.
        val lines = response.split("\r\n", "\n")
        for (line in lines) {
            if (line.isEmpty()) continue
            // Status lines such as "HTTP/1.1 200 OK" are skipped whatever their case.
            if (line.startsWith("HTTP/", ignoreCase = true)) continue
            val sepIdx = line.indexOf(":")
            // Lines with no colon, or with a colon at index 0, are ignored.
            if (sepIdx > 0) {
                val key = line.substring(0, sepIdx).trim().uppercase()
                val value = line.substring(sepIdx + 1).trim()
                // When a header repeats, the last value wins.
                result[key] = value
            }
        }
        return result
    }

    // ==================== 内部：设备描述 XML 解析 ====================

    /**
     * 获取设备描述 XML，解析出 AVTransport service 的 controlURL 和 serviceType
     * 注意：此方法阻塞当前线程，必须在后台线程调用
     */
    private fun fetchDeviceDescription(location: String, usn: String): DlnaDevice? {
        // A malformed LOCATION makes URL throw; handleSsdpResponse catches that and rolls back its
        // marks.
        val url = URL(location)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = DESC_TIMEOUT_MS
            conn.readTimeout = DESC_TIMEOUT_MS

            // Reading responseCode sends the GET and waits for the status within the 5 s timeouts.
            val responseCode = conn.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                console.log("[$TAG] Device description HTTP $responseCode for $location")
                return null
            }

            val factory = DocumentBuilderFactory.newInstance()
            // Without namespace awareness, getElementsByTagName matches literal tag names, so
            // "service" finds only unprefixed elements.
            factory.isNamespaceAware = false
            val root = factory.newDocumentBuilder().parse(conn.inputStream).documentElement

            // 获取 friendlyName
            val friendlyName = getFirstElementText(root, "friendlyName") ?: "Unknown Device"

            // 找 AVTransport service
            val serviceList = root.getElementsByTagName("service")
            var avTransportControlUrl: String? = null
            var avTransportServiceType: String? = null

            for (i in 0 until serviceList.length) {
                val serviceNode = serviceList.item(i) as? Element ?: continue
                val serviceType = getFirstElementText(serviceNode, "serviceType")
                // The first service whose type contains "AVTransport" wins, for example
                // "urn:schemas-upnp-org:service:AVTransport:1".
                if (serviceType != null && serviceType.contains(AVTRANSPORT_KEYWORD)) {
                    avTransportServiceType = serviceType
                    // A service with no controlURL element leaves this null, and the check below
                    // rejects the device.
                    avTransportControlUrl = getFirstElementText(serviceNode, "controlURL")
                    break
                }
            }

            if (avTransportControlUrl == null || avTransportServiceType == null) {
                console.log("[$TAG] No AVTransport service found for $location")
                return null
            }

            // controlURL 可能是路径（/xxx 或 xxx）或完整 URL（http://...）
            val fullControlUrl = buildFullUrl(location, avTransportControlUrl)
            console.log("[$TAG] Device parsed: name=$friendlyName, controlUrl=$fullControlUrl, serviceType=$avTransportServiceType")

            return DlnaDevice(
                name = friendlyName,
                usn = usn,
                location = location,
                controlUrl = fullControlUrl,
                serviceType = avTransportServiceType
            )
        } finally {
            // Runs on every exit, including the early null returns and any parse exception.
            conn.disconnect()
        }
    }

    /** 获取 Element 下第一个匹配标签的文本内容 */
    private fun getFirstElementText(parent: Element, tagName: String): String? {
        // Matches at any depth and returns the first one in document order.
        val nodeList = parent.getElementsByTagName(tagName)
        if (nodeList.length > 0) {
            // The text is trimmed; an element with no text yields an empty string, not null.
            return nodeList.item(0)?.textContent?.trim()
        }
        return null
    }

    /**
     * 根据 LOCATION（设备描述 URL）和 controlURL（可能是路径或完整 URL）拼出完整的控制 URL
     * 路径形式时以 LOCATION 的 protocol + host + port 补全
     */
    private fun buildFullUrl(location: String, controlUrl: String): String {
        // Absolute http or https URLs are returned unchanged, whatever the case of their scheme.
        if (controlUrl.startsWith("http://", ignoreCase = true) || controlUrl.startsWith("https://", ignoreCase = true)) {
            return controlUrl
        }
        // 相对路径：以 location 的 protocol + host + port 为 base
        val locUrl = URL(location)
        // 未写端口时取 protocol 默认端口
        val port = locUrl.port.takeIf { it != -1 } ?: locUrl.defaultPort
        val base = "${locUrl.protocol}://${locUrl.host}:$port"
        // The path of LOCATION is ignored, so "ctl" and "/ctl" both resolve from the host root.
        return if (controlUrl.startsWith("/")) {
            "$base$controlUrl"
        } else {
            "$base/$controlUrl"
        }
    }

    // ==================== 内部：SOAP 请求 ====================

    /**
     * 发送 SOAP 请求到 DLNA 设备的 controlURL
     * @param controlUrl AVTransport controlURL
     * @param serviceType AVTransport serviceType
     * @param actionName SOAP Action 名称
     * @param soapBody 完整的 SOAP XML body
     * @return 设备返回的 XML 文本
     */
    private fun sendSoapRequest(
        controlUrl: String,
        serviceType: String,
        actionName: String,
        soapBody: String
    ): String {
        val url = URL(controlUrl)
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = SOAP_TIMEOUT_MS
            conn.readTimeout = SOAP_TIMEOUT_MS
            // doOutput enables the request body that carries the SOAP envelope.
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            // The header value is quoted serviceType#action, for example
            // "urn:schemas-upnp-org:service:AVTransport:1#Play".
            conn.setRequestProperty("SOAPAction", "\"${serviceType}#${actionName}\"")

            val outputStream = conn.outputStream
            outputStream.write(soapBody.toByteArray(Charsets.UTF_8))
            outputStream.flush()
            outputStream.close()

            // Read only after the body is written and closed, which completes the request.
            val responseCode = conn.responseCode
            val inputStream = if (responseCode in 200..299) {
                conn.inputStream
            } else {
                // SOAP 返回错误时，UPnP 标准要求 HTTP 500
                conn.errorStream
            }

            // The body is read line by line and joined without line breaks; XML parsing and the
            // fault substring checks do not depend on them.
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            val sb = StringBuilder()
            var line: String? = reader.readLine()
            while (line != null) {
                sb.append(line)
                line = reader.readLine()
            }
            reader.close()

            // A status outside 2xx is a failed action, whatever prefix its fault body uses.
            if (responseCode !in 200..299) {
                // The message names the action and status; a 500 on play surfaces as "Play failed:
                // Play HTTP 500".
                throw IOException("$actionName HTTP $responseCode")
            }
            return sb.toString()
        } finally {
            conn.disconnect()
        }
    }

    /** 判断 SOAP 响应是否成功（不含 Fault） */
    private fun isSoapSuccess(response: String): Boolean {
        // Non-2xx replies have already thrown, so this only inspects 2xx bodies. The match is a
        // case-insensitive substring search for the three fault markers.
        return !response.contains("s:Fault", ignoreCase = true)
            && !response.contains("soap:Fault", ignoreCase = true)
            && !response.contains("upnp:error", ignoreCase = true)
    }

    // ==================== 内部：SOAP Body 构建 ====================

    private fun buildSetAVTransportURISoap(serviceType: String, mediaUrl: String): String {
        // InstanceID is 0. The media URL is escaped because a raw & in a query would break the
        // XML: "a?x=1&y=2" becomes "a?x=1&amp;y=2".
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:SetAVTransportURI xmlns:u="${serviceType}"><InstanceID>0</InstanceID><CurrentURI>${escapeXml(mediaUrl)}</CurrentURI><CurrentURIMetaData></CurrentURIMetaData></u:SetAVTransportURI></s:Body></s:Envelope>"""
    }

    private fun buildPlaySoap(serviceType: String): String {
        // Speed 1 requests normal playback rate.
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:Play xmlns:u="${serviceType}"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play></s:Body></s:Envelope>"""
    }

    private fun buildPauseSoap(serviceType: String): String {
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:Pause xmlns:u="${serviceType}"><InstanceID>0</InstanceID></u:Pause></s:Body></s:Envelope>"""
    }

    private fun buildStopSoap(serviceType: String): String {
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:Stop xmlns:u="${serviceType}"><InstanceID>0</InstanceID></u:Stop></s:Body></s:Envelope>"""
    }

    private fun buildSeekSoap(serviceType: String, timeStr: String): String {
        // REL_TIME makes Target a position relative to the track start, in the H:MM:SS form from
        // secondsToDlnaTime.
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:Seek xmlns:u="${serviceType}"><InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${timeStr}</Target></u:Seek></s:Body></s:Envelope>"""
    }

    private fun buildGetPositionInfoSoap(serviceType: String): String {
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:GetPositionInfo xmlns:u="${serviceType}"><InstanceID>0</InstanceID></u:GetPositionInfo></s:Body></s:Envelope>"""
    }

    private fun buildGetTransportInfoSoap(serviceType: String): String {
        // GetTransportInfo is the request whose reply parseTransportState reads.
        return """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:GetTransportInfo xmlns:u="${serviceType}"><InstanceID>0</InstanceID></u:GetTransportInfo></s:Body></s:Envelope>"""
    }

    // ==================== 内部：SOAP Response 解析 ====================

    /**
     * 解析 GetPositionInfo 响应，提取当前播放进度（秒）和总时长（秒）
     */
    private fun parsePositionInfo(response: String): Pair<Long, Long> {
        // Both default to 0 and survive any parse failure, so the caller always gets a pair.
        var position = 0L
        var duration = 0L
        try {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(ByteArrayInputStream(response.toByteArray(Charsets.UTF_8)))
            val root = doc.documentElement

            val trackDurationText = getFirstElementText(root, "TrackDuration")
            val relTimeText = getFirstElementText(root, "RelTime")

            // NOT_IMPLEMENTED marks a value the renderer does not report, so duration stays 0.
            if (trackDurationText != null && trackDurationText != "NOT_IMPLEMENTED" && trackDurationText != "00:00:00") {
                duration = dlnaTimeToSeconds(trackDurationText)
            }
            // For example, RelTime "0:01:30.500" gives a position of 90.
            if (relTimeText != null && relTimeText != "NOT_IMPLEMENTED") {
                position = dlnaTimeToSeconds(relTimeText)
            }
        } catch (e: Exception) {
            console.log("[$TAG] parsePositionInfo error: ${e.message}")
        }
        return Pair(position, duration)
    }

    /**
     * 解析 GetTransportInfo 响应，提取 CurrentTransportState
     */
    private fun parseTransportState(response: String): String {
        try {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = false
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(ByteArrayInputStream(response.toByteArray(Charsets.UTF_8)))
            val root = doc.documentElement
            // Usually a value such as PLAYING, PAUSED_PLAYBACK or STOPPED, passed through
            // unchanged.
            val stateText = getFirstElementText(root, "CurrentTransportState")
            if (stateText != null) {
                return stateText
            }
        } catch (e: Exception) {
            console.log("[$TAG] parseTransportState error: ${e.message}")
        }
        // Returned when the element is missing or the body cannot be parsed.
        return "UNKNOWN"
    }

    // ==================== 内部：时间格式转换 ====================

    /** 秒数 → "H:MM:SS" */
    private fun secondsToDlnaTime(seconds: Long): String {
        // Hours are not wrapped: 90000 seconds gives "25:00:00", and 65 gives "0:01:05".
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        return String.format("%d:%02d:%02d", h, m, s)
    }

    /** "H:MM:SS" → 秒数 */
    private fun dlnaTimeToSeconds(timeStr: String): Long {
        try {
            // Any fraction after "." is dropped: "1:02:03.250" gives 3723.
            val parts = timeStr.split(".")
            val timePart = parts[0]
            val segments = timePart.split(":")
            // Any other segment count returns 0. A non-numeric field throws NumberFormatException,
            // which is caught, and 0 is returned.
            if (segments.size == 3) {
                val h = segments[0].toLong()
                val m = segments[1].toLong()
                val s = segments[2].toLong()
                return h * 3600 + m * 60 + s
            }
        } catch (e: Exception) {
            console.log("[$TAG] dlnaTimeToSeconds error for '$timeStr': ${e.message}")
        }
        return 0L
    }

    // ==================== 内部：XML 工具 ====================

    /** XML 字符串中的特殊字符转义 */
    private fun escapeXml(str: String): String {
        // & is replaced first; otherwise the & in entities added later would be escaped again,
        // turning &lt; into &amp;lt;.
        return str
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    // ==================== 内部：事件发射 ====================

    private fun emitDeviceFound(device: DlnaDevice) {
        // Every string field is escaped and quoted by escapeJsonString, so names with quotes or
        // backslashes stay valid JSON.
        val data = "{\"name\":${escapeJsonString(device.name)},\"usn\":${escapeJsonString(device.usn)},\"location\":${escapeJsonString(device.location)},\"controlUrl\":${escapeJsonString(device.controlUrl)},\"serviceType\":${escapeJsonString(device.serviceType)}}"
        emitCallback("deviceFound", data)
    }

    private fun emitPlayStateChanged(state: String, position: Long, duration: Long) {
        // position and duration are whole seconds written as JSON numbers.
        val data = "{\"state\":\"${state}\",\"position\":${position},\"duration\":${duration}}"
        emitCallback("playStateChanged", data)
    }

    private fun emitCastResult(success: Boolean, msg: String) {
        // success is written as a bare JSON boolean.
        val data = "{\"success\":${success},\"msg\":${escapeJsonString(msg)}}"
        emitCallback("castResult", data)
    }

    /**
     * Codes used in this object are 1001 for search, 1004 for progress queries and 1005 for
     * rejected control tasks.
     */
    private fun emitError(code: Int, msg: String) {
        val data = "{\"code\":${code},\"msg\":${escapeJsonString(msg)}}"
        emitCallback("error", data)
    }

    /** 安全调用回调（切到主线程） */
    private fun emitCallback(type: String, data: String) {
        // The callback is read once, before posting. A null callback drops the event, and the
        // captured one runs even if it is replaced later.
        val cb = callback ?: return
        // Posts to the main Looper, so callbacks run on the UI thread in the order they were
        // posted.
        mainHandler.post {
            try {
                cb.invoke(type, data)
            } catch (e: Exception) {
                // Catching here keeps an exception thrown by the callback from propagating on the
                // main thread.
                console.log("[$TAG] callback execution error: ${e.message}")
            }
        }
    }

    /** JSON 字符串转义（含两侧引号） */
    private fun escapeJsonString(str: String): String {
        // The result includes both surrounding quotes, so callers insert it directly as a JSON
        // value.
        val sb = StringBuilder("\"")
        for (c in str) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> {
                    if (c.code < 0x20) {
                        sb.append(String.format("\\u%04x", c.code))
                    } else {
                        sb.append(c)
                    }
                }
            }
        }
        sb.append("\"")
        return sb.toString()
    }
}
