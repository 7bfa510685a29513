package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Sets the reply timeout in units of 4 ms (AT ST hh). */
public class TimeoutCommand extends ObdCommand {
    public TimeoutCommand(int timeout) {
        super("AT ST " + Integer.toHexString(0xFF & timeout), "Timeout " + timeout);
    }
}
