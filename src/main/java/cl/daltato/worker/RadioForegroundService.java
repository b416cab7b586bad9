/*
 * Runs a push-to-talk radio as a foreground service. It polls a server for audio chunks and SOS
 * alerts on a timer, plays the received 16 kHz mono 16-bit PCM, and records the user's voice while
 * a headset button or setCurrentTransmit holds the channel. Before recording, requestChannel must
 * win a server lease; once it is granted, recordLoop reads 400 ms chunks on its own thread and
 * hands each one to postChunk and saveHistoryChunk. Sent and received chunks go into a
 * newest-first history list in shared preferences, with audio appended to a per-message WAV file
 * when that works, and historyJson later regroups that list by message. The flags are volatile
 * because the main thread, the record thread and a three-thread network pool all read and write
 * them.
 */
package cl.daltato.worker;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadioForegroundService extends Service {
    public static final String ACTION_START = "cl.daltato.worker.RADIO_START";
    public static final String ACTION_STOP = "cl.daltato.worker.RADIO_STOP";
    public static final String EXTRA_WORKER_ID = "radio_worker_id";
    public static final String EXTRA_API_BASE = "radio_api_base";
    public static final String EXTRA_TOKEN = "radio_token";
    public static final String EXTRA_WORKER_NAME = "radio_worker_name";
    static final String PREFS = "rutapro_security_radio";
    static final String HISTORY_KEY = "history";
    static final String HISTORY_DIR = "radio_history";
    private static final String CHANNEL_ID = "rutapro_security_radio";
    /**
     * Cap on stored history fragments; appendHistoryAudio also uses it to limit how far past the
     * current file end a chunk may be written.
     */
    private static final int HISTORY_CHUNKS = 120;
    static final int SAMPLE_RATE = 16000;
    static final int CHUNK_MS = 400;
    /**
     * 16000 samples/s × 2 bytes per sample × 400 ms / 1000 = 12800 bytes per chunk.
     */
    static final int CHUNK_BYTES = SAMPLE_RATE * 2 * CHUNK_MS / 1000;
    /**
     * onStartCommand sets this and stopRadio clears it, so the static setCurrentTransmit reaches
     * only a running service; volatile so other threads see the change.
     */
    private static volatile RadioForegroundService instance;

    private final Object audioLock = new Object();
    private final Object historyLock = new Object();
    private Handler handler;
    private ExecutorService networkExecutor;
    private ExecutorService recordExecutor;
    private AudioTrack player;
    private volatile AudioRecord recorder;
    private AudioManager audioManager;
    private MediaSession mediaSession;
    /**
     * transmitRequested means a press is pending or held, channelGranted means the server lease is
     * held, and transmitting keeps recordLoop running; stopTransmit clears all three together.
     */
    private volatile boolean transmitRequested;
    private volatile boolean channelGranted;
    private volatile String channelToken = "";
    private volatile boolean transmitting;
    /**
     * sequence and messageId are reset on each grant, so every press produces one message whose
     * chunks are numbered from 0.
     */
    private int sequence;
    private String messageId = "";
    private String workerId = "";
    private String apiBase = "";
    private String token = "";
    private String workerName = "Guardia";
    /**
     * Each flag is set with compareAndSet at the start of a poll and cleared in its finally block,
     * so a slow request makes later ticks skip instead of stacking requests.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    private final AtomicBoolean alertPolling = new AtomicBoolean();
    /**
     * Touched only from pollSchedule on the main looper.
     */
    private int alertTick;
    /**
     * Millisecond timestamp sent as "since"; pollChunks moves it forward and onStartCommand resets
     * it to 0.
     */
    private long pollCursor;
    private String alertCursor = "";
    /**
     * Ids of chunks already played, used to drop the overlap that pollChunks asks for on purpose;
     * synchronized because pool threads share it.
     */
    private final Set<String> receivedChunkIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Main-thread tick that hands the network work to the pool and reposts itself until stopRadio
     * removes its callbacks.
     */
    private final Runnable pollSchedule = new Runnable() {
        @Override
        public void run() {
            if (networkExecutor != null) {
                networkExecutor.execute(() -> pollChunks());
            }
            alertTick += 1;
            // Every 7th tick, so alerts are checked about every 7 × 350 = 2450 ms.
            if (alertTick >= 7) {
                alertTick = 0;
                if (networkExecutor != null) networkExecutor.execute(() -> pollAlerts());
            }
            // The tick runs every CHUNK_MS - 50 = 350 ms, a little faster than a chunk lasts.
            if (handler != null) handler.postDelayed(this, CHUNK_MS - 50);
        }
    };

    /**
     * Turns the flat, newest-first fragment list into messages keyed by messageId, in the order
     * each id is first seen, so the message with the newest fragment comes first and each
     * message's chunks stay newest-first; it returns "[]" if the stored text does not parse.
     */
    public static String historyJson(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        String raw = prefs.getString(HISTORY_KEY, "[]");
        try {
            JSONArray source = new JSONArray(raw);
            JSONArray grouped = new JSONArray();
            HashMap<String, Integer> index = new HashMap<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject chunk = source.optJSONObject(i);
                if (chunk == null) continue;
                String key = chunk.optString("messageId", "");
                // index maps a messageId to that message's slot in grouped; fragments without an
                // id share the "" key and form one message.
                int position = index.containsKey(key) ? index.get(key) : -1;
                JSONObject message;
                if (position < 0) {
                    message = new JSONObject();
                    message.put("messageId", key);
                    message.put("senderName", chunk.optString("senderName", "Guardia"));
                    message.put("createdAtMs", chunk.optLong("createdAtMs", 0));
                    // The file name is derived from the id, so it matches the file
                    // appendHistoryAudio wrote for the same message.
                    message.put("fileName", historyFileName(key));
                    message.put("chunks", new JSONArray());
                    grouped.put(message);
                    position = grouped.length() - 1;
                    index.put(key, position);
                } else {
                    message = grouped.optJSONObject(position);
                }
                message.optJSONArray("chunks").put(chunk);
            }
            return grouped.toString();
        } catch (Exception error) {
            return "[]";
        }
    }

    /**
     * messageIndex counts positions in the grouped list from historyJson, where 0 is the message
     * with the newest fragment; an index out of range or a parse failure does nothing.
     */
    public static void playHistory(Context context, int messageIndex) {
        try {
            JSONArray history = new JSONArray(historyJson(context));
            JSONObject message = history.optJSONObject(messageIndex);
            if (message != null) RadioPlaybackService.play(context.getApplicationContext(), message.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Static entry point for other components; it does nothing while no service instance is
     * running.
     */
    public static void setCurrentTransmit(boolean active) {
        RadioForegroundService service = instance;
        if (service != null) service.setTransmit(active);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request tears everything down and asks not to be restarted.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopRadio();
            return START_NOT_STICKY;
        }
        // With a null intent the values already in the fields are kept; otherwise each missing
        // extra becomes "".
        if (intent != null) {
            workerId = emptyIfNull(intent.getStringExtra(EXTRA_WORKER_ID));
            apiBase = emptyIfNull(intent.getStringExtra(EXTRA_API_BASE));
            token = emptyIfNull(intent.getStringExtra(EXTRA_TOKEN));
            workerName = emptyIfNull(intent.getStringExtra(EXTRA_WORKER_NAME));
        }
        if (workerName.isEmpty()) workerName = "Guardia";
        instance = this;
        // The connection settings are also written to PREFS under the extra names.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(EXTRA_WORKER_ID, workerId).putString(EXTRA_API_BASE, apiBase)
            .putString(EXTRA_TOKEN, token).putString(EXTRA_WORKER_NAME, workerName).apply();
        createChannel();
        // Uses the same notification id 1101 that updateNotification later reposts to.
        startForeground(1101, notification(false));
        initializeAudio();
        initializeMediaButtons();
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        // Restarting polls from the beginning with an empty dedupe set; removing pending callbacks
        // first keeps repeated start commands from running two timers at once.
        pollCursor = 0;
        receivedChunkIds.clear();
        handler.removeCallbacks(pollSchedule);
        handler.post(pollSchedule);
        return START_STICKY;
    }

    private String emptyIfNull(String candidate) { return candidate == null ? "" : candidate; }

    private void initializeAudio() {
        // Executors are created lazily and survive repeated start commands; stopRadio sets them to
        // null so the next start recreates them.
        if (networkExecutor == null) networkExecutor = Executors.newFixedThreadPool(3);
        if (recordExecutor == null) recordExecutor = Executors.newSingleThreadExecutor();
        if (player != null) return;
        int minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The playback buffer holds at least four chunks, 4 × 12800 = 51200 bytes, or the platform
        // minimum if that is larger.
        int buffer = Math.max(minimum, CHUNK_BYTES * 4);
        player = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(buffer).setTransferMode(AudioTrack.MODE_STREAM).build();
        // If the track did not initialize, player stays null and playBytes drops incoming audio.
        if (player.getState() == AudioTrack.STATE_INITIALIZED) player.play();
        else { try { player.release(); } catch (Exception ignored) {} player = null; }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Maps headset and play/pause keys to push-to-talk: key down starts transmitting and key up
     * stops it.
     */
    private void initializeMediaButtons() {
        if (mediaSession != null) return;
        mediaSession = new MediaSession(this, "RutaPro Seguridad Radio");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public boolean onMediaButtonEvent(Intent intent) {
                KeyEvent key = intent == null ? null : intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Auto-repeat events have a repeat count above 0 and are ignored, so holding the
                // button does not start transmission again.
                if (key != null && (key.getAction() == KeyEvent.ACTION_DOWN || key.getAction() == KeyEvent.ACTION_UP)
                    && key.getRepeatCount() == 0) {
                    int code = key.getKeyCode();
                    if (code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        if (key.getAction() == KeyEvent.ACTION_DOWN) startTransmit();
                        else if (key.getAction() == KeyEvent.ACTION_UP) stopTransmit();
                        return true;
                    }
                }
                return super.onMediaButtonEvent(intent);
            }
        });
        // The session reports itself as playing and supporting PLAY_PAUSE, which marks it as a
        // session that takes media button events.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY_PAUSE).setState(PlaybackState.STATE_PLAYING, 0, 1.0f).build());
        mediaSession.setActive(true);
    }

    public void setTransmit(boolean active) { if (active) startTransmit(); else stopTransmit(); }
    private void toggleTransmit() { setTransmit(!transmitting); }

    /**
     * Starts the asynchronous acquire; the first guard makes a second press while one is pending
     * or active a no-op.
     */
    private void startTransmit() {
        if (transmitting || transmitRequested) return;
        // Without microphone permission the press is ignored and no state is reported.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        transmitRequested = true;
        MainActivity.reportRadioChannelState("requesting", "");
        // Without the network pool no acquire can run, so the request is rolled back and reported
        // as an error.
        if (networkExecutor == null) { transmitRequested = false; MainActivity.reportRadioChannelState("error", ""); return; }
        networkExecutor.execute(this::acquireChannel);
    }

    /**
     * Can run on any thread: a button release, a 409 from postChunk, the race path in
     * acquireChannel, or stopRadio.
     */
    private void stopTransmit() {
        // The grant and token are copied before they are cleared so the release below still
        // carries the lease token that was held.
        boolean wasGranted = channelGranted;
        String wasToken = channelToken;
        transmitRequested = false;
        channelGranted = false;
        channelToken = "";
        transmitting = false;
        // Clearing recorder before stopping it ends the recordLoop condition as well as its
        // blocking read.
        AudioRecord oldRecorder = recorder;
        recorder = null;
        if (oldRecorder != null) {
            try { oldRecorder.stop(); } catch (Exception ignored) {}
            try { oldRecorder.release(); } catch (Exception ignored) {}
        }
        // The server lease is given back only when one was granted, on the network pool so the
        // caller does not block.
        if (wasGranted && networkExecutor != null) networkExecutor.execute(() -> releaseChannel(wasToken));
        updateNotification();
    }

    /**
     * Runs on the network pool. A null response from a failed request counts as a denial.
     */
    private void acquireChannel() {
        JSONObject response = requestChannel("acquire", "");
        boolean granted = response != null && response.optBoolean("granted", false);
        // The user let go while the request was in flight, so a lease that was granted anyway is
        // given back right away.
        if (!transmitRequested) {
            if (granted) releaseChannel(response.optString("channelToken", ""));
            return;
        }
        // Denied: the channel state is reported as busy, with the holder's name from the server or
        // a default name.
        if (!granted) {
            transmitRequested = false;
            MainActivity.reportRadioChannelState("busy", response != null ? response.optString("holderName", "Otro guardia") : "Otro guardia");
            return;
        }
        channelToken = response.optString("channelToken", "");
        channelGranted = true;
        transmitting = true;
        // A stop that came after the check above saw no grant and released nothing, so the
        // lease is given back here and recording does not start.
        if (!transmitRequested) { stopTransmit(); return; }
        // A fresh id per grant keeps the chunks of each press apart in the server and in history.
        messageId = "msg-" + UUID.randomUUID();
        sequence = 0;
        MainActivity.reportRadioChannelState("granted", "");
        updateNotification();
        // Recording runs on the single record thread so reads never block the network pool.
        if (recordExecutor != null) recordExecutor.execute(this::recordLoop);
    }

    private void releaseChannel(String token) {
        requestChannel("release", token == null ? "" : token);
        MainActivity.reportRadioChannelState("released", "");
    }

    /**
     * POSTs the action with a 6000 ms lease and returns the parsed reply, with the HTTP status
     * added as httpStatus; it returns null on any exception, including a reply that is not JSON.
     */
    private JSONObject requestChannel(String action, String channelToken) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("channelToken", channelToken == null ? "" : channelToken);
            body.put("leaseMs", 6000);
            connection = (HttpURLConnection) new URL(apiBase + "/api/security/radio/channel").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(1200);
            connection.setReadTimeout(1800);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream so a denial with a JSON body still
            // parses.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject result = stream == null ? new JSONObject() : new JSONObject(readAll(stream));
            result.put("httpStatus", status);
            return result;
        } catch (Exception error) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Captures the message id at start so every chunk of this press carries the same id even if a
     * later grant changes messageId.
     */
    private void recordLoop() {
        String activeMessage = messageId;
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The capture buffer is at least two chunks, 25600 bytes, or the platform minimum if
        // larger.
        int bufferSize = Math.max(minimum, CHUNK_BYTES * 2);
        AudioRecord activeRecorder = null;
        try {
            // VOICE_COMMUNICATION is tried first; if it throws or fails to initialize, a plain MIC
            // source is used instead.
            activeRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (activeRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("VOICE_COMMUNICATION no disponible");
            }
        } catch (Exception error) {
            if (activeRecorder != null) {
                try { activeRecorder.release(); } catch (Exception ignored) {}
            }
            activeRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        // If neither source initialized, the loop ends without recording, while the lease stays
        // held until stopTransmit.
        if (activeRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            try { activeRecorder.release(); } catch (Exception ignored) {}
            return;
        }
        // Publishing the recorder lets stopTransmit stop it from another thread.
        recorder = activeRecorder;
        try {
            activeRecorder.startRecording();
            byte[] buffer = new byte[CHUNK_BYTES];
            // The loop ends when transmitting drops or when recorder no longer points to this
            // instance.
            while (transmitting && recorder == activeRecorder) {
                int read = activeRecorder.read(buffer, 0, CHUNK_BYTES);
                // A short or failed read sends nothing; only the bytes actually read are copied,
                // so a final partial chunk keeps its real length.
                if (read <= 0) continue;
                byte[] audio = Arrays.copyOf(buffer, read);
                int currentSequence = sequence;
                sequence += 1;
                long createdAt = System.currentTimeMillis();
                // The current channelToken goes with each chunk; when the server replies 409,
                // postChunk ends the transmission.
                postChunk(audio, currentSequence, createdAt, activeMessage, channelToken);
                saveHistoryChunk(workerName, createdAt, audio, activeMessage, currentSequence);
            }
        } catch (Exception ignored) {
        } finally {
            // Clears the shared field only if it still points to this recorder, so a newer one is
            // not cleared.
            if (recorder == activeRecorder) recorder = null;
            try { activeRecorder.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Queues one upload per chunk on the three-thread pool; uploads can finish out of order, and
     * the sequence field carries the order.
     */
    private void postChunk(byte[] audio, int currentSequence, long createdAt, String activeMessage, String activeToken) {
        if (networkExecutor == null) return;
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("messageId", activeMessage);
                body.put("sequence", currentSequence);
                body.put("createdAtMs", createdAt);
                body.put("channelToken", activeToken == null ? "" : activeToken);
                body.put("durationMs", CHUNK_MS);
                body.put("audio", Base64.encodeToString(audio, Base64.NO_WRAP));
                connection = (HttpURLConnection) new URL(apiBase + "/api/security/radio/chunks")
                    .openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(1200);
                connection.setReadTimeout(1800);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // 409 means the server no longer honours this lease, so transmission stops with a
                // busy report; because channelGranted is cleared first, stopTransmit sends no
                // release.
                if (connection.getResponseCode() == 409) {
                    transmitRequested = false;
                    channelGranted = false;
                    MainActivity.reportRadioChannelState("busy", "Otro guardia");
                    stopTransmit();
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Fetches chunks newer than pollCursor, plays each new one in order and records it in history.
     */
    private void pollChunks() {
        // Skips the poll when no server or token is set, or while a previous poll still holds the
        // flag.
        if (apiBase.isEmpty() || token.isEmpty() || !polling.compareAndSet(false, true)) return;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiBase + "/api/security/radio/chunks?since=" + pollCursor).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(1200);
            connection.setReadTimeout(1800);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return;
            JSONObject response = new JSONObject(readAll(connection.getInputStream()));
            JSONArray chunks = response.optJSONArray("chunks");
            long maximum = pollCursor;
            if (chunks != null) {
                for (int index = 0; index < chunks.length(); index++) {
                    JSONObject chunk = chunks.optJSONObject(index);
                    if (chunk == null) continue;
                    long serverTime = chunk.optLong("createdAtMs", 0);
                    maximum = Math.max(maximum, serverTime);
                    String chunkId = chunk.optString("id", "");
                    // Without a server id the key becomes messageId:sequence, for example
                    // "msg-x:3", so overlapping polls still recognise repeats.
                    if (chunkId.isEmpty()) chunkId = chunk.optString("messageId", "") + ":" + chunk.optInt("sequence", 0);
                    // Chunks already played are skipped; an empty audio payload is skipped before
                    // its id is recorded.
                    if (!chunkId.isEmpty() && receivedChunkIds.contains(chunkId)) continue;
                    byte[] audio = Base64.decode(chunk.optString("audio", ""), Base64.DEFAULT);
                    if (audio.length == 0) continue;
                    if (!chunkId.isEmpty()) {
                        receivedChunkIds.add(chunkId);
                        // When the set grows past 1200 entries, one entry chosen by the set's
                        // iteration order is removed to keep the size bounded.
                        if (receivedChunkIds.size() > 1200) receivedChunkIds.remove(receivedChunkIds.iterator().next());
                    }
                    // playBytes blocks until the audio is queued; the poll flag stays set
                    // meanwhile, so playback also slows down polling.
                    playBytes(audio);
                    saveHistoryChunk(chunk.optString("senderName", "Guardia"), serverTime, audio,
                        chunk.optString("messageId", ""), chunk.optInt("sequence", 0));
                }
            }
            long serverNow = response.optLong("serverTimeMs", System.currentTimeMillis());
            // The cursor trails the newest chunk by 2000 ms so late arrivals are fetched again and
            // dropped through receivedChunkIds; for example, cursor 5000 and newest chunk 12000
            // give 10000, and it never moves back.
            long nextCursor = Math.max(0, maximum - 2000);
            pollCursor = Math.max(0, Math.max(pollCursor, nextCursor));
            // With no chunks, the cursor moves to 2000 ms before the server time, or before the
            // device clock if the reply omits serverTimeMs; for example, serverTimeMs 20000 gives
            // 18000.
            if (chunks == null || chunks.length() == 0) pollCursor = Math.max(0, serverNow - 2000);
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            polling.set(false);
        }
    }

    /**
     * Shows each returned alert as a notification and advances the cursor only when the reply
     * includes a serverTime value.
     */
    private void pollAlerts() {
        if (apiBase.isEmpty() || token.isEmpty() || !alertPolling.compareAndSet(false, true)) return;
        HttpURLConnection connection = null;
        try {
            // The first poll sends an empty "since" value; later polls URL-encode the cursor
            // string returned by the server.
            String encoded = alertCursor.isEmpty() ? "" : URLEncoder.encode(alertCursor, "UTF-8");
            connection = (HttpURLConnection) new URL(apiBase + "/api/security/alerts?since=" + encoded).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(1200);
            connection.setReadTimeout(1800);
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return;
            JSONObject response = new JSONObject(readAll(connection.getInputStream()));
            JSONArray alerts = response.optJSONArray("alerts");
            if (alerts != null) {
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject alert = alerts.optJSONObject(i);
                    if (alert != null) showNativeAlert(alert);
                }
            }
            String cursor = response.optString("serverTime", "");
            if (!cursor.isEmpty()) alertCursor = cursor;
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            alertPolling.set(false);
        }
    }

    private void showNativeAlert(JSONObject alert) {
        // hashCode % 100000 lies in -99999..99999, so the id falls in 2100..102099 and never
        // equals the radio notification id 1101; the same alert id replaces its own notification,
        // and a missing id gets a random one.
        int id = Math.abs(alert.optString("id", UUID.randomUUID().toString()).hashCode() % 100000) + 2100;
        String worker = alert.optString("workerName", "Guardia");
        String detail = alert.optString("detail", "Un compañero activó una alerta SOS.");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        createAlertChannel(manager);
        Notification.Builder builder = new Notification.Builder(this, "rutapro_security_alerts");
        builder.setContentTitle("SOS de " + worker)
            .setContentText(detail)
            .setStyle(new Notification.BigTextStyle().bigText(detail))
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_MAX)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_ALL);
        manager.notify(id, builder.build());
    }

    /**
     * Recreated on each alert; the high-importance channel uses the alarm sound and vibration.
     */
    private void createAlertChannel(NotificationManager manager) {
        NotificationChannel channel = new NotificationChannel("rutapro_security_alerts",
            "Alertas SOS de seguridad", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Avisos SOS de los compañeros de turno");
        channel.enableVibration(true);
        channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI,
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(channel);
    }

    /**
     * Joins all lines without their line breaks, which is enough for the JSON bodies parsed here.
     */
    private String readAll(InputStream input) throws Exception {
        StringBuilder buffer = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) buffer.append(line);
        }
        return buffer.toString();
    }

    /**
     * Holding audioLock keeps stopRadio from releasing the player during a write; if player is
     * null the audio is dropped.
     */
    private void playBytes(byte[] audio) {
        synchronized (audioLock) {
            if (player == null) return;
            try { player.write(audio, 0, audio.length, AudioTrack.WRITE_BLOCKING); }
            catch (Exception ignored) {}
        }
    }

    /**
     * Called from the record thread and from pool threads, so historyLock serializes this
     * read-modify-write of the stored list.
     */
    private void saveHistoryChunk(String sender, long createdAt, byte[] audio, String key, int index) {
        synchronized (historyLock) {
            try {
                SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                JSONArray current = new JSONArray(prefs.getString(HISTORY_KEY, "[]"));
                JSONArray updated = new JSONArray();
                JSONObject fragment = new JSONObject();
                fragment.put("senderName", sender);
                fragment.put("createdAtMs", createdAt);
                fragment.put("messageId", key);
                fragment.put("sequence", index);
                // Audio goes to the message's WAV file when that works; only when it fails is it
                // stored inline as Base64, which is the only form materializeHistoryFile reads.
                boolean persisted = appendHistoryAudio(key, index, audio);
                if (!persisted) fragment.put("audio", Base64.encodeToString(audio, Base64.NO_WRAP));
                updated.put(fragment);
                // The stored list never exceeds HISTORY_CHUNKS entries: the new fragment goes
                // first, followed by the first 119 stored ones, which are the newest.
                int end = Math.min(current.length(), HISTORY_CHUNKS - 1);
                for (int i = 0; i < end; i++) updated.put(current.optJSONObject(i));
                String encoded = updated.toString();
                // After saving, WAV files of messages that no longer have any fragment in the list
                // are deleted.
                prefs.edit().putString(HISTORY_KEY, encoded).apply();
                cleanupHistoryFiles(encoded);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become "_", so "a/b c" gives
     * "message-a_b_c.wav"; a null or empty id gives "message-legacy.wav".
     */
    static String historyFileName(String messageId) {
        String safe = messageId == null ? "" : messageId.replaceAll("[^a-zA-Z0-9._-]", "_");
        if (safe.isEmpty()) safe = "legacy";
        return "message-" + safe + ".wav";
    }

    /**
     * The history directory is private to the app and is created on first use.
     */
    static File historyFile(Context context, String messageId) {
        File directory = context.getDir(HISTORY_DIR, MODE_PRIVATE);
        if (!directory.exists()) directory.mkdirs();
        return new File(directory, historyFileName(messageId));
    }

    /**
     * Returns false for empty audio or a missing message id, so the caller keeps the audio inline
     * instead.
     */
    private boolean appendHistoryAudio(String messageId, int sequence, byte[] audio) {
        if (audio == null || audio.length == 0 || messageId == null || messageId.isEmpty()) return false;
        try {
            File file = historyFile(this, messageId);
            try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
                // A new or truncated file first gets a 44-byte header that declares no data.
                if (wav.length() < 44) {
                    wav.setLength(44);
                    writeWavHeader(wav, 0);
                }
                // Each chunk is written at a fixed offset derived from its sequence number.
                long offset = (long) Math.max(0, sequence) * CHUNK_BYTES + 44L;
                // An offset more than 120 chunks, 1,536,000 bytes, past the current end is refused
                // and the audio goes inline.
                if (offset > wav.length() + (long) HISTORY_CHUNKS * CHUNK_BYTES) return false;
                wav.seek(offset);
                wav.write(audio);
                // The header is rewritten after every chunk so the data size always matches the
                // file length minus the header.
                writeWavHeader(wav, Math.max(0, wav.length() - 44));
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the message's WAV file from inline Base64 fragments, packing them back to back in
     * sequence order; fragments without "audio" are skipped.
     */
    static File materializeHistoryFile(Context context, JSONObject message) throws Exception {
        File output = historyFile(context, message.optString("messageId", ""));
        JSONArray fragments = message.optJSONArray("chunks");
        if (fragments == null) return output;
        List<JSONObject> audibleChunks = new ArrayList<>();
        for (int index = 0; index < fragments.length(); index++) {
            JSONObject fragment = fragments.optJSONObject(index);
            if (fragment != null && fragment.has("audio")) audibleChunks.add(fragment);
        }
        audibleChunks.sort(Comparator.comparingInt(fragment -> fragment.optInt("sequence", 0)));
        // With no inline audio, the file written by appendHistoryAudio is returned unchanged, or a
        // path that may not exist yet.
        if (audibleChunks.isEmpty()) return output;
        try (RandomAccessFile wav = new RandomAccessFile(output, "rw")) {
            long dataBytes = 0;
            // Any existing content is cut back to the header size before the fragments are
            // written.
            wav.setLength(44);
            for (JSONObject fragment : audibleChunks) {
                byte[] audio = Base64.decode(fragment.optString("audio", ""), Base64.DEFAULT);
                wav.seek(44L + dataBytes);
                wav.write(audio);
                dataBytes += audio.length;
            }
            writeWavHeader(wav, dataBytes);
        }
        return output;
    }

    /**
     * Writes a standard 44-byte PCM header matching the capture format: mono, 16000 Hz, 32000
     * bytes/s, 2-byte frames, 16 bits.
     */
    private static void writeWavHeader(RandomAccessFile wav, long dataBytes) throws IOException {
        byte[] header = new byte[44];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        System.arraycopy("WAVE".getBytes(StandardCharsets.US_ASCII), 0, header, 8, 4);
        System.arraycopy("fmt ".getBytes(StandardCharsets.US_ASCII), 0, header, 12, 4);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, header, 36, 4);
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        putLittleEndian(header, 4, 36 + dataBytes, 4);
        putLittleEndian(header, 16, 16, 4);
        putLittleEndian(header, 20, 1, 2);
        putLittleEndian(header, 22, 1, 2);
        putLittleEndian(header, 24, SAMPLE_RATE, 4);
        putLittleEndian(header, 28, SAMPLE_RATE * 2, 4);
        putLittleEndian(header, 32, 2, 2);
        putLittleEndian(header, 34, 16, 2);
        putLittleEndian(header, 40, dataBytes, 4);
        wav.seek(0);
        wav.write(header);
    }

    /**
     * Writes the low bytes of value first; for example, 16000 = 0x3E80 over 4 bytes gives 0x80,
     * 0x3E, 0x00, 0x00.
     */
    private static void putLittleEndian(byte[] destination, int offset, long value, int bytes) {
        for (int i = 0; i < bytes; i++) destination[offset + i] = (byte) ((value >> (8 * i)) & 0xff);
    }

    /**
     * Keeps only files whose name matches a messageId still in the stored list and deletes every
     * other file in the directory.
     */
    private void cleanupHistoryFiles(String historyJson) {
        try {
            HashSet<String> referenced = new HashSet<>();
            JSONArray history = new JSONArray(historyJson);
            for (int i = 0; i < history.length(); i++) {
                JSONObject item = history.optJSONObject(i);
                if (item != null) referenced.add(historyFileName(item.optString("messageId", "")));
            }
            File directory = getDir(HISTORY_DIR, MODE_PRIVATE);
            File[] files = directory.listFiles();
            if (files == null) return;
            for (File file : files) {
                if (file.isFile() && !referenced.contains(file.getName())) file.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Ongoing notification used both for startForeground and for later updates.
     */
    private Notification notification(boolean isTransmitting) {
        return new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("RutaPro Seguridad · Radio")
            .setContentText(isTransmitting ? "Transmitiendo · mantén presionado para hablar" : "Radio activa · recibirá comunicaciones del turno")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build();
    }

    /**
     * Low importance keeps the persistent radio notification silent.
     */
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Radio de seguridad", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Comunicación push-to-talk del turno");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Once stopRadio has cleared instance the service has ended, so nothing is posted again.
        if (manager != null && instance == this) manager.notify(1101, notification(transmitting));
    }

    /**
     * Reached from ACTION_STOP and from onDestroy. Stopping the transmission comes first so a held
     * lease is queued for release while the pool still exists.
     */
    private void stopRadio() {
        stopTransmit();
        // Removing all callbacks stops pollSchedule, so no new polls are queued.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        // The player is released under audioLock so a blocking write in playBytes finishes first.
        synchronized (audioLock) {
            if (player != null) {
                try { player.stop(); } catch (Exception ignored) {}
                player.release();
                player = null;
            }
        }
        // shutdownNow interrupts running work; the fields are set to null so initializeAudio
        // creates new executors on the next start.
        if (networkExecutor != null) {
            networkExecutor.shutdownNow();
            networkExecutor = null;
        }
        if (recordExecutor != null) {
            recordExecutor.shutdownNow();
            recordExecutor = null;
        }
        if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
        // Clearing instance makes setCurrentTransmit a no-op and stops updateNotification from
        // posting again.
        instance = null;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Also reached after ACTION_STOP. Fields already set to null are skipped on the second
        // run, and updateNotification posts nothing then.
        stopRadio();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
