package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Leaves the header bytes out of replies (AT H0). */
public class HeadersOffCommand extends ObdCommand {
    public HeadersOffCommand() {
        super("AT H0", "Headers Off");
    }
}
