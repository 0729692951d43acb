/*
 * Keeps a foreground notification with capture, record and close buttons while the service runs.
 * Every start command rebuilds and re-posts the notification under id 1001 and stores "isOn" as
 * true. A start carrying the "STOP" action then stops the service, and onDestroy stores "isOn" as
 * false. On Android O and later, a notification channel is created first. The buttons in the
 * custom layout start CaptureActivity, start RecordActivity, or send "STOP" back to this service,
 * and tapping the notification body opens MainActivity as a launcher start.
 */
package com.alleno.oneshot_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import es.dmoral.prefs.Prefs;

public class CaptureNoticeService extends Service {

    /**
     * The channel id is registered on O and later and also handed to the builder on older
     * versions.
     */
    final String chanelId = "com.alleno.oneshot";

    public CaptureNoticeService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // This runs before the STOP check, so a stop request still posts the notification and sets
        // "isOn" to true just before onDestroy resets it.
        showForegroundNotification();
        // After a sticky restart the system delivers a null intent, which is why the null check is
        // needed.
        if (intent != null && "STOP".equals(intent.getAction())) {
            Log.d("log", "stop self");
            stopSelf();
        }


        // START_STICKY asks the system to restart the service after it is killed, and the restart
        // shows the notification again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Prefs.with(getApplicationContext()).writeBoolean("isOn", false);
        super.onDestroy();
    }

    private void showForegroundNotification() {
        Prefs.with(getApplicationContext()).writeBoolean("isOn", true);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same target each time
        // the notification is rebuilt.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        Intent shotIntent = new Intent(getApplicationContext(), CaptureActivity.class);
        shotIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent shotPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        shotIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        Intent recordIntent = new Intent(getApplicationContext(), RecordActivity.class);
        recordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent recordPendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0,
                        recordIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel();
            RemoteViews notificationView = new RemoteViews(getPackageName(),
                    R.layout.notification);

            Intent closeIntent = new Intent(getApplicationContext(), CaptureNoticeService.class);
            closeIntent.setAction("STOP");
            // Tapping close sends the "STOP" action back through onStartCommand.
            PendingIntent closePendingIntent = PendingIntent.getService(getApplicationContext(), 0, closeIntent, 0);

            notificationView.setOnClickPendingIntent(R.id.close, closePendingIntent);
            notificationView.setOnClickPendingIntent(R.id.capture, shotPendingIntent);
            notificationView.setOnClickPendingIntent(R.id.record, recordPendingIntent);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setCustomContentView(notificationView)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setChannelId(channelId);


            Notification notification = builder.build();
            // Calling startForeground again with the same id updates the existing notification
            // rather than adding a second one.
            startForeground(1001, notification);

        } else {
            RemoteViews notificationView = new RemoteViews(getPackageName(),
                    R.layout.notification);

            Intent closeIntent = new Intent(getApplicationContext(), CaptureNoticeService.class);
            closeIntent.setAction("STOP");
            PendingIntent closePendingIntent = PendingIntent.getService(getApplicationContext(), 0, closeIntent, 0);

            notificationView.setOnClickPendingIntent(R.id.close, closePendingIntent);
            notificationView.setOnClickPendingIntent(R.id.capture, shotPendingIntent);
            notificationView.setOnClickPendingIntent(R.id.record, recordPendingIntent);

            // Before O, NotificationCompat ignores the channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), chanelId)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setCustomContentView(notificationView)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent);


            Notification notification = builder.build();
            startForeground(1001, notification);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Default importance with lights and vibration turned off; calling this again with the
        // same id does not create a second channel.
        NotificationChannel channel = new NotificationChannel(chanelId, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(R.string.desc));
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
        return chanelId;
    }

}
