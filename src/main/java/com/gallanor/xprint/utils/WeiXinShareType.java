/*
 * Sends share requests through the WeChat Open SDK: either a bundled image saved to a fixed path
 * or a webpage link with title and description. Both build a WXMediaMessage with thumbData and
 * stamp a transaction from the type and current time. Both pick the timeline scene when iswxFriend
 * is true and the chat scene otherwise.
 */
package com.gallanor.xprint.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallanor.printer.util.PictureUtils;
import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.Bitmaptest;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;

public class WeiXinShareType {

    /**
     * 分享图片到微信朋友圈或者对话
     *@param mWXapi 微信api
     *@param iswxFriend 是否分享到朋友圈
     * */

    public static void weixinShareImage(Context context,IWXAPI mWXapi,boolean iswxFriend) {
        Resources res=context.getResources();
        String path="";
        Bitmap bmp= BitmapFactory.decodeResource(res, R.drawable.weixin_share_image);
        File file=new File(PictureUtils.SHARE_IMAGE_PATH);
        // The drawable is written only when the file is absent; later calls reuse the existing
        // file. When it is written, path is whatever saveBitmap returns.
        if(!file.exists()){
            path = Bitmaptest.saveBitmap( context, bmp, PictureUtils.SHARE_IMAGE_PATH);
        }else {
            path=PictureUtils.SHARE_IMAGE_PATH;
        }

        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(path);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail is fixed at 108x192 whatever the source's aspect ratio. bmpToByteArray
        // then encodes it as PNG and recycles it.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 108, 192, true);
        msg.setThumbImage(thumbBmp);
        bmp.recycle();
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = iswxFriend ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXapi.sendReq(req);

    }

    /**
     * 分享图文到微信好友或者朋友圈
     * @param mWXapi
     * @param iswxFriend 是否分享到朋友圈
     * @param data weixin对象
     * **/
    public static void weixinShareUrl(Context context,IWXAPI mWXapi,boolean iswxFriend,InformationData data){
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = data.url;

        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = data.title;
        msg.description = data.content;

        Resources res=context.getResources();
        // The launcher icon is cropped to a square and JPEG-encoded by bmpToByteArraySize, which
        // also recycles the decoded icon.
        Bitmap bmp = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher_share);
        msg.thumbData = Util.bmpToByteArraySize(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = iswxFriend ?
                SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXapi.sendReq(req);
    }

    private static String buildTransaction(final String type) {
        // For example, "img" at millisecond 12345 gives "img12345"; a null type gives just the
        // millisecond value.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
