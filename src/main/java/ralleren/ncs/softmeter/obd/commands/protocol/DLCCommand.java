package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Shows or hides the CAN data length byte (AT D0 / AT D1). */
public class DLCCommand extends ObdCommand {
    private final boolean on;

    public DLCCommand(boolean on) {
        super("AT D" + (on ? 1 : 0));
        this.on = on;
    }

    @Override
    public String getName() {
        return "DLC " + (on ? "On" : "Off");
    }
}
