package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Turns the echo of sent characters off (AT E0). */
public class EchoOffCommand extends ObdCommand {
    public EchoOffCommand() {
        super("AT E0", "Echo Off");
    }
}
