/*
 * Shows a dialog-styled screen whose title and message come from the launching intent's TITLE and
 * MESSAGE extras. Tapping the positive view closes it with result code RESULTCODE.
 */
package com.gallanor.xprint.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.gallanor.xprint.R;

public class DialogActivity extends Activity {
    public DialogActivity() {
    }

    /**
     * This value is passed to setResult in place of RESULT_OK (-1), so a caller must compare
     * against 1001 to detect the tap.
     */
    public static final int RESULTCODE = 1001;
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";

    private TextView dialog_title;
    private TextView dialog_message;
    private TextView dialog_positive;

    private String title;
    private String message;
    private String positive;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        dialog_title = (TextView) findViewById(R.id.dialog_title);
        dialog_message = (TextView) findViewById(R.id.dialog_message);
        dialog_positive = (TextView) findViewById(R.id.dialog_positive);

        // A missing extra yields null, and setText then shows empty text.
        title = getIntent().getStringExtra(TITLE);
        message = getIntent().getStringExtra(MESSAGE);
        dialog_title.setText(title);
        dialog_message.setText(message);

        dialog_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULTCODE);
                finish();
            }
        });
    }
}
