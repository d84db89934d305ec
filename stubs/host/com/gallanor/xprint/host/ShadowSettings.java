package com.gallanor.xprint.host;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the phone's copy of the app's settings (src/main/res/values/settings.xml) only
 * when the app server could not bind AppServer.PORT (another build on this machine holds it): a
 * string that begins with http://127.0.0.1:PORT/ then names the port the server took (also after it
 * stopped: the app then finds no server, as it would with PORT). Otherwise
 * the app reads its settings as they are. Registered for every test in robolectric.properties.
 */
@Implements(Resources.class)
public class ShadowSettings extends ShadowResources {
    private static final String USUAL = "http://127.0.0.1:" + AppServer.PORT + "/";
    @RealObject
    private Resources real;

    @Implementation
    protected CharSequence getText(int id) {
        CharSequence text = reflector(ResourcesText.class, real).getText(id);
        String served = AppServer.lastBaseUrl;
        if (served == null || served.equals(USUAL) || !text.toString().startsWith(USUAL)) {
            return text;
        }
        return served + text.toString().substring(USUAL.length());
    }

    @ForType(Resources.class)
    interface ResourcesText {
        @Direct
        CharSequence getText(int id);
    }
}
