package com.gallanor.xprint.view;

import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * One FAQ answer: HelpActivity passes the question in TITTLE and the answer page in URL. It is
 * the web page screen of EXTRA_URL, titled with the question.
 */
public class FAQActivity extends ProtocolActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        getIntent().putExtra(EXTRA_URL, getIntent().getStringExtra("URL"));
        setTitle(getIntent().getStringExtra("TITTLE"));
        super.onCreate(savedInstanceState);
    }
}
