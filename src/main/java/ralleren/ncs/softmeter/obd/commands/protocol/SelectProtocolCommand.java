package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

/** Selects the OBD protocol (AT SP n). */
public class SelectProtocolCommand extends ObdCommand {
    private final ObdProtocols protocol;

    public SelectProtocolCommand(ObdProtocols protocol) {
        super("AT SP " + protocol.getValue());
        this.protocol = protocol;
    }

    @Override
    public String getName() {
        return "Select Protocol " + protocol.name();
    }
}
