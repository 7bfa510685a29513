package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Sets all of the ELM327 settings to their defaults (AT D). */
public class LoadDefaultsCommand extends ObdCommand {
    public LoadDefaultsCommand() {
        super("AT D", "Set All to Default");
    }
}
