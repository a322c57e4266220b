// Stand-in for the host runtime: a record of what the app asked the host to do (scripts sent to the
// page, navigation, dialogs, toasts, requests), which the start prints.
package io.dcloud.uniapp.runtime

object HostLog {
    val lines = java.util.Collections.synchronizedList(mutableListOf<String>())
    var echo = false

    fun add(line: String) {
        lines.add(line)
        if (echo) println("  host: " + line)
    }
}
