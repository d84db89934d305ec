package com.gallanor.xprint.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * The launcher. First run (the guide has not set HISCENE_SP_FLAG) → AppGuideActivity; not signed
 * in (no token) → LoginActivity; else HomeActivity, with the launch intent's extras (e.g.
 * "PushMessage").
 */
public class SplashActivity extends BaseView {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (getSharedPreferences("GALLANOR_TU", MODE_PRIVATE).getInt("HISCENE_SP_FLAG", 0) != 1) {
            intent = new Intent(this, AppGuideActivity.class);
        } else if (TextUtils.isEmpty(getSharedPreferences(CinnamonApplication.GALLANOR_SP_SP_NAME, MODE_PRIVATE)
                .getString(CinnamonApplication.GALLANOR_SP_TOKEN, null))) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        }
        startActivity(intent);
        finish();
    }
}
