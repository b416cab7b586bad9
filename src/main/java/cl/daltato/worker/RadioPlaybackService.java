/*
 * Plays one history message as a started service. play passes the message JSON as an extra, and
 * onStartCommand asks RadioForegroundService.materializeHistoryFile for the message's WAV file and
 * plays it with a MediaPlayer. The player is released when playback completes, fails, is replaced
 * by a newer play or the service is destroyed.
 */
package cl.daltato.worker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Replays one history message, as grouped by RadioForegroundService.historyJson, from its WAV file.
 */
public class RadioPlaybackService extends Service {
    static final String EXTRA_MESSAGE = "radio_history_message";
    private MediaPlayer player;

    static void play(Context context, String messageJson) {
        context.startService(new Intent(context, RadioPlaybackService.class).putExtra(EXTRA_MESSAGE, messageJson));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new play stops the one before. Errors are swallowed, as playHistory swallows them.
        releasePlayer();
        try {
            JSONObject message = new JSONObject(intent.getStringExtra(EXTRA_MESSAGE));
            player = new MediaPlayer();
            player.setDataSource(RadioForegroundService.materializeHistoryFile(this, message).getPath());
            // On completion the service also stops itself, so it does not stay running between
            // replays.
            player.setOnCompletionListener(done -> { releasePlayer(); stopSelf(); });
            // prepare is synchronous, so playback has started by the time onStartCommand returns.
            player.prepare();
            player.start();
        } catch (Exception ignored) {
            releasePlayer();
            stopSelf();
        }
        // Not sticky: if the process is killed, the service is not restarted to resume a replay.
        return START_NOT_STICKY;
    }

    private void releasePlayer() {
        if (player == null) return;
        // stop throws when the player never got past setup. That is ignored so that release still
        // runs.
        try { player.stop(); } catch (Exception ignored) {}
        player.release();
        player = null;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
