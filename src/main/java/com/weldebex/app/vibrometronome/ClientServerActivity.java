/*
 * Screen with two switches for server and client mode, which start from the intent's extras. On
 * every change, and once at creation, the current pair is put into the activity result, so the
 * caller gets both flags however the screen is left. The OK button only finishes.
 */
package com.weldebex.app.vibrometronome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Turns server and client mode on or off; MainActivity.onActivityResult applies both flags.
 */
public class ClientServerActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 100;
    public static final String EXTRA_SERVER_STARTED_KEY = "server_started";
    public static final String EXTRA_CLIENT_STARTED_KEY = "client_started";
    private Switch swServer;
    private Switch swClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_server);
        swServer = findViewById(R.id.swServer);
        swClient = findViewById(R.id.swClient);
        // Set before the listener is attached, so this initial state fires no change callbacks.
        swServer.setChecked(getIntent().getBooleanExtra(EXTRA_SERVER_STARTED_KEY, false));
        swClient.setChecked(getIntent().getBooleanExtra(EXTRA_CLIENT_STARTED_KEY, false));
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                returnModes();
            }
        };
        swServer.setOnCheckedChangeListener(listener);
        swClient.setOnCheckedChangeListener(listener);
        // Sets the result at once, so closing without touching a switch returns the flags the
        // screen was opened with.
        returnModes();
        findViewById(R.id.btnClientServerOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A fresh Intent each time replaces the previous result, and every call uses RESULT_OK.
     */
    private void returnModes() {
        Intent data = new Intent();
        data.putExtra(EXTRA_SERVER_STARTED_KEY, swServer.isChecked());
        data.putExtra(EXTRA_CLIENT_STARTED_KEY, swClient.isChecked());
        setResult(RESULT_OK, data);
    }
}
