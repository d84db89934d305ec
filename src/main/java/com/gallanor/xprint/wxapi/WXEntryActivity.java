/*
 * Entry activity for WeChat SDK callbacks. It creates an IWXAPI when created and passes both the
 * launching intent and later intents to handleIntent, which reports back through onReq and onResp.
 * A successful response sends a "weixin_action" broadcast, and every response closes the activity.
 */
package com.gallanor.xprint.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.gallanor.xprint.view.BaseView;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends BaseView implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent just handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("this is baseReq", baseReq.toString());
    }

    @Override
    public void onResp(BaseResp resp) {
        //获取错误码
        switch (resp.errCode) {
            // Only ERR_OK sends the broadcast, so receivers hear about success alone; the other
            // codes just finish.
            case BaseResp.ErrCode.ERR_OK:
                //发送成功
                sendBroadcast(new Intent("weixin_action"));
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //取消分享
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //拒绝分享
                finish();
                break;
            default:
                finish();
                break;
        }
    }

}
