package testsupport

import android.app.Activity
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Creates a running Activity and points the host stand-in at it, as the host does. */
fun hostActivity(): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.hostActivity = activity
    return activity
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
