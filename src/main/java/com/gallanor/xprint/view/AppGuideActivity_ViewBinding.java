/*
 * Binds and releases the three view fields of AppGuideActivity by resource id. The constructors
 * look each view up under a source view and assign it to the target's fields, and unbind sets
 * those fields back to null.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.CirclePageIndicator;

public class AppGuideActivity_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which is how a second unbind is detected.
     */
    private AppGuideActivity target;

    @UiThread
    public AppGuideActivity_ViewBinding(AppGuideActivity target) {
        // With no source given, views are looked up under the activity window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AppGuideActivity_ViewBinding(AppGuideActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing from the layout or the view has a
        // different type.
        target.viewPage = Utils.findRequiredViewAsType(source, R.id.viewPage, "field 'viewPage'", ViewPager.class);
        target.rg_guide = Utils.findRequiredViewAsType(source, R.id.rg_guide, "field 'rg_guide'", CirclePageIndicator.class);
        target.indicator_group = Utils.findRequiredViewAsType(source, R.id.xp_home_indicator_group, "field 'indicator_group'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AppGuideActivity target = this.target;
        // A second unbind fails here instead of silently clearing fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewPage = null;
        target.rg_guide = null;
        target.indicator_group = null;
    }
}
