package uts.sdk.modules.ljrmDlnaCast

import com.sun.net.httpserver.HttpServer
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dlna.StandInRenderer
import testsupport.hostActivity
import testsupport.idleMain

/** The module against the stand-in renderer on 127.0.0.2: discovery never goes to the real SSDP group. */
@RunWith(RobolectricTestRunner::class)
class DlnaCastTest {
    private val found = mutableListOf<DlnaDevice>()
    private val results = mutableListOf<String>()
    private val states = mutableListOf<CastPlayState>()
    private val errors = mutableListOf<String>()
    private val renderer = StandInRenderer(friendlyName = "Living Room TV")
    /**
     * The query string has two parameters, so the renderer receives a URL containing &.
     */
    private val media = CastMediaInfo("http://127.0.0.1:8080/movie.mp4?a=1&b=2", "Movie", "video/mp4")

    @Before
    fun setUp() {
        hostActivity()
        // Port 0 makes the renderer pick its own ports; ssdpPort and controlUrl are read back from
        // it.
        renderer.start(HOST, 0)
        System.setProperty("dlna.ssdp.address", HOST)
        System.setProperty("dlna.ssdp.port", renderer.ssdpPort.toString())
        // Codes are stored as Int text, so the tests compare plain strings such as 1001:Search
        // failed.
        dlnaInit(DlnaCallbacks(
            onDeviceFound = { found.add(it) }, onDeviceLost = {},
            onPlayStateChanged = { states.add(it) },
            onCastResult = { ok, msg -> results.add("$ok:$msg") },
            onError = { code, msg -> errors.add("${code.toInt()}:$msg") }
        ))
    }

    @After
    fun tearDown() {
        dlnaRelease()
        renderer.stop()
        System.clearProperty("dlna.ssdp.address")
        System.clearProperty("dlna.ssdp.port")
        idleMain()
    }

    /** Runs the main looper, where the module's callbacks land, until [done] or 15 s. */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            idleMain()
            if (done()) return
            // check throws IllegalStateException naming what was awaited, which fails the test.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun result(call: () -> Unit): String {
        // Counting before the call makes the wait pick up only this call's result, not an earlier
        // one.
        val before = results.size
        call()
        await("castResult") { results.size > before }
        return results.last()
    }

    private fun position(device: DlnaDevice): CastPlayState {
        val before = states.size
        dlnaGetPosition(device)
        await("playStateChanged") { states.size > before }
        return states.last()
    }

    private fun discover(): DlnaDevice {
        dlnaStartSearch()
        await("deviceFound") { found.isNotEmpty() }
        // The search is stopped before single(), so a second device found later does not reach the
        // list.
        dlnaStopSearch()
        return found.single()
    }

    @Test
    fun discoveryReportsTheRendererOnce() {
        dlnaStartSearch()
        // The module searches twice; the second answer names the same renderer.
        await("both searches answered") { renderer.searchesAnswered >= 2 }
        // A duplicate from the second answer would have had time to arrive before single() checks.
        Thread.sleep(300)
        await("deviceFound") { found.isNotEmpty() }
        dlnaStopSearch()
        idleMain()
        val device = found.single()
        assertEquals("Living Room TV", device.name)
        assertEquals(renderer.usn, device.usn)
        assertEquals(renderer.location, device.location)
        assertEquals(renderer.controlUrl, device.controlUrl)
        assertEquals(StandInRenderer.AVT_TYPE, device.serviceType)
        assertEquals(listOf<String>(), errors)
    }

    @Test
    fun castPlaysTheUrlOnTheRenderer() {
        val device = discover()
        assertEquals("true:OK", result { dlnaCast(device, media) })
        assertEquals("PLAYING", renderer.transportState)
        assertEquals(media.url, renderer.currentUri)
    }

    @Test
    fun pausePlayStopAndSeekChangeTheRenderer() {
        val device = discover()
        result { dlnaCast(device, media) }
        assertEquals("true:Pause OK", result { dlnaPause(device) })
        assertEquals("PAUSED_PLAYBACK", renderer.transportState)
        // The renderer ends at 125, so the fraction does not reach it; seeking while paused leaves
        // it paused.
        assertEquals("true:Seek OK", result { dlnaSeek(device, 125.7) })
        assertEquals(125L, renderer.positionSeconds)
        assertEquals("PAUSED_PLAYBACK", renderer.transportState)
        assertEquals("true:Play OK", result { dlnaPlay(device) })
        assertEquals("PLAYING", renderer.transportState)
        // Playing resumes from the seek point, and the position may already have advanced.
        assertTrue(renderer.positionSeconds >= 125)
        assertEquals("true:Stop OK", result { dlnaStop(device) })
        assertEquals("STOPPED", renderer.transportState)
        // Stop returns the renderer to position 0.
        assertEquals(0L, renderer.positionSeconds)
    }

    @Test
    fun getPositionReportsTheRenderersStateAndPosition() {
        val device = discover()
        result { dlnaCast(device, media) }
        result { dlnaSeek(device, 30) }
        val first = position(device)
        assertEquals("PLAYING", first.state)
        assertEquals(600, first.duration.toInt())
        // The range allows for up to three seconds of play between the seek and the query.
        assertTrue(first.position.toInt() in 30..33)
        // Positions are whole seconds, so a wait over a second is needed for the count to rise.
        Thread.sleep(1_200)
        val later = position(device)
        assertTrue("${later.position} after ${first.position}", later.position.toInt() > first.position.toInt())
        result { dlnaPause(device) }
        val paused = position(device)
        assertEquals("PAUSED_PLAYBACK", paused.state)
        // Once paused the position no longer moves, so the reported and the renderer's values
        // match exactly.
        assertEquals(renderer.positionSeconds, paused.position.toLong())
    }

    @Test
    fun aSoapFaultGivesCastResultFailure() {
        val device = discover()
        // Nothing is loaded yet: the renderer refuses the transition (UPnP error 701).
        assertEquals("false:Pause failed: Pause HTTP 500", result { dlnaPause(device) })
        // It cannot fetch an ftp URL (UPnP error 716), so it never plays.
        assertEquals("false:Cast failed: SetAVTransportURI HTTP 500", result { dlnaCast(device, CastMediaInfo("ftp://host/a.mp4", "A", "video/mp4")) })
        assertEquals("NO_MEDIA_PRESENT", renderer.transportState)
        assertEquals("", renderer.currentUri)
        // A renderer whose fault uses another prefix fails by its HTTP status too.
        val fault = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><SOAP-ENV:Fault>" +
            "<faultstring>UPnPError</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>"
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/ctl") { ex -> ex.sendResponseHeaders(500, fault.length.toLong()); ex.responseBody.use { it.write(fault.toByteArray()) } }
        other.start()
        try {
            // controlUrl is mutable, so the same device is pointed at the other server.
            device.controlUrl = "http://127.0.0.1:${other.address.port}/ctl"
            assertEquals("false:Play failed: Play HTTP 500", result { dlnaPlay(device) })
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun theRendererFaultsAnActionItDoesNotKnow() {
        // Posts raw SOAP straight to the renderer, bypassing the module.
        val conn = URL(renderer.controlUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("SOAPAction", "\"${StandInRenderer.AVT_TYPE}#Next\"")
        conn.outputStream.use {
            it.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:Next xmlns:u=\"" +
                StandInRenderer.AVT_TYPE + "\"><InstanceID>0</InstanceID></u:Next></s:Body></s:Envelope>").toByteArray())
        }
        assertEquals(500, conn.responseCode)
        // HttpURLConnection gives the body of an error status through errorStream, not
        // inputStream.
        val body = conn.errorStream.readBytes().decodeToString()
        assertTrue(body, "<s:Fault>" in body && "<errorCode>401</errorCode>" in body)
    }

    @Test
    fun aSocketThatCannotOpenGivesError1001() {
        // Another socket holds the port without sharing it, so the module's search socket cannot bind.
        DatagramSocket(InetSocketAddress(0)).use { taken ->
            System.setProperty("dlna.ssdp.port", taken.localPort.toString())
            dlnaStartSearch()
            await("error") { errors.isNotEmpty() }
        }
        // The renderer's port is not the one searched, so it answered nothing.
        assertTrue(errors.single(), errors.single().startsWith("1001:Search failed"))
        assertEquals(0, renderer.searchesAnswered)
    }

    @Test
    fun aSearchStartedWhileTheStoppedOneStillFetchesCanBeStopped() {
        // A slow description keeps the first search busy after it has been stopped.
        renderer.descriptionDelayMs = 2000
        dlnaStartSearch()
        // Both searches are answered; the first answer's description is being fetched.
        await("the search") { renderer.searchesAnswered >= 2 }
        // Gives the description fetch time to begin before the stop.
        Thread.sleep(300)
        dlnaStopSearch()
        dlnaStartSearch()
        // The stopped search gets its description and ends; the new one goes on until it is stopped.
        await("the stopped search's device") { found.isNotEmpty() }
        Thread.sleep(300)
        dlnaStopSearch()
        // Binding the SSDP port unshared succeeds only if the second search's socket has been
        // closed.
        DatagramSocket(InetSocketAddress("127.0.0.1", renderer.ssdpPort)).close()
    }

    @Test
    fun releaseClosesTheSearchAndDropsLaterEvents() {
        val device = discover()
        result { dlnaCast(device, media) }
        dlnaStartSearch()
        // Two answers come from the first search; a third shows the new search is running.
        await("the search") { renderer.searchesAnswered >= 3 }
        // While the module's search socket holds the port, no one else can take it unshared.
        assertTrue(runCatching { DatagramSocket(InetSocketAddress("127.0.0.1", renderer.ssdpPort)).close() }.isFailure)
        dlnaRelease()
        // After release the port can be bound again, so release closed the search socket.
        DatagramSocket(InetSocketAddress("127.0.0.1", renderer.ssdpPort)).close()
        // The renderer still obeys, but the released module reports nothing.
        dlnaPause(device)
        await("the pause") { renderer.transportState == "PAUSED_PLAYBACK" }
        Thread.sleep(300)
        idleMain()
        // Only the earlier cast's result is recorded; the pause result and any device from the
        // second search are dropped.
        assertEquals(listOf("true:OK"), results)
        assertEquals(1, found.size)
    }

    private companion object {
        const val HOST = "127.0.0.2"
    }
}
