/*
 * Runs one Bluetooth session with an OBD-II adapter on its own thread and turns the vehicle speeds
 * it reports into travelled distance for the OBDEventsCallback. run() connects over RFCOMM, sends
 * the adapter setup commands, and probes for a speed read that works: AUTO protocol first, then
 * each explicit CAN variant, then a UDS read. It then polls the adapter through Runnables posted
 * on a main-looper Handler, while start_receiver() reads replies on this thread. Each reply
 * schedules the next speed poll, and a watchdog calls cancel() when no reply arrives within
 * IDLE_TIMEOUT. The calibration factor, distance unit and connection flags are static, so every
 * instance shares them; calFactor is also persisted in SharedPreferences.
 */
package ralleren.ncs.softmeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.AdaptiveTimingCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.DLCCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.EchoOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.HeadersOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LineFeedOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LoadDefaultsCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.ObdRawCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.ObdResetCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.SelectProtocolCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.TimeoutCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;
import ralleren.ncs.softmeter.obd.exceptions.ResponseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import static ralleren.ncs.TaxiPlexer.WriteinLogFile;

/**
 * Each instance runs one session in run(). cancel(), called from this thread or from the
 * main-thread watchdog, ends it by clearing isReceive, closing the socket and interrupting the
 * thread.
 */
public class OBDII_Bluetooth extends Thread {
    private static final String TAG_OBD = "OBD";

    private BluetoothDevice mmDevice = null;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private BluetoothSocket mmSocket;
    /**
     * Loop condition of start_receiver(). It is cleared by cancel() and by failed connect or setup
     * steps.
     */
    private boolean isReceive = true;
    /**
     * Static, so the flag is shared by every instance. It becomes true on a connected socket or
     * any non-empty reply line.
     */
    private static boolean isConnectionAlive;
    /**
     * True once a speed or odometer reply has been parsed. It is dropped on UNABLETOCONNECT,
     * CANERROR, some NODATA replies and in cancel().
     */
    private static boolean isConnectedToELM;

    /**
     * Holds the last non-hex reply that was written to the log, so that repeated identical status
     * replies are logged only once.
     */
    private String lastLoggedMsg    = "";
    /**
     * Last string written by sendMessage(). NODATA handling checks it, and
     * retryWithExplicitCanProtocol() re-sends it.
     */
    private String lastCommand      = "0131";

    /**
     * Previous speed in km/h. handleSpeedReading() uses it to average a falling speed.
     */
    private double metricSpeed      = 0; //km/h

    // Maximum gap without OBD responses / speed readings before the link is treated as idle
    private final long IDLE_TIMEOUT         = 7000;

    /**
     * Start of the current distance integration interval.
     */
    private long lastSpeedTime      = 0;     //millisecond
    /**
     * Updated by every non-empty reply line and read by the watchdog.
     */
    private long lastOBDResponseTime= 0;     //millisecond

    /**
     * Total calibrated metres for this session, reported as the running total with each reading.
     */
    private double metricDistance   = 0; //metres

    /**
     * Delay for both the next speed poll and the next watchdog check. Any hex reply resets it to
     * 1000, and STOPPED replies raise it.
     */
    private int commandDelay        = 1000; //millisecond

    /**
     * Stays null until connect() obtains a socket.
     */
    private String address;

    /**
     * Created only when connect() succeeds, and read only by start_receiver().
     */
    BufferedReader bufferedReader;

    // Failed connection attempts; the device is unpaired after the second one
    private static int countForUnpair = 0;

    // Explicit CAN protocol variants tried when AUTO negotiation does not reach the ECU
    private static final ObdProtocols[] CAN_PROTOCOLS_TO_TRY = {
        ObdProtocols.ISO_15765_4_CAN,
        ObdProtocols.ISO_15765_4_CAN_C,
        ObdProtocols.ISO_15765_4_CAN_B,
        ObdProtocols.ISO_15765_4_CAN_D
    };

    /**
     * Index of the next CAN variant that retryWithExplicitCanProtocol() will try. Any parsed speed
     * or odometer reply resets it to 0, so later failures start again with the first variant.
     */
    private int canProtocolRetryIndex           = 0;
    /**
     * Set by initializeOBD() when no variant answered the Mode 01 probe. Once set,
     * retryWithExplicitCanProtocol() does nothing.
     */
    private boolean protocolNegotiationExhausted = false;

    // Set by retryWithExplicitCanProtocol() after it posts its own follow-up command;
    // the next scheduleNextSpeedPoll() consumes it and skips one automatic poll.
    private boolean suppressNextAutoReschedule  = false;

    // True when the ECU answered the UDS speed read (22 F4 0D) instead of Mode 01 PID 0D
    private boolean useUdsMode                  = false;

    /**
     * Created in run(). They stay null until then, which is why cancel() and
     * scheduleNextSpeedPoll() check them.
     */
    private Runnable speedCommandRunnable;
    private Runnable odometerCommandRunnable;
    private Runnable watchdogRunnable;   //cancels the connection when the OBD stops responding

    /**
     * Static and shared. The constructor loads it from preferences, and setCalFactor() replaces
     * it.
     */
    private static float calFactor;
    private static boolean isCalibrationMode = false;
    /**
     * Static, so the value passed to the most recent constructor applies to every instance.
     */
    private static String distanceUnit = "Miles";

    private static final String PREFS_OBD = "OBDPrefs";
    protected static SharedPreferences prefs;

    // Shared list; cleared by stopCalibration().
    public static ArrayList<Double> calFactors = new ArrayList<>();

    /**
     * Created in run() on the main looper, so all posted polls and watchdog checks run on the main
     * thread.
     */
    private static Handler messageHandler;

    /**
     * Every method is called from the receiver thread, the connect path or the main-thread
     * watchdog path, depending on the event.
     */
    public interface OBDEventsCallback {
        public void onOdometerReading(double metricDistance);
        public void onDistanceTravelled(double distanceTravelled, double currentSpeed, double totalDistanceTravelled);
        public void onConnectionStatusChange(boolean status, boolean isELMConnected, BluetoothDevice device);
    }

    /**
     * Called without a null check in connect(), start_receiver() and sendMessage(), so it has to
     * be set before start().
     */
    private OBDEventsCallback bt_callback;

    public void setBluetoothConnectionCallback(OBDEventsCallback pCallback) {
        this.bt_callback = pCallback;
    }

    /**
     * Overwrites the static distance unit for all instances and reloads calFactor from the shared
     * preference file.
     */
    public OBDII_Bluetooth(Context context, BluetoothDevice device, String unit) {
        this.setName("OBD_Bluetooth");
        mmDevice                = device;
        distanceUnit            = unit;

        prefs   = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
        // The default is the current static value, so without a stored entry the in-memory factor
        // is kept (0 on first load).
        calFactor   = prefs.getFloat("CalFactor", calFactor);
    }

    /**
     * Leaves calibration mode and empties the shared calFactors list.
     */
    protected static void stopCalibration() {
        isCalibrationMode = false;
        calFactors.clear();
    }

    protected static void enterCalibrationMode() {
        isCalibrationMode = true;
    }

    public static String getDistanceUnit() {
        return distanceUnit;
    }

    /**
     * In calibration mode the factor changes only in memory. Outside it, the factor is also
     * committed to preferences.
     */
    public static void setCalFactor(Context context, float factor) {
        calFactor = factor;

        // store cal Factor
        if(!isCalibrationMode) {
            // prefs is still null if no instance has been constructed yet.
            if(prefs == null)
                prefs = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);

            // commit() writes synchronously before returning.
            prefs.edit().putFloat("CalFactor", calFactor).commit();
        }
    }

    public static boolean isCalibrationModeActive() {
        return isCalibrationMode;
    }

    public boolean isConnectionAlive() {
        return isConnectionAlive;
    }

    public static boolean isConnectedToELM() {
        return isConnectedToELM;
    }

    public static float getCalFactor() {
        return calFactor;
    }

    public void connect() {
        // Bluetooth discovery can interfere with connection
        try {
            // A failure here is reported to the message listeners, and the connection attempt
            // still goes ahead.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        } catch (Exception e) {
            for (IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
                msg_listener.exception("[exception in OBD_bluetooth][connect][" + e.getMessage() + "]");
            }
        }

        try {
            // Synchronize so multiple connections to the bluetooth adapter dont take place
            synchronized (currentThread()) {
                try {
                    // Handle pairing
                    if (mmDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        // An unbonded device only gets a bonding request. With no socket, run()
                        // skips setup and the thread ends.
                        WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tPairing initiated...");
                        mmDevice.createBond();
                        return;
                    }

                    // Close any previous socket
                    if (mmSocket != null) {
                        mmSocket.close();
                        mmSocket = null;
                    }

                    // Attempt socket connection
                    try {
                        // Most OBD Bluetooth devices work with UUID ( might have to use
                        // createInsecureRfcommSocketToServiceRecord() )
                        mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        // connect() blocks until the link is up or throws, and a throw falls
                        // through to the reflective fallback on channel 1.
                        mmSocket.connect();
                    } catch (Exception e) {
                        // Attempt to connect to the device using an alternate (undocumented) method
                        WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\tConnect Error: " + e.getMessage() + "\tCause: " + e.getCause());

                        // If the reflective lookup or invoke fails, that exception reaches the
                        // outer catch. If the fallback connect throws an IOException, it reaches
                        // the inner IOException handler.
                        Method method = mmDevice.getClass().getMethod("createRfcommSocket",
                                                                      int.class);
                        mmSocket = (BluetoothSocket)method.invoke(mmDevice, 1);
                        mmSocket.connect();
                    }

                    // Make sure connection didn't timeout
                    if (mmSocket == null) {
                        isConnectionAlive = false;
                        // Static counter of failed attempts across instances. The second
                        // consecutive failure removes the bond and restarts the count, and a
                        // success resets it to 0.
                        countForUnpair++;
                        if(countForUnpair >= 2) {
                            countForUnpair = 0;
                            unpairDevice( mmDevice );
                        }
                        bt_callback.onConnectionStatusChange( false, false, mmDevice);
                        return;
                    } else {
                        // reset counter
                        countForUnpair = 0;
                    }

                    // Assign the socket's InputStream and OutputStream
                    mmInStream = mmSocket.getInputStream();
                    mmOutStream = mmSocket.getOutputStream();
                    address = this.mmDevice.getAddress();
                    // Setting isReceive here lets run() go on to setup and start_receiver().
                    isConnectionAlive = true;
                    isReceive = true;

                    // readLine() treats carriage returns as line ends, and start_receiver() strips
                    // the adapter's '>' prompt from the start of a line.
                    bufferedReader = new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // Same failure handling as a missing socket, except that isReceive is also
                    // cleared so run() does not continue.
                    e.printStackTrace();
                    countForUnpair++;
                    if( countForUnpair >= 2 ){
                        countForUnpair = 0;
                        unpairDevice( mmDevice );
                    }
                    isConnectionAlive       = false;
                    isReceive               = false;
                    bt_callback.onConnectionStatusChange( false, false, mmDevice);
                    WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\tIOError: " + e.getMessage() + "\tCause: " + e.getCause());
                }

                // Synchronized block must yield to another thread
                Thread.sleep(100L);
            }
        } catch (Exception e) {
            // Catches reflection failures and an interrupt during the sleep. Both are reported as
            // a disconnection.
            e.printStackTrace();
            isConnectionAlive       = false;
            isReceive               = false;
            bt_callback.onConnectionStatusChange( false, false, mmDevice);
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\tException: " + e.getMessage() + "\n\tCause: " + e.getCause());
        }
    }

    /**
     * Sends the ELM327 setup commands, then probes vehicle speed with AUTO protocol,
     * each explicit CAN variant and finally the UDS speed read.
     */
    private void initializeOBD() {
        try {
            // Setup runs before start_receiver() exists, so these commands read their replies
            // straight from mmInStream without competing with the BufferedReader. Each result is
            // logged, then the code pauses 100 ms.
            ObdCommand resetCmd = new ObdResetCommand();
            resetCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + resetCmd.getName() + " -- " + resetCmd.getFormattedResult());
            Thread.sleep(100L);

            ObdCommand defaultsCmd = new LoadDefaultsCommand();
            defaultsCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + defaultsCmd.getName() + " -- " + defaultsCmd.getFormattedResult());
            Thread.sleep(100L);

            ObdCommand echoCmd = new EchoOffCommand();
            echoCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + echoCmd.getName() + " -- " + echoCmd.getFormattedResult());
            Thread.sleep(100L);

            ObdCommand dlcCmd = new DLCCommand( false );
            dlcCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + dlcCmd.getName() + " -- " + dlcCmd.getFormattedResult());
            Thread.sleep(100L);

            ObdCommand lineFeedCmd = new LineFeedOffCommand();
            lineFeedCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + lineFeedCmd.getName() + " -- " + lineFeedCmd.getFormattedResult());
            Thread.sleep(100L);

            ObdCommand timingCmd = new AdaptiveTimingCommand( 1 );
            timingCmd.run( mmInStream, mmOutStream );
            WriteinLogFile( TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + timingCmd.getName() + " -- " + timingCmd.getFormattedResult() );
            Thread.sleep(100L);

            ObdCommand timeoutCmd = new TimeoutCommand( 99 );
            timeoutCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + timeoutCmd.getName() + " -- " + timeoutCmd.getFormattedResult());
            Thread.sleep(100L);

            // AUTO is tried first, and the explicit variants only if the speed probe under AUTO
            // fails.
            ObdCommand autoProtCmd = new SelectProtocolCommand( ObdProtocols.AUTO);
            autoProtCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + autoProtCmd.getName() + " -- " + autoProtCmd.getFormattedResult());
            Thread.sleep(100L);

            // Returning here leaves useUdsMode false and protocolNegotiationExhausted false, so
            // runtime CAN retries stay enabled.
            if (probeVehicleSpeed()) {
                return;
            }

            for (ObdProtocols protocol : CAN_PROTOCOLS_TO_TRY) {
                SelectProtocolCommand sp = new SelectProtocolCommand(protocol);
                sp.run(mmInStream, mmOutStream);
                WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + sp.getName() + " -- " + sp.getFormattedResult());
                Thread.sleep(100L);

                if (probeVehicleSpeed()) {
                    return;
                }
            }

            // Set before the UDS pass, so runtime CAN retries stay disabled even if a UDS probe
            // then succeeds.
            protocolNegotiationExhausted = true;
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tAll CAN protocol variants failed to reach ECU");

            ObdCommand headersCmd = new HeadersOffCommand();
            headersCmd.run( mmInStream, mmOutStream );
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + headersCmd.getName() + " -- " + headersCmd.getFormattedResult());
            Thread.sleep(100L);

            // Second pass over the same four variants using the UDS read. If none matches, the
            // method returns with useUdsMode false and polling uses Mode 01.
            for (ObdProtocols protocol : CAN_PROTOCOLS_TO_TRY) {
                SelectProtocolCommand sp = new SelectProtocolCommand(protocol);
                sp.run(mmInStream, mmOutStream);
                WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + sp.getName() + " -- " + sp.getFormattedResult());
                Thread.sleep(100L);

                if (probeUdsSpeed()) {
                    useUdsMode = true;
                    return;
                }
            }
        } catch( IOException e ) {
            // Clearing isReceive makes start_receiver() skip its loop and go straight to cancel().
            e.printStackTrace();
            isConnectionAlive = false;
            isReceive = false;
            bt_callback.onConnectionStatusChange(false, false, mmDevice);
            WriteinLogFile(TAG_OBD, "IOException : " + e);
        } catch( Exception e ) {
            // Other failures are only reported. The flags keep their values, and run() continues
            // into polling.
            LogExceptionMSG( "[exception in OBD_Bluetooth][initializeOBD][" + e.getMessage() + "]" );
        }
    }

    /**
     * Any reply that does not raise ResponseException counts as success. IOException and
     * InterruptedException propagate to initializeOBD().
     */
    private boolean probeVehicleSpeed() throws IOException, InterruptedException {
        try {
            ObdCommand probe = new ObdRawCommand("01 0D1");
            probe.run(mmInStream, mmOutStream);
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tVehicle Speed probe -- " + probe.getFormattedResult());
            return true;
        } catch (ResponseException e ) {
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tVehicle Speed probe failed -- " + e.getMessage());
            return false;
        } // Others are managed by initializeOBD
    }

    private boolean probeUdsSpeed() throws IOException, InterruptedException {
        try {
            // Unlike the Mode 01 probe, this one needs the reply to contain udsSpeedMarker. Any
            // other reply returns false.
            ObdCommand probe = new ObdRawCommand("22 F4 0D1");
            probe.run(mmInStream, mmOutStream);
            String result = probe.getFormattedResult().toUpperCase(Locale.US);
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tUDS Vehicle Speed probe -- " + result);
            return result.contains(ObdCommand.udsSpeedMarker);
        } catch (ResponseException e) {
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tUDS Vehicle Speed probe failed -- " + e.getMessage());
            return false;
        }
    }

    public void run() {
        currentThread().setName("OBD_Receiver");
        // Polls and watchdog checks run on the main thread, and replies are read on this thread,
        // so sendMessage() can be called from both.
        messageHandler = new Handler(Looper.getMainLooper());
        // useUdsMode is read each time the runnable runs, so polling follows the mode chosen later
        // by initializeOBD().
        speedCommandRunnable = () -> sendMessage(useUdsMode ? ObdCommand.getUdsSpeed : ObdCommand.getSpeed);
        odometerCommandRunnable = () -> sendMessage(ObdCommand.getOdometer);
        watchdogRunnable = () -> {
            // Example: last reply at t=0 and a check at t=7001 ms gives a gap of 7001 > 7000, so
            // the session is cancelled. Otherwise the check re-posts itself after commandDelay.
            if ((System.currentTimeMillis() - lastOBDResponseTime) > IDLE_TIMEOUT) {
                WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t Watchdog Timer Reached");
                cancel();
            } else {
                // Removing before posting keeps at most one watchdog check pending.
                messageHandler.removeCallbacks(watchdogRunnable);
                messageHandler.postDelayed(watchdogRunnable, commandDelay);
            }
        };
        // Resets the negotiation state before connecting, so runtime retries start from the first
        // CAN variant.
        canProtocolRetryIndex = 0;
        protocolNegotiationExhausted = false;
        useUdsMode = false;
        connect();

        try {
            // A null socket means pairing was started or the connect failed. A false isReceive
            // means an IOException ended connect().
            if( this.mmSocket != null && isReceive ) {
                bt_callback.onConnectionStatusChange( true, false, mmDevice );
                initializeOBD();

                // Both timestamps start now, so the watchdog allows the full IDLE_TIMEOUT before
                // the first reply and the first speed interval starts here.
                lastOBDResponseTime = lastSpeedTime = System.currentTimeMillis();
                messageHandler.postDelayed(watchdogRunnable, commandDelay);

                // In UDS mode, speed is polled at once. Otherwise a single odometer request goes
                // first, and its reply, like any hex reply, starts speed polling through
                // scheduleNextSpeedPoll().
                if (useUdsMode) {
                    messageHandler.postDelayed(speedCommandRunnable, 100L);
                } else {
                    messageHandler.postDelayed(odometerCommandRunnable, 100L);
                }
                WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tCheck Engine State");
                // Blocks this thread until the loop ends through cancel() or an IOException.
                start_receiver();
            }
        } catch( Exception e ) {
            e.printStackTrace();
            LogExceptionMSG( "[exception in OBD_Bluetooth][run][" + e.getMessage() + "]" );
        }
    }

    /**
     * Integrates a speed reading (km/h) into total travelled distance.
     * Called from start_receiver() for Mode 01 PID 0D and UDS speed replies.
     */
    private void handleSpeedReading(int speed) {
        final double KMH_TO_M_S         = 1 / 3.6;
        long now = System.currentTimeMillis();

        // Tells the callback the adapter is reachable again, only on the reading that follows an
        // outage.
        if (!isConnectedToELM) {
            bt_callback.onConnectionStatusChange(true, true, mmDevice);
            // On the first reading after the ELM link was down, a gap longer than IDLE_TIMEOUT is
            // cut to one second. This stops, for example, a 60 s outage at 50 km/h from adding
            // about 833 m at once.
            if (now - lastSpeedTime > IDLE_TIMEOUT) {
                lastSpeedTime = now - 1000;
            }
        }
        // Resetting the retry index means a later protocol failure tries the CAN variants from the
        // first one again.
        isConnectedToELM = true;
        canProtocolRetryIndex = 0;

        // A falling speed is averaged with the previous one for this interval only, because
        // metricSpeed is set to the raw speed afterwards. Example: 60 then 40 over 1500 ms uses 50
        // km/h, giving 50 / 3.6 * 1.5 ≈ 20.83 m.
        if (speed < metricSpeed) {
            metricSpeed = (speed + metricSpeed) / 2;
        } else {
            metricSpeed = speed;
        }
        // KMH_TO_M_S is 1/3.6. For example, 36 km/h over 1000 ms gives 36 / 3.6 * 1.0 = 10 m.
        double distanceTravelled = (metricSpeed > 0)
                ? metricSpeed * KMH_TO_M_S * ((now - lastSpeedTime) / 1000.0)
                : 0;

        // calFactor is a relative correction: 0.05 turns 10 m into 10.5 m, and 0 leaves the distance
        // unchanged.
        distanceTravelled += calFactor * distanceTravelled;
        // The next interval starts from a fresh clock reading, not from now.
        lastSpeedTime = System.currentTimeMillis();
        metricDistance += distanceTravelled;

        metricSpeed = speed;
        // The callback gets the calibrated step, the raw speed and the running total.
        bt_callback.onDistanceTravelled(distanceTravelled, speed, metricDistance);

        // Zero-distance readings, such as standing still, are not logged.
        if (distanceTravelled > 0) {
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + String.format(Locale.US, "%.2f", metricDistance));
        }
    }

    /**
     * Continuously read incoming data from the input stream and process it.
     */
    private void start_receiver() {
        String response;
        int speed;

        while (isReceive) {
            try {
                // An IOException ends the receiver
                String line = bufferedReader.readLine();
                // Blank lines between replies are skipped and do not refresh the watchdog.
                if (line == null || line.isEmpty()) {
                    continue;
                }
                // Any non-empty line counts as activity for the watchdog, including error text
                // such as NODATA.
                lastOBDResponseTime = System.currentTimeMillis();

                // remove prompt, whitespace and bus/frame markers
                response = line.replaceFirst( "1:", "41" ).replaceAll( "\\s", "" ).replaceAll( "(>)|(BUS INIT)|(BUSINIT)|(\\.)|(0:)", "" );
                // Whitespace and dots are removed before this point, so "41 0D 32" becomes
                // "410D32" and "NO DATA" becomes "NODATA". These are the forms compared below.
                isConnectionAlive = true;

                Log.d( "Bytes from OBD", response );
                // Process response data
                if( response.matches( "([0-9A-F])+" ) ) {
                    //Convert hex String to Integer
                    ArrayList<Integer> intArray = new ArrayList<Integer>();
                    // Splits the reply into bytes two characters at a time. For example, "410D32"
                    // gives [65, 13, 50], and an odd trailing character is dropped. Only
                    // upper-case hex passes the match above.
                    int start = 0;
                    for( int end = 2; end <= response.length(); end = end + 2 ) {
                        intArray.add( Integer.decode( "0x" + response.substring( start, end ) ) );
                        start = end;
                    }

                    // Process speed-based distance calculation
                    if( response.startsWith( ObdCommand.speed ) || response.contains( ObdCommand.udsSpeedMarker ) ) {
                        // Mode 01 reply carries the speed at index 2, the UDS reply in its last byte
                        speed = intArray.get( response.startsWith( ObdCommand.speed ) ? 2 : intArray.size() - 1 );
                        // For a Mode 01 reply such as 41 0D 32, index 2 gives 0x32 = 50 km/h. A
                        // UDS reply takes its last byte instead.
                        handleSpeedReading(speed);
                    } else if( response.startsWith( ObdCommand.odometer ) ) {
                        // An odometer reply marks the adapter as connected, the same way a speed
                        // reply does.
                        if (!isConnectedToELM) {
                            bt_callback.onConnectionStatusChange(true, true, mmDevice);
                            isConnectedToELM = true;
                        }
                        canProtocolRetryIndex = 0;
                        double odometer;
                        try {
                            // Four data bytes at indices 2..5, value in tenths
                            odometer = (intArray.get(2) * (Math.pow(2, 24)) + intArray.get(3) * (Math.pow(2, 16)) + intArray.get(4) * (Math.pow(2, 8)) + intArray.get(5)) / 10.0;
                            // Example: data bytes 00 01 86 A0 give 100000 / 10 = 10000.0. When the
                            // unit is not KM this becomes 10000 / 1.60934 ≈ 6213.7. A reply
                            // shorter than six bytes throws, and the exception is logged below.
                            if (!AVL_Service.SDUnitOfDistance.equalsIgnoreCase("KM"))
                                odometer = odometer / 1.60934;

                            bt_callback.onOdometerReading(odometer);
                            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + metricDistance + "\tOdometer Reading:\t" + String.format(Locale.US, "%s => %.2f %s", response, odometer, AVL_Service.SDUnitOfDistance));
                        } catch( Exception e ) {
                            WriteinLogFile( TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tException:\t" + e );
                        }
                    } else if (response.startsWith(ObdCommand.supportedPIDs)) {
                        try {
                            // Logs the four bitmask bytes in binary. Too short a reply throws and
                            // is only printed.
                            Log.d("Bytes from OBD",
                                  hexToBinary(response.substring(4, 6)) + hexToBinary(response.substring(6, 8)) +
                                  hexToBinary(response.substring(8, 10)) + hexToBinary(response.substring(10, 12)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Hex replies that match none of the known prefixes are only logged.
                        WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + response);
                    }

                    // Every hex reply, including odometer and unknown ones, schedules the next
                    // speed poll at the normal rate. This is how polling continues after the first
                    // odometer request, and after STOPPED replies slowed it.
                    commandDelay = 1000;
                    scheduleNextSpeedPoll();

                } else if (!response.equalsIgnoreCase("SEARCHING")) {
                    // SEARCHING replies are ignored entirely: nothing is logged and no poll is
                    // scheduled, so polling resumes only with the next reply.
                    boolean retried = false;
                    // Both replies mean the bus could not be reached. The callback is told only if
                    // the link was up, and then the next CAN variant is tried.
                    if (response.equalsIgnoreCase("UNABLETOCONNECT") || response.equalsIgnoreCase("CANERROR")) {
                        if (isConnectedToELM) {
                            bt_callback.onConnectionStatusChange(true, false, mmDevice);
                        }
                        isConnectedToELM = false;
                        retried = retryWithExplicitCanProtocol();
                    } else if (response.equalsIgnoreCase("NODATA")) {
                        // NODATA drops the link only when it answers the Mode 01 speed poll. In
                        // UDS mode lastCommand is the UDS read, so NODATA never drops the link
                        // there.
                        if (isConnectedToELM && lastCommand.equals(ObdCommand.getSpeed)) {
                            bt_callback.onConnectionStatusChange(true, false, mmDevice);
                            isConnectedToELM = false;
                        }
                    } else if (response.equalsIgnoreCase("STOPPED")) {
                        // ignition off, or no rpm, too high voltage/current: the delay between polling
                        // commands grows by 500 ms, up to a second under IDLE_TIMEOUT so that the
                        // watchdog keeps the link
                        commandDelay = (int) Math.min(commandDelay + 500, IDLE_TIMEOUT - 1000);
                    }

                    // Only a change in the status text is logged, compared case-insensitively.
                    if( !response.equalsIgnoreCase( lastLoggedMsg ) ) {
                        WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + response);
                        lastLoggedMsg = response;
                    }
                    // After a retry, no poll is scheduled here, and the suppress flag also
                    // swallows the next scheduling call. The only follow-up is then the re-sent
                    // pending command.
                    if (!retried) {
                        scheduleNextSpeedPoll();
                    }
                }
            } catch(IOException ioe) {
                // A closed socket, including one closed by cancel() from the watchdog or
                // sendMessage(), ends up here and ends the loop.
                cancel();
                bt_callback.onConnectionStatusChange(false, false, mmDevice);
                String ioMsg = ioe.getMessage();
                // Only the text before the first comma of the exception message is reported.
                LogExceptionMSG( "OBD " + (ioMsg != null && ioMsg.length() > 0 ? ioMsg.split(",")[0] : "disconnected") );
                break;
            } catch (Exception e) {
                // Other exceptions, such as a parse failure, are reported, and the loop keeps
                // reading.
                LogExceptionMSG( "[exception in OBD_Bluetooth]\n[" + e.getMessage() + "]" );
            }
        }
        // Reached on every exit from the loop, so the callbacks are removed and the socket is
        // closed.
        cancel();
    }

    String hexToBinary(String s){
        // Leading zeros are lost: "BE" gives "10111110", but "0F" gives only "1111".
        return Integer.toBinaryString(Integer.parseInt(s, 16));
    }

    private boolean retryWithExplicitCanProtocol() {
        // Runs at most four times per negotiation, once per variant. It then returns false, and
        // the caller schedules a normal poll.
        if (!protocolNegotiationExhausted && canProtocolRetryIndex < CAN_PROTOCOLS_TO_TRY.length) {
            ObdProtocols nextProtocol = CAN_PROTOCOLS_TO_TRY[canProtocolRetryIndex];
            canProtocolRetryIndex++;
            // Captured before sendMessage() below overwrites lastCommand with the protocol switch.
            final String pendingCommand = lastCommand;
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tAUTO protocol failed, retrying explicitly with " + nextProtocol.name());
            // Skip the next automatic poll; the last command is re-sent below after the protocol switch
            suppressNextAutoReschedule = true;
            sendMessage("AT SP " + nextProtocol.getValue());
            // Re-sends the failed command one commandDelay later, so the adapter has time to
            // answer the protocol switch.
            messageHandler.postDelayed(() -> sendMessage(pendingCommand), commandDelay);
            return true;
        }
        return false;
    }

    private void scheduleNextSpeedPoll() {
        // A retry's follow-up command replaces exactly one automatic poll.
        if (suppressNextAutoReschedule) {
            suppressNextAutoReschedule = false;
            return;
        }
        // Removing any pending copy keeps only one speed poll queued, even when replies arrive in
        // bursts.
        if (speedCommandRunnable != null) {
            messageHandler.removeCallbacks(speedCommandRunnable);
        }
        messageHandler.postDelayed(speedCommandRunnable, commandDelay);
    }

    public void sendMessage( String command ){
        try {
            // Locked because writes come from the main-thread runnables and from the receiver
            // thread during retries. A null stream throws inside the try and is handled like a
            // failed write.
            synchronized (mmOutStream) {
                this.mmOutStream.write((command + "\r").getBytes());
            }
            // Updated only after a successful write, so NODATA checks and retries see the last
            // command that was actually sent.
            lastCommand = command;
            Log.d( "Bytes to OBD", command );
        } catch (Exception e) {
            // Any write failure ends the session and reports a disconnection.
            cancel();
            bt_callback.onConnectionStatusChange( false, false, mmDevice );
        }
    }

    private void LogExceptionMSG( String exp_msg ) {
        // Forwards the text to each listener registered in AVL_Service.msg_listeners.
        for (IMessageListener msg_listener : AVL_Service.msg_listeners.values()) {
            msg_listener.exception( exp_msg );
        }
    }

    public void cancel() {
        try {
            // Clearing isReceive stops start_receiver() after its current line, and closing the
            // socket makes a blocking readLine() throw.
            isConnectedToELM    = false;
            isConnectionAlive   = false;
            isReceive           = false;

            try {
                // Pending speed polls and watchdog checks are removed so they do not write to the
                // closed stream.
                if (speedCommandRunnable != null) {
                    messageHandler.removeCallbacks(speedCommandRunnable);
                }
                if (watchdogRunnable != null) {
                    messageHandler.removeCallbacks(watchdogRunnable);
                }
                if ( mmSocket != null ){
                    mmSocket.close();
                    mmSocket = null;
                }
            }
            catch (Exception e) {
                // The socket reference is dropped even when close() throws.
                mmSocket = null;
            }

            // Interrupts this thread even when called from the main thread, which wakes any setup
            // sleep with an InterruptedException.
            interrupt();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until connect() has obtained a socket.
     */
    public String getAddress() {
        return address;
    }

    public void setpin( String pinCode ) {
        try {
            // The PIN is encoded as UTF-8. Failures from either call are only printed.
            mmDevice.setPin(pinCode.getBytes(StandardCharsets.UTF_8));
            mmDevice.setPairingConfirmation(true);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public void confirmPairing() {
        try {
            mmDevice.setPairingConfirmation(true);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * Called after the second consecutive connection failure. removeBond is looked up
     * reflectively, and any failure is only logged.
     */
    protected void unpairDevice( BluetoothDevice device ) {
        try {
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tun-pairing initiated...");
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch ( Exception e ) {
            WriteinLogFile(TAG_OBD, "\n" + AVL_Service.get_HHMMSSsss() + "\tException [unpairDevice]: " + e.getMessage() + "\tCause: " + e.getCause() );
        }
    }
}
