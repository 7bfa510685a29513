package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Shows or hides the CAN data length byte (AT D0 / AT D1). */
public class DLCCommand extends ObdCommand {
    public DLCCommand(boolean on) {
        super("AT D" + (on ? 1 : 0), "DLC " + (on ? "On" : "Off"));
    }
}
