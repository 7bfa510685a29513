package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Sets the adaptive timing mode, 0 to 2 (AT AT n). */
public class AdaptiveTimingCommand extends ObdCommand {
    public AdaptiveTimingCommand(int mode) {
        super("AT AT" + mode, "Adaptive Timing " + mode);
    }
}
