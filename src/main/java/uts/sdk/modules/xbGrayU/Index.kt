/*
 * Exposes a sample callback API, its synchronous counterpart and a window grayscale toggle. myApi
 * reports through optional option callbacks, invoking success or fail and then complete with the
 * same object. myApiSync returns a fixed result whose bl echoes its argument. setWindowGrayEffecct
 * desaturates the whole activity window through a hardware layer painted with a color filter, or
 * removes that layer when percent is not positive.
 */
package uts.sdk.modules.xbGrayU

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA

val UniErrorSubject: String = "uts-api"
/**
 * Maps error codes to messages; 9010001 is the code myApi reports when paramA is false.
 */
val MyAPIErrors: Map<Number, String> = Map<Number, String>(_uA(
    _uA(
        9010001, "custom error mseeage1"
    ),
    _uA(
        9010002, "custom error mseeage2"
    )
))
val myApi: (options: MyApiOptions) -> Unit = {
    options: MyApiOptions ->
    if (options.paramA) {
        // onSuccess
        val res = MyApiResult(
            errMsg = "some message",
            data = 85,
            bl = true
        )
        // Both callbacks are optional, and a null one is skipped by the safe call.
        options.success?.invoke(res)
        options.complete?.invoke(res)
    } else {
        // onError
        val _err = MyApiFailImpl(
            errCode = 9010001
        )
        options.fail?.invoke(_err);
        options.complete?.invoke(_err)
    }
}
val myApiSync: (paramA: Boolean) -> MyApiResult = {
    paramA: Boolean ->
    MyApiResult(
        errMsg = "some message",
        data = 85,
        bl = paramA
    )
}

// 窗口去色
val setWindowGrayEffecct: (percent: Double) -> Boolean = {
    percent: Double ->
    // 1. 获取当前窗口的 DecorView (根视图)
    val decorView = (UTSAndroid.getUniActivity()!!).window.decorView;

    if (percent > 0) {
        // === 开启去色模式 ===
        
        // 2. 创建色彩矩阵
        val matrix = ColorMatrix();
        // percent 为 0-1 (0=正常, 1=全灰)，转换为 Android 的饱和度
        matrix.setSaturation((1 - percent).toFloat());
        
        // 3. 将矩阵包裹在滤镜中
        val filter = ColorMatrixColorFilter(matrix);
        
        // 4. 创建画笔并应用滤镜
        val paint = Paint();
        // With percent 0.25 the filter carries saturation 0.75, so colors keep three quarters of
        // their intensity.
        paint.setColorFilter(filter);

        // 5. 【核心】设置根视图的图层类型为硬件加速层
        // 这一步会让 Android 将整个视图树渲染为一张纹理，再对纹理应用画笔滤镜
        decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        
    } else {
        // === 关闭去色模式 ===
        
        // 6. 将图层类型恢复为 NONE，并移除滤镜
        // 这会释放内存中生成的纹理缓存，恢复原样
        decorView.setLayerType(View.LAYER_TYPE_NONE, null);
    }
    
    true;
}
