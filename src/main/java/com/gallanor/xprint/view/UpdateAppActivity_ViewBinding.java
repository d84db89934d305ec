/*
 * Butter Knife style binding for UpdateAppActivity: the constructor looks up eleven views in a
 * root view and stores each in the matching activity field, and unbind sets those fields back to
 * null. Construct it after the layout is set, and call unbind at most once.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class UpdateAppActivity_ViewBinding implements Unbinder {
    /**
     * Held only until unbind; null afterwards marks the bindings as cleared.
     */
    private UpdateAppActivity target;

    @UiThread
    public UpdateAppActivity_ViewBinding(UpdateAppActivity target) {
        // Uses the window's decor view as the search root, so the content view must already be set
        // or the lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UpdateAppActivity_ViewBinding(UpdateAppActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view is not of the given class; the quoted
        // text names the field in that error.
        target.tv_last_version = Utils.findRequiredViewAsType(source, R.id.tv_last_version, "field 'tv_last_version'", TextView.class);
        target.tv_next_version = Utils.findRequiredViewAsType(source, R.id.tv_next_version, "field 'tv_next_version'", TextView.class);
        target.tv_download = Utils.findRequiredViewAsType(source, R.id.tv_download, "field 'tv_download'", TextView.class);
        target.tv_body = Utils.findRequiredViewAsType(source, R.id.tv_body, "field 'tv_body'", TextView.class);
        target.relative = Utils.findRequiredViewAsType(source, R.id.relative, "field 'relative'", RelativeLayout.class);
        // The field getProgressBar is bound to the id progressBar, so field name and id differ
        // here.
        target.getProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'getProgressBar'", ProgressBar.class);
        target.tv_upload = Utils.findRequiredViewAsType(source, R.id.tv_upload, "field 'tv_upload'", TextView.class);
        target.relative_download = Utils.findRequiredViewAsType(source, R.id.relative_download, "field 'relative_download'", RelativeLayout.class);
        target.relative_progress = Utils.findRequiredViewAsType(source, R.id.relative_progress, "field 'relative_progress'", RelativeLayout.class);
        target.progressload = Utils.findRequiredViewAsType(source, R.id.progressload, "field 'progressload'", ProgressBar.class);
        target.install = Utils.findRequiredViewAsType(source, R.id.install, "field 'install'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        UpdateAppActivity target = this.target;
        // A second unbind throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tv_last_version = null;
        target.tv_next_version = null;
        target.tv_download = null;
        target.tv_body = null;
        target.relative = null;
        target.getProgressBar = null;
        target.tv_upload = null;
        target.relative_download = null;
        target.relative_progress = null;
        target.progressload = null;
        target.install = null;
    }
}
