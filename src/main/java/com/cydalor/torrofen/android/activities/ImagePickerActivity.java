/*
 * Asks the system for any image with an ACTION_GET_CONTENT request, then copies the picked content
 * into the transfer folder named by the environment value. onCreate starts the pick and
 * onActivityResult checks the answer and calls keep. Every path ends in finish, so the activity
 * never stays open.
 */
package com.cydalor.torrofen.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cydalor.torrofen.android.utils.Constants;
import com.cydalor.torrofen.android.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opened from a sign notification: it asks for an image and keeps the picked one as a file in the
 * folder that the environment value __transfer_file_path__ names.
 */
public class ImagePickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            // If no app answers this intent the launch throws, and the error is logged before the
            // activity closes at once.
            startActivityForResult(intent, Constants.IMAGE_PICKER_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(Constants.DEFAULT_LOG_TAG, "ImagePickerActivity: no image picker available", e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or an answer without a URI copies nothing.
        if (requestCode == Constants.IMAGE_PICKER_REQUEST_CODE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            try {
                keep(data.getData());
            } catch (Exception e) {
                Log.e(Constants.DEFAULT_LOG_TAG, "ImagePickerActivity", e);
            }
        }
        finish();
    }

    private void keep(Uri image) throws Exception {
        String folder = (String) com.cydalor.torrofen.TorroFen.getEnv(Constants.ENV_TRANSFER_FILE_PATH);
        // getName keeps only the part after the last separator, so a segment of a/b.png gives
        // b.png. A file of that name already in the folder is overwritten.
        String name = image.getLastPathSegment() != null ? new File(image.getLastPathSegment()).getName() : "image";
        File file = new File(folder, name);
        try (InputStream in = getContentResolver().openInputStream(image);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 only at the end of the stream, so every chunk it reads is written
            // before the loop stops.
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        }
        Log.d(Constants.DEFAULT_LOG_TAG, "Picked image kept as " + file.getAbsolutePath());
    }
}
