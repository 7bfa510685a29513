package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Sends any command text as given. */
public class ObdRawCommand extends ObdCommand {
    private final String command;

    public ObdRawCommand(String command) {
        super(command);
        this.command = command;
    }

    @Override
    public String getName() {
        return "Custom command " + command;
    }
}
