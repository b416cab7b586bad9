package cl.daltato.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the radio through MainActivity, the services and the backend stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RadioJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String api;
    private ActivityController<MainActivity> screen;
    private ServiceController<RadioForegroundService> radio;
    private Intent started;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        server = (HttpServer) Class.forName("RadioServer").getMethod("start", String[].class)
            .invoke(null, (Object) new String[] {"0", "token-ana=Ana", "token-luis=Luis"});
        api = "http://127.0.0.1:" + server.getAddress().getPort();
        // The microphone gives 400 ms chunks in real time; the speaker's writes are collected.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(40);
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
    }

    @After
    public void tearDown() {
        if (radio != null) radio.destroy();
        if (screen != null) screen.pause().stop().destroy();
        server.stop(0);
    }

    // J1
    @Test
    public void startsTheRadioWithTheTypedValuesAndSavesThem() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("cl.daltato.worker");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        startRadio("token-ana", "");
        assertEquals(RadioForegroundService.ACTION_START, started.getAction());
        assertEquals(api, started.getStringExtra(RadioForegroundService.EXTRA_API_BASE));
        assertEquals("token-ana", started.getStringExtra(RadioForegroundService.EXTRA_TOKEN));
        assertEquals("w-ana", started.getStringExtra(RadioForegroundService.EXTRA_WORKER_ID));
        assertEquals("Radio activa · recibirá comunicaciones del turno", text(notification(1101)));
        // Saved with the empty name made "Guardia", and shown again by a new screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Guardia", field(again, "Nombre").getText().toString());
        assertEquals(api, field(again, "URL base de la API").getText().toString());
    }

    private void startRadio(String token, String name) {
        screen = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage("cl.daltato.worker")).setup();
        MainActivity activity = screen.get();
        field(activity, "URL base de la API").setText(api);
        field(activity, "Token").setText(token);
        field(activity, "ID del guardia").setText("w-ana");
        field(activity, "Nombre").setText(name);
        field(activity, "Iniciar radio").performClick();
        started = shadowOf(app).getNextStartedService();
        radio = Robolectric.buildService(RadioForegroundService.class, started).create().startCommand(0, 1);
    }

    private static TextView field(View view, String label) {
        if (view instanceof TextView && (label.contentEquals(((TextView) view).getText())
            || label.contentEquals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = field(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView field(MainActivity activity, String label) {
        return field(activity.getWindow().getDecorView(), label);
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the main looper in 50 ms steps until the condition holds, for 10 s at most. */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new RuntimeException(error); }
        }
    }

    /** A call to the stand-in as another guard would make it. */
    private JSONObject call(String method, String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream input = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).put("status", connection.getResponseCode());
        }
    }
}
