/*
 * Pay counterpart of the entry activity. The shared api reads the incoming intent and calls back
 * onResp, which passes the pay response to WXPayEntryActivityResp. When api is null nothing is
 * delivered, but the activity still closes.
 */
package com.valderex.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import uts.sdk.modules.cmsWeixin.WXPayEntryActivityResp
import uts.sdk.modules.cmsWeixin.api

/** WeChat answers pay requests here. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api?.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        WXPayEntryActivityResp(resp)
    }
}
