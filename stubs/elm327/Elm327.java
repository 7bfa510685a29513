// Stand-in for an ELM327 OBD-II adapter in a vehicle, a device this project cannot have.
package elm327;

import android.os.SystemClock;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for an ELM327 OBD-II Bluetooth adapter plugged into a vehicle, a device this project
 * cannot have. It answers the AT commands and the requests the soft meter sends (Mode 01 PIDs 0D
 * and A6, UDS 22 F4 0D) from its own state: the vehicle's speed, which the host sets over time,
 * and the odometer, which grows with the distance driven. The public fields set how the vehicle's
 * bus behaves.
 */
public class Elm327 {
    private static final long ECU_RESPONSE_MILLIS = 50;

    /** The adapter in range of the phone; null when there is none. */
    public static volatile Elm327 inRange;

    /** The protocol the ECU speaks, as its AT SP number. */
    public volatile char ecuProtocol = '6';
    /** The AUTO protocol search fails, so only the ECU's protocol selected by number reaches it. */
    public volatile boolean autoFails;
    /** The ECU answers Mode 01 (speed, odometer). */
    public volatile boolean mode01 = true;
    /** The ECU answers the UDS speed read, 22 F4 0D. */
    public volatile boolean uds;
    /** The ECU is on the bus; when it is not, requests end in UNABLE TO CONNECT. */
    public volatile boolean ecuOnline = true;
    /** With the ignition off the adapter answers requests with STOPPED. */
    public volatile boolean ignitionOn = true;
    /** When false the adapter takes commands and answers none. */
    public volatile boolean responding = true;

    /** A command the adapter received, at the device's elapsed real time. */
    public record Received(long time, String command) {
    }

    private final List<Received> received = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private volatile int answering;
    private double speedKmh;
    private double odometerKm;
    private long lastUpdate = SystemClock.elapsedRealtime();
    private boolean echo = true;
    private char protocol = '0';
    private boolean protocolFound;

    public Elm327(double odometerKm) {
        this.odometerKm = odometerKm;
    }

    public synchronized void setSpeed(double kmh) {
        drive();
        speedKmh = kmh;
    }

    /** The commands received so far, spaces removed. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    private void drive() {
        long now = SystemClock.elapsedRealtime();
        odometerKm += speedKmh * (now - lastUpdate) / 3_600_000.0;
        lastUpdate = now;
    }

    /** Opens an RFCOMM link to the adapter in range; fails as a socket does when there is none. */
    public static Link connect() throws IOException {
        Elm327 adapter = inRange;
        if (adapter == null) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        Link link = adapter.new Link();
        synchronized (adapter) {
            adapter.links.add(link);
        }
        return link;
    }

    /** True while a command is being answered, or bytes sent either way are not read yet. */
    public synchronized boolean busy() throws IOException {
        boolean busy = answering > 0;
        for (Link link : links) {
            busy |= link.appIn.available() + link.fromApp.available() > 0;
        }
        return busy;
    }

    /** One RFCOMM link: the app's streams, and a thread that answers each command. */
    public final class Link {
        private final PipedInputStream appIn = new PipedInputStream();
        private final PipedOutputStream toApp = new PipedOutputStream();
        private final PipedInputStream fromApp = new PipedInputStream();
        private final PipedOutputStream appPipe = new PipedOutputStream();
        // Sent bytes reach the adapter at once, as they do over the air
        private final OutputStream appOut = new FilterOutputStream(appPipe) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                appPipe.write(b, off, len);
                appPipe.flush();
            }
        };

        Link() throws IOException {
            toApp.connect(appIn);
            appPipe.connect(fromApp);
            Thread thread = new Thread(this::serve, "ELM327");
            thread.setDaemon(true);
            thread.start();
        }

        /** The app's side; a read that the link's end or an interrupt stops fails as a Bluetooth socket's does. */
        public InputStream appInput() {
            return new FilterInputStream(appIn) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n;
                    try {
                        n = appIn.read(b, off, len);
                    } catch (InterruptedIOException e) {
                        n = -1;
                    }
                    if (n < 0) {
                        throw new IOException("bt socket closed, read return: -1");
                    }
                    return n;
                }
            };
        }

        public OutputStream appOutput() {
            return appOut;
        }

        public void close() {
            try {
                appPipe.close();
                appIn.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        private void serve() {
            StringBuilder command = new StringBuilder();
            try (toApp) {
                int b;
                while ((b = fromApp.read()) >= 0) {
                    if (b != '\r') {
                        command.append((char) b);
                        continue;
                    }
                    answering++;
                    String reply = answer(command.toString());
                    if (reply != null) {
                        if (!command.toString().replace(" ", "").toUpperCase(Locale.US).startsWith("AT")) {
                            // A request goes over the vehicle's bus, and its ECU takes a while to answer
                            Thread.sleep(ECU_RESPONSE_MILLIS);
                        }
                        toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
                        toApp.flush();
                    }
                    command.setLength(0);
                    answering--;
                }
            } catch (IOException | InterruptedException closed) {
                // the link is gone
            }
        }
    }

    private synchronized String answer(String text) {
        String command = text.replace(" ", "").toUpperCase(Locale.US);
        received.add(new Received(SystemClock.elapsedRealtime(), command));
        if (!responding) {
            return null;
        }
        String reply = command.startsWith("AT") ? at(command.substring(2)) : request(command);
        return (echo ? text + "\r" : "") + reply + "\r\r>";
    }

    private String at(String at) {
        if (at.equals("Z") || at.equals("D")) {
            echo = true;
            protocol = '0';
            protocolFound = false;
            return at.equals("Z") ? "ELM327 v1.5" : "OK";
        }
        if (at.matches("E[01]")) {
            echo = at.charAt(1) == '1';
            return "OK";
        }
        if (at.matches("SP[0-9A-C]")) {
            protocol = at.charAt(2);
            protocolFound = false;
            return "OK";
        }
        return at.matches("D[01]|L[01]|H[01]|AT[0-2]|ST[0-9A-F]{1,2}") ? "OK" : "?";
    }

    private String request(String command) {
        if (!command.matches("([0-9A-F]{2})+[0-9A-F]?")) {
            return "?";
        }
        // An odd last digit is the number of replies to wait for
        command = command.substring(0, command.length() & ~1);
        if (!ignitionOn) {
            return "STOPPED";
        }
        String searching = "";
        if (protocol == '0') {
            if (autoFails || !ecuOnline) {
                return "SEARCHING...\rUNABLE TO CONNECT";
            }
            if (!protocolFound) {
                searching = "SEARCHING...\r";
                protocolFound = true;
            }
        } else if (protocol != ecuProtocol) {
            return "CAN ERROR";
        } else if (!ecuOnline) {
            return "UNABLE TO CONNECT";
        }
        return searching + ecuReply(command);
    }

    private String ecuReply(String request) {
        drive();
        switch (request) {
            case "010D":
                return mode01 ? "41 0D " + hex(Math.round(speedKmh), 1) : "NO DATA";
            case "01A6":
                return mode01 ? "41 A6 " + hex(Math.round(odometerKm * 10), 4) : "NO DATA";
            case "22F40D":
                return uds ? "62 F4 0D " + hex(Math.round(speedKmh), 1) : "NO DATA";
            default:
                return "NO DATA";
        }
    }

    private static String hex(long value, int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = bytes - 1; i >= 0; i--) {
            out.append(String.format(Locale.US, "%02X", (value >> (8 * i)) & 0xFF)).append(i > 0 ? " " : "");
        }
        return out.toString();
    }
}
