/*
 * Drives the cast page through the app host, checking both the page's text and the renderer's
 * state. A page message opens the page, and the renderer that discovery finds is tapped.
 * host.await polls until the page or the renderer catches up. host.clock advances the page's
 * timers, such as the 3 s position poll and the search timeout. Each test starts the host itself,
 * so the host's renderer is running by then. setUp clears the active cast record, and tearDown
 * releases the DLNA module before stopping the host, so no search socket or cast state reaches the
 * next test.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.framework.UniSliderChangeEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHost
import uts.sdk.modules.ljrmDlnaCast.dlnaRelease

/** The cast page and its panel, against the stand-in renderer that the start runs. */
@RunWith(RobolectricTestRunner::class)
class DlnaCastPageTest {
    private val host = AppHost()
    /**
     * A getter, so every use reads the renderer the host currently holds.
     */
    private val renderer get() = host.renderer
    /**
     * The URL the renderer is expected to report as its current URI once a cast succeeds.
     */
    private val movie = "https://static.example/v/movie.mp4"

    @Before
    fun setUp() = clearActiveCast() // the app's cast record outlives a test

    @After
    fun tearDown() {
        dlnaRelease()
        host.stop()
    }

    /**
     * Sends a bridge message with action dlnaCast, the media url and title, and callback name cb;
     * the host routes it to pages/dlna-cast/dlna-cast.
     */
    private fun openCastPage(url: String = movie) =
        host.pageMessage("""{"action":"dlnaCast","data":{"url":"$url","title":"电影"},"callbackName":"cb"}""")

    /** Opens the cast page, waits for the renderer in the list and picks it. */
    private fun castTo(url: String = movie) {
        // The list only fills once discovery hears the renderer, so the tap waits for its friendly
        // name to appear.
        openCastPage(url)
        host.await("the renderer in the list") { host.find(renderer.friendlyName) != null }
        host.tap(renderer.friendlyName)
    }

    /**
     * Fires the progress slider's onChange with the detail value in seconds; the page turns that
     * value into a seek on the renderer.
     */
    private fun seek(seconds: Int) =
        host.fire(".progress-slider", "onChange", UniSliderChangeEvent(UniSliderChangeEvent.UniSliderChangeEventDetail(seconds)))

    @Test
    fun castPageCastsToTheRendererControlsItAndShowsItAgainWhileCasting() {
        host.start()
        castTo()
        assertEquals("pages/dlna-cast/dlna-cast", host.route())
        // The success text appears only after the renderer has answered the cast, so the state
        // checks below come after it.
        host.await("the cast") { host.find("投屏成功") != null }
        assertEquals("PLAYING", renderer.transportState)
        assertEquals(movie, renderer.currentUri)
        assertEquals("投屏播放中", host.find(".panel-title")!!.text())
        host.tap("暂停")
        host.await("pause") { renderer.transportState == "PAUSED_PLAYBACK" }
        // 125 s sent from the slider; the renderer ends up at exactly 125.
        seek(125)
        host.await("seek") { renderer.positionSeconds == 125L }
        // The panel asks the renderer every 3 s.
        host.clock(3000)
        // 125 s is shown as 2:05 only once a poll has read the renderer's position; 10:00 is the
        // renderer's 600 s duration.
        host.await("the position") { host.find("2:05") != null }
        assertNotNull(host.find("10:00"))
        host.tap("播放")
        host.await("play") { renderer.transportState == "PLAYING" }
        // Closing leaves the renderer playing; the page opened again shows the controls.
        host.tap("关闭")
        assertEquals("pages/index/index", host.route())
        openCastPage()
        // The active cast record is still set, so the page opens on the controls rather than on a
        // new search.
        assertEquals("投屏中", host.find(".cast-status-text")!!.text())
        // The time leaves 0:00 only after a poll reads the renderer's running position.
        host.await("the position") { host.find(".time-text")!!.text() != "0:00" }
        assertEquals("PLAYING", renderer.transportState)
    }

    @Test
    fun stoppingTheCastOrTheEndOfTheMediaGoesBackToTheSearch() {
        host.start()
        castTo()
        host.await("the cast") { host.find("投屏成功") != null }
        // Stopping returns to the search view with no error text and clears the casting flag.
        host.tap("停止投屏")
        host.await("stop") { renderer.transportState == "STOPPED" }
        assertNotNull(host.find(".search-section"))
        assertNull(host.find(".search-error-text"))
        assertTrue(!isCastingActive())
        // Cast again and let the media play to its end: the next poll finds the renderer stopped.
        host.tap(renderer.friendlyName)
        host.await("the cast") { host.find("投屏成功") != null }
        // One second before the 600 s end, so the renderer runs out and stops by itself without
        // any stop from the page.
        seek(599)
        host.await("the end") { renderer.transportState == "STOPPED" }
        host.clock(3000)
        // The page learns of the end only from a poll that finds the renderer STOPPED; that poll
        // also clears the active device.
        host.await("the end in the panel") { host.find("投屏已结束") != null }
        assertNotNull(host.find(".search-section"))
        assertNull(getActiveDevice())
    }

    @Test
    fun aCastTheRendererRefusesShowsTheFailure() {
        host.start()
        // The renderer refuses this URL with a SOAP fault, which reaches the module as HTTP 500.
        castTo("rtsp://static.example/live")
        host.await("the answer") { host.find(".search-error-text")?.text()?.startsWith("投屏失败") == true }
        // The page puts its failure prefix before the module's cast result message; the renderer
        // never leaves NO_MEDIA_PRESENT.
        assertEquals("投屏失败: Cast failed: SetAVTransportURI HTTP 500", host.find(".search-error-text")!!.text())
        assertEquals("NO_MEDIA_PRESENT", renderer.transportState)
    }

    @Test
    fun withNoRendererTheSearchEndsEmptyAndCanRunAgain() {
        host.start()
        // Stopped before the page opens, so no SSDP answer can arrive.
        renderer.stop()
        openCastPage()
        assertNotNull(host.find("搜索中..."))
        // Ten seconds of page time is enough for the search to give up and show the empty result.
        host.clock(10_000)
        assertNotNull(host.find("未找到投屏设备"))
        host.tap("重新搜索")
        // Searching again resets the status line to the searching text.
        assertEquals("正在搜索投屏设备...", host.find(".search-status-text")!!.text())
    }

    @Test
    fun aRendererThatGoesAwayWhileCastingShowsTheError() {
        host.start()
        castTo()
        host.await("the cast") { host.find("投屏成功") != null }
        // With the renderer gone, the next 3 s poll's GetPosition fails, and that failure replaces
        // the status line.
        renderer.stop()
        host.clock(3000)
        host.await("the error") { host.find(".cast-status-text")!!.text()!!.startsWith("错误: GetPosition failed") }
    }
}
