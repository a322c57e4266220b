/*
 * Opens a URI string with an ACTION_VIEW intent from the current uni activity. It returns false
 * when there is no activity, when no handler resolves the intent, or when anything throws.
 */
package uts.sdk.modules.ljrmOpenSchema

import io.dcloud.uts.UTSAndroid

val openSchema = fun(schema: String): Boolean {
  return try {
    val act = UTSAndroid.getUniActivity() ?: return false
    val uri = android.net.Uri.parse(schema)
    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, uri)
    intent.setData(uri)
    val pm = act.packageManager
    if (intent.resolveActivity(pm) == null) return false
    // startActivity 可能被目标系统限制/拒绝，这里兜底
    act.startActivity(intent)
    true
  } catch (e: Throwable) {
    false
  }
}
