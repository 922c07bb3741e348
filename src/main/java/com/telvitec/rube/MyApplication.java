/*
 * Runs once per process start: it initializes the shared AppState with this application, then on
 * Android O and later registers two notification channels, one for screenshots and one for
 * casting, before any component can post to them.
 */
package com.telvitec.rube;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.telvitec.rube.book.AppState;

public class MyApplication extends Application {
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        NotificationManager manager=getSystemService(NotificationManager.class);
        // Create the notification channel.
        String id="screenshot_channel";
        CharSequence name=getText(R.string.lbl_screenshot);
        String description=getString(R.string.msg_screenshot_notification_desc);
        int importance=NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel=new NotificationChannel(id,name,importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setBypassDnd(true);
        manager.createNotificationChannel(channel);

        // Create the cast channel too.
        id="cast_channel";
        name=getText(R.string.lbl_cast);
        description=getString(R.string.msg_cast_notification_desc);
        importance=NotificationManager.IMPORTANCE_LOW;
        channel=new NotificationChannel(id,name,importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        channel.setBypassDnd(true);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.init(this);

        // NotificationChannel exists only from API 26, so this runtime check is what guards the
        // call; the TargetApi annotation only silences lint.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }
}
