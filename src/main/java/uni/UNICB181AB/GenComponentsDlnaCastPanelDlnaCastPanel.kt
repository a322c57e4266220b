/*
 * Shows a bottom-sheet panel that finds DLNA renderers on the local network, casts the media
 * described by the props to the one the user taps, and then offers play, pause, stop and seek for
 * it. Each setup call keeps its own reactive state for two views, "search" and "control". The DLNA
 * callbacks registered once in ensureInit move the panel between them: a successful cast result
 * switches to control and starts position polling, while a STOPPED play state or the stop button
 * returns to search. The visible prop drives the lifecycle: showing the panel initialises the
 * module and either resumes a cast reported as active or starts a fresh search, hiding it stops
 * polling and searching but leaves the cast running, and unmounting releases the module.
 */
package uni.UNICB181AB

import io.dcloud.uniapp.framework.UniSliderChangeEvent
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import uts.sdk.modules.ljrmDlnaCast.CastMediaInfo
import uts.sdk.modules.ljrmDlnaCast.CastPlayState
import uts.sdk.modules.ljrmDlnaCast.DlnaCallbacks
import uts.sdk.modules.ljrmDlnaCast.DlnaDevice
import uts.sdk.modules.ljrmDlnaCast.dlnaCast
import uts.sdk.modules.ljrmDlnaCast.dlnaGetPosition
import uts.sdk.modules.ljrmDlnaCast.dlnaInit
import uts.sdk.modules.ljrmDlnaCast.dlnaPause
import uts.sdk.modules.ljrmDlnaCast.dlnaPlay
import uts.sdk.modules.ljrmDlnaCast.dlnaRelease
import uts.sdk.modules.ljrmDlnaCast.dlnaSeek
import uts.sdk.modules.ljrmDlnaCast.dlnaStartSearch
import uts.sdk.modules.ljrmDlnaCast.dlnaStop
import uts.sdk.modules.ljrmDlnaCast.dlnaStopSearch

@Suppress("UNCHECKED_CAST")
open class GenComponentsDlnaCastPanelDlnaCastPanel : VueComponent {
    constructor(__ins: ComponentInternalInstance) : super(__ins)
    var visible: Boolean by `$props`
    var mediaUrl: String by `$props`
    var mediaTitle: String by `$props`
    var mimeType: String by `$props`
    companion object {
        /**
         * Runs once per component instance. Every ref, flag and timer declared below is captured
         * by the handlers and by the render function that setup returns, so they live exactly as
         * long as that instance.
         */
        var setup: (GenComponentsDlnaCastPanelDlnaCastPanel) -> Any? = fun(props: GenComponentsDlnaCastPanelDlnaCastPanel): Any? {
            val instance = getCurrentInstance()!!
            val _ctx = instance.proxy as GenComponentsDlnaCastPanelDlnaCastPanel
            val _cache = instance.renderCache
            val `$props` = props
            // Forwards to the component instance. Only "close" is declared in emits, and onClose
            // is the only caller.
            fun emit(event: String, vararg args: Any?) {
                instance.emit(event, *args)
            }
            // ── Panel view state ──────────────────────────────
            val view = ref<String>("search") // 'search' | 'control'
            // ── Search state ──────────────────────────────────
            val searching = ref<Boolean>(false)
            // Duplicate usn values are kept out by onDeviceFound. The list is emptied at the start
            // of every search, and the render loop keys each row by usn.
            val devices = ref<UTSArray<DlnaDevice>>(_uA())
            // ── Cast control state ────────────────────────────
            val selectedDevice = ref<DlnaDevice?>(null)
            // Position and duration are written only by onPlayStateChanged and are treated as
            // seconds by formatTime. They start at 0, so the slider's max stays 0 until the first
            // play-state callback arrives.
            val position = ref<Number>(0)
            val duration = ref<Number>(0)
            // This holds the state string from the last playback callback. Nothing reads it; the
            // reset in onPlayStateChanged tests the callback's state directly.
            val castState = ref<String>("UNKNOWN")
            // ── Cast operation state ──────────────────────────
            val castMessage = ref<String>("")
            // ── Internal flags ────────────────────────────────
            var initialized = false
            // This is true only between a device tap in onDeviceSelect and the next onCastResult.
            // onStopCast also lowers it, so a result that arrives after stopping is not treated as
            // the outcome of the stopped cast.
            var castPending = false
            // ── Polling ───────────────────────────────────────
            var positionTimer: Number? = null
            // The header text follows view and switches as soon as a cast succeeds or ends.
            val panelTitle = computed<String>(fun(): String {
                return if (view.value == "control") "投屏播放中" else "投屏"
            })
            // This is empty whenever no device is selected. The control view that shows it only
            // appears after selectedDevice is set.
            val targetName = computed<String>(fun(): String {
                return selectedDevice.value?.name ?: ""
            })
            // Floors the input first, so fractions are dropped. Hours and zero-padded minutes are
            // added only when the value is at least an hour. For example, 3725.7 gives s=3725,
            // h=1, m=floor(125/60)=2 and sec=5, which yields "1:02:05". The value 65 gives "1:05",
            // and 9 gives "0:09".
            fun formatTime(seconds: Number): String {
                val s = Math.floor(seconds)
                val h = Math.floor(s / 3600)
                val m = Math.floor((s % 3600) / 60)
                val sec = s % 60
                val secStr = if (sec < 10) "0" + sec.toString(10) else sec.toString(10)
                if (h > 0) {
                    val mStr = if (m < 10) "0" + m.toString(10) else m.toString(10)
                    return h.toString(10) + ":" + mStr + ":" + secStr
                }
                return m.toString(10) + ":" + secStr
            }
            // Safe to call repeatedly. Nulling the handle is what lets the check in
            // startPositionPolling tell whether an interval is still running.
            fun stopPositionPolling() {
                if (positionTimer != null) {
                    clearInterval(positionTimer!!)
                    positionTimer = null
                }
            }
            // Stopping first means repeated calls, from onCastResult success or from resuming in
            // handleVisible, leave a single interval rather than stacking several.
            fun startPositionPolling() {
                stopPositionPolling()
                // Polls every 3000 ms while a device is selected. dlnaGetPosition returns nothing;
                // position, duration and castState change only in onPlayStateChanged.
                positionTimer = setInterval(fun() {
                    // selectedDevice is read on each tick, so the poll always targets the current
                    // selection rather than the device present when the interval was created.
                    if (selectedDevice.value != null) {
                        dlnaGetPosition(selectedDevice.value!!)
                    }
                }
                , 3000)
            }
            // Only emits close. visible is a prop, so the panel stays on screen until the parent
            // changes it, and handleVisible(false) then repeats these stop calls. The cast and the
            // selected device are left untouched.
            fun onClose() {
                stopPositionPolling()
                dlnaStopSearch()
                emit("close")
            }
            // Every entry point that talks to the module calls this first. After the first call it
            // returns at once until onUnmounted clears the flag.
            fun ensureInit() {
                if (initialized) {
                    return
                }
                // The flag is raised before dlnaInit runs, so any nested call made during
                // initialisation returns early instead of registering a second set of callbacks.
                initialized = true
                // The callbacks close over this setup call's refs, so results update this panel
                // instance. Each is registered once per initialisation.
                dlnaInit(DlnaCallbacks(onDeviceFound = fun(device: DlnaDevice) {
                    // Avoid duplicate devices (same USN)
                    var dup = false
                    // A linear scan by usn. Each newly announced device costs one pass over the
                    // current list.
                    var i: Number = 0
                    while (i < devices.value.length) {
                        if (devices.value.get(i).usn == device.usn) {
                            dup = true
                            break
                        }
                        i++
                    }
                    if (!dup) {
                        devices.value.push(device)
                    }
                }
                , onDeviceLost = fun(device: DlnaDevice) {
                    // Builds a new array of every entry whose usn differs and assigns it, rather
                    // than removing in place. A usn that is not in the list gives a copy with the
                    // same entries.
                    val newList = _uA<DlnaDevice>()
                    var i: Number = 0
                    while (i < devices.value.length) {
                        if (devices.value.get(i).usn != device.usn) {
                            newList.push(devices.value.get(i))
                        }
                        i++
                    }
                    devices.value = newList
                }
                , onPlayStateChanged = fun(state: CastPlayState) {
                    // The numbers are stored in both views, so the control view shows current
                    // values as soon as it opens.
                    position.value = state.position
                    duration.value = state.duration
                    castState.value = state.state
                    // The reset applies only in the control view. A STOPPED state that arrives
                    // while searching just updates the numbers and leaves the search view and its
                    // message alone.
                    if (state.state == "STOPPED" && view.value == "control") {
                        stopPositionPolling()
                        clearActiveCast()
                        selectedDevice.value = null
                        view.value = "search"
                        castMessage.value = "投屏已结束"
                    }
                }
                , onCastResult = fun(success: Boolean, message: String) {
                    // castPending marks this result as the answer to the tap in onDeviceSelect,
                    // and it is consumed here so later results take the other branch.
                    if (castPending) {
                        castPending = false
                        if (success) {
                            castMessage.value = "投屏成功"
                            view.value = "control"
                            val device = selectedDevice.value
                            // selectedDevice was set before dlnaCast, so it normally holds the
                            // tapped device. The null check still skips setActiveCast if a stop
                            // has cleared it in between.
                            if (device != null) {
                                setActiveCast(device)
                            }
                            startPositionPolling()
                        } else {
                            castMessage.value = "投屏失败: " + message
                        }
                    } else if (!success) {
                        castMessage.value = message
                    }
                }
                , onError = fun(errorCode: Number, errorDesc: String) {
                    // errorCode is not used. The description replaces castMessage in whichever
                    // view is showing, without changing the view.
                    castMessage.value = "错误: " + errorDesc
                }
                ))
            }
            // Called when the panel opens without a resumable cast, and from the rescan button. It
            // always returns to the search view.
            fun startSearch() {
                ensureInit()
                view.value = "search"
                searching.value = true
                // The old list is cleared before dlnaStartSearch, so only devices announced by
                // this search appear.
                devices.value = _uA<DlnaDevice>()
                dlnaStartSearch()
                // searching is a display flag only. After 10000 ms it drops whether or not devices
                // were found. The search itself is stopped only on close, hide or unmount, so
                // onDeviceFound can keep adding devices after the flag drops.
                setTimeout(fun() {
                    searching.value = false
                }
                , 10000)
            }
            // castPending is raised before dlnaCast so that the next onCastResult is read as this
            // cast's outcome. selectedDevice is set first because the success path reads it to
            // call setActiveCast.
            fun onDeviceSelect(index: Number) {
                // The index comes from the render loop, so it refers to the list as it was when
                // the rows were last rendered.
                val device = devices.value.get(index)
                if (device == null) {
                    return
                }
                selectedDevice.value = device
                // The media info is built from the props as they are at tap time, so a prop change
                // after this point does not affect the cast already requested.
                val mediaInfo = CastMediaInfo(url = `$props`.mediaUrl, title = `$props`.mediaTitle, mimeType = `$props`.mimeType)
                castMessage.value = "正在投屏..."
                castPending = true
                dlnaCast(device, mediaInfo)
            }
            // ── Control handlers ──────────────────────────────
            fun onPlay() {
                // Play and pause do nothing when no device is selected. Their effect is seen only
                // through later play-state callbacks.
                if (selectedDevice.value != null) {
                    dlnaPlay(selectedDevice.value!!)
                }
            }
            fun onPause() {
                if (selectedDevice.value != null) {
                    dlnaPause(selectedDevice.value!!)
                }
            }
            // Does nothing if no device is selected. Otherwise it sends stop while the device
            // reference still exists, then stops polling before clearing the selection that the
            // poll reads, and returns to search with an empty message.
            fun onStopCast() {
                if (selectedDevice.value != null) {
                    dlnaStop(selectedDevice.value!!)
                    stopPositionPolling()
                    clearActiveCast()
                    castPending = false
                    selectedDevice.value = null
                    view.value = "search"
                    castMessage.value = ""
                }
            }
            // Stored as a function value so the render function can pass it straight to the
            // slider. The value sent to dlnaSeek is the slider value, limited to between 0 and
            // duration in steps of 1.
            val onSeekChange = fun(event: UniSliderChangeEvent) {
                if (selectedDevice.value != null) {
                    dlnaSeek(selectedDevice.value!!, event.detail.value)
                }
            }
            // Only a target for the "stop" click modifier on the inner panel.
            fun noop() {}
            fun onMaskClick() {
                onClose()
            }
            // ── Watch visibility ──────────────────────────────
            fun handleVisible(show: Boolean) {
                // Opening resumes the control view when isCastingActive reports a cast and
                // getActiveDevice supplies its device. In every other case it starts a new search.
                if (show) {
                    ensureInit()
                    // Check if there's an active cast from before
                    if (isCastingActive()) {
                        val existingDevice = getActiveDevice()
                        if (existingDevice != null) {
                            selectedDevice.value = existingDevice
                            view.value = "control"
                            castMessage.value = "投屏中"
                            startPositionPolling()
                            // This asks for the position at once instead of waiting 3000 ms for
                            // the first poll tick. The values still arrive only through
                            // onPlayStateChanged.
                            dlnaGetPosition(existingDevice)
                        } else {
                            // A cast is reported active but no device came back, so the panel
                            // falls back to searching.
                            startSearch()
                        }
                    } else {
                        startSearch()
                    }
                } else {
                    // Close — clean up search, keep device connection for background cast
                    stopPositionPolling()
                    // selectedDevice and view are kept when hiding, so a cast still running can be
                    // resumed on the next show.
                    dlnaStopSearch()
                    searching.value = false
                }
            }
            // A watch without the immediate option fires only on changes, so the visible value
            // present at mount is handled here.
            onMounted(fun() {
                handleVisible(`$props`.visible)
            }
            )
            // The getter reads the prop, so the watch fires on every change of visible, in both
            // directions.
            watch(fun(): Boolean {
                return `$props`.visible
            }
            , fun(v: Boolean) {
                handleVisible(v)
            }
            )
            // The order is poll first, then search, then release. Resetting initialized means a
            // later ensureInit would call dlnaInit again with fresh callbacks.
            onUnmounted(fun() {
                stopPositionPolling()
                dlnaStopSearch()
                dlnaRelease()
                initialized = false
            }
            )
            // Re-runs whenever a ref read inside it changes.
            return fun(): Any? {
                val _component_slider = resolveComponent("slider")
                // When visible is false, nothing but a placeholder is rendered. Setup state,
                // including a selected device, survives this.
                return if (isTrue(_ctx.visible)) {
                    // A tap on the dark mask closes the panel. The inner panel's click uses the
                    // "stop" modifier on noop, so taps inside it do not propagate to the mask and
                    // close it.
                    _cE("view", _uM("key" to 0, "class" to "dlna-mask", "onClick" to ::onMaskClick), _uA(
                        _cE("view", _uM("class" to "dlna-panel", "onClick" to withModifiers(::noop, _uA(
                            "stop"
                        ))), _uA(
                            _cE("view", _uM("class" to "panel-header"), _uA(
                                _cE("text", _uM("class" to "panel-title"), _tD(panelTitle.value), 1),
                                _cE("view", _uM("class" to "panel-close-btn", "onClick" to ::onClose), _uA(
                                    _cE("text", _uM("class" to "panel-close-text"), "关闭")
                                ))
                            )),
                            if (view.value == "search") {
                                // Shown only while view is "search". Its parts are chosen by
                                // searching, the device count and castMessage.
                                _cE("view", _uM("key" to 0, "class" to "search-section"), _uA(
                                    _cE("view", _uM("class" to "search-status-bar"), _uA(
                                        _cE("text", _uM("class" to "search-status-text"), _tD(if (searching.value) "正在搜索投屏设备..." else "请选择投屏设备"), 1),
                                        if (isTrue(!searching.value)) {
                                            // The rescan button appears only after the 10000 ms
                                            // flag has dropped, so a new search cannot be started
                                            // from here while one is marked as running.
                                            _cE("view", _uM("key" to 0, "class" to "rescan-btn", "onClick" to ::startSearch), _uA(
                                                _cE("text", _uM("class" to "rescan-text"), "重新搜索")
                                            ))
                                        } else {
                                            _cC("v-if", true)
                                        }
                                    )),
                                    if (isTrue(searching.value && numberEquals(devices.value.length, 0))) {
                                        // The loading text is shown only while searching with no
                                        // devices yet. It disappears as soon as the first device
                                        // is added.
                                        _cE("view", _uM("key" to 0, "class" to "search-loading"), _uA(
                                            _cE("text", _uM("class" to "loading-text"), "搜索中...")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (isTrue(!searching.value && numberEquals(devices.value.length, 0))) {
                                        // The empty hint is shown only once searching has dropped
                                        // and the list is still empty.
                                        _cE("view", _uM("key" to 1, "class" to "search-empty"), _uA(
                                            _cE("text", _uM("class" to "empty-text"), "未找到投屏设备"),
                                            _cE("text", _uM("class" to "empty-hint"), "请确保设备与手机连接同一 WiFi")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (castMessage.value != "") {
                                        // The same message ref feeds both views. Here it shows the
                                        // pending or failed cast text, the end-of-cast text set on
                                        // STOPPED, or error descriptions.
                                        _cE("text", _uM("key" to 2, "class" to "search-error-text"), _tD(castMessage.value), 1)
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (devices.value.length > 0) {
                                        // Rendered only when at least one device is listed. The
                                        // rows are keyed by usn, so removals from onDeviceLost
                                        // match rows by device rather than by position.
                                        _cE("scroll-view", _uM("key" to 3, "class" to "device-list", "scroll-y" to ""), _uA(
                                            _cE(Fragment, null, RenderHelpers.renderList(devices.value, fun(device, index, __index, _cached): Any {
                                                return _cE("view", _uM("key" to device.usn, "class" to "device-item", "onClick" to fun(){
                                                    // The index captured for this row is passed on to
                                                    // onDeviceSelect, which starts the cast for the
                                                    // device at that position.
                                                    onDeviceSelect(index)
                                                }), _uA(
                                                    _cE("text", _uM("class" to "device-icon"), "TV"),
                                                    _cE("text", _uM("class" to "device-name"), _tD(device.name), 1),
                                                    _cE("text", _uM("class" to "device-arrow"), "›")
                                                ), 8, _uA(
                                                    "onClick"
                                                ))
                                            }), 128)
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    }
                                ))
                            } else {
                                _cC("v-if", true)
                            },
                            if (view.value == "control") {
                                // Shown only while view is "control". The slider's value and max
                                // are bound to position and duration, and it seeks through
                                // onSeekChange on change. castMessage appears in the status line
                                // below the slider.
                                _cE("view", _uM("key" to 1, "class" to "control-section"), _uA(
                                    _cE("text", _uM("class" to "target-device-name"), _tD(targetName.value), 1),
                                    _cE("view", _uM("class" to "control-buttons"), _uA(
                                        _cE("view", _uM("class" to "ctrl-btn", "onClick" to ::onPlay), _uA(
                                            _cE("text", _uM("class" to "ctrl-btn-text"), "播放")
                                        )),
                                        _cE("view", _uM("class" to "ctrl-btn", "onClick" to ::onPause), _uA(
                                            _cE("text", _uM("class" to "ctrl-btn-text"), "暂停")
                                        )),
                                        _cE("view", _uM("class" to "ctrl-btn ctrl-btn-danger", "onClick" to ::onStopCast), _uA(
                                            _cE("text", _uM("class" to "ctrl-btn-text-danger"), "停止投屏")
                                        ))
                                    )),
                                    _cE("view", _uM("class" to "progress-section"), _uA(
                                        _cE("text", _uM("class" to "time-text"), _tD(formatTime(position.value)), 1),
                                        _cV(_component_slider, _uM("class" to "progress-slider", "value" to position.value, "min" to 0, "max" to duration.value, "block-size" to 20, "step" to 1, "onChange" to onSeekChange), null, 8, _uA(
                                            "value",
                                            "max"
                                        )),
                                        _cE("text", _uM("class" to "time-text"), _tD(formatTime(duration.value)), 1)
                                    )),
                                    // ── Status ────────────────────────────────
                                    _cE("view", _uM("class" to "cast-status-bar"), _uA(
                                        _cE("text", _uM("class" to "cast-status-text"), _tD(castMessage.value), 1)
                                    ))
                                ))
                            } else {
                                _cC("v-if", true)
                            },
                            // ── Notice ───────────────────────────────
                            _cE("view", _uM("class" to "notice-section"), _uA(
                                _cE("text", _uM("class" to "notice-title"), "温馨提示"),
                                _cE("text", _uM("class" to "notice-text"), "· 投屏需授权本地网络/附近设备访问权限"),
                                _cE("text", _uM("class" to "notice-text"), "· 受系统兼容性及网络环境影响，不保证投屏成功率"),
                                _cE("text", _uM("class" to "notice-text"), "· 退出本面板后，投屏内容将在设备上继续播放")
                            ))
                        ))
                    ))
                } else {
                    // The placeholder returned when the panel is hidden.
                    _cC("v-if", true)
                }
            }
        }
        /**
         * Built lazily on first access from the single style map below.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy { _nCS(_uA(
            styles0
        )) }
        /**
         * A getter, so a new map is constructed on every read. Through the lazy styles value above
         * it is read once.
         */
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM(
                    "dlna-mask" to _pS(_uM("position" to "fixed", "top" to 0, "left" to 0, "right" to 0, "bottom" to 0, "backgroundColor" to "rgba(0,0,0,0.5)", "display" to "flex", "flexDirection" to "column", "justifyContent" to "flex-end", "zIndex" to 9999)),
                    "dlna-panel" to _pS(_uM("backgroundColor" to "#ffffff", "borderTopLeftRadius" to "20rpx", "borderTopRightRadius" to "20rpx", "maxHeight" to "1400rpx", "display" to "flex", "flexDirection" to "column")),
                    "panel-header" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center", "paddingTop" to "30rpx", "paddingRight" to "30rpx", "paddingBottom" to "30rpx", "paddingLeft" to "30rpx", "borderBottomWidth" to "1rpx", "borderBottomColor" to "#eeeeee", "borderBottomStyle" to "solid")),
                    "panel-title" to _pS(_uM("fontSize" to "34rpx", "fontWeight" to "bold", "color" to "#333333")),
                    "panel-close-btn" to _pS(_uM("paddingTop" to "10rpx", "paddingRight" to "20rpx", "paddingBottom" to "10rpx", "paddingLeft" to "20rpx")),
                    "panel-close-text" to _pS(_uM("fontSize" to "30rpx", "color" to "#999999")),
                    "search-section" to _pS(_uM("display" to "flex", "flexDirection" to "column", "paddingTop" to "20rpx", "paddingRight" to "30rpx", "paddingBottom" to "20rpx", "paddingLeft" to "30rpx")),
                    "search-status-bar" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center", "marginBottom" to "20rpx")),
                    "search-status-text" to _pS(_uM("fontSize" to "28rpx", "color" to "#666666")),
                    "rescan-btn" to _pS(_uM("paddingTop" to "10rpx", "paddingRight" to "24rpx", "paddingBottom" to "10rpx", "paddingLeft" to "24rpx", "backgroundColor" to "#f5f5f5", "borderTopLeftRadius" to "8rpx", "borderTopRightRadius" to "8rpx", "borderBottomRightRadius" to "8rpx", "borderBottomLeftRadius" to "8rpx")),
                    "rescan-text" to _pS(_uM("fontSize" to "26rpx", "color" to "#e42417")),
                    "search-loading" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center", "paddingTop" to "60rpx", "paddingRight" to 0, "paddingBottom" to "60rpx", "paddingLeft" to 0)),
                    "loading-text" to _pS(_uM("fontSize" to "28rpx", "color" to "#999999")),
                    "search-empty" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center", "paddingTop" to "60rpx", "paddingRight" to 0, "paddingBottom" to "60rpx", "paddingLeft" to 0)),
                    "empty-text" to _pS(_uM("fontSize" to "30rpx", "color" to "#666666", "marginBottom" to "10rpx")),
                    "empty-hint" to _pS(_uM("fontSize" to "26rpx", "color" to "#999999")),
                    "search-error-text" to _pS(_uM("fontSize" to "26rpx", "color" to "#e42417", "paddingTop" to "10rpx", "paddingRight" to 0, "paddingBottom" to "10rpx", "paddingLeft" to 0)),
                    "device-list" to _pS(_uM("maxHeight" to "600rpx", "display" to "flex", "flexDirection" to "column")),
                    "device-item" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "paddingTop" to "28rpx", "paddingRight" to 0, "paddingBottom" to "28rpx", "paddingLeft" to 0, "borderBottomWidth" to "1rpx", "borderBottomColor" to "#f0f0f0", "borderBottomStyle" to "solid")),
                    "device-icon" to _pS(_uM("fontSize" to "40rpx", "color" to "#e42417", "marginRight" to "20rpx")),
                    "device-name" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "fontSize" to "32rpx", "color" to "#333333")),
                    "device-arrow" to _pS(_uM("fontSize" to "40rpx", "color" to "#cccccc")),
                    "control-section" to _pS(_uM("display" to "flex", "flexDirection" to "column", "paddingTop" to "30rpx", "paddingRight" to "30rpx", "paddingBottom" to "30rpx", "paddingLeft" to "30rpx")),
                    "target-device-name" to _pS(_uM("fontSize" to "34rpx", "fontWeight" to "bold", "color" to "#333333", "textAlign" to "center", "marginBottom" to "30rpx")),
                    "control-buttons" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-around", "marginBottom" to "30rpx")),
                    "ctrl-btn" to _pS(_uM("paddingTop" to "20rpx", "paddingRight" to "40rpx", "paddingBottom" to "20rpx", "paddingLeft" to "40rpx", "backgroundColor" to "#f5f5f5", "borderTopLeftRadius" to "10rpx", "borderTopRightRadius" to "10rpx", "borderBottomRightRadius" to "10rpx", "borderBottomLeftRadius" to "10rpx")),
                    "ctrl-btn-danger" to _pS(_uM("backgroundColor" to "#e42417")),
                    "ctrl-btn-text" to _pS(_uM("fontSize" to "30rpx", "color" to "#333333")),
                    "ctrl-btn-text-danger" to _pS(_uM("fontSize" to "30rpx", "color" to "#ffffff")),
                    "progress-section" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "marginBottom" to "20rpx")),
                    "time-text" to _pS(_uM("fontSize" to "26rpx", "color" to "#999999", "minWidth" to "80rpx", "textAlign" to "center")),
                    "progress-slider" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "marginTop" to 0, "marginRight" to "10rpx", "marginBottom" to 0, "marginLeft" to "10rpx")),
                    "cast-status-bar" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "center", "paddingTop" to "10rpx", "paddingRight" to 0, "paddingBottom" to "10rpx", "paddingLeft" to 0)),
                    "cast-status-text" to _pS(_uM("fontSize" to "26rpx", "color" to "#999999")),
                    "notice-section" to _pS(_uM("display" to "flex", "flexDirection" to "column", "paddingTop" to "20rpx", "paddingRight" to "30rpx", "paddingBottom" to "40rpx", "paddingLeft" to "30rpx", "borderTopWidth" to "1rpx", "borderTopColor" to "#f0f0f0", "borderTopStyle" to "solid")),
                    "notice-title" to _pS(_uM("fontSize" to "26rpx", "fontWeight" to "bold", "color" to "#999999", "marginBottom" to "10rpx")),
                    "notice-text" to _pS(_uM("fontSize" to "24rpx", "color" to "#aaaaaa", "lineHeight" to "40rpx"))
                )
            }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        /**
         * The only event the component declares. It is emitted by onClose, which is reached from
         * the close button and from a mask tap.
         */
        var emits: Map<String, Any?> = _uM("close" to null)
        /**
         * Every prop has a default. mimeType falls back to "video/mp4", and an empty mediaUrl is
         * passed to dlnaCast as it stands.
         */
        var props = _nP(_uM(
            "visible" to _uM("type" to "Boolean", "default" to false),
            "mediaUrl" to _uM("type" to "String", "default" to ""),
            "mediaTitle" to _uM("type" to "String", "default" to ""),
            "mimeType" to _uM("type" to "String", "default" to "video/mp4")
        ))
        /**
         * Lists the same four prop names as the props declaration above.
         */
        var propsNeedCastKeys: UTSArray<String> = _uA(
            "visible",
            "mediaUrl",
            "mediaTitle",
            "mimeType"
        )
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
