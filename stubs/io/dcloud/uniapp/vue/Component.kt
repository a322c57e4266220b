// Stand-in for the host runtime (io.dcloud.uniapp.vue): components, their instances, props, emits,
// lifecycle hooks and the render tree. The tree is plain VNodes that the host stand-in prints and
// taps; nothing is drawn.
package io.dcloud.uniapp.vue

import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.DCloudUniVideo.VideoContext
import uts.sdk.modules.DCloudUniWebView.UniWebViewElement

typealias GenericComponentInstance = ComponentInternalInstance

open class VueComponentOptions(
    val type: String,
    val name: String,
    val inheritAttrs: Boolean,
    val inject: Map<String, Any?>,
    val props: Map<String, Any?>,
    val propsNeedCastKeys: UTSArray<String>,
    val emits: Map<String, Any?>,
    val components: Map<String, CreateVueComponent>,
    val styles: Map<String, Map<String, Map<String, Any?>>>,
    val setup: (component: VueComponent) -> Any?
)

/** A component definition: its class, its options and the factory that makes its proxy. */
open class CreateVueComponent(
    val cls: Class<*>,
    val options: () -> VueComponentOptions,
    val factory: (instance: ComponentInternalInstance, renderer: String) -> VueComponent
)

class CreateVueAppComponent(cls: Class<*>, options: () -> VueComponentOptions, factory: (instance: ComponentInternalInstance) -> VueComponent) :
    CreateVueComponent(cls, options, { instance, _ -> factory(instance) })

/**
 * Only $props and $emit exist on this stub's proxy, unlike a Vue component instance, which also
 * exposes $attrs, $slots, $refs, $parent and the rest.
 */
open class VueComponent(val __ins: GenericComponentInstance) {
    val `$props`: MutableMap<String, Any?> get() = __ins.props
    fun `$emit`(event: String, vararg args: Any?) = __ins.emit(event, *args)
}

internal var activeInstance: ComponentInternalInstance? = null

fun getCurrentInstance(): ComponentInternalInstance? = activeInstance

class ComponentInternalInstance(val type: CreateVueComponent, val parent: ComponentInternalInstance?) {
    val options: VueComponentOptions = type.options()
    lateinit var proxy: VueComponent
    val renderCache = UTSArray<Any?>()
    val props: MutableMap<String, Any?> = LinkedHashMap()
    var vnodeProps: Map<String, Any?>? = null
    internal val hooks = HashMap<String, MutableList<Any>>()
    private var render: (() -> Any?)? = null
    var subTree: VNode? = null
    private var children = LinkedHashMap<String, ComponentInternalInstance>()
    private val elements = HashMap<String, Any>()
    private val seenElements = HashSet<String>()
    var isMounted = false
    var isUnmounted = false

    fun addHook(name: String, hook: Any) {
        hooks.getOrPut(name) { mutableListOf() }.add(hook)
    }

    /** Calls the hooks of that name with the argument; true when one of them returned true. */
    fun callHook(name: String, arg: Any? = null): Boolean {
        var handled = false
        for (h in hooks[name].orEmpty().toList()) if (invokeHandler(h, listOf(arg)) == true) handled = true
        return handled
    }

    /**
     * Handlers are looked up only as "on" plus the event name or its camelCase form, so unlike
     * Vue, a handler registered under the Once suffix is never called.
     */
    fun emit(event: String, vararg args: Any?) {
        val props = vnodeProps ?: return
        val camel = event.split("-").mapIndexed { i, p -> if (i == 0) p else p.replaceFirstChar { it.uppercaseChar() } }.joinToString("")
        val handler = props.get("on" + event.replaceFirstChar { it.uppercaseChar() }) ?: props.get("on" + camel.replaceFirstChar { it.uppercaseChar() })
        if (handler != null) invokeHandler(handler, args.toList())
    }

    internal fun setup(renderer: String, passed: Map<String, Any?>?) {
        vnodeProps = passed
        fillProps(true)
        proxy = type.factory(this, renderer)
        val previous = activeInstance
        activeInstance = this
        try {
            @Suppress("UNCHECKED_CAST")
            render = options.setup(proxy) as? () -> Any?
        } finally {
            activeInstance = previous
        }
    }

    /** Props come from the parent's VNode (camelCase or kebab-case names) or their defaults. */
    internal fun fillProps(initial: Boolean) {
        val passed = vnodeProps
        options.props.forEach { def, name ->
            val kebab = name.replace(Regex("([A-Z])")) { "-" + it.value.lowercase() }
            // A prop that is not passed and has no default is null here, and propsNeedCastKeys is
            // never read, so unlike Vue, an absent Boolean prop does not become false.
            val value = when {
                passed != null && passed.has(name) -> passed.get(name)
                passed != null && passed.has(kebab) -> passed.get(kebab)
                !initial && props.containsKey(name) && (def as? Map<String, Any?>)?.get("default") is Function0<*> -> props[name]
                else -> defaultOf(def)
            }
            if (initial || props[name] != value) props[name] = value
        }
    }

    private fun defaultOf(def: Any?): Any? {
        val map = def as? Map<String, Any?> ?: return null
        val d = map.get("default")
        return if (d is Function0<*> && map.get("type") != "Function") d() else d
    }

    /** Renders this component and its children, creating and removing child instances as they come and go. */
    fun update(mounted: MutableList<ComponentInternalInstance>) {
        if (isUnmounted) return
        val tree = render?.invoke() as? VNode
        val seen = LinkedHashMap<String, ComponentInternalInstance>()
        seenElements.clear()
        if (tree != null) patch(tree, "0", seen, mounted)
        dropElements { it !in seenElements }
        for ((key, child) in children) if (seen[key] !== child) child.unmount()
        children = seen
        subTree = tree
        if (!isMounted) {
            isMounted = true
            mounted.add(this)
        }
    }

    private fun patch(node: VNode, path: String, seen: LinkedHashMap<String, ComponentInternalInstance>, mounted: MutableList<ComponentInternalInstance>) {
        val def = node.type
        if (def is CreateVueComponent) {
            val key = path + "#" + (node.props?.get("key") ?: "") + "#" + def.cls.name
            var child = children[key]
            if (child == null || child.isUnmounted) {
                child = ComponentInternalInstance(def, this)
                child.setup("", node.props)
            } else {
                child.vnodeProps = node.props
                child.fillProps(false)
            }
            seen[key] = child
            node.component = child
            child.update(mounted)
            return
        }
        if (def == "web-view" || def == "video" || def == "image") bindElement(def as String, path + "#" + (node.props?.get("key") ?: ""), node)
        node.childNodes().forEachIndexed { i, c -> patch(c, path + "." + i + ":" + (c.props?.get("key") ?: ""), seen, mounted) }
    }

    /** Built-in elements keep one live element object per place in the tree, reachable by ref and id. */
    private fun bindElement(tag: String, key: String, node: VNode) {
        val props = node.props ?: Map()
        val element = elements.getOrPut(key) { if (tag == "video") VideoContext() else if (tag == "image") ImageElement() else UniWebViewElement() }
        seenElements.add(key)
        node.element = element
        // Only a Ref object passed as the ref prop is filled, and dropElements never sets it back
        // to null, unlike Vue, which clears a template ref when its element unmounts.
        @Suppress("UNCHECKED_CAST")
        (props.get("ref") as? Ref<Any?>)?.let { if (it.value !== element) it.value = element }
        (props.get("id") as? String)?.let { elementsById[it] = element }
        when (element) {
            is VideoContext -> element.props = props
            is ImageElement -> element.update(props)
            else -> (element as UniWebViewElement).update(props)
        }
    }

    fun unmount() {
        if (isUnmounted) return
        for (child in children.values) child.unmount()
        isUnmounted = true
        dropElements { true }
        Reactivity.watchers.removeAll { it.owner === this }
        callHook("onUnmounted")
    }

    private fun dropElements(gone: (String) -> Boolean) {
        val keys = elements.keys.filter(gone)
        for (k in keys) {
            val element = elements.remove(k)
            elementsById.values.removeAll { it === element }
        }
    }

    /** Visits this component's rendered nodes, and those of its children, depth first. */
    fun walk(visit: (VNode) -> Unit) {
        subTree?.walk(visit)
    }
}

object Fragment

/** An image element: an http(s) src is fetched, then it reports load or error, as the host does. */
class ImageElement {
    private var src: String? = null

    fun update(props: Map<String, Any?>) {
        val next = props.get("src") as? String
        if (next == src) return
        src = next
        if (next == null || !(next.startsWith("http://") || next.startsWith("https://"))) return
        uts.sdk.modules.DCloudUniNetwork.HostNetwork.background {
            val ok = try {
                uts.sdk.modules.DCloudUniNetwork.HostNetwork.open(next).let { c -> c.responseCode.also { c.inputStream.close() } } in 200..299
            } catch (e: Exception) {
                false
            }
            uts.sdk.modules.DCloudUniNetwork.HostNetwork.onMain {
                if (src == next) invokeHandler(props.get(if (ok) "onLoad" else "onError"), listOf(null))
            }
        }
    }
}

/** Live built-in elements (web-view, video, image) by their id attribute. */
val elementsById = HashMap<String, Any>()

class VNode(val type: Any?, val props: Map<String, Any?>?, val children: Any?, val slots: Map<String, Any?>? = null) {
    var component: ComponentInternalInstance? = null
    var element: Any? = null

    val tag: String
        get() = when (type) {
            is String -> type
            Fragment -> "fragment"
            is CreateVueComponent -> type.cls.simpleName
            else -> "comment"
        }

    /** Child VNodes: the element's children, a built-in's slot content, or a component's rendered tree. */
    fun childNodes(): List<VNode> {
        val list = mutableListOf<VNode>()
        fun add(c: Any?) {
            when (c) {
                is VNode -> list.add(c)
                is Collection<*> -> c.forEach { add(it) }
            }
        }
        add(children)
        slots?.get("default")?.let { add(invokeHandler(it, emptyList())) }
        return list
    }

    fun text(): String? = children as? String

    fun walk(visit: (VNode) -> Unit) {
        visit(this)
        val sub = component?.subTree
        if (sub != null) sub.walk(visit) else childNodes().forEach { it.walk(visit) }
    }
}

/**
 * patchFlag and dynamicProps are dropped in this stub, unlike Vue, whose VNodes keep them to guide
 * the optimized diff; here every update walks the whole tree.
 */
fun _cE(type: Any?, props: Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): VNode =
    VNode(type, props, children)

fun _cV(type: Any?, props: Map<String, Any?>? = null, slots: Map<String, Any?>? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): VNode =
    VNode(type, props, null, slots)

fun _cC(text: String, asBlock: Boolean = false): VNode = VNode(null, null, text)

fun <T> withSlotCtx(fn: () -> T): () -> T = fn

/**
 * The modifiers are ignored and the handler is returned as is in this stub, unlike Vue, whose
 * withModifiers wraps the handler so that modifiers such as stop or prevent take effect.
 */
fun withModifiers(fn: Any, modifiers: UTSArray<String>): Any = fn

fun resolveEasyComponent(name: String, component: CreateVueComponent): CreateVueComponent = component

/** Built-in elements (web-view, video, slider) resolve to their tag. */
fun resolveComponent(name: String): String = name

object RenderHelpers {
    fun <T> renderList(source: UTSArray<T>, render: (item: T, index: Number, __index: Number, _cached: Any?) -> Any): UTSArray<Any> {
        val out = UTSArray<Any>()
        source.forEachIndexed { i, item -> out.add(render(item, i, i, null)) }
        return out
    }
}

/** Calls a handler (a function reference or lambda) with as many of the arguments as it takes. */
@Suppress("UNCHECKED_CAST")
fun invokeHandler(handler: Any?, args: List<Any?>): Any? {
    val padded = args + List(4) { null }
    return when (handler) {
        is Function0<*> -> handler()
        is Function1<*, *> -> (handler as (Any?) -> Any?)(padded[0])
        is Function2<*, *, *> -> (handler as (Any?, Any?) -> Any?)(padded[0], padded[1])
        is Function3<*, *, *, *> -> (handler as (Any?, Any?, Any?) -> Any?)(padded[0], padded[1], padded[2])
        else -> null
    }
}

fun _nP(props: Map<String, Any?>): Map<String, Map<String, Any?>> {
    val out = Map<String, Map<String, Any?>>()
    props.forEach { v, k -> out.set(k, (v as? Map<String, Any?>) ?: Map()) }
    return out
}

fun _pS(style: Map<String, Any?>): Map<String, Map<String, Any>> {
    @Suppress("UNCHECKED_CAST")
    return io.dcloud.uts._uM("" to (style as Map<String, Any>))
}

fun <T> _nCS(list: UTSArray<Map<String, T>>): Map<String, T> {
    val out = Map<String, T>()
    list.forEach { m -> m.forEach { v, k -> out.set(k, v) } }
    return out
}

fun enableStyleIsolation() {}

@Suppress("UNUSED_PARAMETER")
fun onMounted(hook: () -> Unit) = activeInstance?.addHook("onMounted", hook)
fun onUnmounted(hook: () -> Unit) = activeInstance?.addHook("onUnmounted", hook)

class VueApp(val root: CreateVueComponent) {
    fun mount(app: io.dcloud.uniapp.runtime.UniNativeApp, uniApp: io.dcloud.uniapp.framework.UniApp) =
        io.dcloud.uniapp.framework.Router.launch(this, app, uniApp)
}

fun createSSRApp(root: CreateVueComponent): VueApp = VueApp(root)
