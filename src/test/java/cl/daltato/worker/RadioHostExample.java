/*
 * The run reads radio.api, radio.token, radio.worker, radio.name and radio.seconds from system
 * properties. It finds views by hint or label through a recursive walk of the window. It keeps one
 * service controller per service class, so repeated start intents reach the same instance.
 */
package cl.daltato.worker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app in its host, Robolectric, doing only the host's part: it launches the app from its
 * launcher intent, grants the microphone as the user would, types the values and presses "Iniciar
 * radio", starts each service the app asks for and runs the main looper, then prints the screen
 * and the notifications. Not part of `mvn test`; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioHostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent, so whatever the manifest names as
        // launcher is what runs.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class), launch).setup().get();
        type(screen, "URL base de la API", System.getProperty("radio.api", "http://127.0.0.1:8080"));
        type(screen, "Token", System.getProperty("radio.token", ""));
        type(screen, "ID del guardia", System.getProperty("radio.worker", ""));
        type(screen, "Nombre", System.getProperty("radio.name", ""));
        // A null text means press: the button is found by its label.
        type(screen, "Iniciar radio", null);
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // The loop counts real time, not looper time, because the service's network and audio
        // threads run on their own.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("radio.seconds", "20"));
        while (System.currentTimeMillis() < end) {
            for (Intent asked; (asked = shadowOf(app).getNextStartedService()) != null; ) {
                Intent intent = asked;
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Keyed by class name so a later intent, such as a stop, reaches the instance
                // already created. Every command gets start id 1.
                services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type, intent).create())
                    .withIntent(intent).startCommand(0, 1);
            }
            // Runs 100 ms of posted main-thread work, then sleeps 100 ms of real time so
            // background threads can move between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== Pantalla");
        // Buttons and fields are TextViews too, so labels and typed values print alongside the
        // state line and the history rows.
        for (TextView view : texts(screen.getWindow().getDecorView(), new ArrayList<>())) System.out.println(view.getText());
        System.out.println("== Notificaciones");
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println(posted.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Types the text into the field with that hint, or presses the button with that label when text is null. */
    private static void type(Activity screen, String label, String text) {
        for (TextView view : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // Every match is acted on, not just the first. A view without a hint is compared
            // against the text "null".
            if (text == null && label.contentEquals(view.getText())) view.performClick();
            else if (text != null && label.contentEquals(String.valueOf(view.getHint()))) view.setText(text);
        }
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        // Collects depth-first, parents before children, in layout order.
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
