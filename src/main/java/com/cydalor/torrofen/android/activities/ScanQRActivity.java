/*
 * Starts a scan through the SCAN intent action. When the scanner answers with RESULT_OK, the
 * SCAN_RESULT text is stored through AxSettings.setLastQRScan before the activity closes. Any
 * other answer closes it without changing the kept text.
 */
package com.cydalor.torrofen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.Log;

/**
 * Opened from a scan-code notification: it asks a code scanner app for a scan and keeps the
 * scanned text for {@link AxSettings#getLastQRScan}.
 */
public class ScanQRActivity extends Activity {

    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The notification id doubles as the request code, and onActivityResult matches on the
            // same constant.
            startActivityForResult(new Intent(SCAN_ACTION), Constants.SCAN_QR_NOTIFICATION_ID);
        } catch (Exception e) {
            Log.e(Constants.DEFAULT_LOG_TAG, "ScanQRActivity: no code scanner available", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.SCAN_QR_NOTIFICATION_ID && resultCode == RESULT_OK && data != null) {
            // This is null when the answer holds no such extra, and that null is then kept in
            // place of any earlier scan.
            String text = data.getStringExtra(SCAN_RESULT);
            Log.d(Constants.DEFAULT_LOG_TAG, "Scanned code: " + text);
            AxSettings.setLastQRScan(getApplicationContext(), text);
        }
        finish();
    }
}
