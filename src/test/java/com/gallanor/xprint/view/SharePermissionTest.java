/*
 * Drives the share-permission screens from the user centre against an AppServer whose ShareRoutes
 * keep each account's share list. account and signIn are public static helpers: account registers
 * a server account with one collection and a session, and signIn also writes the sign-in, selected
 * collection and guide flag into the app's preferences. With no setUp, the test builds Start
 * itself and then signs in; tearDown ends the phone process and stops the server.
 */
package com.gallanor.xprint.view;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallanor.xprint.PhoneProcess;
import com.gallanor.xprint.R;
import com.gallanor.xprint.Start;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.ShareRoutes;
import com.gallanor.xprint.utils.ShareData;
import com.gallanor.xprint.widget.Tools.PhoneSortModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePermissionTest {

    @After
    public void tearDown() throws Exception {
        PhoneProcess.end();
        AppServer.stop();
    }

    /** An account of the server with a session. */
    public static AppServer.Account account(String phone) throws Exception {
        // The account is stored under the national code and the phone number joined by a space, as
        // "86 13900000002", and its session under its token.
        AppServer s = AppServer.start();
        AppServer.Account a = new AppServer.Account();
        a.id = AppServer.newId();
        a.unionid = AppServer.newId();
        a.phone = phone;
        a.nationCode = "86";
        a.token = AppServer.newId();
        // One collection with a fresh cid; signIn marks this first collection as the selected one.
        a.collections.add(new JSONObject().put("cid", AppServer.newId()).put("name", "默认集粉箱"));
        s.accounts.put("86 " + phone, a);
        s.sessions.put(a.token, a);
        return a;
    }

    /** Signs a phone in as the app keeps it (the server's session, the "Gallanor" keys) and returns the account. */
    public static AppServer.Account signIn(String phone) throws Exception {
        AppServer.Account a = account(phone);
        Application app = RuntimeEnvironment.getApplication();
        // Id, union id and token are written where the app reads its sign-in.
        app.getSharedPreferences("Gallanor", Context.MODE_PRIVATE).edit().putString("GALLANOR_ID", a.id)
                .putString("UNION_ID", a.unionid).putString("GALLANOR_TOKEN", a.token).commit();
        app.getSharedPreferences("HISCENE_SP", Context.MODE_PRIVATE).edit()
                .putString("SELCTED_COLLECTION_ID", a.collections.get(0).getString("cid")).commit();
        // The guide flag, so launch skips the first-start guide.
        app.getSharedPreferences("GALLANOR_TU", Context.MODE_PRIVATE).edit().putInt("HISCENE_SP_FLAG", 1).commit();
        return a;
    }

    private static void toggle(ListView list, int position) {
        // Builds a fresh row view from the adapter and clicks its switch, so the click goes to the
        // listener getView sets rather than to a row on screen.
        list.getAdapter().getView(position, null, list).findViewById(R.id.switchview).performClick();
    }

    /** From the user centre: the server's shares and the phone's contacts are listed; sharing and cancelling reach the server. */
    @Test
    public void shareWithAContactThenCancel() throws Exception {
        Start phone = new Start(false);
        AppServer.Account me = signIn("13800000001");
        // A second registered account whose number is also one of the phone's contacts.
        account("13900000002");
        // The server already holds one share for this user, marked shared, so the shared list
        // starts with one entry.
        ShareRoutes.routes.shares.put(me.id, new java.util.ArrayList<>(java.util.Collections.singletonList(
                new JSONObject().put("phone", "13700000003").put("nick_name", "老王").put("shared", true))));
        phone.contacts.add("王五", "+86 13900000006").add("张三2", "13900000002");
        // Phone state is granted but contacts are not, so the contacts permission is requested
        // later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        phone.launch();
        phone.tap("xp_home_user_avatar");
        phone.tap("xp_home_user_center_share_permission");
        ListAdapter shared = ((ListView) phone.find("user_list")).getAdapter();
        assertEquals(1, shared.getCount());
        assertEquals("有权限的联系人", ((TextView) phone.find("tv_user")).getText().toString());

        // The contacts permission is asked for first.
        phone.tap("share_permission");
        phone.tap("dialog_positive");
        assertTrue(Arrays.asList(shadowOf(phone.top()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CONTACTS));
        // Grants the pending permission request, which moves on to ShareGroupPermissionActivity.
        phone.allow();
        ShareGroupPermissionActivity group = (ShareGroupPermissionActivity) phone.top();
        ListView list = group.findViewById(R.id.user_resources_list);
        // 老王, 李四 and 张三 (spaces dropped, the later duplicate number skipped); "+86 ..." is no number.
        assertEquals(1 + 3, list.getAdapter().getCount());
        // Row 0 is not a contact, so rows 1 to 3 are searched for the two numbers, since their
        // order is not fixed by the test.
        int zhang = 0, wang = 0;
        for (int i = 1; i < 4; i++) {
            String number = ((PhoneSortModel) list.getAdapter().getItem(i)).phoneNumber;
            zhang = number.equals("13900000002") ? i : zhang;
            wang = number.equals("13700000003") ? i : wang;
        }
        // Sharing with a contact adds a second entry to the server list, at index 1, marked
        // shared.
        toggle(list, zhang);
        phone.tap("dialog_positive");
        assertEquals("分享成功", phone.toast());
        List<JSONObject> shares = ShareRoutes.routes.shares.get(me.id);
        assertEquals("13900000002", shares.get(1).getString("phone"));
        assertEquals(true, shares.get(1).getBoolean("shared"));
        // Cancelling the existing share keeps its entry at index 0 and sets shared to false.
        toggle(list, wang);
        phone.tap("dialog_positive");
        assertEquals(false, shares.get(0).getBoolean("shared"));

        // Search: a number nobody has is offered as a new one, named, shared (pending), then invited.
        phone.tap("edit_user");
        // The typed number has spaces and matches nobody, so the first result is offered under the
        // new-number label.
        phone.type("edit_user", "139 0000 0005");
        ListView found = (ListView) phone.find("user_resources_list");
        assertEquals("新号码", ((ShareData) found.getAdapter().getItem(0)).nick_name);
        toggle(found, 0);
        // Switching it on opens a naming popup; its name and the share go to the server as entry
        // 2.
        View naming = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) naming.findViewById(R.id.edit_name)).setText("小赵");
        naming.findViewById(R.id.popup_tv_confirm).performClick();
        phone.settle();
        assertEquals("小赵", shares.get(2).getString("nick_name"));
        assertTrue(phone.top() == group);
        // The screen stays the same activity, and its list grows by the new entry to 1 + 4 rows.
        assertEquals(1 + 4, list.getAdapter().getCount());
        // The latest popup is now the invitation, whose copy button puts a text containing "http"
        // on the clipboard.
        View invite = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        invite.findViewById(R.id.iv_copy).performClick();
        assertTrue(((ClipboardManager) group.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().contains("http"));
    }
}
