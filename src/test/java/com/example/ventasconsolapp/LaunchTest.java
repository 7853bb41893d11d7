/*
 * Checks under Robolectric that the login activity shows its email hint and sign-in label. It also
 * starts the messaging service with a message extra and expects notification 0 to carry the fixed
 * title, that message as text, and a tap intent that leads back to the login screen.
 */
package com.example.ventasconsolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheLoginScreen() {
        // setup() runs create, start and resume, so the layout is inflated before the views are
        // looked up by id.
        appLogin login = Robolectric.buildActivity(appLogin.class).setup().get();

        assertEquals("Correo", ((EditText) login.findViewById(R.id.correoLogin)).getHint().toString());
        assertEquals("Iniciar sesión", ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheLogin() {
        Intent message = new Intent().putExtra("message", "Ruta R101 alertada");
        Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 must be the id the service posts under; under any other id getNotification returns
        // null and the next assertion fails.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals("Microleaks: ¡Alerta!", shadowOf(notification).getContentTitle().toString());
        assertEquals("Ruta R101 alertada", shadowOf(notification).getContentText().toString());
        // getSavedIntent reads the intent wrapped inside the notification's PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(appLogin.class.getName(), opens.getComponent().getClassName());
    }
}
