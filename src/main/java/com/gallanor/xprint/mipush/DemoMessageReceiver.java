/*
 * Handles callbacks from the push SDK: notification clicks, command results and registration
 * results. A clicked notification's JSON content is parsed into an InformationData, which is
 * handed to the app's launch activity as the "PushMessage" extra when the app is not in the
 * foreground. A command result that succeeds copies its first argument, and for accept-time its
 * second, into instance fields. A successful registration takes one of two paths, chosen by
 * whether a "GALLANOR_TOKEN" is saved in the "Gallanor" preferences. Without a token, the
 * registration ID is stored in the "HISCENE_SP" preferences; with one, it is posted with the saved
 * identity headers to /v1/bd/push/register/.
 */
package com.gallanor.xprint.mipush;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.gallanor.xprint.api.GallanorApiFacade;
import com.gallanor.xprint.api.GallanorHttpWraper;
import com.gallanor.xprint.utils.InformationData;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoMessageReceiver extends PushMessageReceiver {
    /**
     * Set from the first command argument after a register result with code 0, by both
     * onCommandResult and onReceiveRegisterResult.
     */
    private String mRegId;
    private String mTopic;
    private String mAlias;
    private String mAccount;
    /**
     * mStartTime and mEndTime are the first and second arguments of a successful accept-time
     * command; either is null if the argument list is shorter.
     */
    private String mStartTime;
    private String mEndTime;
    /**
     * Raw content of the most recently clicked notification; it is parsed as JSON right after
     * being stored.
     */
    private String content;

    /**
     * Pass-through messages are only logged; nothing is read from them.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v("com.gallanor.xprint", "onReceivePassThroughMessage is called. " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (!TextUtils.isEmpty(message.getContent())) {
            content=message.getContent();
            try {
                // getString and getLong throw JSONException when a key is absent, so a payload
                // missing any one of the seven keys, for example "id", builds nothing and launches
                // nothing.
                JSONObject jsonObject=new JSONObject(content);
                String status=jsonObject.getString("status");
                String description=jsonObject.getString("description");
                String title=jsonObject.getString("title");
                String url=jsonObject.getString("url");
                Long time=jsonObject.getLong("create_time");
                String type=jsonObject.getString("type");
                String id=jsonObject.getString("id");
                InformationData informationData=new InformationData();
                informationData.url=url;
                informationData.title=title;
                informationData.time=time;
                informationData.content=description;
                informationData.id=id;
                informationData.type=type;
                informationData.status=status;
                // When this package's activity is already on top, the click does nothing further
                // here.
                if (!isAppRunning(context)) {
                    Intent launchIntent = context.getPackageManager().
                            getLaunchIntentForPackage(context.getPackageName());
                    // InformationData is Serializable, which is what lets it travel as an intent
                    // extra.
                    launchIntent.putExtra("PushMessage", informationData);
                    context.startActivity(launchIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.v("com.gallanor.xprint", "onNotificationMessageArrived is called. " + message.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.v("com.gallanor.xprint", "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Both arguments fall back to null: a one-element list gives cmdArg1 its element and
        // cmdArg2 null, and a null list gives null for both.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 counts as success; any other code leaves the fields as they were.
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                // unset-alias also stores its argument, so mAlias holds the alias named by the
                // last successful set or unset.
                mAlias = cmdArg1;
                Log.e("this is success", mAlias);
            } else {
                Log.e("this is success", message.getReason());

            }
        }
        else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
                Log.e("this is success", mAccount);

            } else {
                Log.e("this is success", message.getReason());

            }
        }
        else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAccount = cmdArg1;
                Log.e("this is success", mAccount);

            } else {
                Log.e("this is success", message.getReason());

            }
        }
        else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                Log.e("this is success", mTopic);

            } else {
                Log.e("this is success", message.getReason());

            }
        }
        else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                Log.e("this is success", mTopic);

            } else {
                Log.e("this is success", message.getReason());

            }
        }
        else if ("accept-time".equals(command)) {
            // Both bounds are stored together, so they always come from the same accept-time
            // result.
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
                Log.e("this is success", mStartTime+"--"+mEndTime);

            } else {
                Log.e("this is success", message.getReason());

            }
        } else {

            message.getReason();
        }

    }

    /**
     * Same command and argument handling as onCommandResult for "register", but on success it also
     * stores or sends the registration ID.
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.v("com.gallanor.xprint", "onReceiveRegisterResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;

                SharedPreferences sp = context.getSharedPreferences("HISCENE_SP",
                        Context.MODE_PRIVATE);
                SharedPreferences gestureSharedPreferences = context.getSharedPreferences(
                        "Gallanor", Context.MODE_PRIVATE);

                // The presence of a saved token decides whether the ID can be sent to the server
                // now or only stored locally.
                String gallanorToken = gestureSharedPreferences.getString("GALLANOR_TOKEN", null);
                if (TextUtils.isEmpty(gallanorToken)){
                    // commit() writes synchronously, so the ID is on disk before this callback
                    // returns.
                    sp.edit().putString("GET_PUSH_REGID",mRegId).commit();
                }
                else{
                    try {
                        String gallanorId = gestureSharedPreferences.getString("GALLANOR_ID", null);
                        String unionId = gestureSharedPreferences.getString("UNION_ID", null);
                        // The wrapper is created with null only to build the identity headers
                        // below.
                        GallanorHttpWraper wraper = new GallanorHttpWraper(null);
                        // Headers come from the saved ID, union ID and token; the first two may be
                        // null if they were never saved.
                        Map<String, String> registerHeader = wraper.generateRequestHeaderParams(gallanorId,unionId,gallanorToken);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("app","xprint");
                        jsonObject.put("app_version", "1.1.30");
                        // The identifier comes from "GALLANOR_SP_UDID" in HISCENE_SP and is sent
                        // as an empty string when absent.
                        jsonObject.put("identifier",sp.getString("GALLANOR_SP_UDID",""));
                        jsonObject.put("platform","android");
                        jsonObject.put("reg_id",mRegId);

                        String content = jsonObject.toString();
                        GallanorApiFacade apiFacade = GallanorApiFacade.getInstance();
                        // The callback ignores both the error code and the response, so a failed
                        // post leaves no trace here.
                        apiFacade.makeGallanorHttpUrlEncodedRequest(
                                registerHeader, "POST", content, "/v1/bd/push/register/",
                                new GallanorApiFacade.GallanorRequestCallBack() {
                                    @Override
                                    public void onFinish(int errorCode, String response) {

                                    }
                                });
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                }

            } else {
                Log.e("this is success", "Register push register_fail");
            }
        } else {

            message.getReason();
        }


    }


    /**
     * True only when the top activity of the most recent task belongs to this package; a null or
     * empty task list gives false.
     */
    private boolean isAppRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        String packageName = context.getPackageName();
        return (list != null && !list.isEmpty() && packageName.equals(list.get(0).topActivity.getPackageName()));
    }

}
