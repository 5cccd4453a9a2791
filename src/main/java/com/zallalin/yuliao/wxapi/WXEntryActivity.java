/*
 * Receives WeChat SDK callbacks. onCreate passes the launching intent to the API, which calls
 * onReq or onResp, and then the activity finishes without showing anything. onResp checks
 * responses in order: authorisation, then payment, then any other successful response, which is
 * treated as a share. Results leave as broadcasts with fixed actions. Share reports are chosen by
 * matching the response's transaction against the ids held in ShareHelper.
 */
package com.zallalin.yuliao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zallalin.yuliao.utils.ShareHelper;
import com.zallalin.yuliao.utils.ThirdPartyLogin;

/**
 * 微信回调: 授权结果广播给 ThirdPartyLogin, 支付结果码(0 成功)广播给 PayManager, 分享成功后汇报
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // An authorisation response whose transaction differs from
            // ThirdPartyLogin.wxTransaction is dropped without a broadcast.
            if (!ThirdPartyLogin.wxTransaction.equals(resp.transaction)) {
                return;
            }
            Intent intent = new Intent("com.yuliao.account_weixin_login");
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                intent.putExtra("wechat_code", ((SendAuth.Resp) resp).code);
            } else {
                // "1" 取消, "2" 拒绝
                intent.putExtra("wechat_cancel", resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED ? "2" : "1");
            }
            sendBroadcast(intent);
        } else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent("com.yuliao.wechat_pay");
            // The raw errCode is passed through as an int, so negative failure codes also reach
            // the receiver.
            intent.putExtra("weixin_code_key", resp.errCode);
            sendBroadcast(intent);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // A successful response whose transaction matches none of the three share ids is
            // ignored.
            if (ShareHelper.showShareId.equals(resp.transaction)) {
                ShareHelper.reportShowShare();
            } else if (ShareHelper.shareUtilId.equals(resp.transaction)
                    || ShareHelper.yuliaoShareId.equals(resp.transaction)) {
                ShareHelper.reportAppShare();
            }
        }
    }
}
