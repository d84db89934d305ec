/*
 * Shares a bitmap to WeChat as an image message, sent to either the timeline or a chat session,
 * through one process-wide instance. The static app ID must be set with setAppID before the first
 * registration, because regToWx reads it when it builds the API object. sharePicToWx checks that
 * the WeChat package is installed, registers on first use, builds a 150x150 thumbnail and sends
 * the request. It returns true once sendReq has been called, whatever sendReq reports.
 */
package com.drasarex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatShare {
    public static final int THUMB_SIZE = 150;

    private static WeChatShare _instance = new WeChatShare();

    private static String APP_ID = "YOUR_WECHAT_APP_ID";
    public static WeChatShare Instance() {
        return _instance;
    }

    public static void setAppID(String appID) {
        WeChatShare.APP_ID = appID;
    }

    public IWXAPI api;

    boolean hasReg = false;

    public void regToWx(Context c) {
        api = WXAPIFactory.createWXAPI(c.getApplicationContext(), APP_ID, true);
        api.registerApp(APP_ID);
        hasReg = true;
    }

    public String buildTransaction(final String type) {
        // The transaction is the type followed by the current milliseconds, e.g. "img" at 12345 ms
        // gives "img12345"; a null type gives just "12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public boolean isWebchatAvaliable(Context context) {
        try {
            // Only whether the lookup throws matters: a missing package throws, and that is caught
            // and returned as false.
            PackageInfo info = context.getApplicationContext().getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean sharePicToWx(boolean timeline, Context context, Bitmap bitmap) {
        if (!isWebchatAvaliable(context.getApplicationContext())) {
            return false;
        }
        // Registration happens once; a later setAppID does not register again, because hasReg
        // stays true.
        if (!hasReg) {
            regToWx(context);
        }
        WXImageObject imgObj = new WXImageObject(bitmap);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is stretched to exactly 150x150 whatever the aspect ratio of the source.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        msg.thumbData = BitmapUtil.bmpToByteArray(thumbBmp, true);



        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        return true;

    }

}
