/*
 * Shows a single text view, registers itself as a message listener of AVL_Service and then starts
 * that service. While the activity is resumed, it redraws the service's static readings once a
 * second. Each reported message is appended to a log file, and the latest one is shown under the
 * readings.
 */
package ralleren.ncs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * The app's launcher activity: starts AVL_Service, which runs the OBD-II soft meter, shows the
 * meter's readings and the messages the app's parts report.
 */
public class TaxiPlexer extends Activity implements IMessageListener {
    private static final String TAG = "TaxiPlexer";
    private static final long REFRESH_DELAY = 1000;

    /**
     * Set in onCreate; until then WriteinLogFile writes nothing.
     */
    private static File logDir;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            showReadings();
            // Reposts itself, so the one post from onResume keeps the refresh going until onPause
            // removes it.
            handler.postDelayed(this, REFRESH_DELAY);
        }
    };
    private TextView readings;
    private String lastMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDir = getFilesDir();
        readings = new TextView(this);
        readings.setTextSize(22);
        readings.setPadding(32, 32, 32, 32);
        setContentView(readings);
        // Registered before the service starts, so the service's first report, such as no paired
        // adapter, reaches this activity.
        AVL_Service.msg_listeners.put(TAG, this);
        startService(new Intent(this, AVL_Service.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AVL_Service.msg_listeners.remove(TAG);
        super.onDestroy();
    }

    @Override
    public void exception(String message) {
        // The log line is written on the calling thread; only the view update moves to the UI
        // thread.
        WriteinLogFile(TAG, "\n" + AVL_Service.get_HHMMSSsss() + "\t" + message);
        runOnUiThread(() -> {
            lastMessage = message;
            showReadings();
        });
    }

    private void showReadings() {
        // Speed shows as whole km/h, trip with two decimals, and odometer with one decimal
        // followed by the service's unit string. The last line is the latest message, empty until
        // one arrives.
        readings.setText(String.format(Locale.US,
                "OBD-II: %s\nECU: %s\nSpeed: %.0f km/h\nTrip: %.2f m\nOdometer: %.1f %s\n\n%s",
                AVL_Service.obdConnected ? "connected" : "not connected",
                AVL_Service.elmConnected ? "connected" : "not connected",
                AVL_Service.speed, AVL_Service.tripDistance,
                AVL_Service.odometer, AVL_Service.SDUnitOfDistance, lastMessage));
    }

    /** Appends the text to the tag's log file, TAG.log in the app's files directory. */
    public static synchronized void WriteinLogFile(String tag, String text) {
        if (logDir == null) {
            return;
        }
        // The true flag opens the file for appending, so each call adds to earlier lines;
        // try-with-resources closes the writer even when the write fails.
        try (FileWriter writer = new FileWriter(new File(logDir, tag + ".log"), true)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + tag + ".log", e);
        }
    }
}
