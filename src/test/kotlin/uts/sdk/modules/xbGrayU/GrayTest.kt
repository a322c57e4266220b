/*
 * Checks two things under Robolectric. First, the window gray effect sets the decor view's layer
 * type: hardware when it is on, none when it is off. Second, myApi and myApiSync behave as
 * expected: the success or fail callback fires, then complete, and the sync call echoes its flag.
 */
package uts.sdk.modules.xbGrayU

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.hostActivity

@RunWith(RobolectricTestRunner::class)
class GrayTest {
    @Test
    fun grayEffectGoesOnAndOffTheDecorView() {
        val decor = hostActivity().window.decorView
        // An amount of 1.0 puts the decor view on a hardware layer, and 0.0 takes it back to no
        // layer.
        assertTrue(setWindowGrayEffecct(1.0))
        assertEquals(View.LAYER_TYPE_HARDWARE, decor.layerType)
        assertTrue(setWindowGrayEffecct(0.0))
        assertEquals(View.LAYER_TYPE_NONE, decor.layerType)
    }

    @Test
    fun myApiTakesTheSuccessOrFailPath() {
        val seen = mutableListOf<Any>()
        // With paramA true, success runs first with data 85, and then complete receives the
        // MyApiResult.
        myApi(MyApiOptions(paramA = true, success = { seen.add(it.data) }, fail = { seen.add("fail") }, complete = { seen.add(it) }))
        assertEquals(85, seen[0])
        assertTrue(seen[1] is MyApiResult)
        seen.clear()
        // With paramA false, fail runs first with error code 9010001, and then complete receives
        // the MyApiFailImpl carrying the message.
        myApi(MyApiOptions(paramA = false, success = { seen.add("ok") }, fail = { seen.add(it.errCode) }, complete = { seen.add(it) }))
        assertEquals(9010001, seen[0])
        assertEquals("custom error mseeage1", (seen[1] as MyApiFailImpl).errMsg)
    }

    @Test
    fun myApiSyncEchoesTheFlag() {
        assertEquals(false, myApiSync(false).bl)
        assertEquals(true, myApiSync(true).bl)
    }
}
