package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Resets the ELM327 (AT Z). */
public class ObdResetCommand extends ObdCommand {
    public ObdResetCommand() {
        super("AT Z", "Reset OBD");
    }
}
