package com.gallanor.xprint.view;

/**
 * The electronic manual: HelpActivity passes its URL in EXTRA_URL, the same web page screen as
 * the service agreement.
 */
public class ProductionManualActivity extends ProtocolActivity {
}
