/*
 * Checks the article page that the index page opens: its web-view, its header that the page can
 * hide, title and colour, its back handling that goes through the web history first, and its menu
 * that shares to WeChat, reports and returns home. Each test starts its own AppHost, and bridge
 * messages are sent with h5 as if the loaded page had posted them. The WeChat module keeps api and
 * hasWechatRegistered between tests, so setUp resets them before each test. sent waits for the
 * module's send, which happens on its own thread, and then clears it so the next call waits for a
 * new one.
 */
package uni.UNICB181AB

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import io.dcloud.uniapp.extapi.HostUi
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Router
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uts.Map
import io.dcloud.uts._uO
import io.dcloud.uts.encodeURIComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.AppHost
import uts.sdk.modules.DCloudUniPush.HostPush
import uts.sdk.modules.cmsWeixin.api
import wechat.WeChatStandIn

/** The article page (pages/arcweb/arcweb). */
@RunWith(RobolectricTestRunner::class)
class ArcwebTest {
    /**
     * A new AppHost for each test, since JUnit builds a new instance per test method.
     */
    private val host = AppHost()
    private val article = "https://www.cityportal.example/h5/news/7.html"

    /**
     * Sets api to null so the first WeChat use in the test sees no instance yet.
     */
    @Before
    fun setUp() {
        // The WeChat module's state outlives a test: start as after a launch.
        api = null
        hasWechatRegistered = false
    }

    @After
    fun tearDown() = host.stop()

    /**
     * Sends a bridge message in the form the page uses: an action, its data as raw JSON, and
     * callback name cb.
     */
    private fun h5(action: String, data: String) = host.pageMessage("""{"action":"$action","data":$data,"callbackName":"cb"}""")

    /**
     * Starts the app, then asks the index page to open the article link, which shows it in the
     * article page.
     */
    private fun openArticle() {
        host.start()
        h5("openLink", """{"url":"$article"}""")
    }

    /** What the app sent WeChat (the module sends from its own thread). */
    private fun sent(): SendMessageToWX.Req {
        // Polls until the module's send lands, since it happens off the test's thread.
        host.await("the message to WeChat") { (api as? WeChatStandIn)?.lastReq != null }
        // Clears lastReq after reading it, so a later call waits for a fresh send and never
        // returns this one again.
        return ((api as WeChatStandIn).lastReq as SendMessageToWX.Req).also { (api as WeChatStandIn).lastReq = null }
    }

    /**
     * The unchecked cast assumes the node's style prop is a map of style names to values.
     */
    @Suppress("UNCHECKED_CAST")
    private fun style(selector: String) = host.find(selector)!!.props!!.get("style") as Map<String, Any?>

    @Test
    fun articleOpensItsLinkAndBackGoesThroughTheWebHistoryFirst() {
        openArticle()
        assertEquals("pages/arcweb/arcweb", host.route())
        assertEquals(article, host.webview().src)
        assertEquals("示例新闻", host.find(".navbar-title")!!.text())
        // Following a link inside the web-view adds the article to its history; the header's back
        // button goes back in that history, not out of the page.
        host.webview().follow("https://www.cityportal.example/h5/news/8.html")
        host.settle()
        host.tap(".navbar-back")
        host.advance(400)
        assertEquals("pages/arcweb/arcweb", host.route())
        // After going back, the history holds only the first article and the route is still the
        // article page.
        assertEquals(listOf(article), host.webview().history)
        // Nothing left to go back to in the page: the back key leaves it.
        host.back()
        host.advance(400)
        // With no web history left, the back key returns to the index page.
        assertEquals("pages/index/index", host.route())
    }

    @Test
    fun aLinkToAHostNotAllowedIsRefusedWithAToast() {
        host.start()
        // A push link to a host outside the whitelist still opens the article page, but with a
        // toast and no web-view shell.
        HostPush.tap(_uO("curl" to "https://elsewhere.example/x.html"))
        host.settle()
        assertEquals("pages/arcweb/arcweb", host.route())
        assertEquals("不支持打开此链接", HostUi.toasts.last())
        assertNull(host.find(".webview-shell"))
    }

    @Test
    fun pageMessagesHideTheHeaderAndSetTheTitleAndBarColours() {
        host.start()
        // A title passed in the page's query is shown in the header before any page message
        // arrives.
        navigateTo(NavigateToOptions(url = "/pages/arcweb/arcweb?curl=" + encodeURIComponent(article) + "&title=" + encodeURIComponent("今日要闻")))
        host.settle()
        assertEquals("今日要闻", host.find(".navbar-title")!!.text())
        h5("hideHeader", """{"hide":true}""")
        // hideHeader true removes the header and leaves a spacer in its place.
        assertNull(host.find(".arcweb-navbar"))
        assertNotNull(host.find(".arcweb-navbar-spacer"))
        // The string "0" counts as false and brings the header back.
        h5("hideHeader", """{"hide":"0"}""")
        assertNull(host.find(".arcweb-navbar-spacer"))
        h5("setNavigationBarTitle", """{"title":"第二页"}""")
        assertEquals("第二页", host.find(".navbar-title")!!.text())
        h5("setNavigationBarColor", """{"backgroundColor":"#ffffff","frontColor":"#000000"}""")
        // A custom colour drops the default class: the header keeps only arcweb-navbar and carries
        // the colour inline, with the title in the front colour.
        assertEquals("arcweb-navbar", host.find(".arcweb-navbar")!!.props!!.get("class"))
        assertEquals("#ffffff", style(".arcweb-navbar").get("backgroundColor"))
        assertEquals("#000000", style(".navbar-title").get("color"))
        // The default red in other letters: the gradient class again, no inline colour; any front
        // colour but black is white.
        h5("setNavigationBarColor", """{"backgroundColor":"#E42417","frontColor":"#333333"}""")
        // #E42417 is matched without regard to letter case and leads back to the default class
        // with no inline background.
        assertNotNull(host.find(".arcweb-navbar-default"))
        assertNull(style(".arcweb-navbar").get("backgroundColor"))
        assertEquals("#ffffff", style(".navbar-title").get("color"))
    }

    @Test
    fun moreMenuSharesToMomentsOrFriendsAndReportsAndHomeLeavesTheArticles() {
        openArticle()
        // The share info sets what the menu shares: its title and the curl sent as the web page
        // URL.
        h5("setAppShareInfo", """{"title":"文章","curl":"$article?from=share"}""")
        host.tap(".navbar-more")
        // The menu lists three entries; answering 0 shares to the timeline scene.
        assertEquals(listOf("转发到朋友圈", "转发到好友", "举报"), HostUi.actionSheets.last().itemList)
        HostUi.answerActionSheet(0)
        val moments = sent()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene)
        assertEquals("文章", moments.message.title)
        assertEquals("$article?from=share", (moments.message.mediaObject as WXWebpageObject).webpageUrl)
        Thread.sleep(150) // the module turns away a second send within 100 ms
        host.tap(".navbar-more")
        // Answering 1 shares to a chat session.
        HostUi.answerActionSheet(1)
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene)
        // Report: the feedback form for this article, in a new article page.
        host.tap(".navbar-more")
        // Answering 2 opens a third page: the index, the article, and the feedback form in a new
        // article page.
        HostUi.answerActionSheet(2)
        host.settle()
        assertEquals(3, Router.pages.size)
        // The form's URL carries the shared curl and title, each percent-encoded.
        assertEquals("https://news.example/h5/appx/member/user-feedback-form?url=" + encodeURIComponent("$article?from=share") +
            "&title=" + encodeURIComponent("文章"), host.webview().src)
        // The home button drops every article page and leaves only the index page.
        host.tap(".navbar-home")
        assertEquals(listOf("pages/index/index"), Router.pages.map { it.route })
    }
}
