/*
 * Plays the page's fullscreen video through the host and checks the messages the page sends back
 * to the web view. Each test enters fullscreen with a page message and moves the host's clock past
 * the 200 ms the video element takes to appear. It then acts on the video element's props, events,
 * playing state and rate, or on the buttons drawn over it. Answers are read back from the scripts
 * the host evaluated, filtered by callback name. Entering answers on its own callback once;
 * leaving fullscreen answers on the fs callback with the last reported time and the playlist
 * index.
 */
package uni.UNICB181AB

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHost
import uts.sdk.modules.DCloudUniVideo.UniVideoControlsToggleEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoControlsToggleEventDetail
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEvent
import uts.sdk.modules.DCloudUniVideo.UniVideoTimeUpdateEventDetail

/** The page's fullscreen video, played by the web-view shell's video element. */
@RunWith(RobolectricTestRunner::class)
class FullscreenVideoTest {
    private val host = AppHost()
    private val v1 = "https://static.example/v/1.mp4"
    private val v2 = "https://static.example/v/2.mp4"
    private val v3 = "https://static.example/v/3.mp4"
    /**
     * Left open after the array, so each test appends its own index field or just the closing
     * brace. Item two carries a start time of 5 s, and item three has no title.
     */
    private val playlist = """{"playlist":[{"url":"$v1","title":"一"},{"url":"$v2","title":"二","currentTime":5},{"url":"$v3"}]"""

    @After
    fun tearDown() = host.stop()

    /**
     * Wraps a page message around an action and raw JSON data; the answer goes to the callback
     * named cb.
     */
    private fun h5(action: String, data: String, cb: String = "fs") =
        host.pageMessage("""{"action":"$action","data":$data,"callbackName":"$cb"}""")

    /** The page asks for fullscreen; the video element is there 200 ms later and reports fullscreen. */
    private fun enter(data: String) {
        h5("enterFullscreenVideo", data)
        host.advance(300)
    }

    /**
     * Scripts are kept in the order they were run, so last() is the newest answer on that
     * callback.
     */
    private fun answers(cb: String = "fs") = host.webview().scripts.filter { it.contains("var callbackName = \"$cb\"") }

    private fun src() = host.video().props.get("src")

    /**
     * Reports a play position to the page as the player would; settle lets the page store it, and
     * an exit or end then reports it.
     */
    private fun timeUpdate(seconds: Number) {
        host.video().fire("onTimeupdate", UniVideoTimeUpdateEvent(UniVideoTimeUpdateEventDetail(seconds, 100)))
        host.settle()
    }

    @Test
    fun fullscreenVideoPlaysThePlaylistAndReportsItsEnd() {
        host.start()
        // Index 1 starts on the second item, so its title and its 5 s start time reach the player
        // props.
        enter("$playlist,\"index\":1}")
        assertTrue(answers().single().contains("正在进入全屏"))
        val video = host.video()
        assertTrue(video.fullScreen && video.playing)
        assertEquals(v2, src())
        assertEquals("二", video.props.get("title"))
        assertEquals(5, video.props.get("initial-time"))
        // A playlist of more than one item draws the previous and next buttons.
        assertNotNull(host.find("上一集"))
        host.tap("下一集")
        host.advance(300)
        assertEquals(v3, src())
        timeUpdate(42)
        // The last item ending does not wrap around: the page stops, reports time 42 and index 2,
        // and removes the element after its delay.
        video.fire("onEnded")
        host.settle()
        assertTrue(answers().last().contains("""{\"currentTime\":42,\"currentIndex\":2}"""))
        assertTrue(!video.playing)
        host.advance(500)
        assertNull(host.find(".fullscreen-video"))
    }

    @Test
    fun prevAndNextWrapAroundAndAnEndedItemGoesOnToTheNext() {
        host.start()
        // With no index the playlist starts at item 0, so previous wraps to the last item and next
        // wraps back to the first.
        enter("$playlist}")
        host.tap("上一集")
        host.advance(300)
        assertEquals(v3, src())
        host.tap("下一集")
        host.advance(300)
        assertEquals(v1, src())
        // An item that ends before the last one moves on to the next, starts it at its own 5 s,
        // and sends no answer; only the entry answer is counted.
        host.video().fire("onEnded")
        host.advance(300)
        assertEquals(v2, src())
        assertEquals(5, host.video().position)
        assertEquals(1, answers().size)
    }

    @Test
    fun rateButtonCyclesTheRatesAndKeepsThemForTheNextItem() {
        host.start()
        enter("$playlist}")
        // Five taps go round the whole cycle of rates; the sixth comes back to 1.25x, and the
        // player ends on that rate.
        for (rate in listOf("1.25x", "1.75x", "2x", "0.75x", "1x", "1.25x")) {
            host.tap(".fs-btn-rate")
            assertEquals(rate, host.find(".fs-btn-rate")!!.childNodes().single().text())
        }
        assertEquals(1.25, host.video().rate)
        // Resetting the player by hand shows that the next item gets the rate the page keeps, not
        // the player's own rate.
        host.video().rate = 1
        host.tap("下一集")
        host.advance(300)
        assertEquals(1.25, host.video().rate)
        // The controls come and go with the player's own.
        host.video().fire("onControlstoggle", UniVideoControlsToggleEvent(UniVideoControlsToggleEventDetail(false)))
        host.settle()
        assertNull(host.find(".fs-btn-exit"))
    }

    @Test
    fun exitButtonAndTheExitMessageLeaveFullscreenAndReportTimeAndIndex() {
        host.start()
        enter("$playlist,\"index\":2}")
        timeUpdate(7.5)
        // The exit button reports the last time and index at once, before the element is removed
        // 300 ms later.
        host.tap("退出")
        assertTrue(answers().last().contains("""{\"currentTime\":7.5,\"currentIndex\":2}"""))
        assertTrue(!host.video().fullScreen && !host.video().playing)
        host.advance(300)
        assertNull(host.find(".fullscreen-video"))
        enter("$playlist}")
        timeUpdate(3)
        // The exit message gets its own answer on callback exit, and the fs callback still gets
        // the time and index report.
        h5("exitFullscreenVideo", "{}", cb = "exit")
        assertTrue(answers("exit").single().contains("正在退出全屏"))
        assertTrue(answers().last().contains("""{\"currentTime\":3,\"currentIndex\":0}"""))
    }

    @Test
    fun aSingleUrlHasNoPrevOrNextAndAnEmptyPlaylistIsRefused() {
        host.start()
        // A bare URL string as data plays that one URL with only the exit button.
        enter("\"$v1\"")
        assertEquals(v1, src())
        assertNotNull(host.find(".fs-btn-exit"))
        assertNull(host.find("上一集"))
        assertNull(host.find("下一集"))
        // An item without a url leaves nothing to play, so the call is refused with code 201 on
        // callback empty.
        h5("enterFullscreenVideo", """{"playlist":[{"title":"无地址"}]}""", cb = "empty")
        assertTrue(answers("empty").single().contains("""\"code\":201"""))
    }
}
