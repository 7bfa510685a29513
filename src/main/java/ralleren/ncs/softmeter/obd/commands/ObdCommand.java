package ralleren.ncs.softmeter.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import ralleren.ncs.softmeter.obd.exceptions.ResponseException;

/** A command to the ELM327: sends its text and CR, then reads the reply up to the '>' prompt. */
public abstract class ObdCommand {
    /** Mode 01 PID 0D, vehicle speed in km/h, and its reply without spaces. */
    public static final String getSpeed = "010D";
    public static final String speed = "410D";
    /** Mode 01 PID A6, odometer: four bytes in tenths of a kilometre. */
    public static final String getOdometer = "01A6";
    public static final String odometer = "41A6";
    /** UDS ReadDataByIdentifier F40D (vehicle speed), and its positive reply. */
    public static final String getUdsSpeed = "22F40D";
    public static final String udsSpeedMarker = "62F40D";
    /** The reply to Mode 01 PID 00, the supported PIDs 01 to 20. */
    public static final String supportedPIDs = "4100";

    private static final String[] ERROR_REPLIES = {"UNABLETOCONNECT", "NODATA", "ERROR", "STOPPED", "?"};

    private final String command;
    private final String name;
    private String result = "";

    protected ObdCommand(String command, String name) {
        this.command = command;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void run(InputStream in, OutputStream out) throws IOException {
        out.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();

        StringBuilder reply = new StringBuilder();
        int b;
        while ((b = in.read()) != '>') {
            if (b < 0) {
                throw new IOException("OBD link closed");
            }
            reply.append((char) b);
        }
        // Without whitespace, as the error replies below and the callers' reply markers are written
        result = reply.toString().replace("SEARCHING...", "").replaceAll("\\s", "");
        for (String error : ERROR_REPLIES) {
            if (result.toUpperCase(Locale.US).contains(error)) {
                throw new ResponseException(command + ": " + result);
            }
        }
    }

    public String getFormattedResult() {
        return result;
    }
}
