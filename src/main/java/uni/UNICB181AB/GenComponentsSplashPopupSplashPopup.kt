/*
 * Shows a full-screen splash overlay and emits "close" when it is done. The overlay holds a swiper
 * of splash items, or a logo with loading text when there are none, plus a skip button with a
 * countdown and a waiting bar. Splash items come first from the imgs prop, then from
 * getSplashCache on mount, then from a network fetch whose result is saved and emitted as
 * "update:imgs". Three timer handles (display, count and hard timeout) are shared by every
 * handler, and each is reset to null once cleared. Closing after the images goes through
 * tryCloseOrWait, which waits for contentReady, with a 15-second hard timeout as a fallback.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.extapi.getSystemInfoSync as uni_getSystemInfoSync
import io.dcloud.uniapp.runtime.UniSwiperChangeEvent
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.Map
import io.dcloud.uts.gson.reflect.TypeToken

import uts.sdk.modules.DCloudUniNetwork.NetworkManager
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestNetworkListener
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess

/**
 * Props are read through the `$props` delegate, so they always reflect the parent's current
 * values.
 */
open class GenComponentsSplashPopupSplashPopup : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins)
    open var visible: Boolean by `$props`
    open var imgs: UTSArray<Any> by `$props`
    open var contentReady: Boolean by `$props`
    open var loadingText: String by `$props`
    companion object {
        /**
         * Builds the reactive state, the timers, the watchers and the lifecycle hooks, then
         * returns the render function that reads them.
         */
        @Suppress("UNCHECKED_CAST")
        var setup = fun(props: GenComponentsSplashPopupSplashPopup): Any? {

            val _instance = getCurrentInstance()!!
            val _ctx = _instance.proxy as GenComponentsSplashPopupSplashPopup
            val _cache = _instance.renderCache
            fun emit(event: String, vararg args: Any?) {
                _instance.emit(event, *args)
            }
            // Set once on mount from system info and used as the pixel height of both the swiper
            // and the loading view.
            val screenHeight = ref<Number>(0)
            val showIndicator = ref(false)
            val showSkipBtn = ref(false)
            val counting = ref(false)
            // Starts at 6 seconds and is set back to 6 by startCountDown and by onImgChange
            // whenever the user leaves the last slide.
            val countDown = ref<Number>(6)
            val currentIndex = ref<Number>(0)
            val splashItems = ref<UTSArray<UTSJSONObject>>(_uA())
            // True between the end of the image phase and contentReady; while set, the skip button
            // is hidden and the waiting bar is shown.
            val waiting = ref(false)
            // Mirrors the loadingText prop and starts with the same default.
            val loadingTextRef = ref("正在启动...")
            // A null handle means that timer is not running; every clear path sets its handle back
            // to null.
            var displayTimer: Number? = null
            var countTimer: Number? = null
            var hardTimeoutTimer: Number? = null
            // Returns a UTSJSONObject as is; any other value is round-tripped through JSON
            // stringify/parse. Empty or "{}" results, non-object results such as arrays, and any
            // thrown error all give null, so callers drop the item.
            fun toUTSJSONObject(item: Any?): UTSJSONObject? {
                if (item is UTSJSONObject) {
                    return item
                }
                try {
                    val itemStr = JSON.stringify(item)
                    if (itemStr != null && itemStr != "" && itemStr != "{}") {
                        val parsed = JSON.parse(itemStr)
                        if (parsed is UTSJSONObject) {
                            return parsed
                        }
                    }
                } catch (e: Throwable) {}
                return null
            }
            // A null list becomes an empty array, so splashItems is never null.
            fun syncSplashItems(items: UTSArray<UTSJSONObject>?) {
                splashItems.value = if (items != null) {
                    items
                } else {
                    _uA()
                }
            }
            fun getSplashCount(): Number {
                return splashItems.value.length
            }
            // Returns null for an index out of range or for an entry that is not an object, so the
            // getters below can fall back to defaults.
            fun getSplashItem(index: Number): UTSJSONObject? {
                if (index >= 0 && index < splashItems.value.length) {
                    val item = splashItems.value[index]
                    if (item is UTSJSONObject) {
                        return item
                    }
                }
                return null
            }
            // Falls back to white when the item is missing or has no string bgcolor.
            fun getSplashBgColor(index: Number): String {
                val item = getSplashItem(index)
                if (item == null) {
                    return "#ffffff"
                }
                return item["bgcolor"] as String? ?: "#ffffff"
            }
            // Accepts a plain string, a JSON-array string or an array, and returns the first entry
            // as a string. For example '["a.png","b.png"]' gives "a.png". A string that fails to
            // parse, or that parses to an empty array, is returned unchanged. Any other value is
            // converted with toString.
            fun parseSplashImage(rawImg: Any?): String {
                if (rawImg == null) {
                    return ""
                }
                if (UTSAndroid.`typeof`(rawImg) == "string") {
                    val imgStr = rawImg as String
                    if (imgStr.startsWith("[")) {
                        try {
                            val parsed = JSON.parse(imgStr)
                            if (parsed is UTSArray<*> && parsed.length > 0) {
                                val firstVal = (parsed as UTSArray<Any>)[0]
                                return firstVal.toString(10)
                            }
                        } catch (e: Throwable) {
                            return imgStr
                        }
                    }
                    return imgStr
                }
                if (UTSArray.isArray(rawImg)) {
                    val arr = rawImg as UTSArray<Any>
                    if (arr.length > 0) {
                        val firstVal = arr[0]
                        return firstVal.toString(10)
                    }
                }
                return rawImg.toString(10)
            }
            // The img field takes priority over pic; an item with neither gives an empty src.
            fun getSplashImgSrc(index: Number): String {
                val item = getSplashItem(index)
                if (item == null) {
                    return ""
                }
                val img = item["img"]
                if (img != null) {
                    return parseSplashImage(img)
                }
                val pic = item["pic"]
                if (pic != null) {
                    return parseSplashImage(pic)
                }
                return ""
            }
            // A non-empty link wins; otherwise url is returned if present, even when it is empty.
            // An empty result makes gotoLink do nothing.
            fun getSplashLink(index: Number): String {
                val item = getSplashItem(index)
                if (item == null) {
                    return ""
                }
                val link = item["link"] as String?
                if (link != null && link != "") {
                    return link
                }
                val urlLink = item["url"] as String?
                if (urlLink != null) {
                    return urlLink
                }
                return ""
            }
            // Cancels all three timers, including the hard timeout, which stopCountDown leaves
            // running.
            fun clearAllTimers() {
                displayTimer?.let { it ->
                    clearTimeout(it)
                    displayTimer = null
                }
                countTimer?.let { it ->
                    clearInterval(it)
                    countTimer = null
                }
                hardTimeoutTimer?.let { it ->
                    clearTimeout(it)
                    hardTimeoutTimer = null
                }
            }
            // Clears the timers and the waiting state before emitting, so no pending timer can
            // fire a second close.
            fun closeSplash() {
                clearAllTimers()
                waiting.value = false
                emit("close")
            }
            // Stops only the countdown and the single-image display timer; the hard timeout keeps
            // running so the splash still closes if nothing else does.
            fun stopCountDown() {
                countTimer?.let { it ->
                    clearInterval(it)
                    countTimer = null
                }
                displayTimer?.let { it ->
                    clearTimeout(it)
                    displayTimer = null
                }
            }
            // Closes the splash anyway if the content never becomes ready
            fun startHardTimeout() {
                // Cancels any earlier hard timeout, so only one is ever pending and each call
                // restarts the full 15 seconds.
                hardTimeoutTimer?.let { it -> clearTimeout(it) }
                hardTimeoutTimer = setTimeout(fun(){
                    hardTimeoutTimer = null
                    closeSplash()
                }
                , 15000)
            }
            // If content is not ready yet, switches to the waiting state and arms the hard
            // timeout; the contentReady watcher or that timeout then performs the close.
            fun tryCloseOrWait() {
                if (props.contentReady) {
                    closeSplash()
                } else {
                    waiting.value = true
                    showSkipBtn.value = false
                    counting.value = false
                    startHardTimeout()
                }
            }
            // Only the success path acts. A null body, a non-array "data" field, an empty list or
            // a list with no convertible items leaves the current items unchanged. Failures are
            // ignored.
            fun fetchSplashData() {
                val options = RequestOptions<UTSJSONObject>(url = (getApiBaseUrl() + "/26q3api/getSplash/"), header = createRequestHeaders(), success = fun(res: RequestSuccess<UTSJSONObject>){
                    val data = res.data
                    if (data == null) {
                        return
                    }
                    val list = data["data"]
                    if (list != null && UTSArray.isArray(list)) {
                        val arr = list as UTSArray<Any?>
                        if (numberEquals(arr.length, 0)) {
                            return
                        }
                        val processedList = _uA<UTSJSONObject>()
                        for(item in arr){
                            val obj = toUTSJSONObject(item)
                            if (obj != null) {
                                processedList.push(obj)
                            }
                        }
                        if (numberEquals(processedList.length, 0)) {
                            return
                        }
                        // The processed list is cached, shown at once, and sent to the parent
                        // through "update:imgs".
                        saveSplashCache(processedList)
                        syncSplashItems(processedList)
                        emit("update:imgs", processedList)
                    }
                }
                , fail = fun(err: RequestFail){}
                , complete = fun(res: Any){}
                )
                // The request is decoded as a UTSJSONObject, matching the type used by the success
                // callback.
                NetworkManager.getInstance().request(options, RequestNetworkListener<UTSJSONObject>(options, object : TypeToken<UTSJSONObject>() {}.getType(), object : TypeToken<UTSJSONObject>() {}.getRawType().getName()))
            }
            // Ticks once per second from 6 down; at the sixth tick the value reaches 0, the
            // interval clears itself and tryCloseOrWait runs, about 6 seconds after the last slide
            // appears.
            fun startCountDown() {
                stopCountDown()
                counting.value = true
                countDown.value = 6
                countTimer = setInterval(fun(){
                    countDown.value--
                    if (countDown.value <= 0) {
                        countTimer?.let { it ->
                            clearInterval(it)
                            countTimer = null
                        }
                        counting.value = false
                        tryCloseOrWait()
                    }
                }
                , 1000)
            }
            // An empty link is ignored, so tapping an image without a link does not close the
            // splash; otherwise gobalNavToDetail is called and the splash closes.
            fun gotoLink(link: String) {
                if (link == "") {
                    return
                }
                gobalNavToDetail(link)
                closeSplash()
            }
            // A single splash image is shown for 3 seconds after loading
            fun onImageLoad() {
                if (props.visible && numberEquals(getSplashCount(), 1)) {
                    displayTimer?.let { it -> clearTimeout(it) }
                    displayTimer = setTimeout(fun(){
                        displayTimer = null
                        counting.value = false
                        tryCloseOrWait()
                    }
                    , 3000)
                }
            }
            // Reaching the last slide of a multi-item swiper starts the countdown; any other slide
            // cancels it. With 3 items, current index 2 starts the countdown and index 0 or 1
            // stops it.
            fun onImgChange(e: UniSwiperChangeEvent) {
                currentIndex.value = e.detail.current
                val total = getSplashCount()
                // The total > 1 guard keeps a single item at index 0 from starting the countdown;
                // that case is handled by onImageLoad.
                if (total > 1 && numberEquals(currentIndex.value, getSplashCount() - 1)) {
                    startCountDown()
                    return
                }
                stopCountDown()
                counting.value = false
                countDown.value = 6
            }
            // Resets all UI state first, then sets it up for the new visibility. On show, the hard
            // timeout always starts. With several items the indicator shows at once and the skip
            // button appears 3 seconds later. With one item the skip button shows at once, and
            // with none it stays hidden. On hide, every timer is cleared.
            fun onVisibleChange(newVal: Boolean) {
                stopCountDown()
                showSkipBtn.value = false
                showIndicator.value = false
                counting.value = false
                waiting.value = false
                loadingTextRef.value = props.loadingText
                if (newVal) {
                    startHardTimeout()
                    if (getSplashCount() > 1) {
                        setTimeout(fun(){
                            showSkipBtn.value = true
                        }
                        , 3000)
                        showIndicator.value = true
                        return
                    }
                    if (numberEquals(getSplashCount(), 1)) {
                        showSkipBtn.value = true
                    }
                    return
                }
                clearAllTimers()
            }
            watch({ props.visible }, fun(newVal: Boolean){
                onVisibleChange(newVal)
            }
            )
            // Closes only if the splash is still visible and already waiting; contentReady
            // arriving earlier is instead picked up by tryCloseOrWait.
            watch({ props.contentReady }, fun(ready: Boolean){
                if (ready && props.visible && waiting.value) {
                    closeSplash()
                }
            }
            )
            // Null entries and entries that cannot become objects are dropped.
            fun convertImgsToObjects(): UTSArray<UTSJSONObject> {
                val result = _uA<UTSJSONObject>()
                for(item in props.imgs){
                    if (item == null) {
                        continue
                    }
                    val obj = toUTSJSONObject(item)
                    if (obj != null) {
                        result.push(obj)
                    }
                }
                return result
            }
            watch({ props.loadingText }, fun(newVal: String){
                loadingTextRef.value = newVal
            }
            )
            // Watches only the array length, so replacing imgs with a new array of the same length
            // does not resync. When visible, onVisibleChange(true) reruns, which also restarts the
            // hard timeout.
            watch({ props.imgs.length }, fun(){
                syncSplashItems(convertImgsToObjects())
                if (props.visible) {
                    onVisibleChange(true)
                }
            }
            )
            // The order matters: items from props first, then a non-empty cache replaces them and
            // is emitted, then the visibility setup runs on the final items, and only then does
            // the fetch start.
            onMounted(fun(){
                val sysInfo = uni_getSystemInfoSync()
                screenHeight.value = sysInfo.screenHeight ?: 0
                loadingTextRef.value = props.loadingText
                syncSplashItems(convertImgsToObjects())
                val cachedSplash = getSplashCache()
                val cachedObjects = _uA<UTSJSONObject>()
                if (cachedSplash is UTSArray<*>) {
                    for(item in cachedSplash){
                        val obj = toUTSJSONObject(item)
                        if (obj != null) {
                            cachedObjects.push(obj)
                        }
                    }
                }
                if (cachedObjects.length > 0) {
                    syncSplashItems(cachedObjects)
                    emit("update:imgs", cachedObjects)
                }
                onVisibleChange(props.visible)
                fetchSplashData()
            }
            )
            // Clearing the timers here stops a pending close or countdown from firing after the
            // component is gone.
            onUnmounted(fun(){
                clearAllTimers()
            }
            )
            // When not visible, only a comment placeholder is rendered.
            return fun(): Any {
                return if (!(_ctx.visible)) {
                    _cC("v-if", true)
                } else {
                    // The no-op click with the "stop" modifier stops taps on the overlay from
                    // propagating.
                    _cE("view", _uM("key" to 0, "class" to "splash-mask", "onClick" to withModifiers(fun(){}, _uA("stop"))), _uA(
                        if (getSplashCount() > 0) {
                            // Autoplay runs only with more than one item, switching every 5000 ms;
                            // reaching the last slide this way also triggers onImgChange and the
                            // countdown.
                            _cE("swiper", _uM("key" to 0, "class" to "splash-swiper", "indicator-dots" to showIndicator.value, "indicator-color" to "rgba(0,0,0,0.3)", "indicator-active-color" to "rgba(0,0,0,0.7)", "autoplay" to (getSplashCount() > 1), "interval" to 5000, "style" to _nS(_uM("height" to screenHeight.value + "px")), "onChange" to ::onImgChange), _uA(
                                _cE(Fragment, null, RenderHelpers.renderList(splashItems.value, fun(obj, index, __index, _cached): Any {
                                    return _cE("swiper-item", _uM("key" to index, "style" to _nS(_uM("backgroundColor" to getSplashBgColor(index)))), _uA(
                                        _cE("image", _uM("src" to getSplashImgSrc(index), "mode" to "widthFix", "style" to _nS(_uM("width" to "750rpx")), "onLoad" to ::onImageLoad, "onClick" to fun(){
                                            gotoLink(getSplashLink(index))
                                        }
                                        ), null, 44, _uA(
                                            "src",
                                            "onClick"
                                        ))
                                    ), 4)
                                }
                                ), 128)
                            ), 44, _uA(
                                "indicator-dots",
                                "autoplay"
                            ))
                        } else {
                            _cC("v-if", true)
                        }
                        ,
                        if (numberEquals(getSplashCount(), 0)) {
                            // The logo and loading text appear only while there are no splash
                            // items, for example before the cache or the fetch fills them.
                            _cE("view", _uM("key" to 1, "class" to "splash-loading", "style" to _nS(_uM("height" to screenHeight.value + "px"))), _uA(
                                _cE("image", _uM("class" to "splash-logo", "src" to "/static/logo-loadding.png", "mode" to "aspectFit")),
                                _cE("text", _uM("class" to "splash-loading-text"), _tD(loadingTextRef.value), 1)
                            ), 4)
                        } else {
                            _cC("v-if", true)
                        }
                        ,
                        if (showSkipBtn.value && !waiting.value) {
                            _cE("view", _uM("key" to 2, "class" to "skip-btn", "onClick" to ::closeSplash), _uA(
                                _cE("text", _uM("class" to "skip-text"), "跳过"),
                                if (counting.value) {
                                    _cE("text", _uM("key" to 0, "class" to "skip-count"), _tD(countDown.value) + "秒", 1)
                                } else {
                                    _cC("v-if", true)
                                }
                            ))
                        } else {
                            _cC("v-if", true)
                        }
                        ,
                        if (waiting.value) {
                            // Shown while waiting for contentReady, reusing the loading text.
                            _cE("view", _uM("key" to 3, "class" to "waiting-bar"), _uA(
                                _cE("text", _uM("class" to "waiting-text"), _tD(loadingTextRef.value), 1)
                            ))
                        } else {
                            _cC("v-if", true)
                        }
                    ), 8, _uA(
                        "onClick"
                    ))
                }
            }
        }
        /**
         * The style map is built once on first access from styles0.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(
            _uA(
                styles0
            ))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // The skip button is absolutely positioned 60 from the top and 20 from the right,
                // so it floats over the swiper.
                return _uM("splash-mask" to _pS(_uM("position" to "fixed", "top" to 0, "left" to 0, "right" to 0, "bottom" to 0, "backgroundColor" to "#ffffff", "zIndex" to 9999)), "splash-swiper" to _pS(_uM("width" to "750rpx", "flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%")), "splash-loading" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center", "justifyContent" to "center", "backgroundColor" to "#ffffff")), "splash-logo" to _pS(_uM("width" to "120rpx", "height" to "80rpx", "marginBottom" to "40rpx")), "splash-loading-text" to _pS(_uM("fontSize" to "30rpx", "color" to "#666666")), "skip-btn" to _pS(_uM("width" to 85, "height" to 30, "display" to "flex", "flexDirection" to "row", "backgroundColor" to "rgba(0,0,0,0.5)", "borderTopLeftRadius" to 20, "borderTopRightRadius" to 20, "borderBottomRightRadius" to 20, "borderBottomLeftRadius" to 20, "position" to "absolute", "top" to 60, "right" to 20, "justifyContent" to "center", "alignItems" to "center")), "skip-text" to _pS(_uM("fontSize" to "30rpx", "color" to "#ffffff")), "skip-count" to _pS(_uM("fontSize" to "30rpx", "color" to "#ffffff", "paddingLeft" to 5)), "waiting-bar" to _pS(_uM("position" to "absolute", "bottom" to 80, "left" to 0, "right" to 0, "display" to "flex", "flexDirection" to "row", "justifyContent" to "center", "alignItems" to "center")), "waiting-text" to _pS(_uM("fontSize" to "28rpx", "color" to "#999999")))
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        /**
         * "close" is emitted by closeSplash; "update:imgs" carries fetched or cached items back to
         * the parent.
         */
        var emits: Map<String, Any?> = _uM("close" to null, "update:imgs" to null)
        /**
         * imgs uses a factory default, so each instance gets its own empty array.
         */
        var props = _nP(_uM("visible" to _uM("type" to "Boolean", "default" to false), "imgs" to _uM("type" to "Array", "default" to fun(): UTSArray<Any?> {
            return _uA()
        }
        ), "contentReady" to _uM("type" to "Boolean", "default" to false), "loadingText" to _uM("type" to "String", "default" to "正在启动...")))
        var propsNeedCastKeys = _uA(
            "visible",
            "imgs",
            "contentReady",
            "loadingText"
        )
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
