package com.cydalor.torrofen.android.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.cydalor.torrofen.AxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs, uninstalls and launches packages. The silent paths are taken only with device owner
 * privilege; otherwise the user confirms through a notification.
 */
public class ApkManager
{

    /**
     * Start given package if it is installed.
     * @param context       a Context.
     * @param packageName   a package name.
     */
    public static void startPackage(Context context, String packageName)
    {
        PackageManager packageManager = context.getPackageManager();
        // Null when the package is not installed or has no launcher activity; the call is then
        // only logged.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }else{
            Log.d("com.cydalor.torrofen", String.format("Application with package name: %s does not exist, skipping ApkManager.startPackage()", packageName));
        }
    }

    /**
     * Install package from a given file. If the application has device owner privilege it will be installed
     * silently. Otherwise a user will need to accept package installation.
     * @param context   a Context.
     * @param file      a file with an apk to be installed.
     */
    public static void installPackage(Context context, File file)
    {
        if (AdmReceiver.hasDeviceOwnerPrivileges(context)) {
            Log.d("com.cydalor.torrofen","The application has device owner privilege, calling installPackageSilently");
            installPackageSilently(context, file);
        }else{
            // The intent is not started here; it is attached to a notification the user must tap.
            // Notification failures are only logged.
            Intent installIntent = installIntent(context, file);
            try
            {
                NotificationManager.createNotification(context,
                        NotificationManager.NotificationType.PACKAGE_ACTION,
                        "Install package",
                        "Click here to install package",
                        installIntent);
            }catch (AxException e)
            {
                Log.e("com.cydalor.torrofen", "ApkManager installPackage()", e);
            }
        }
    }

    private static Intent installIntent(Context context, File file)
    {
        Intent intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uriFromFile(context, file));
        }else{
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriFromFile(context, file),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Lets the receiving installer read the content URI, which it could not otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Uninstall package with given package name. If application has device owner privilege it will be
     * uninstalled silently. Otherwise a user will need to accept package removal.
     * @param context       a Context.
     * @param packageName   a package name to be removed.
     */
    public static void uninstallPackage(Context context, String packageName)
    {
        if (AdmReceiver.hasDeviceOwnerPrivileges(context)) {
            Log.d("com.cydalor.torrofen","The application has device owner privilege, calling uninstallPackageSilently");
            uninstallPackageSilently(context,packageName);
        }else{
            Intent intent = uninstallIntent(context, packageName);
            try {
                        NotificationManager.createNotification(context,
                        NotificationManager.NotificationType.PACKAGE_ACTION,
                        "Uninstall package",
                        "Click here to uninstall package",
                        intent);
            }catch (AxException e)
            {
                Log.e("com.cydalor.torrofen", "ApkManager uninstallPackage()", e);
            }
        }
    }

    private static Intent uninstallIntent(Context context, String packageName)
    {
        final Intent intent = new Intent(Intent.ACTION_DELETE);
        // ACTION_DELETE expects the target as a package: URI, e.g. "package:com.example.app".
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static Uri uriFromFile(Context context, File file)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws IllegalArgumentException.
            return FileProvider.getUriForFile(context, "com.cydalor.torrofen.provider", file);
        }else{
            return Uri.fromFile(file);
        }
    }

    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private static void installPackageSilently(Context context, File file) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId;
        PackageInstaller.Session session = null;
        try {
            // Streams the apk into a PackageInstaller session and commits it without a user
            // prompt. Only IOException is caught, so other exceptions reach the caller.
            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            // the session stream has to be closed before the session is committed
            try (OutputStream stream = session.openWrite("apk", 0, -1)) {
                try(InputStream is = new FileInputStream(file)) {
                    // Copies until read() returns -1. The -1 size passed to openWrite leaves the
                    // total length unknown.
                    byte[] buffer = new byte[2048];
                    int n;
                    while ((n = is.read(buffer)) >= 0) {
                        stream.write(buffer, 0, n);
                    }
                }
            }
            Intent intent = new Intent(context, ApkManager.class);
            intent.setAction("com.cydalor.torrofen.APK_INSTALLATION_ACTION");
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
            IntentSender statusReceiver = pi.getIntentSender();

            // The install result arrives asynchronously through statusReceiver and is not returned
            // here.
            session.commit(statusReceiver);
            session.close();
        } catch (IOException e) {
            Log.e("com.cydalor.torrofen", "ApkManager installPackageSilently()", e);
            if (session != null)
                session.abandon();
        }
    }

    @RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private static void uninstallPackageSilently(Context context, String packageName) {
        PackageInstaller installer = context.getPackageManager()
                .getPackageInstaller();
        Intent intent = new Intent(context, ApkManager.class);
        intent.setAction("com.cydalor.torrofen.APK_UNINSTALLATION_ACTION");
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        IntentSender statusReceiver = pi.getIntentSender();

        try {
            // Any exception thrown here is logged and not rethrown. The outcome arrives through
            // statusReceiver.
            installer.uninstall(packageName, statusReceiver);
        } catch (Exception e) {
            Log.e("com.cydalor.torrofen", "ApkManager uninstallPackageSilently()", e);
        }
    }
}
