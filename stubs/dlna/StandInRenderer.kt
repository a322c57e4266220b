// Stand-in for a DLNA media renderer (a TV or a box on the network): no picture, but real state.
// Its SSDP side answers M-SEARCH on a loopback address and port by unicast to the sender; its HTTP
// side serves the device description and the AVTransport control point: SetAVTransportURI, Play,
// Pause, Stop, Seek (REL_TIME), GetPositionInfo and GetTransportInfo. The transport state follows
// those calls, the position runs on the wall clock while playing and jumps on Seek, and every
// track lasts trackDurationSeconds. Other actions, and calls that are not allowed in the current
// state, get a SOAP fault with the UPnP error code. It answers at once (it does not wait MX).
package stubs.dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class StandInRenderer(
    val friendlyName: String = "Stand-in Renderer",
    val trackDurationSeconds: Long = 600,
) {
    val udn = "uuid:" + UUID.randomUUID()

    /** The USN it answers a MediaRenderer search with. */
    val usn = "$udn::$DEVICE_TYPE"

    /** How long it takes to serve its description (a slow device); 0 unless set. */
    @Volatile var descriptionDelayMs = 0L

    /** How many M-SEARCH requests it has answered. */
    val searchesAnswered: Int get() = answered.get()

    /** The SSDP port it listens on (a free one when started with port 0). */
    val ssdpPort: Int get() = ssdp?.localPort ?: -1

    val location: String get() = "${base()}/description.xml"
    val controlUrl: String get() = "${base()}$AVT_CONTROL"

    private val answered = AtomicInteger()
    private var ssdp: DatagramSocket? = null
    private var http: HttpServer? = null
    private var host = ""

    // Transport: the position was positionMs when the clock read sinceMs.
    private val lock = Any()
    private var state = "NO_MEDIA_PRESENT"
    private var uri = ""
    private var positionMs = 0L
    private var sinceMs = 0L

    val transportState: String get() = synchronized(lock) { settle(); state }
    val currentUri: String get() = synchronized(lock) { uri }
    val positionSeconds: Long get() = synchronized(lock) { settle(); position() / 1000 }

    /** Listens for M-SEARCH on address:port (loopback only) and serves HTTP on a free port of address. */
    fun start(address: String, port: Int) {
        val addr = InetAddress.getByName(address)
        require(addr.isLoopbackAddress) { "the stand-in renderer binds only to a loopback address, not $address" }
        host = addr.hostAddress
        http = HttpServer.create(InetSocketAddress(addr, 0), 0).apply {
            createContext("/") { ex -> ex.use { serve(it) } }
            start()
        }
        // Shared with the control point, which binds the same port on every address.
        val socket = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(addr, port)) }
        ssdp = socket
        Thread({ answerSearches(socket) }, "StandInRendererSsdp").apply { isDaemon = true; start() }
    }

    fun stop() {
        ssdp?.close()
        ssdp = null
        http?.stop(0)
        http = null
    }

    private fun base() = "http://$host:${http?.address?.port ?: -1}"

    // ==================== SSDP ====================

    private fun answerSearches(socket: DatagramSocket) {
        val buf = ByteArray(8192)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (_: Exception) {
                break
            }
            val replies = searchReplies(String(packet.data, 0, packet.length, Charsets.UTF_8))
            try {
                for (reply in replies) {
                    val bytes = reply.toByteArray(Charsets.UTF_8)
                    socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
                }
            } catch (_: Exception) {
                break
            }
            if (replies.isNotEmpty()) answered.incrementAndGet()
        }
    }

    /** The replies to one datagram: none unless it is an M-SEARCH for something this device is. */
    private fun searchReplies(request: String): List<String> {
        val lines = request.split("\r\n", "\n")
        if (lines.first().trim() != "M-SEARCH * HTTP/1.1") return emptyList()
        val headers = lines.drop(1).filter { ':' in it }
            .associate { it.substringBefore(':').trim().uppercase() to it.substringAfter(':').trim() }
        if (headers["MAN"] != "\"ssdp:discover\"") return emptyList()
        val targets = listOf(
            "upnp:rootdevice" to "$udn::upnp:rootdevice",
            udn to udn,
            DEVICE_TYPE to usn,
            AVT_TYPE to "$udn::$AVT_TYPE",
            CM_TYPE to "$udn::$CM_TYPE",
        )
        val st = headers["ST"] ?: return emptyList()
        return targets.filter { st == "ssdp:all" || st == it.first }.map { (target, targetUsn) ->
            "HTTP/1.1 200 OK\r\n" +
                "CACHE-CONTROL: max-age=1800\r\n" +
                "EXT:\r\n" +
                "LOCATION: $location\r\n" +
                "SERVER: Linux/1.0 UPnP/1.0 StandInRenderer/1.0\r\n" +
                "ST: $target\r\n" +
                "USN: $targetUsn\r\n" +
                "\r\n"
        }
    }

    // ==================== HTTP ====================

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "GET" && path == "/description.xml" -> { Thread.sleep(descriptionDelayMs); reply(ex, 200, description()) }
            ex.requestMethod == "POST" && path == AVT_CONTROL -> control(ex, AVT_TYPE)
            // Listed as a MediaRenderer lists it, but none of its actions is implemented.
            ex.requestMethod == "POST" && path == CM_CONTROL -> control(ex, CM_TYPE)
            else -> reply(ex, 404, "")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, xml: String) {
        val bytes = xml.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "text/xml; charset=\"utf-8\"")
        ex.responseHeaders.add("EXT", "")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun description() = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
<specVersion><major>1</major><minor>0</minor></specVersion>
<device>
<deviceType>$DEVICE_TYPE</deviceType>
<friendlyName>${esc(friendlyName)}</friendlyName>
<manufacturer>stand-in</manufacturer>
<modelName>StandInRenderer</modelName>
<UDN>$udn</UDN>
<serviceList>
<service><serviceType>$CM_TYPE</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId><controlURL>$CM_CONTROL</controlURL></service>
<service><serviceType>$AVT_TYPE</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><controlURL>$AVT_CONTROL</controlURL></service>
</serviceList>
</device>
</root>
"""

    // ==================== SOAP ====================

    private class Fault(val code: Int, val text: String) : Exception(text)

    private fun control(ex: HttpExchange, serviceType: String) {
        val action = ex.requestHeaders.getFirst("SOAPAction")?.trim('"', ' ')
        val body = ex.requestBody.readBytes()
        try {
            if (action == null || action.substringBefore('#') != serviceType) throw Fault(401, "Invalid Action")
            val name = action.substringAfter('#')
            val call = parseCall(body)
            if (call?.localName != name || call.namespaceURI != serviceType) throw Fault(401, "Invalid Action")
            val args = buildMap {
                var n = call.firstChild
                while (n != null) {
                    if (n is Element) put(n.localName ?: n.nodeName, n.textContent.trim())
                    n = n.nextSibling
                }
            }
            val out = if (serviceType == AVT_TYPE) synchronized(lock) { settle(); avTransport(name, args) } else throw Fault(401, "Invalid Action")
            val xmlArgs = out.joinToString("") { (k, v) -> "<$k>${esc(v)}</$k>" }
            reply(ex, 200, envelope("<u:${name}Response xmlns:u=\"$serviceType\">$xmlArgs</u:${name}Response>"))
        } catch (f: Fault) {
            reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>${f.code}</errorCode>" +
                "<errorDescription>${f.text}</errorDescription></UPnPError></detail></s:Fault>"))
        }
    }

    /** The action element inside s:Body, or null when the body is not a SOAP envelope. */
    private fun parseCall(body: ByteArray): Element? = try {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val root = factory.newDocumentBuilder().parse(ByteArrayInputStream(body)).documentElement
        val soapBody = root.getElementsByTagNameNS(SOAP_NS, "Body").item(0)
        var n = soapBody?.firstChild
        while (n != null && n !is Element) n = n.nextSibling
        n as Element?
    } catch (_: Exception) {
        throw Fault(402, "Invalid Args")
    }

    /** Runs one AVTransport action on the state (under lock) and returns its out arguments. */
    private fun avTransport(name: String, args: Map<String, String>): List<Pair<String, String>> {
        if (args["InstanceID"] != "0") throw Fault(718, "Invalid InstanceID")
        val now = clock()
        when (name) {
            "SetAVTransportURI" -> {
                val target = args["CurrentURI"] ?: throw Fault(402, "Invalid Args")
                if (!target.startsWith("http://") && !target.startsWith("https://")) throw Fault(716, "Resource not found")
                uri = target
                state = "STOPPED"
                positionMs = 0
            }
            "Play" -> {
                if (args["Speed"] != "1") throw Fault(717, "Play speed not supported")
                if (state == "NO_MEDIA_PRESENT") throw Fault(701, "Transition not available")
                if (state != "PLAYING") { state = "PLAYING"; sinceMs = now }
            }
            "Pause" -> {
                if (state != "PLAYING" && state != "PAUSED_PLAYBACK") throw Fault(701, "Transition not available")
                positionMs = position()
                state = "PAUSED_PLAYBACK"
            }
            "Stop" -> {
                if (state == "NO_MEDIA_PRESENT") throw Fault(701, "Transition not available")
                state = "STOPPED"
                positionMs = 0
            }
            "Seek" -> {
                if (args["Unit"] != "REL_TIME") throw Fault(710, "Seek mode not supported")
                if (state == "NO_MEDIA_PRESENT") throw Fault(701, "Transition not available")
                val target = parseTime(args["Target"] ?: "") ?: throw Fault(711, "Illegal seek target")
                if (target > trackDurationSeconds) throw Fault(711, "Illegal seek target")
                positionMs = target * 1000
                sinceMs = now
            }
            "GetPositionInfo" -> {
                val media = state != "NO_MEDIA_PRESENT"
                val rel = time(position() / 1000)
                return listOf(
                    "Track" to if (media) "1" else "0",
                    "TrackDuration" to time(if (media) trackDurationSeconds else 0),
                    "TrackMetaData" to "",
                    "TrackURI" to uri,
                    "RelTime" to rel,
                    "AbsTime" to rel,
                    "RelCount" to "2147483647",
                    "AbsCount" to "2147483647",
                )
            }
            "GetTransportInfo" -> return listOf(
                "CurrentTransportState" to state,
                "CurrentTransportStatus" to "OK",
                "CurrentSpeed" to "1",
            )
            else -> throw Fault(401, "Invalid Action")
        }
        return emptyList()
    }

    private fun position() = if (state == "PLAYING") positionMs + (clock() - sinceMs) else positionMs

    /** Playing past the end of the track stops it, as a renderer does at the end of the media. */
    private fun settle() {
        if (state == "PLAYING" && position() >= trackDurationSeconds * 1000) {
            state = "STOPPED"
            positionMs = 0
        }
    }

    private fun clock() = System.nanoTime() / 1_000_000

    private fun envelope(body: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"$SOAP_NS\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
        "<s:Body>$body</s:Body></s:Envelope>"

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;")

    companion object {
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AVT_TYPE = "urn:schemas-upnp-org:service:AVTransport:1"
        const val CM_TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1"
        private const val AVT_CONTROL = "/AVTransport/control"
        private const val CM_CONTROL = "/ConnectionManager/control"
        private const val SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"

        /** "H+:MM:SS" or "H+:MM:SS.F" in seconds, or null. */
        fun parseTime(s: String): Long? {
            val m = Regex("""(\d+):([0-5]\d):([0-5]\d)(\.\d+)?""").matchEntire(s.trim()) ?: return null
            return m.groupValues[1].toLong() * 3600 + m.groupValues[2].toLong() * 60 + m.groupValues[3].toLong()
        }

        fun time(seconds: Long) = "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    }
}
