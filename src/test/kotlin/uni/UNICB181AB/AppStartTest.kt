/*
 * Drives the app's launch path through AppHost: each test starts the app, before or after privacy
 * consent, with canned backend responses, failures or delays, moves the app's clock, and checks
 * the route, the rendered nodes, storage and the web-view's loads. Host-side objects such as
 * HostUi, HostPush, Router and the UniWebViewElement.hung flag are static and are read or set
 * directly between steps. After each test, tearDown stops that test's host, so the next test
 * starts from its own launch.
 */
package uni.UNICB181AB

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.view.View
import io.dcloud.uniapp.extapi.HostUi
import io.dcloud.uniapp.extapi.getStorageSync
import io.dcloud.uniapp.framework.Router
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.AppHost
import uts.sdk.modules.DCloudUniPush.HostPush
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * JUnit 4 builds a new instance of the class for each test method, so every test gets a fresh
     * AppHost.
     */
    private val host = AppHost()

    /**
     * Runs after each test even when an assertion has thrown, so a failed test still stops its
     * host.
     */
    @After
    fun tearDown() = host.stop()

    /**
     * The home URL that the default config names; page failures and hangs are keyed by its path
     * /h5/appx/home/index, and the loads the tests count are matched against it.
     */
    private val home = "https://www.cityportal.example/h5/appx/home/index"
    private val article = "https://www.cityportal.example/h5/news/7.html"

    /**
     * Builds a getConf body; extra is pasted in just before loadingTips, so a non-empty extra must
     * end with a comma, e.g. conf("\"grayFilter\":true,"). The whitelist it gives has two domains,
     * cityportal.example and app.example.
     */
    private fun conf(extra: String) =
        """{"code":200,"data":{"homeUrl":"$home","whiteDomain":["cityportal.example","app.example"],$extra"loadingTips":["小贴士一"]}}"""

    @Test
    fun firstLaunchShowsPrivacyUntilAgreedThenIndex() {
        // agreed = false starts the app as on a first run, before consent is stored.
        host.start(agreed = false)
        assertEquals("pages/privacy/privacy", host.route())
        // Before consent, the push module has not stored a client id.
        assertNull(getStorageSync("pushClientId"))
        host.tap("同意")
        assertEquals("pages/index/index", host.route())
        assertNotNull(getStorageSync("privacy_policy_agreed"))
        // Once agreed, the push module's client id is kept.
        assertEquals(32, (getStorageSync("pushClientId") as String).length)
        // The page can take the consent back.
        host.pageMessage("""{"action":"revokePrivacy","data":{},"callbackName":"cb"}""")
        // revokePrivacy removes the stored consent, and the page's answer script carries
        // privacy_revoked.
        assertNull(getStorageSync("privacy_policy_agreed"))
        assertTrue(host.webview().scripts.last().contains("privacy_revoked"))
        // Without stored consent, the next launch lands on the privacy page again.
        host.relaunch()
        assertEquals("pages/privacy/privacy", host.route())
    }

    @Test
    fun disagreeLeavesTheApp() {
        host.start(agreed = false)
        host.tap("不同意并退出")
        assertTrue(host.app.exited)
    }

    @Test
    fun indexShowsHeaderAndLoadsTheHomePageFromConfig() {
        // The home URL is given a ?v=2 suffix, so a match on the web-view's src shows the URL came
        // from the served config and not from a built-in default.
        host.backend.responses["/26q3api/getConf"] = conf("").replace(home, "$home?v=2")
        host.start()
        assertEquals("示例应用", host.find(".title-text")!!.text())
        // The config request carries a uid query and is made on the host the home URL names, as
        // the request log shows.
        assertTrue(host.backend.requests.any { it.startsWith("GET /26q3api/getConf?uid=") })
        assertEquals("$home?v=2", host.webview().src)
        assertTrue(host.log().any { it.startsWith("request GET https://www.cityportal.example/26q3api/getConf") })
    }

    @Test
    fun slowConfigShowsTheSlowNetworkText() {
        // The splash request fails and the config answer is held back for 1500 ms; settle = false
        // leaves the clock to the test.
        host.backend.failing["/26q3api/getSplash/"] = 500
        host.backend.delays["/26q3api/getConf"] = 1500
        host.start(settle = false)
        // Up to 4900 ms the normal starting text shows; by 5000 ms it has switched to the
        // slow-network text, so the switch falls between those two points.
        host.clock(4900)
        assertEquals("正在启动...", host.find(".splash-loading-text")!!.text())
        host.clock(100)
        assertEquals("网络条件不佳，正在启动...", host.find(".splash-loading-text")!!.text())
        // Lets the held-back requests and the rest of the start finish before the test ends.
        host.settle()
    }

    @Test
    fun failingPageRetriesSilentlyThenShowsErrorAndRetryRecovers() {
        // Every load of the home page gets a 500 while this entry is present.
        host.backend.failing["/h5/appx/home/index"] = 500
        host.start()
        assertTrue(host.find(".loading-text")!!.text()!!.startsWith("加载中..."))
        // After 1200 ms the page has failed but no error view is shown yet, so the first failures
        // are retried without telling the user.
        host.advance(1200)
        assertNull(host.find(".error-view"))
        host.advance(2500)
        assertNotNull(host.find("网络不可用"))
        // By 3700 ms the error view is shown after exactly three loads of home: the first one and
        // two retries.
        assertEquals(3, host.log().count { it.startsWith("web-view load $home") })
        host.backend.failing.remove("/h5/appx/home/index")
        host.tap("重新加载")
        host.advance(200)
        assertNull(host.find(".error-view"))
        assertNull(host.find(".loading-overlay"))
        // The retry loads home with a _cb= query appended, not the bare URL.
        assertTrue(host.webview().src.startsWith("$home?_cb="))
    }

    @Test
    fun missingLoadingEventForcesReloadsThenTheErrorPage() {
        // The before lambda runs ahead of the start, so the web-view never reports its loading
        // events from the first load on.
        host.start(before = { UniWebViewElement.hung = true })
        host.advance(3000)
        // After 3 s the bare home URL has been loaded twice; after 6 s a _cb= reload has been
        // tried and still no error view shows; after 9 s the error view appears.
        assertEquals(2, host.log().count { it == "web-view load $home" })
        host.advance(3000)
        assertTrue(host.webview().src.startsWith("$home?_cb="))
        assertNull(host.find(".error-view"))
        host.advance(3000)
        assertNotNull(host.find(".error-view"))
    }

    @Test
    fun contentCheckProbesThePageAndReloadsABlankOne() {
        host.start()
        host.advance(1500)
        // About 1500 ms after the load, the app injects a script that asks the page for its
        // __htmlCheck answer.
        assertTrue(host.webview().scripts.last().contains("__htmlCheck"))
        // A body length of 0 counts as a blank page and leads at once to a _cb= reload.
        host.pageMessage("""{"action":"__htmlCheck","bodyLength":0,"readyState":"complete"}""")
        assertTrue(host.webview().src.startsWith("$home?_cb="))
        // The reloaded page is probed too; blank again, it gives the error page.
        host.advance(1500)
        host.pageMessage("""{"action":"__htmlCheck","bodyLength":0,"readyState":"complete"}""")
        assertNotNull(host.find(".error-view"))
        // A page that answers with content passes, and one that never answers counts as blank.
        host.relaunch()
        host.advance(1500)
        // A body length of 120 passes: 5 s later the web-view still shows the bare home URL, with
        // no reload.
        host.pageMessage("""{"action":"__htmlCheck","bodyLength":120,"readyState":"complete"}""")
        host.advance(5000)
        assertEquals(home, host.webview().src)
    }

    @Test
    fun splashShowsTheServerImageOnceAndClosesAfterItsTime() {
        host.start()
        // The splash image is the image node whose mode is widthFix; its src comes from the served
        // splash data.
        val image = host.nodes().first { it.tag == "image" && it.props?.get("mode") == "widthFix" }
        assertEquals("https://static.example/Uploads/splash/spring.png", image.props!!.get("src"))
        assertNotNull(host.find("跳过"))
        // The image loaded: it shows for 3 s, then the splash closes.
        host.advance(3000)
        assertNull(host.find(".splash-mask"))
        // Once per launch: the index page shown again keeps it closed.
        io.dcloud.uniapp.extapi.reLaunch(io.dcloud.uniapp.framework.extapi.ReLaunchOptions(url = "/pages/index/index"))
        host.settle()
        assertNull(host.find(".splash-mask"))
    }

    @Test
    fun carouselCountsDownOnTheLastSlideAndSkipCloses() {
        // Two splash entries in different shapes: img with link, and pic holding a JSON-encoded
        // array string with url. Both become slides, as the two swiper-items counted further down
        // show.
        host.backend.responses["/26q3api/getSplash/"] = """{"code":200,"data":[{"img":"https://static.example/a.png","link":"$article"},{"pic":"[\"https://static.example/b.png\"]","url":"$article"}]}"""
        host.start()
        // With more than one slide, the skip button is absent at first and appears after 3 s.
        assertNull(host.find("跳过"))
        host.advance(3000)
        assertNotNull(host.find("跳过"))
        // Moving to index 1, the last of the two slides, starts a countdown at 6 s; 2 s later it
        // reads 4 s, one step per second.
        host.fire(".splash-swiper", "onChange", io.dcloud.uniapp.runtime.UniSwiperChangeEvent(io.dcloud.uniapp.runtime.UniSwiperChangeEvent.UniSwiperChangeEventDetail(1)))
        assertEquals("6秒", host.find(".skip-count")!!.text())
        host.advance(2000)
        assertEquals("4秒", host.find(".skip-count")!!.text())
        host.tap("跳过")
        assertNull(host.find(".splash-mask"))
        // The next launch shows the cached carousel at once while the server is slow.
        host.backend.delays["/26q3api/getSplash/"] = 1000
        // The second start does not settle: the server's splash answer is held back 1000 ms, yet
        // 200 ms in the carousel already shows both slides kept from the first launch.
        host.start(agreed = false, settle = false)
        host.clock(200)
        assertEquals(2, host.nodes().count { it.tag == "swiper-item" })
        host.settle()
    }

    @Test
    fun tappingTheSplashOpensItsLinkInTheArticlePage() {
        host.start()
        // The default splash entry from the test backend links to news/1001.html, which opens in
        // the article page as its curl option.
        host.tap("image")
        assertEquals("pages/arcweb/arcweb", host.route())
        assertEquals("https://www.cityportal.example/h5/news/1001.html", Router.top()!!.options.getString("curl"))
    }

    @Test
    fun backOnIndexAsksBeforeExiting() {
        host.start()
        // The back key on the index page asks before leaving, and cancelling closes the dialog
        // with the app still running.
        host.back()
        assertNotNull(host.find("是否退出应用？"))
        host.tap("取消")
        assertNull(host.find("是否退出应用？"))
        assertFalse(host.app.exited)
        host.back()
        host.tap("退出")
        // The app leaves within 200 ms of the confirm tap.
        host.advance(200)
        assertTrue(host.app.exited)
    }

    @Test
    fun pushAndDeepLinkPayloadsOpenTheArticlePage() {
        // Six payload shapes that all carry the same link: a JSON string, an intent URI with a
        // curl string extra, a query string, a nested object, an object whose curl is empty so url
        // is used, and a top-level url.
        val enc = io.dcloud.uts.encodeURIComponent(article)!!
        val forms = listOf(
            _uO("payload" to "{\"curl\":\"$article\"}"),
            _uO("payload" to "intent:#Intent;S.curl=$enc;end"),
            _uO("payload" to "x=1&curl=$enc"),
            _uO("payload" to _uO("curl" to article)),
            _uO("payload" to _uO("curl" to "", "url" to article)),
            _uO("url" to article)
        )
        // Before the user agrees, a tapped push leaves the privacy page in place.
        host.start(agreed = false)
        // Before consent, a tapped push does not move the app off the privacy page.
        HostPush.tap(forms[0])
        host.settle()
        assertEquals("pages/privacy/privacy", host.route())
        host.tap("同意")
        // For each shape the article page must open with the same curl; form.toString() names the
        // failing shape in the assertion message, and navigateBack returns to the index page
        // before the next one.
        for (form in forms) {
            HostPush.tap(form)
            host.settle()
            assertEquals(form.toString(), "pages/arcweb/arcweb", host.route())
            assertEquals(form.toString(), article, Router.top()!!.options.getString("curl"))
            io.dcloud.uniapp.extapi.navigateBack(null)
            host.settle()
        }
        // A deep link that the app was opened with.
        host.relaunch(_uO("curl" to article))
        // A curl passed as a launch option opens the article page with that link.
        assertEquals(article, Router.top()!!.options.getString("curl"))
    }

    @Test
    fun notificationPromptAtMostWeeklyAndConfirmOpensSettings() {
        // Notifications are turned off on the emulated phone before the app starts, so the launch
        // asks to turn them on.
        host.start(before = {
            val nm = io.dcloud.uts.UTSAndroid.getAppContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            shadowOf(nm).setNotificationsEnabled(false)
        })
        assertEquals("开启消息通知", HostUi.modals.single().title)
        host.answerModal(true)
        // Confirming opens the app's notification settings; removeAt(0) takes that intent off the
        // recorded list.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, host.started.removeAt(0).action)
        host.relaunch()
        // A second launch right after the first shows no prompt, as the weekly limit requires.
        assertTrue(HostUi.modals.isEmpty())
    }

    @Test
    fun grayFilterFollowsServerUnlessTheUserChose() {
        host.backend.responses["/26q3api/getConf"] = conf("\"grayFilter\":true,")
        host.start()
        // The server's grayFilter puts the decor view on a hardware layer; the page's setGrayMode
        // false takes it off.
        assertEquals(View.LAYER_TYPE_HARDWARE, host.activity.window.decorView.layerType)
        host.pageMessage("""{"action":"setGrayMode","data":{"enable":false},"callbackName":"cb"}""")
        assertEquals(View.LAYER_TYPE_NONE, host.activity.window.decorView.layerType)
        host.relaunch()
        // The user's choice is stored as userGrayPreference false and still wins over the server's
        // grayFilter after a relaunch.
        assertEquals(false, getStorageSync("userGrayPreference"))
        assertEquals(View.LAYER_TYPE_NONE, host.activity.window.decorView.layerType)
    }

    @Test
    fun whitelistAllowsListedHostsAndTheirSubdomainsOnly() {
        host.backend.responses["/26q3api/getConf"] = conf("")
        host.start()
        // A subdomain of a listed domain is allowed.
        assertTrue(isDomainAllowed("https://m.cityportal.example/a"))
        // A percent-encoded URL is decoded before its host is checked, and a port does not count
        // against it.
        assertTrue(isDomainAllowed(io.dcloud.uts.encodeURIComponent("https://app.example:8080/x")!!))
        // badcityportal.example is refused: a host matches a listed domain only as itself or after
        // a dot.
        assertFalse(isDomainAllowed("https://badcityportal.example/a"))
        // A non-web scheme is refused even on a listed host.
        assertFalse(isDomainAllowed("ftp://cityportal.example/a"))
        // The host is what comes before the query or fragment and after any user-info.
        assertTrue(isDomainAllowed("https://cityportal.example?x=1"))
        // Dots in a query, in a fragment, or in user-info before @ do not make the real host
        // evil.example pass.
        assertFalse(isDomainAllowed("https://evil.example?x=.cityportal.example"))
        assertFalse(isDomainAllowed("https://evil.example#.cityportal.example"))
        assertFalse(isDomainAllowed("https://m.cityportal.example:x@evil.example/a"))
    }
}
