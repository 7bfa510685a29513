package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;

/** Sets the adaptive timing mode, 0 to 2 (AT AT n). */
public class AdaptiveTimingCommand extends ObdCommand {
    private final int mode;

    public AdaptiveTimingCommand(int mode) {
        super("AT AT" + mode);
        this.mode = mode;
    }

    @Override
    public String getName() {
        return "Adaptive Timing " + mode;
    }
}
