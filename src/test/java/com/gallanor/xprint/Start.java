package com.gallanor.xprint;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import android.support.v4.view.ViewPager;

import com.drasarex.sdk.camera.CameraSource;
import com.drasarex.sdk.widget.SingletonMedia;
import com.gallanor.xprint.host.AppServer;
import com.gallanor.xprint.host.ContactsProvider;
import com.gallanor.xprint.host.CoreRoutes;
import com.gallanor.xprint.host.MediaFramework;
import com.gallanor.xprint.host.MediaStoreProvider;
import com.gallanor.xprint.host.Phone;
import com.gallanor.xprint.host.XPrintPrinter;
import com.gallanor.xprint.widget.LoadingDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the phone's part and no more): starts the stand-ins (app server, printer, media
 * store), launches the manifest's MAIN/LAUNCHER activity through the launcher intent, follows the
 * activities the app starts (results go back to the starter), runs the services it starts,
 * prints each screen (activity, visible ids and texts, a player's video, toast, dialog) and saves it as
 * target/screens/NN-Activity.png. Command (StartApp): mvn -B test -Dtest=StartApp
 * [-Dsteps="tap:id;type:id=text;sms:id;swipe:id;allow;camera:file;back;launch;usb:maker;off:printer;wait:seconds"]
 * [-Dprinter=off|name,name...] [-Dlaunch=off]. Steps: tap a view, type into a view, type the last
 * SMS code the server sent, next page of a ViewPager, allow the permissions just asked for, show the
 * open camera a picture, press back, start the launcher again (same phone: a second start), plug in a
 * USB accessory of that maker, switch a printer off, leave the app running that many seconds (in
 * steps of two). -Dlaunch=off: the app is not started at first.
 * Tests use it as their phone too.
 */
public class Start {

    static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode;
        Intent intent;
    }

    public final List<Screen> stack = new ArrayList<>();
    /** Services the app started, running as on a phone. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int serviceStarts;
    private int shots;
    private int toasts;
    private long lastTap;

    /** The phone's contacts. */
    public ContactsProvider contacts;
    /** The printers switched on by name. */
    private final Map<String, XPrintPrinter> printers = new HashMap<>();
    /** The SurfaceViews whose window gave them a surface. */
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<SurfaceView, Boolean>());

    /**
     * Starts the stand-ins the app talks to: the server, the media store, the contacts, and, if
     * printerOn, the printers -Dprinter names (XPrintPrinter.NAME by default), bonded in that order,
     * with serial numbers counted on from XPrintPrinter.SERIAL_NUMBER.
     */
    public Start(boolean printerOn) throws Exception {
        AppServer.start();
        File phone = new File("target/phone");
        MediaStoreProvider.register(new File(phone, "DCIM"));
        File[] videos = new File(phone, "DCIM").listFiles((dir, name) -> name.endsWith(".mp4"));
        if (videos != null && videos.length > 0) {
            MediaFramework.register(RuntimeEnvironment.getApplication(), videos);
        }
        contacts = ContactsProvider.register().add("张三", "139 0000 0002").add("李四", "13900000004");
        Phone.install(RuntimeEnvironment.getApplication());
        String[] names = System.getProperty("printer", XPrintPrinter.NAME).split(",");
        for (int i = 0; printerOn && i < names.length; i++) {
            printers.put(names[i], XPrintPrinter.switchOn(new File(phone, i == 0 ? "printer" : "printer" + (i + 1)),
                    names[i], XPrintPrinter.SERIAL_NUMBER + i));
        }
    }

    /** The start command: launches the app, prints its screen, then runs -Dsteps and prints each screen. */
    public static void runCommand() throws Exception {
        Start phone = new Start(!"off".equals(System.getProperty("printer")));
        if (!"off".equals(System.getProperty("launch"))) {
            phone.launch();
        }
        phone.print();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.trim().length() > 0) {
                System.out.println("-- " + step.trim());
                phone.step(step.trim());
                phone.print();
            }
        }
        AppServer.stop();
    }

    public void step(String step) {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:")) {
            tap(arg);
        } else if (step.startsWith("type:")) {
            type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        } else if (step.startsWith("sms:")) {
            type(arg, lastSmsCode());
        } else if (step.startsWith("swipe:")) {
            ViewPager pager = (ViewPager) find(arg);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            settle();
        } else if (step.equals("back")) {
            top().onBackPressed();
            settle();
        } else if (step.equals("allow")) {
            allow();
        } else if (step.startsWith("camera:")) {
            camera(new File(arg));
            System.out.println("  [ar player] " + arPlayer());
        } else if (step.equals("launch")) {
            launch();
        } else if (step.startsWith("usb:")) {
            attach(arg);
        } else if (step.startsWith("wait:")) {
            for (int s = 0; s < Integer.parseInt(arg); s += 2) {
                settle();
            }
        } else if (step.startsWith("off:")) {
            printers.get(arg).switchOff();
            settle();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** What a phone's launcher does: the package's MAIN/LAUNCHER intent (after closing the app's screens: a new start). */
    public Activity launch() {
        for (Screen s : stack) {
            s.controller.get().finish();
        }
        while (!stack.isEmpty()) {
            close(stack.size() - 1);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(intent, -1);
        settle();
        return top();
    }

    /**
     * The system's part when a USB accessory from this maker is plugged in: it starts the activity
     * whose accessory filter (meta-data of USB_ACCESSORY_ATTACHED) names the maker, else nothing.
     */
    public void attach(String maker) {
        Context app = RuntimeEnvironment.getApplication();
        UsbAccessory accessory = new UsbAccessory(maker, "Dock", "", "1", "", "1");
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(accessory);
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(attached, PackageManager.GET_META_DATA)) {
            if (names(info.activityInfo.loadXmlMetaData(app.getPackageManager(), UsbManager.ACTION_USB_ACCESSORY_ATTACHED), maker)) {
                open(attached.setClassName(info.activityInfo.packageName, info.activityInfo.name), -1);
                settle();
                return;
            }
        }
    }

    private static boolean names(XmlResourceParser filter, String maker) {
        try {
            for (int e = filter.next(); e != XmlResourceParser.END_DOCUMENT; e = filter.next()) {
                if (e == XmlResourceParser.START_TAG && maker.equals(filter.getAttributeValue(null, "manufacturer"))) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public String lastSmsCode() {
        CoreRoutes.Sms last = null;
        for (CoreRoutes.Sms m : CoreRoutes.routes.sms.values()) {
            if (last == null || m.timestamp >= last.timestamp) {
                last = m;
            }
        }
        return last == null ? "" : last.code;
    }

    /** The shown view with this id (a showing dialog first), else any. */
    public View find(String idName) {
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id",
                RuntimeEnvironment.getApplication().getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? shown(dialog.getWindow().getDecorView(), id) : null;
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (v == null && popup != null && popup.isShowing()) {
            v = popup.getContentView().findViewById(id);
        }
        if (v == null) {
            v = shown(top().getWindow().getDecorView(), id);
        }
        if (v == null) {
            v = top().getWindow().getDecorView().findViewById(id);
        }
        if (v == null) {
            throw new IllegalStateException("no view " + idName + " on " + top().getClass().getSimpleName());
        }
        return v;
    }

    private static View shown(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The open camera sees a picture for about five seconds: its preview callback gets NV21 frames
     * of it, ten a second, at the preview size. A portrait picture (a print) is turned a quarter
     * clockwise across the landscape frame: the print held with its photo upright before the phone
     * held along the photo, on its side for a landscape photo (the frame shows the photo upright),
     * upright for a portrait one (the back camera's frame shows it turned a quarter anticlockwise).
     */
    public void camera(File picture) {
        Camera camera = ReflectionHelpers.getField(CameraSource.Instance(), "camera");
        if (camera == null) {
            throw new IllegalStateException("no open camera");
        }
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        if (bitmap.getHeight() > bitmap.getWidth()) {
            Matrix turn = new Matrix();
            turn.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true);
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = nv21(Bitmap.createScaledBitmap(bitmap, size.width, size.height, true));
        for (int i = 0; i < 50; i++) {
            shadowOf(camera).invokePreviewCallback(frame.clone());
            if (!run(100, 100)) {
                return;
            }
        }
    }

    /** The AR scan's shared player: the address it was given and its state, or none before a video widget drew. */
    private static String arPlayer() {
        MediaPlayer player = ReflectionHelpers.getField(SingletonMedia.Instance(), "mediaPlayer");
        return player == null || Shadow.<ShadowMediaPlayer>extract(player).getDataSource() == null ? "none" : playing(player);
    }

    /** A player's address and its state. */
    private static String playing(MediaPlayer player) {
        ShadowMediaPlayer shadow = Shadow.extract(player);
        return ReflectionHelpers.getField(shadow.getDataSource(), "dataSource") + " (" + shadow.getState() + ")";
    }

    /** The picture as the camera's NV21 preview frame (BT.601). */
    public static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                frame[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    frame[w * h + (y / 2) * w + x] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    frame[w * h + (y / 2) * w + x + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return frame;
    }

    /** The phone's permission prompt: the user allows what the screen in front asked for last. */
    public void allow() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        settle();
    }

    /** Taps like a person: not within two seconds of the last tap (the app drops such double clicks). */
    public void tap(String idName) {
        try {
            Thread.sleep(Math.max(0, lastTap + 2100 - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            return;
        }
        lastTap = System.currentTimeMillis();
        View v = find(idName);
        // a finger on a view that takes no clicks lands on the clickable view around it
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        settle();
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        settle();
    }

    /** Lets the app run for about two seconds of its clock (network replies, handlers), following started activities. */
    public void settle() {
        // As a person would, it waits while the app shows that it is busy (a loading dialog), up to a minute.
        for (int i = 0; i < 40 || i < 900 && ShadowDialog.getLatestDialog() instanceof LoadingDialog
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            if (!run(50, 20)) {
                return;
            }
        }
    }

    /** The app's clock runs on clockMs, the phone follows what it started, then waits realMs; false when interrupted. */
    private boolean run(long clockMs, long realMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMs));
        follow();
        try {
            Thread.sleep(realMs);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void follow() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                close(i);
            }
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            services.get(name).withIntent(service).startCommand(0, ++serviceStarts);
        }
        try {
            Phone.runDownloads(RuntimeEnvironment.getApplication());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowActivity.IntentForResult next;
        Activity top = top();
        while ((next = shadowOf(top != null ? top : new Activity()).getNextStartedActivityForResult()) != null) {
            open(next.intent, next.requestCode);
        }
        if (top() != null) {
            surfaces(top().getWindow().getDecorView());
        }
    }

    /** What the phone's window does for a shown SurfaceView: it creates its surface, once, at the view's size. */
    private void surfaces(View v) {
        if (v instanceof SurfaceView && v.isShown() && v.getWidth() > 0 && surfaces.add((SurfaceView) v)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(holder.getRequestedFormat(), v.getWidth(), v.getHeight());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            surfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    private void open(Intent intent, int requestCode) {
        if (intent.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("(leaves the app: " + intent + ")");
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (Screen s : stack) {
                s.controller.get().finish();
            }
            while (!stack.isEmpty()) {
                close(stack.size() - 1);
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        // an activity-alias starts its target activity
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity;
        try {
            s.controller = Robolectric.buildActivity(Class.forName(target != null ? target : intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(s);
        s.controller.setup();
    }

    private void close(int index) {
        Screen s = stack.remove(index);
        if (index == stack.size() && !stack.isEmpty()) {
            Screen under = stack.get(stack.size() - 1);
            if (s.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(s.controller.get());
                shadowOf(under.controller.get()).receiveResult(s.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (!under.controller.get().isFinishing()) {
                under.controller.resume();
            }
        }
        s.controller.pause().stop().destroy();
    }

    /** Prints the screen in front and saves it as a PNG. */
    public String print() throws Exception {
        Activity a = top();
        StringBuilder sb = new StringBuilder("== " + (a == null ? "(no activity)" : a.getClass().getName()) + "\n");
        if (a != null) {
            dump(a.getWindow().getDecorView(), sb);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                sb.append("  [dialog]\n");
                dump(dialog.getWindow().getDecorView(), sb);
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            sb.append("  [toast] ").append(toast()).append("\n");
        }
        System.out.print(sb);
        if (a != null) {
            View root = a.getWindow().getDecorView();
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File("target/screens", String.format("%02d-%s.png", ++shots, a.getClass().getSimpleName()));
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                System.out.println("  [png] " + file.getPath());
            }
        }
        return sb.toString();
    }

    /** The text of the newest toast (a custom toast's texts joined). */
    public String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        StringBuilder sb = new StringBuilder();
        texts(toast.getView(), sb);
        return sb.toString().trim();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append(' ');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private void dump(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        String id = v.getId() > 0 ? name(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof VideoView ? video((VideoView) v) : null;
        if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) {
            text = "(" + ((EditText) v).getHint() + ")";
        }
        if (id != null || (text != null && !text.isEmpty())) {
            sb.append("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null) {
                sb.append(" \"").append(text.replace("\n", " ")).append('"');
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** A player's video and, for a network address, the state of the player playing it. */
    private static String video(VideoView v) {
        MediaFramework.ShadowNetworkVideoView shadow = Shadow.extract(v);
        return shadow.getPlayer() == null ? shadow.getVideoPath() : playing(shadow.getPlayer());
    }

    private static String name(int id) {
        try {
            String n = RuntimeEnvironment.getApplication().getResources().getResourceName(id);
            return n.startsWith("android:") ? null : n.substring(n.indexOf('/') + 1);
        } catch (Exception e) {
            return null;
        }
    }
}
