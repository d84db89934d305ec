package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.ContactsProvider;
import com.gallanor.xprint.host.ShareRoutes;
import com.gallanor.xprint.widget.Tools.PhoneSortModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePermissionTest {

    @After
    public void tearDown() {
        AppServer.stop();
    }

    /** An account of the server with a session. */
    public static AppServer.Account account(String phone) throws Exception {
        AppServer s = AppServer.start();
        AppServer.Account a = new AppServer.Account();
        a.id = AppServer.newId();
        a.unionid = AppServer.newId();
        a.phone = phone;
        a.nationCode = "86";
        a.token = AppServer.newId();
        a.collections.add(new JSONObject().put("cid", AppServer.newId()).put("name", "默认集粉箱"));
        s.accounts.put("86 " + phone, a);
        s.sessions.put(a.token, a);
        return a;
    }

    /** Signs a phone in as the app keeps it (the server's session, the "Gallanor" keys) and returns the account. */
    public static AppServer.Account signIn(String phone) throws Exception {
        AppServer.Account a = account(phone);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_ID", a.id)
                .putString("UNION_ID", a.unionid).putString("GALLANOR_TOKEN", a.token).commit();
        app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).edit()
                .putString("SELCTED_COLLECTION_ID", a.collections.get(0).getString("cid")).commit();
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        return a;
    }

    /** The text of the app's last toast (its own layout). */
    public static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** From the user centre: the server's shares and the phone's contacts are listed; sharing and cancelling reach the server. */
    @Test
    public void shareWithAContactThenCancel() throws Exception {
        Start phone = new Start();
        AppServer.Account me = signIn("13800000001");
        account("13900000002");
        ShareRoutes.routes.shares.put(me.id, new java.util.ArrayList<>(java.util.Collections.singletonList(
                new JSONObject().put("phone", "13700000003").put("nick_name", "老王").put("shared", true))));
        ContactsProvider.register().add("张三", "139 0000 0002").add("李四", "+86 13900000004").add("张三2", "13900000002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);

        phone.launch();
        phone.tap("xp_home_user_avatar");
        phone.tap("xp_home_user_center_share_permission");
        ListAdapter shared = ((ListView) phone.find("user_list")).getAdapter();
        assertEquals(1, shared.getCount());
        assertEquals("有权限的联系人", ((TextView) phone.find("tv_user")).getText().toString());

        phone.tap("share_permission");
        ShareGroupPermissionActivity group = (ShareGroupPermissionActivity) phone.top();
        ListView list = group.findViewById(R.id.user_resources_list);
        // 张三 (spaces dropped; the later duplicate number skipped) and 老王; "+86 ..." is not a number.
        assertEquals(2 + list.getHeaderViewsCount(), list.getAdapter().getCount());
        int zhang = -1;
        for (int i = 0; i < 2; i++) {
            if ("13900000002".equals(((PhoneSortModel) list.getAdapter().getItem(i + 1)).phoneNumber)) {
                zhang = i;
            }
        }
        group.itemOnClickListener(null, zhang);
        phone.tap("dialog_positive");
        assertEquals("分享成功", toastText());
        List<JSONObject> shares = ShareRoutes.routes.shares.get(me.id);
        assertEquals("13900000002", shares.get(1).getString("phone"));
        assertEquals(true, shares.get(1).getBoolean("shared"));

        group.itemCancelOnClickListener(null, 1 - zhang);
        phone.tap("dialog_positive");
        assertEquals(false, shares.get(0).getBoolean("shared"));
    }
}
