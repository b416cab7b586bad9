/*
 * Runs MainActivity and RadioForegroundService end to end under Robolectric, against a local HTTP
 * server loaded by name as RadioServer. The server starts on a free port with two tokens, for the
 * guards Ana and Luis. Ana's device is driven through the screen, the headset's MediaSession and
 * the service. Luis, or a second device of Ana, is played through direct HTTP calls to the same
 * server. Shadowed audio closes the loop: the microphone yields a set number of filled chunks, and
 * every speaker write lands in played. Waits advance the main looper and real time together,
 * because the service calls the server from other threads.
 */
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
import android.util.Base64;
import android.media.MediaPlayer;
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
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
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
    /**
     * Every byte written to any AudioTrack, in write order.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /** Chunks the microphone still gives; after them it gives nothing, so no chunk trails a release. */
    private final AtomicInteger micChunks = new AtomicInteger(3);

    @Before
    public void setUp() throws Exception {
        // Port "0" lets the system pick a free port. The arguments after it map bearer tokens to
        // the guard names the server reports.
        server = (HttpServer) Class.forName("RadioServer").getMethod("start", String[].class)
            .invoke(null, (Object) new String[] {"0", "token-ana=Ana", "token-luis=Luis"});
        api = "http://127.0.0.1:" + server.getAddress().getPort();
        // The microphone is read as a device's would be; the speaker's writes are collected.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each read takes 20 ms. An interrupt, as when recording stops, ends the read with
                // nothing.
                try { Thread.sleep(20); } catch (InterruptedException stopped) { return 0; }
                // getAndDecrement keeps counting below zero, so once the supply is used up every
                // later read returns 0.
                if (micChunks.getAndDecrement() <= 0) return 0;
                // Filled with 7 so these bytes differ from the 1 and 2 sent by hand in
                // playsOtherGuardsChunksOnce.
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
    }

    @After
    public void tearDown() {
        // Tests that destroy the service themselves set radio to null, so it is not destroyed
        // twice.
        if (radio != null) radio.destroy();
        if (screen != null) screen.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void startsTheRadioWithTheTypedValuesAndSavesThem() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("cl.daltato.worker");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // An empty name, to show that the service saves a default in its place.
        startRadio("");
        assertEquals(RadioForegroundService.ACTION_START, started.getAction());
        assertEquals(api, started.getStringExtra(RadioForegroundService.EXTRA_API_BASE));
        assertEquals("token-ana", started.getStringExtra(RadioForegroundService.EXTRA_TOKEN));
        assertEquals("w-ana", started.getStringExtra(RadioForegroundService.EXTRA_WORKER_ID));
        // The notification posted under id 1101 carries the idle text once the service has
        // started.
        assertEquals("Radio activa · recibirá comunicaciones del turno", text(notification(1101)));
        // Saved with the empty name made "Guardia", and shown again by a new screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Guardia", field(again, "Nombre").getText().toString());
        assertEquals(api, field(again, "URL base de la API").getText().toString());
    }

    // And nothing without the microphone permission.
    @Test
    public void talksWhileTheButtonIsHeld() throws Exception {
        startRadio("Ana");
        // Without RECORD_AUDIO the press changes nothing: no channel is requested, so the state
        // keeps its initial text.
        touch(MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canal libre", state());
        touch(MotionEvent.ACTION_UP);
        // Granting now, without restarting the service, is enough for the next press.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(MotionEvent.ACTION_DOWN);
        await(() -> "Canal concedido · hablando".equals(state()));
        assertEquals("Transmitiendo · mantén presionado para hablar", text(notification(1101)));
        // micChunks is 3, so Luis receives exactly three chunks and nothing follows the release.
        await(() -> received("token-luis").length() == 3);
        touch(MotionEvent.ACTION_UP);
        await(() -> "Canal liberado".equals(state()));
        JSONArray chunks = received("token-luis");
        JSONArray history = new JSONArray(RadioForegroundService.historyJson(app));
        assertEquals(1, history.length());
        // All three chunks belong to the single message in the history.
        String messageId = history.getJSONObject(0).getString("messageId");
        for (int i = 0; i < 3; i++) {
            assertEquals(messageId, chunks.getJSONObject(i).getString("messageId"));
            assertEquals("Ana", chunks.getJSONObject(i).getString("senderName"));
            assertEquals(RadioForegroundService.CHUNK_BYTES, Base64.decode(chunks.getJSONObject(i).getString("audio"), 0).length);
        }
        assertEquals(3, history.getJSONObject(0).getJSONArray("chunks").length());
        // One header plus three full chunks.
        assertEquals(44 + 3 * RadioForegroundService.CHUNK_BYTES, RadioForegroundService.historyFile(app, messageId).length());
        // The release freed the lease, so Luis can take it at once.
        assertTrue(lease("token-luis").getBoolean("granted"));
    }

    // Key repeats are ignored.
    @Test
    public void talksWithTheHeadsetButtonIgnoringRepeats() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startRadio("Ana");
        // A repeat count of 0 is a fresh press. The 1 further down is a key repeat.
        mediaButton(KeyEvent.ACTION_DOWN, 0);
        await(() -> "Canal concedido · hablando".equals(state()));
        await(() -> received("token-luis").length() == 3);
        mediaButton(KeyEvent.ACTION_UP, 0);
        await(() -> "Canal liberado".equals(state()));
        mediaButton(KeyEvent.ACTION_DOWN, 1);
        // The unchanged state and the idle notification text show that the repeat started nothing.
        assertEquals("Canal liberado", state());
        assertEquals("Radio activa · recibirá comunicaciones del turno", text(notification(1101)));
    }

    // A busy answer, and no answer at all, are both shown as busy.
    @Test
    public void showsTheChannelBusyWithItsHolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startRadio("Ana");
        // Luis holds the channel before Ana presses.
        assertTrue(lease("token-luis").getBoolean("granted"));
        touch(MotionEvent.ACTION_DOWN);
        await(() -> "Canal ocupado por Luis".equals(state()));
        touch(MotionEvent.ACTION_UP);
        // With the server gone the request gets no answer, which the screen shows with the generic
        // holder name.
        server.stop(0);
        touch(MotionEvent.ACTION_DOWN);
        await(() -> "Canal ocupado por Otro guardia".equals(state()));
    }

    @Test
    public void aRejectedChunkEndsTheTransmission() throws Exception {
        startTalking();
        // The same guard takes the channel on another device: this one's token is no longer the lease.
        assertTrue(lease("token-ana").getBoolean("granted"));
        await(() -> "Canal ocupado por Otro guardia".equals(state()));
        assertEquals("Radio activa · recibirá comunicaciones del turno", text(notification(1101)));
        // A null recorder shows that recording ended, not only the display.
        assertNull(ReflectionHelpers.getField(radio.get(), "recorder"));
    }

    // Each chunk is played once although the 2 s window fetches it again.
    @Test
    public void playsOtherGuardsChunksOnce() throws Exception {
        startRadio("Ana");
        // The channel token from the lease must go with every chunk Luis sends.
        String channelToken = lease("token-luis").getString("channelToken");
        sendChunk(channelToken, 0, (byte) 1);
        // Each wait makes sure a chunk has played before the next is sent, so the exact total
        // proves neither was played twice.
        await(() -> played.size() >= RadioForegroundService.CHUNK_BYTES);
        sendChunk(channelToken, 1, (byte) 2);
        await(() -> played.size() >= 2 * RadioForegroundService.CHUNK_BYTES);
        byte[] audio = played.toByteArray();
        assertEquals(2 * RadioForegroundService.CHUNK_BYTES, audio.length);
        assertEquals(1, audio[0]);
        // The fill bytes confirm the order: chunk 0, then chunk 1.
        assertEquals(2, audio[RadioForegroundService.CHUNK_BYTES]);
        JSONObject message = new JSONArray(RadioForegroundService.historyJson(app)).getJSONObject(0);
        assertEquals("Luis", message.getString("senderName"));
        // Chunks received from others are also kept in the history, under the sender's name.
        assertEquals(2, message.getJSONArray("chunks").length());
    }

    @Test
    public void showsColleaguesSosAlerts() throws Exception {
        startRadio("Ana");
        // Posted as Luis, so Ana's service receives it as a colleague's alert.
        call("POST", "/api/security/alerts", "token-luis", "{\"detail\":\"Intruso en bodega\"}");
        await(() -> alert() != null);
        Notification alert = alert();
        assertEquals("SOS de Luis", String.valueOf(alert.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Intruso en bodega", text(alert));
    }

    @Test
    public void listsTheHistoryNewestFirstAndReloadsIt() {
        // Stored entries are flat, one per chunk with its messageId and sequence. historyJson
        // groups them into messages before the screen lists them.
        storeHistory("[{\"senderName\":\"Ana\",\"createdAtMs\":1000,\"messageId\":\"m1\",\"sequence\":0}]");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, rows().getChildCount());
        storeHistory("[{\"senderName\":\"Luis\",\"createdAtMs\":2000,\"messageId\":\"m2\",\"sequence\":0},"
            + "{\"senderName\":\"Ana\",\"createdAtMs\":1000,\"messageId\":\"m1\",\"sequence\":0}]");
        // The refresh button is found by its label, like the fields, and re-reads the stored list.
        field(screen.get(), "Actualizar historial").performClick();
        assertEquals(2, rows().getChildCount());
        // Luis's message has the larger createdAtMs, so it comes first.
        assertTrue(((TextView) rows().getChildAt(0)).getText().toString().startsWith("Luis · "));
        assertTrue(((TextView) rows().getChildAt(1)).getText().toString().startsWith("Ana · "));
    }

    // And an index past the end plays nothing.
    @Test
    public void replaysATappedMessage() throws Exception {
        // The entry carries its audio inline, so the WAV file is built from it when played.
        storeHistory("[{\"senderName\":\"Luis\",\"createdAtMs\":2000,\"messageId\":\"m2\",\"sequence\":0,\"audio\":\"AQI=\"}]");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        rows().getChildAt(0).performClick();
        File wav = RadioForegroundService.historyFile(app, "m2");
        // ShadowMediaPlayer only prepares sources it has media info for. This registers the file's
        // path with a 400 ms duration and no preparation delay. The tap only queued an intent, so
        // registering now is still in time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(400, 0));
        RadioPlaybackService playback = Robolectric.buildService(RadioPlaybackService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        MediaPlayer player = ReflectionHelpers.getField(playback, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(wav.getPath()), shadowOf(player).getDataSource());
        // 46 bytes: the 44-byte header plus the two inline audio bytes.
        assertEquals(46, wav.length());
        // Index 1 is past the only message.
        RadioForegroundService.playHistory(app, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopsTheRadio() throws Exception {
        startTalking();
        field(screen.get(), "Detener radio").performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RadioForegroundService.ACTION_STOP, stop.getAction());
        // Start id 2, the second command this instance receives.
        radio.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(radio.get()).isStoppedBySelf());
        radio.destroy();
        radio = null;
        // Destroying the service removes its notification.
        assertNull(notification(1101));
        await(() -> "Canal liberado".equals(state()));
        // After the service is gone, a transmit request changes nothing on screen.
        RadioForegroundService.setCurrentTransmit(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Canal liberado", state());
        // Stopping released Ana's lease.
        assertTrue(lease("token-luis").getBoolean("granted"));
    }

    /** Ana on the air, with a microphone that keeps giving chunks. */
    private void startTalking() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Enough chunks that the microphone does not run dry during a test.
        micChunks.set(1000);
        startRadio("Ana");
        touch(MotionEvent.ACTION_DOWN);
        await(() -> "Canal concedido · hablando".equals(state()));
    }

    private void startRadio(String name) {
        screen = Robolectric.buildActivity(MainActivity.class,
            app.getPackageManager().getLaunchIntentForPackage("cl.daltato.worker")).setup();
        MainActivity activity = screen.get();
        field(activity, "URL base de la API").setText(api);
        field(activity, "Token").setText("token-ana");
        field(activity, "ID del guardia").setText("w-ana");
        field(activity, "Nombre").setText(name);
        field(activity, "Iniciar radio").performClick();
        // The start request was only recorded, so the service is created here with that intent.
        started = shadowOf(app).getNextStartedService();
        radio = Robolectric.buildService(RadioForegroundService.class, started).create().startCommand(0, 1);
    }

    private static TextView field(View view, String label) {
        // Matches a view by its text or, for fields, its hint. The first match in depth-first
        // order wins.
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
        // The condition is checked before each pass, so one that already holds returns at once
        // without running the looper. A missed deadline fails the test.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The short real sleep lets the service's own threads advance between looper passes.
            try { Thread.sleep(10); } catch (InterruptedException error) { throw new RuntimeException(error); }
        }
    }

    private String state() {
        // Read from the private field, so the check sees exactly what showState wrote.
        return ((TextView) ReflectionHelpers.getField(screen.get(), "stateText")).getText().toString();
    }

    private ViewGroup rows() {
        return ReflectionHelpers.getField(screen.get(), "historyList");
    }

    private void touch(int action) {
        // Sent through dispatchTouchEvent so the button's OnTouchListener receives it, at position
        // 0,0 with times 0.
        field(screen.get(), "Mantén presionado para hablar").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** A headset button as the system hands it to the service's MediaSession. */
    private void mediaButton(int action, int repeat) throws Exception {
        MediaSession session = ReflectionHelpers.getField(radio.get(), "mediaSession");
        ((ISessionCallback) ReflectionHelpers.getField(session, "mCbStub")).onMediaButton("android", 0, 1000,
            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(0, 0, action, KeyEvent.KEYCODE_HEADSETHOOK, repeat)), 0, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeHistory(String stored) {
        // commit writes synchronously, so the next read sees the value.
        app.getSharedPreferences(RadioForegroundService.PREFS, 0).edit()
            .putString(RadioForegroundService.HISTORY_KEY, stored).commit();
    }

    private Notification alert() {
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("rutapro_security_alerts".equals(posted.getChannelId())) return posted;
        }
        return null;
    }

    private JSONObject lease(String token) {
        // Asks for a lease of 6000 ms. The answer carries granted and, when granted, channelToken.
        return call("POST", "/api/security/radio/channel", token, "{\"action\":\"acquire\",\"leaseMs\":6000}");
    }

    /** What another guard, Luis or Ana, receives from the stand-in. */
    private JSONArray received(String token) {
        // since=0 asks for every chunk the server holds. A reply without chunks gives null.
        return call("GET", "/api/security/radio/chunks?since=0", token, null).optJSONArray("chunks");
    }

    private void sendChunk(String channelToken, int sequence, byte fill) throws Exception {
        byte[] audio = new byte[RadioForegroundService.CHUNK_BYTES];
        Arrays.fill(audio, fill);
        call("POST", "/api/security/radio/chunks", "token-luis", new JSONObject().put("messageId", "msg-luis")
            .put("sequence", sequence).put("channelToken", channelToken).put("audio", Base64.encodeToString(audio, 2)).toString());
    }

    /** A call to the stand-in as another guard would make it. */
    private JSONObject call(String method, String path, String token, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(api + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // Error statuses are read from the error stream so their JSON body is still parsed.
            // Any failure becomes an unchecked exception that fails the test.
            try (InputStream input = connection.getResponseCode() < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            throw new RuntimeException(error);
        }
    }
}
