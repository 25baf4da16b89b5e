/*
 * Shows a text-entry page with the soft keyboard forced open, set up from the starting intent's
 * extras, and hands the typed text back by starting NBPlatformActivity with the text, the caller's
 * callback id and a fixed request code of 100. Both the OK button and the back key go through
 * inputFinish, so each submits the current text instead of cancelling.
 */
package com.fenvimex.platform.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.fenvimex.platform.JLogger;
import com.fenvimex.platform.R;
import com.fenvimex.platform.activity.NBPlatformActivity;

public class NBInputPageActivity extends Activity {
    EditText inputText;
    Button inputButton;
    /**
     * Read from the extras and echoed back unchanged with the result; it stays null when the
     * intent carried no extras.
     */
    String callbackId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JLogger.d("Platform", "NBInputPageActivity onCreate");
        setTheme(R.style.Transparent);
        setContentView(R.layout.plugin_input_view);

        inputText = (EditText) findViewById(R.id.plugin_inputText);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt gives 0 for a missing key, so 0 means no limit; with maxLength 20, typing or
            // pasted text past 20 characters is cut off.
            if (extras.getInt("maxLength") != 0) {
                InputFilter filter = new InputFilter.LengthFilter(extras
                        .getInt("maxLength"));
                inputText.setFilters(new InputFilter[] { filter });
            }
            // Defaults to single-line when the extra is absent.
            inputText.setSingleLine(extras.getBoolean("singleLine", true));
            inputText.setText(extras.getString("showText"));
            callbackId = extras.getString("callbackId");
        }

        // Focus must be on the field for the always-visible keyboard mode to open it for typing at
        // once.
        inputText.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        inputButton = (Button) findViewById(R.id.plugin_ok_button);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFinish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JLogger.d("Platform", "NBInputPageActivity onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        JLogger.d("Platform", "NBInputPageActivity onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        JLogger.d("Platform", "NBInputPageActivity onResume");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        JLogger.d("Platform", "keyCode=" + keyCode);
        boolean result = false;
        switch (keyCode) {
            // Returning true consumes back, so the default finish-without-result never runs.
            case KeyEvent.KEYCODE_BACK : {
                inputFinish();
                result = true;
                break;
            }
            default : {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return result;
    }

    private void inputFinish() {
        String text = inputText.getText().toString();
        JLogger.d("Platform", "NBInputPageActivity text=" + text);
        
        Intent intent = new Intent();
        // The text goes out through startActivity rather than setResult, so it arrives as extras
        // on an intent, not through onActivityResult.
        intent.setClass(this, NBPlatformActivity.class);
        intent.putExtra("inputText", text);
        intent.putExtra("callbackId", callbackId);
        intent.putExtra("requestCode", 100);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Removes this page so the input screen is not left behind NBPlatformActivity.
        finish();
    }
}
