/*
 * Turns each incoming push message into a system notification. onMessageReceived takes the
 * "message" entry from the data payload and passes it to showNotification. That method first makes
 * sure channel "1" exists, then posts a notification on that same channel id; tapping it opens
 * appLogin. On Android O and later both ids must match, or the notification is not shown.
 */
package com.example.ventasconsolapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * On API levels below O channels don't exist and nothing happens. It runs before every
     * notification, and creating a channel whose id already exists makes no duplicate.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "CHANNEL NOMBRE";
            String description = "DESCPRITION";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("1", name,
                    importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // If the data payload has no "message" key, messageBody is null and the notification shows
        // only its title.
        String messageBody = remoteMessage.getData().get("message");
        showNotification(messageBody);
    }
    private void showNotification(String texto) {
        createNotificationChannel();
        Intent resultIntent = new Intent(this, appLogin.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification reuses one PendingIntent
        // and updates it instead of creating another.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "1";
        NotificationCompat.Builder builder= new NotificationCompat.Builder(this, channelId)
                .setAutoCancel(true)
                .setContentTitle("Microleaks: ¡Alerta!")
                .setContentText(texto)
                .setSmallIcon(R.drawable.alerta_notificacion)
                .setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking a new one.
        notificationManager.notify(0, builder.build());
    }
}
