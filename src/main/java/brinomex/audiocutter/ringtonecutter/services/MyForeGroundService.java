/*
 * Runs a start-only foreground service that shows one progress notification. Start intents carry
 * an action that chooses between posting the foreground notification and removing it, and extras
 * that set the title and subtitle. While the service is alive, each sticky MediaChangedEvent
 * updates the progress bar in that same notification.
 */
package brinomex.audiocutter.ringtonecutter.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.activities.MainActivity;
import brinomex.audiocutter.ringtonecutter.utils.MediaChangedEvent;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class MyForeGroundService extends Service {


    /**
     * Assigned only in startForegroundNotification, so it stays null until a start action arrives;
     * onMessageEvent uses that null as its guard.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;


    /**
     * Reassigned from the extras of every start intent, including stop intents.
     */
    String title, subtitle;


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Must run after notificationManager is assigned. The channel id has to match the one given to
     * the builder, or the notification has no channel on API 26 and later.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (MediaUtils.isAtLeastOreo()) {
            String channelId = "app_channel_01";
            String appName = "Music Player";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, appName, importance);


            notificationManager.createNotificationChannel(channel);
        }
    }


    private void startForegroundNotification() {


        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("was_get_content_intent", true);
        notificationIntent.putExtra("viewpager_position", "AUDIO");
        // Opens MainActivity on the audio tab. With request code 0 and FLAG_UPDATE_CURRENT, an
        // existing matching PendingIntent gets these extras replaced rather than a new one being
        // created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "app_channel_01");


        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);


        createNotificationChannel();

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        if (subtitle != null) {
            bigStyle.bigText(subtitle);
        }
        bigStyle.setBigContentTitle(title);
        notificationBuilder.setStyle(bigStyle);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Notification id 1 is the same id used in onMessageEvent, so progress updates replace
        // this foreground notification instead of adding another.
        startForeground(1, notification);
    }

    private void stopForegroundNotification() {
        // Removes the notification and the foreground state; the service itself is not stopped
        // here.
        stopForeground(true);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lasts from onCreate to onDestroy, which is the window in which progress
        // events are handled.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopForeground(true);
        stopSelf();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MediaChangedEvent event) {

        // The sticky event is removed so it is not delivered again on a later registration.
        EventBus.getDefault().removeStickyEvent(event);

        if (notificationManager != null) {
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(subtitle);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            // The event value is a percent of a max of 100; for example, a value of 40 shows "40%"
            // and a bar that is 40 of 100 full.
            notificationBuilder.setContentInfo(event.value + "%");
            notificationBuilder.setProgress(100, event.value, false);

            notificationManager.notify(1, notificationBuilder.build());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart under START_STICKY delivers a null intent, which is skipped. Actions other
        // than the two shown are ignored.
        if (intent != null) {
            String action = intent.getAction();
            title = intent.getStringExtra("https://play.google.com/store/apps/details?id=");
            subtitle = intent.getStringExtra("CONSTANT_ID_TYPE");
            switch (action) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    startForegroundNotification();
                    break;

                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopForegroundNotification();
                    break;
            }
        }
        // Asks the system to recreate the service if it is killed; the recreated service receives
        // a null intent.
        return START_STICKY;
    }
}
