/*
 * Shows a three-page swipeable introduction and then hands off to the login screen. onCreate binds
 * the views, adds a touch listener that catches a leftward drag on the final page, adds a
 * page-change listener that highlights the matching indicator dot, and sets an adapter that builds
 * each page from parallel resource arrays. The last page's button and the drag both end in
 * gotoNextPage, which stores a flag in preferences, starts LoginActivity and finishes this
 * activity.
 */
package com.gallanor.xprint.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.CirclePageIndicator;
import com.gallanor.xprint.widget.NoDoubleClickListener;

public class AppGuideActivity extends BaseView {

    /**
     * Holds the binding returned by ButterKnife.bind so that onDestroy can clear the bound view
     * fields.
     */
    private Unbinder mUnbinder;
    @BindView(R.id.viewPage)
    public ViewPager viewPage;
    @BindView(R.id.rg_guide)
    public CirclePageIndicator rg_guide;
    @BindView(R.id.xp_home_indicator_group)
    public LinearLayout indicator_group;
    private int mPreviousPagePoistion = 0;

    /**
     * The three arrays are read in parallel by page position, and getCount uses images.length, so
     * a shorter titles or names array would throw in instantiateItem.
     */
    private int[] images = {R.mipmap.xp_welcome_01, R.mipmap.xp_welcome_02, R.mipmap.xp_welcome_03};
    private int[] titles = {R.string.welcome_title_one, R.string.welcome_title_two, R.string.welcome_title_three};
    private int[] names = {R.string.welcome_name_one, R.string.welcome_name_two, R.string.welcome_name_three};
    /**
     * X of the last touch event seen; each move is compared with it, so direction is judged step
     * by step rather than from the first press.
     */
    private float mPreviewXPosition = 0f;
    /**
     * Once the drag path has opened the login page, this stops later move events in the same
     * gesture from opening it again.
     */
    private boolean mHasSwitchedToLoginPage = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appguide);
        mUnbinder = ButterKnife.bind(this);
        mPreviousPagePoistion = 0;
        viewPage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mPreviewXPosition = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Swiping left on the last page moves on to the login page
                        if (event.getX() - mPreviewXPosition < 0) {
                            if (viewPage.getCurrentItem() == images.length - 1) {
                                if (!mHasSwitchedToLoginPage) {
                                    mHasSwitchedToLoginPage = true;
                                    gotoNextPage();
                                }
                                // Returning true consumes the move, so the pager's own touch
                                // handling never sees it.
                                return true;
                            }
                        }
                        // Reached only when the step is not a leftward move on the last page, so
                        // the reference point follows the finger.
                        mPreviewXPosition = event.getX();
                        break;
                }
                return false;
            }
        });

        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each child is cast to ImageView, so the group must hold only ImageViews.
                // Example: selecting position 1 of three dots makes dot 1 white and dots 0 and 2
                // transparent.
                int childCount = indicator_group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    ImageView imageView = (ImageView) indicator_group.getChildAt(i);
                    if (i == position) {
                        imageView.setBackgroundResource(R.drawable.shape_round_dot_white);
                    } else {
                        imageView.setBackgroundResource(R.drawable.shape_round_dot_transparent);

                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        viewPage.setAdapter(new GuideAdapter());
    }

    private class GuideAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated with no parent and added to the container below; the returned view is also
            // the page key that isViewFromObject checks.
            View item = LayoutInflater.from(AppGuideActivity.this).inflate(R.layout.layout_viewpage, null);
            ImageView imageView = item.findViewById(R.id.guide_image_view);
            TextView tv_title = item.findViewById(R.id.tv_title);
            RelativeLayout relativeLayout = item.findViewById(R.id.relative_background);
            relativeLayout.setBackgroundResource(images[position]);
            tv_title.setText(titles[position]);
            TextView tv_name = item.findViewById(R.id.tv_name);
            tv_name.setText(names[position]);
            TextView btn_botton = (TextView) item.findViewById(R.id.btn_botton);
            // Index 2 is the last of the three pages, so only that page shows the button, which
            // gives a tap route alongside the drag route.
            if (position == 2) {
                btn_botton.setVisibility(View.VISIBLE);
            } else {
                btn_botton.setVisibility(View.GONE);
            }
            // Both the tap and the drag on the last page end in the same gotoNextPage.
            btn_botton.setOnClickListener(new NoDoubleClickListener(AppGuideActivity.this, "TAP_EVENT_GuideVC_APP") {
                @Override
                public void onNoDoubleClick(View v) {
                    gotoNextPage();
                }
            });
            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the image on guide_image_view before the page view is removed from the
            // container.
            View v = (View) object;
            ImageView imageView = v.findViewById(R.id.guide_image_view);
            imageView.setImageBitmap(null);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

    /**
     * commit writes the preference before the login screen starts, and finish removes the guide so
     * Back does not return to it.
     */
    private void gotoNextPage() {
        SharedPreferences mSharedPreferences = this.getSharedPreferences(
                "GALLANOR_TU", MODE_PRIVATE);
        mSharedPreferences.edit().putInt("HISCENE_SP_FLAG", 1).commit();
        Intent loginIntent = new Intent(AppGuideActivity.this, LoginActivity.class);
        startActivity(loginIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUnbinder.unbind();
    }
}
