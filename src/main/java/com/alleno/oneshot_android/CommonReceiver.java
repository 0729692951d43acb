/*
 * Restarts the capture notice service each time a broadcast arrives, but only if write access to
 * external storage is not denied. The service is stopped first and then started again.
 */
package com.alleno.oneshot_android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class CommonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        int storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_DENIED) {
            Log.d("log", "onReceve boot complete receive");

            Intent newIntent = new Intent(context, CaptureNoticeService.class);
            // Stopping first means a service that is already running is started fresh rather than
            // left as it is.
            context.stopService(newIntent);
            // Android O and later require startForegroundService for this start, and older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(newIntent);
            } else {
                context.startService(newIntent);
            }
        }
    }
}
