/*
 * Builds the radio's control screen in code: four fields prefilled from the service's preferences,
 * buttons that send start and stop intents to RadioForegroundService, a hold-to-talk button that
 * flips its transmit flag, a channel state line and a tappable history list. The service reports
 * channel states through the static reportRadioChannelState, which reaches the screen only while
 * it is resumed, because onResume and onPause set and clear the shared visible reference. Each
 * state change and each resume rebuilds the history list from RadioForegroundService.historyJson,
 * and a tapped row hands its index back to playHistory.
 */
package cl.daltato.worker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The resumed instance, or null. It is volatile because reports arrive on the service's
     * threads and must see the value last set on the main thread.
     */
    private static volatile MainActivity visible;

    private EditText apiBaseField;
    private EditText tokenField;
    private EditText workerIdField;
    private EditText workerNameField;
    private TextView stateText;
    private LinearLayout historyList;

    /**
     * Called by the radio service from any thread. Shown only while the screen is showing.
     */
    public static void reportRadioChannelState(String state, String holderName) {
        // Read once into a local so the null check and the posted call use the same instance, even
        // if onPause clears the field meanwhile.
        MainActivity activity = visible;
        if (activity != null) activity.runOnUiThread(() -> activity.showState(state, holderName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences use the same keys as the intent extras, so values saved at the last
        // start reappear here.
        SharedPreferences prefs = getSharedPreferences(RadioForegroundService.PREFS, MODE_PRIVATE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        apiBaseField = field(layout, "URL base de la API", prefs.getString(RadioForegroundService.EXTRA_API_BASE, ""));
        tokenField = field(layout, "Token", prefs.getString(RadioForegroundService.EXTRA_TOKEN, ""));
        workerIdField = field(layout, "ID del guardia", prefs.getString(RadioForegroundService.EXTRA_WORKER_ID, ""));
        workerNameField = field(layout, "Nombre", prefs.getString(RadioForegroundService.EXTRA_WORKER_NAME, ""));
        // The typed values go to the service as extras on every start, not only on the first.
        button(layout, "Iniciar radio").setOnClickListener(view -> startForegroundService(
            new Intent(this, RadioForegroundService.class).setAction(RadioForegroundService.ACTION_START)
                .putExtra(RadioForegroundService.EXTRA_API_BASE, apiBaseField.getText().toString())
                .putExtra(RadioForegroundService.EXTRA_TOKEN, tokenField.getText().toString())
                .putExtra(RadioForegroundService.EXTRA_WORKER_ID, workerIdField.getText().toString())
                .putExtra(RadioForegroundService.EXTRA_WORKER_NAME, workerNameField.getText().toString())));
        // Stop is sent with startService and ACTION_STOP, so the service handles its own shutdown.
        button(layout, "Detener radio").setOnClickListener(view -> startService(
            new Intent(this, RadioForegroundService.class).setAction(RadioForegroundService.ACTION_STOP)));
        // Held to talk: touch down starts, lifting or cancelling the touch stops.
        button(layout, "Mantén presionado para hablar").setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) RadioForegroundService.setCurrentTransmit(true);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                RadioForegroundService.setCurrentTransmit(false);
            }
            // Returning false still lets the button run its own touch handling, such as its
            // pressed look.
            return false;
        });
        stateText = new TextView(this);
        stateText.setText("Canal libre");
        layout.addView(stateText);
        button(layout, "Actualizar historial").setOnClickListener(view -> loadHistory());
        historyList = new LinearLayout(this);
        historyList.setOrientation(LinearLayout.VERTICAL);
        layout.addView(historyList);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        // Without the microphone the service's startTransmit does nothing.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request result is not handled here. The permission is checked again when the
            // service tries to record.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = this;
        loadHistory();
    }

    @Override
    protected void onPause() {
        // Clears the field only if it still points here, so a newer instance that resumed before
        // this one paused keeps receiving reports.
        if (visible == this) visible = null;
        super.onPause();
    }

    private EditText field(LinearLayout layout, String hint, String text) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(text);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    private Button button(LinearLayout layout, String text) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button);
        return button;
    }

    private void showState(String state, String holderName) {
        if ("requesting".equals(state)) stateText.setText("Solicitando canal…");
        else if ("granted".equals(state)) stateText.setText("Canal concedido · hablando");
        else if ("busy".equals(state)) stateText.setText("Canal ocupado por " + holderName);
        else if ("released".equals(state)) stateText.setText("Canal liberado");
        else stateText.setText("Error de radio");
        // A state change may have started or finished a message, so the list is rebuilt.
        loadHistory();
    }

    /**
     * One row per message of historyJson, newest first; a tap replays that message.
     */
    private void loadHistory() {
        // Cleared first so repeated calls replace the rows instead of adding duplicates.
        historyList.removeAllViews();
        SimpleDateFormat format = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault());
        try {
            JSONArray history = new JSONArray(RadioForegroundService.historyJson(this));
            for (int i = 0; i < history.length(); i++) {
                JSONObject message = history.getJSONObject(i);
                // A copy made on each pass, because the click lambda needs an effectively final
                // index.
                int index = i;
                TextView row = new TextView(this);
                row.setText(message.optString("senderName", "Guardia") + " · "
                    + format.format(new Date(message.optLong("createdAtMs", 0))));
                row.setPadding(0, 16, 0, 16);
                row.setOnClickListener(view -> RadioForegroundService.playHistory(this, index));
                historyList.addView(row);
            }
        } catch (Exception ignored) {}
    }
}
