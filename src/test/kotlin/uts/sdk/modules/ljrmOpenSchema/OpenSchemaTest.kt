/*
 * Checks that openSchema starts an ACTION_VIEW activity for a URI when the package manager can
 * resolve it, and returns false without starting anything when it cannot. A ResolveInfo registered
 * on the shadow package manager makes one handler resolvable, and the shadow host activity records
 * the start.
 */
package uts.sdk.modules.ljrmOpenSchema

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.hostActivity

@RunWith(RobolectricTestRunner::class)
class OpenSchemaTest {
    @Test
    fun opensTheUriWhenAnAppHandlesIt() {
        val activity = hostActivity()
        val uri = Uri.parse("weixin://dl/business")
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.other"; name = "com.other.Main" } }
        // The registered intent must match the one openSchema builds, with the same action and
        // data, or nothing resolves.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, uri), info)
        assertTrue(openSchema("weixin://dl/business"))
        assertEquals(uri, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun refusesWhenNoAppHandlesIt() {
        val activity = hostActivity()
        // No ResolveInfo is registered here, so nothing handles the scheme.
        assertFalse(openSchema("nosuchapp://open"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
