/*
 * Runs as a sticky started service that picks a bonded Bluetooth device whose name contains OBD
 * and hands it to an OBDII_Bluetooth with the distance unit. The service is also that meter's
 * callback, and it copies the connection flags and readings into volatile static fields that the
 * activity polls. startOBD creates every meter and cancels the previous one first. It runs from
 * the first start command, from a bond broadcast for the chosen device, and five seconds after a
 * lost link.
 */
package ralleren.ncs;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ralleren.ncs.softmeter.OBDII_Bluetooth;

/**
 * Runs the OBD-II soft meter: hands OBDII_Bluetooth the bonded OBD-II adapter and the distance
 * unit, keeps its latest readings and connects again when the link is lost or the adapter is
 * paired again.
 */
public class AVL_Service extends Service implements OBDII_Bluetooth.OBDEventsCallback {
    /**
     * Delay in milliseconds before a reconnect attempt after the link drops.
     */
    private static final long RECONNECT_DELAY = 5000;

    /**
     * Keyed by the caller's tag, so a second put under the same key replaces the first listener.
     */
    public static final Map<String, IMessageListener> msg_listeners = new ConcurrentHashMap<>();
    /** "KM", or miles for anything else. */
    public static String SDUnitOfDistance = "Miles";

    // The soft meter's latest readings
    public static volatile boolean obdConnected;
    public static volatile boolean elmConnected;
    public static volatile double speed;
    public static volatile double tripDistance;
    public static volatile double odometer;

    /**
     * Bound to the main looper, so reconnect attempts run on the thread of the service's lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reconnect = this::startOBD;
    private BluetoothDevice adapter;
    private OBDII_Bluetooth obd;

    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only a completed bond for the device already chosen restarts the meter; until a
            // device has been picked, these broadcasts are ignored.
            if (adapter != null && device != null && adapter.getAddress().equals(device.getAddress())
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                startOBD();
            }
        }
    };

    /**
     * Clock time with milliseconds, such as 14:05:09.042, which stamps each log line.
     */
    public static String get_HHMMSSsss() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Once a meter exists, a repeated start command does nothing, so starting the service
        // again doesn't reconnect.
        if (obd == null) {
            startOBD();
        }
        return START_STICKY;
    }

    private void startOBD() {
        // Drops any pending retry, so a reconnect queued before this call can't start a second
        // meter.
        handler.removeCallbacks(reconnect);
        if (adapter == null) {
            // If several bonded devices match, the last one in iteration order wins, and it is
            // kept for every later reconnect.
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                String name = device.getName();
                if (name != null && name.toUpperCase(Locale.US).contains("OBD")) {
                    adapter = device;
                }
            }
            // With no match, every listener is told and nothing starts; no retry is posted, so the
            // next attempt waits for a start command or a bond broadcast.
            if (adapter == null) {
                for (IMessageListener listener : msg_listeners.values()) {
                    listener.exception("No OBD-II adapter is paired");
                }
                return;
            }
        }
        // Cancels the old meter before replacing it, so only one meter uses the device at a time.
        if (obd != null) {
            obd.cancel();
        }
        obd = new OBDII_Bluetooth(this, adapter, SDUnitOfDistance);
        obd.setBluetoothConnectionCallback(this);
        obd.start();
    }

    @Override
    public void onOdometerReading(double metricDistance) {
        odometer = metricDistance;
    }

    @Override
    public void onDistanceTravelled(double distanceTravelled, double currentSpeed, double totalDistanceTravelled) {
        speed = currentSpeed;
        tripDistance = totalDistanceTravelled;
    }

    @Override
    public void onConnectionStatusChange(boolean status, boolean isELMConnected, BluetoothDevice device) {
        obdConnected = status;
        elmConnected = isELMConnected;
        // Any drop schedules a retry, and removing first keeps at most one retry pending however
        // many drops arrive.
        if (!status) {
            handler.removeCallbacks(reconnect);
            handler.postDelayed(reconnect, RECONNECT_DELAY);
        }
    }

    @Override
    public void onDestroy() {
        // Retries and bond broadcasts stop before the meter is cancelled, so neither can start a
        // new meter afterwards.
        handler.removeCallbacks(reconnect);
        unregisterReceiver(bondReceiver);
        if (obd != null) {
            obd.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
