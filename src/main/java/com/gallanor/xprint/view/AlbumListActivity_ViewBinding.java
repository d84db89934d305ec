/*
 * Binds the two LinearLayout fields of AlbumListActivity to their views by id, failing if either
 * is missing, and clears them again on unbind.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class AlbumListActivity_ViewBinding implements Unbinder {
  private AlbumListActivity target;

  @UiThread
  public AlbumListActivity_ViewBinding(AlbumListActivity target) {
    // Uses the window's decor view as the root in which to look up the views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AlbumListActivity_ViewBinding(AlbumListActivity target, View source) {
    this.target = target;

    target.mAlbumContainer = Utils.findRequiredViewAsType(source, R.id.album_containter, "field 'mAlbumContainer'", LinearLayout.class);
    target.noPhotoGroup = Utils.findRequiredViewAsType(source, R.id.no_photo_group, "field 'noPhotoGroup'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlbumListActivity target = this.target;
    // A second unbind call throws because the first one clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAlbumContainer = null;
    target.noPhotoGroup = null;
  }
}
