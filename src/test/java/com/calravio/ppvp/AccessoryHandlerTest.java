/*
 * Checks how AccessoryHandler reacts to an attached USB accessory. The first test sends the attach
 * intent twice: once with no recent pause of an app screen, when the handler should open the
 * landing screen with the gallery flag, and once just after a PickitActivity paused, when it
 * should only finish. The second test calls checkAccessories directly to see that only a VuPoint
 * dock gets a file descriptor in usbData, and that usbData is cleared once nothing is attached.
 * Both tests reset static fields first, because Robolectric keeps statics from one test to the
 * next.
 */
package com.calravio.ppvp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.commonui.PickitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system hands an attached printer dock to AccessoryHandler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccessoryHandlerTest {

    @Test
    public void attachedDockOpensTheLandingScreenUnlessTheAppIsInUse() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app's manifest, so the entry found must be one of
        // its own activities.
        Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(context.getPackageName());
        ResolveInfo entry = context.getPackageManager().resolveActivity(attached, 0);
        assertEquals(AccessoryHandler.class.getName(), entry.activityInfo.name);
        // a new process: no screen of the app has been shown
        PickitApplication.activityPaused();
        // The time is written after activityPaused, so whatever that call recorded is replaced
        // with zero.
        ReflectionHelpers.setStaticField(PickitApplication.class, "lastPauseTime", 0L);
        AccessoryHandler screen = Robolectric.buildActivity(AccessoryHandler.class, attached).setup().get();
        // Work the activity posted to the main looper runs only here, so its finish and its start
        // of the landing screen happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        Intent landing = shadowOf(screen).getNextStartedActivity();
        assertTrue(landing.getBooleanExtra("ShowGallery", false));
        // The landing intent is checked through targetActivity, so it must resolve to an
        // activity-alias that points at HomeActivity.
        assertEquals("com.gallanor.xprint.view.HomeActivity",
                context.getPackageManager().resolveActivity(landing, 0).activityInfo.targetActivity);

        // a screen of the app in front pauses for AccessoryHandler, which opens no second one
        Robolectric.buildActivity(PickitActivity.class).setup().pause();
        // This second start comes right after the PickitActivity above paused.
        screen = Robolectric.buildActivity(AccessoryHandler.class, attached).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Null means the handler started no activity at all, not even a second landing screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void attachedDockIsOpenedOnlyWhenItsMakerIsKnown() {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The static manager is cleared so that a manager kept from an earlier test is not reused.
        AccessoryHandler.mUsbManager = null;
        AccessoryHandler.registerPermission(context);
        // The arguments are manufacturer, model, description, version, uri and serial. Only the
        // manufacturer differs from the dock below, apart from its serial.
        UsbAccessory other = new UsbAccessory("Other", "Dock", "", "1", "", "1");
        shadowOf(usb).setAttachedUsbAccessory(other);
        // Permission is granted, so the null result below can only come from the unknown maker.
        shadowOf(usb).grantPermission(other);
        AccessoryHandler.checkAccessories(context, true);
        assertNull(AccessoryHandler.usbData);

        UsbAccessory dock = new UsbAccessory("VuPoint", "Dock", "", "1", "", "2");
        shadowOf(usb).setAttachedUsbAccessory(dock);
        shadowOf(usb).grantPermission(dock);
        AccessoryHandler.checkAccessories(context, true);
        // A non-null pfd means the dock was opened.
        assertNotNull(AccessoryHandler.usbData.pfd);

        // Detaching every accessory must clear the data kept from the dock.
        shadowOf(usb).setAttachedUsbAccessory(null);
        AccessoryHandler.checkAccessories(context, true);
        assertNull(AccessoryHandler.usbData);
    }
}
