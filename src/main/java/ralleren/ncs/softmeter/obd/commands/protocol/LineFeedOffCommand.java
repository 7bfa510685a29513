package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Ends replies with CR alone (AT L0). */
public class LineFeedOffCommand extends ObdCommand {
    public LineFeedOffCommand() {
        super("AT L0", "Line Feed Off");
    }
}
