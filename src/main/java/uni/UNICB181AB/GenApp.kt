/*
 * Sets up the app at startup. setup fills globalData with the backend address, splash cache
 * accessors, the background audio notification pair and any saved gray preference, then registers
 * launch, show and push handlers. The privacy_policy_agreed key in storage gates these handlers:
 * until it is set, a launch sends the user to the privacy page, and show queries and push taps are
 * ignored.
 */
package uni.UNICB181AB

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.reLaunch as uni_reLaunch
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.framework.extapi.ReLaunchOptions
import io.dcloud.uniapp.framework.onAppShow
import io.dcloud.uniapp.framework.onLaunch
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.console
import uts.sdk.modules.DCloudUniPush.onPushMessage

val API_BASE_URL = "https://www.cityportal.example"
/**
 * One fixed id is shared by show and cancel, so each new notification replaces the previous one
 * and cancel removes whichever is up.
 */
val BG_AUDIO_NOTIFICATION_ID = 2001

open class GenApp : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins)
    companion object {
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM()
            }
        var setup = fun(__props: GenApp): Any? {
            val gd = getApp().globalData
            gd.set("apiBaseUrl", API_BASE_URL)
            // The splash data lives in storage under splashCache, the same key getSplashCache
            // reads back.
            gd.set("saveSplashCache", fun(d: Any) {
                uni_setStorageSync("splashCache", d)
            })
            gd.set("getSplashCache", fun(): Any? {
                return uni_getStorageSync("splashCache")
            })
            // A plain notification for the playing audio: its title, and the content type and id it
            // came from.
            gd.set("showBgAudioNofi", fun(title: Any?, ctype: Any?, cid: Any?) {
                // Without an app context nothing is shown. The channel has low importance, so it
                // makes no sound, and the ongoing flag stops the user swiping the notification
                // away. Each value is turned into text: ctype news and cid 12 give the text "news
                // 12", and a null title gives an empty one.
                val ctx = UTSAndroid.getAppContext() ?: return
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.createNotificationChannel(NotificationChannel("bgAudio", "后台播放", NotificationManager.IMPORTANCE_LOW))
                val notification = android.app.Notification.Builder(ctx, "bgAudio")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("" + (title ?: ""))
                    .setContentText("" + (ctype ?: "") + " " + (cid ?: ""))
                    .setOngoing(true)
                    .build()
                nm.notify(BG_AUDIO_NOTIFICATION_ID, notification)
            })
            gd.set("cancleBgAudioNofi", fun() {
                val ctx = UTSAndroid.getAppContext() ?: return
                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(BG_AUDIO_NOTIFICATION_ID)
            })
            // setEbookMode keeps the user's choice in storage; it wins over the server flag.
            val storedGray = uni_getStorageSync("userGrayPreference")
            // Only a Boolean read from storage is copied; a missing or other value leaves the key
            // unset in globalData.
            if (storedGray is Boolean) {
                gd.set("userGrayPreference", storedGray)
            }
            setGlobalData(gd)
            onLaunch(fun(options: UTSJSONObject) {
                console.log("[app] onLaunch")
                // The gray filter is applied before the privacy check, so it holds on the privacy
                // page too. Without agreement the launch stops after reLaunch, and neither the
                // push client id nor the permission prompt runs.
                applyGrayFilter()
                if (uni_getStorageSync("privacy_policy_agreed") == null) {
                    uni_reLaunch(ReLaunchOptions(url = "/pages/privacy/privacy"))
                    return
                }
                savePushClientId()
                checkAndPromptNotificationPermission()
            })
            // A launch or show query (a deep link) or a tapped push opens its article once the user has agreed.
            onAppShow(fun(options: UTSJSONObject) {
                if (uni_getStorageSync("privacy_policy_agreed") != null) {
                    handlePushQuery(options)
                }
            })
            // Only taps on a push are handled, and only after the user has agreed; other push
            // types are dropped.
            onPushMessage(fun(res) {
                if (res.type == "click" && uni_getStorageSync("privacy_policy_agreed") != null) {
                    handlePushQuery(res.data)
                }
            })
            return null
        }
    }
}
