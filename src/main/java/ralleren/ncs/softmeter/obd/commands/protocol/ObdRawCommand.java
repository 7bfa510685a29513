package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Sends any command text as given. */
public class ObdRawCommand extends ObdCommand {
    public ObdRawCommand(String command) {
        super(command, "Custom command " + command);
    }
}
