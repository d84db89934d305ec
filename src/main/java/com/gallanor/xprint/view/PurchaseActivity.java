/*
 * Shows the web page given by the EXTRA_URL string in a WebView, with JavaScript, zoom controls
 * and wide-viewport overview layout turned on. The back button closes the screen. Any load error
 * raises a dialog that cannot be cancelled, and its only button closes the screen.
 */
package com.gallanor.xprint.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.SingleDialog;

public class PurchaseActivity extends BaseView {
    public static final String EXTRA_URL = "EXTRA_URL";
    @BindView(R.id.webView)
    public WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        ButterKnife.bind(this);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A null or missing extra is passed straight to loadUrl.
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView1, String url) {
                // Every navigation is loaded into this same WebView and reported as handled, so
                // links open in place and not in another app.
                webView1.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);
                final SingleDialog singleDialog = new SingleDialog(PurchaseActivity.this);
                // Back cannot dismiss the dialog, so leaving goes through the button, which
                // finishes the activity.
                singleDialog.setCancelable(false);
                singleDialog.setTitle("提示");
                singleDialog.setMessage("加载出错，请稍后重试");
                singleDialog.setPositiveOnclickListener("好的", new SingleDialog.onPositiveOnclickListener() {
                    @Override
                    public void onPositiveClick() {
                        if (!PurchaseActivity.this.isFinishing() && singleDialog != null) {
                            singleDialog.dismiss();
                        }
                        finish();
                    }
                });
                // Showing is skipped once the activity is finishing, because its window may
                // already be going away.
                if (!PurchaseActivity.this.isFinishing()) {
                    singleDialog.show();
                }
            }
        });
    }
}
