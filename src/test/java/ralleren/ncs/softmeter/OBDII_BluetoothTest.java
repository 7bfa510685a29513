/*
 * Robolectric tests of OBDII_Bluetooth against a simulated ELM327 adapter that ShadowElm327Socket
 * pairs with the phone, reached by starting TaxiPlexer and the AVL_Service it launches. Each test
 * resets the meter's static state, bonds the adapter, starts the app, then advances the main
 * looper's clock with run or runTasks. Both of those also wait until the adapter and the link
 * threads are quiet. Assertions read the static fields of AVL_Service, the commands the adapter
 * received and the OBD.log file, so each check must follow a run that lets the replies arrive.
 */
package ralleren.ncs.softmeter;

import android.app.Application;
import android.content.Intent;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.SystemClock;

import elm327.Elm327;
import elm327.ShadowElm327Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.TaxiPlexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OBDII_BluetoothTest {
    /**
     * Converts km/h to m/s: 36 km/h times this is 10 m/s.
     */
    private static final double METRES_A_SECOND_PER_KMH = 1 / 3.6;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The odometer in kilometres: with the unit set to miles, the meter is expected to report
     * 1234.5 / 1.60934.
     */
    private final Elm327 vehicle = new Elm327(1234.5);
    private BluetoothDevice device;
    private ServiceController<AVL_Service> service;

    @Before
    public void freshProcess() {
        // These statics outlive a test in the same JVM, so clearing them makes each test start as
        // a fresh process would.
        for (String field : new String[] {"prefs", "messageHandler"}) {
            ReflectionHelpers.setStaticField(OBDII_Bluetooth.class, field, null);
        }
        ReflectionHelpers.setStaticField(OBDII_Bluetooth.class, "calFactor", 0f);
        ReflectionHelpers.setStaticField(OBDII_Bluetooth.class, "countForUnpair", 0);
        OBDII_Bluetooth.stopCalibration();
        AVL_Service.SDUnitOfDistance = "KM";
        AVL_Service.tripDistance = AVL_Service.odometer = AVL_Service.speed = 0;
        // Pairing must come before startApp, which connects to the bonded device this returns.
        device = ShadowElm327Socket.bond(vehicle);
    }

    @After
    public void stopApp() {
        if (service != null) {
            // Destroying the service ends its link so its threads do not answer into the next
            // test.
            service.destroy();
        }
        // A static of the simulator, reset so a value set by one test does not reach the next.
        Elm327.inRange = null;
    }

    @Test
    public void tripDistanceComesFromSpeedAndCalFactor_odometerInTheChosenUnit() throws Exception {
        AVL_Service.SDUnitOfDistance = "Miles";
        OBDII_Bluetooth.setCalFactor(app, 0.05f);
        vehicle.setSpeed(36);
        startApp();

        run(100);
        assertEquals(1234.5 / 1.60934, AVL_Service.odometer, 1e-9);
        run(1000);
        run(1000);
        run(1000);
        // The first interval runs from the connection: 100 ms to the odometer reply, 1 s to the poll
        double metres = 36 * METRES_A_SECOND_PER_KMH * (1.1 + 1 + 1) * 1.05;
        assertEquals(metres, AVL_Service.tripDistance, 1e-6);
        assertEquals(36, AVL_Service.speed, 0);
        assertTrue(AVL_Service.obdConnected && AVL_Service.elmConnected);
        assertTrue(log().contains("Odometer Reading:\t41A600003039 => 767.08 Miles"));
    }

    @Test
    public void fallingSpeedIsAveragedWithThePreviousReading_risingSpeedIsTakenAsRead() throws Exception {
        vehicle.setSpeed(40);
        startApp();
        run(100);
        run(1000);

        double before = AVL_Service.tripDistance;
        vehicle.setSpeed(20);
        run(1000);
        // From 40 to 20 km/h the mean, 30 km/h, is used for the second, which is about 8.33 m.
        assertEquals(30 * METRES_A_SECOND_PER_KMH, AVL_Service.tripDistance - before, 1e-9);

        before = AVL_Service.tripDistance;
        vehicle.setSpeed(30);
        run(1000);
        // From 20 to 30 km/h the new reading, 30, is used as read, so the distance is the same
        // about 8.33 m.
        assertEquals(30 * METRES_A_SECOND_PER_KMH, AVL_Service.tripDistance - before, 1e-9);
    }

    @Test
    public void autoFailing_theEcusCanVariantIsSelectedExplicitly() throws Exception {
        vehicle.autoFails = true;
        vehicle.ecuProtocol = '8';
        startApp();
        // Commands after the last ATST63 are the protocol search: auto, then CAN variants 6 and 8
        // until the 010D1 probe is answered.
        assertEquals(Arrays.asList("ATSP0", "010D1", "ATSP6", "010D1", "ATSP8", "010D1"), commandsAfter("ATST63"));

        vehicle.setSpeed(50);
        run(100);
        run(1000);
        assertEquals(50, AVL_Service.speed, 0);
    }

    @Test
    public void noMode01Speed_theUdsSpeedReadIsPolled() throws Exception {
        vehicle.autoFails = true;
        vehicle.mode01 = false;
        vehicle.uds = true;
        vehicle.ecuProtocol = '7';
        startApp();
        // With no mode 01 speed, every variant is probed, then headers go off and the 22F40D1 read
        // is tried on 6, 8 and 7 until variant 7 answers.
        assertEquals(Arrays.asList("ATSP0", "010D1", "ATSP6", "010D1", "ATSP8", "010D1", "ATSP7", "010D1",
                "ATSP9", "010D1", "ATH0", "ATSP6", "22F40D1", "ATSP8", "22F40D1", "ATSP7", "22F40D1"),
                commandsAfter("ATST63"));

        vehicle.setSpeed(20);
        run(100);
        run(1000);
        // Polls after the probe drop the trailing 1.
        assertEquals(Arrays.asList("22F40D", "22F40D"), commandsAfter("22F40D1"));
        // 20 km/h is about 5.56 m/s over the first 1.1 s, about 6.11 m; calFactor 0 leaves it
        // unscaled.
        assertEquals(20 * METRES_A_SECOND_PER_KMH * 1.1, AVL_Service.tripDistance, 1e-9);
    }

    @Test
    public void noDataAfterASpeedPoll_dropsTheEcuButKeepsTheLink() throws Exception {
        startApp();
        run(100);
        run(1000);
        assertTrue(AVL_Service.elmConnected);

        vehicle.mode01 = false;
        run(1000);
        // Only the ECU flag drops; the adapter link stays up.
        assertFalse(AVL_Service.elmConnected);
        assertTrue(AVL_Service.obdConnected);
    }

    @Test
    public void unableToConnect_retriesWithTheNextCanVariant() throws Exception {
        vehicle.ecuProtocol = '8';
        startApp();
        run(100);
        run(1000);

        vehicle.ecuOnline = false;
        run(1000);
        assertFalse(AVL_Service.elmConnected);
        run(1000);
        vehicle.ecuOnline = true;
        run(1000);
        List<String> commands = commandsAfter("ATSP0");
        // The tail of the log after the last auto attempt shows the search again moving through
        // variants 6 and 8.
        assertEquals(Arrays.asList("010D", "ATSP6", "010D", "ATSP8", "010D"), commands.subList(commands.size() - 5, commands.size()));
        assertTrue(AVL_Service.elmConnected);
    }

    @Test
    public void stoppedReplies_slowThePollingByHalfASecondEach_upToASecondUnderTheWatchdog() throws Exception {
        startApp();
        run(100);
        run(1000);

        vehicle.ignitionOn = false;
        // Runs task by task so each poll's send time is kept; 70 s is enough for the gap to reach
        // its cap.
        runTasks(70_000);
        assertTrue(AVL_Service.obdConnected);
        vehicle.ignitionOn = true;
        runTasks(7_000);

        List<Elm327.Received> polls = new ArrayList<>();
        for (Elm327.Received command : vehicle.received()) {
            if (command.command().equals("010D")) {
                polls.add(command);
            }
        }
        List<Long> gaps = new ArrayList<>();
        for (int i = 1; i < polls.size(); i++) {
            gaps.add(polls.get(i).time() - polls.get(i - 1).time());
        }
        // The ECU answers again: polling is back to its normal rate
        assertEquals(Arrays.asList(1000L, 1500L, 2000L, 2500L, 3000L, 3500L, 4000L, 4500L, 5000L, 5500L,
                6000L, 6000L, 6000L, 6000L, 6000L, 6000L, 6000L, 1000L, 1000L), gaps);
    }

    @Test
    public void watchdog_cancelsTheLinkAfterSevenSecondsWithoutReplies() throws Exception {
        startApp();
        run(100);
        run(1000);

        vehicle.responding = false;
        // 6.9 s of silence is under the seven-second limit; one more second passes it.
        run(6900);
        assertFalse(log().contains("Watchdog Timer Reached"));
        run(1000);
        assertTrue(log().contains("Watchdog Timer Reached"));
        assertFalse(AVL_Service.obdConnected);
    }

    @Test
    public void secondFailedConnect_unpairsTheAdapter_thenPairingStartsAgain() throws Exception {
        Elm327.inRange = null;
        // No waiting for setup, because with the adapter out of range the connection never gets
        // that far.
        startApp(false);
        assertFalse(AVL_Service.obdConnected);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        // The second failed connect, five seconds on, removes the bond.
        run(5000);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertTrue(log().contains("un-pairing initiated..."));

        run(5000);
        assertTrue(log().contains("Pairing initiated..."));

        // The user pairs the adapter, back in range: the meter connects
        ShadowElm327Socket.bond(vehicle);
        // Stands in for the system broadcast sent when the user finishes pairing.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        awaitLog();
        assertTrue(AVL_Service.obdConnected);
    }

    @Test
    public void calFactor_isStoredOutsideCalibrationModeOnly() {
        OBDII_Bluetooth.setCalFactor(app, 0.05f);
        OBDII_Bluetooth.enterCalibrationMode();
        OBDII_Bluetooth.setCalFactor(app, 0.2f);
        // In calibration mode the new factor is used at once but not stored.
        assertEquals(0.2f, OBDII_Bluetooth.getCalFactor(), 0);

        OBDII_Bluetooth.stopCalibration();
        new OBDII_Bluetooth(app, device, "KM");
        // A new meter reads the stored factor, which is still the one set before calibration.
        assertEquals(0.05f, OBDII_Bluetooth.getCalFactor(), 0);
    }

    private void startApp() throws Exception {
        startApp(true);
    }

    /** Starts the launcher activity and the service it asks for, as Android does. */
    private void startApp(boolean awaitSetUp) throws Exception {
        Robolectric.buildActivity(TaxiPlexer.class).setup();
        // Robolectric only records the service intent the activity sends, so the service is built
        // from that intent and started by hand.
        service = Robolectric.buildService(AVL_Service.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        if (awaitSetUp) {
            awaitLog();
        }
        run(0);
    }

    /** Waits until the meter has set up the adapter and polls it. */
    private void awaitLog() throws Exception {
        run(0);
        // Polls every 10 ms, up to about 10 s, and fails with the log as the message if setup
        // never logs.
        for (int i = 0; i < 1000 && !log().contains("Check Engine State"); i++) {
            Thread.sleep(10);
        }
        if (!log().contains("Check Engine State")) {
            fail(log());
        }
    }

    /** Runs the phone's main thread and clock, then waits until the adapter and the OBD thread are idle. */
    private void run(long millis) throws Exception {
        // Advancing the clock fires scheduled polls; the loop then needs four quiet checks in a
        // row, 5 ms apart, giving up after 1000 tries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        for (int quiet = 0, tries = 0; quiet < 4 && tries < 1000; tries++) {
            Thread.sleep(5);
            quiet = busy() ? 0 : quiet + 1;
        }
    }

    /** Runs the phone's clock one scheduled task at a time, each task's replies read before the next. */
    private void runTasks(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        // A zero time means nothing is scheduled, which ends the loop; tasks later than the end
        // are left for the final run.
        for (long next; (next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()) > 0 && next <= end; ) {
            run(Math.max(0, next - SystemClock.uptimeMillis()));
        }
        run(end - SystemClock.uptimeMillis());
    }

    /** Bytes still on their way, or a thread of the link at work. */
    private boolean busy() throws IOException {
        if (vehicle.busy()) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            // Only running or lock-blocked threads count as busy; a thread waiting for input
            // counts as idle.
            if ((thread.getName().equals("ELM327") || thread.getName().equals("OBD_Receiver"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private List<String> commandsAfter(String command) {
        List<String> all = new ArrayList<>();
        for (Elm327.Received received : vehicle.received()) {
            all.add(received.command());
        }
        // If the command was never sent, lastIndexOf gives -1, so the whole list is returned.
        return all.subList(all.lastIndexOf(command) + 1, all.size());
    }

    private String log() throws IOException {
        File log = new File(app.getFilesDir(), "OBD.log");
        // Before the meter writes its log there is no file, and that reads as empty.
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }
}
