package com.gallanor.xprint.view;

/**
 * The agreement screen LoginActivity opens with the page's URL in EXTRA_URL: the same web page
 * screen as PurchaseActivity.
 */
public class ProtocolActivity extends PurchaseActivity {
}
