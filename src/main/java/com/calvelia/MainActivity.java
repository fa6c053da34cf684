/*
 * React Native host activity that starts the TorroFen SDK after a permission request returns and
 * closes it when the activity is destroyed. torrofenStart builds an event set whose TR143 begin
 * and completed callbacks forward to handleOnBegin and handleOnCompleted. It then reads the app's
 * display name and version, packs them with the key into AxSettings, and starts the SDK; any setup
 * exception is logged rather than rethrown. saveResults appends a Properties set to results.dat in
 * the app's private files directory.
 */
package com.calvelia;

import android.os.Bundle;
import android.util.Log;

import com.cydalor.torrofen.AxEvents;
import com.cydalor.torrofen.android.TorroFen;
import com.cydalor.torrofen.android.AxSettings;
import com.cydalor.torrofen.events.TR143Events;
import com.cydalor.torrofen.tr143.TR143Diagnostic;
import com.facebook.react.ReactActivity;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is
     * used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "calveLia";
    }

    @Override
    protected void onDestroy() {
        // Releases the SDK session opened by TorroFen.start before the activity's own teardown
        // runs.
        TorroFen.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after every permission result, whatever the requestCode or grantResults, so each
        // returned request starts the SDK again.
        torrofenStart();
    }

    private void torrofenStart() {

        AxEvents events = new AxEvents.Builder()
            .withTR143Events(new TR143Events() {
                @Override
                public void onBegin(TR143Diagnostic tr143) {
                    handleOnBegin(tr143);
                }

                @Override
                public void onCompleted(TR143Diagnostic tr143) {
                    handleOnCompleted(tr143);
                }
            })
            .build();

        try {
            // getPackageInfo can throw NameNotFoundException, which the catch below turns into a
            // log entry.
            String clientVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int clientNameId = getApplicationInfo().labelRes;
            // labelRes is 0 when the label is a literal string rather than a resource, so
            // nonLocalizedLabel is used; otherwise the resource is resolved to the localized name.
            String clientName = clientNameId == 0 ? getApplicationInfo().nonLocalizedLabel.toString() : getApplicationContext().getString(clientNameId);
            
            AxSettings settings = AxSettings.Builder()
                    .withKey("YOUR_TORROFEN_KEY")
                    .withClientName(clientName)
                    .withClientVersion(clientVersion)
                    .withEvents(events)
                    .build(getApplicationContext());

            TorroFen.start(getApplicationContext(), settings);

        } catch (Exception e) {
            Log.e("com.cydalor.torrofen", "Client MainActivity torrofenStart()", e);
        }
    }

    private void handleOnBegin(TR143Diagnostic tr143) { }

    private void handleOnCompleted(TR143Diagnostic tr143) { }

    private void saveResults(Properties results) {
        String filename = getApplicationContext().getFilesDir().getAbsolutePath() + "/results.dat";
        File file = new File(filename);
        try {
            FileWriter fw;
            // An existing file is opened in append mode, so each call adds another block,
            // including the header comment and timestamp that Properties.store writes.
            if (file.exists()) {
                fw = new FileWriter( file, true);
            } else {
                fw = new FileWriter(file);
            }
            // Java 9 resource form: closes the writer chosen above even if store throws.
            try (fw) {
                results.store(fw, "TR143 Results");
            }
        } catch (Exception e) {
            Log.e("com.cydalor.torrofen", "serialize:", e);
        }
     }
}
