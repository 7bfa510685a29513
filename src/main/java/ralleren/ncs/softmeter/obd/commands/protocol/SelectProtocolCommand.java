/*
 * Builds the ELM327 protocol command from the enum's digit; for example, ISO_15765_4_CAN gives AT
 * SP 6.
 */
package ralleren.ncs.softmeter.obd.commands.protocol;

import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

/** Selects the OBD protocol (AT SP n). */
public class SelectProtocolCommand extends ObdCommand {
    public SelectProtocolCommand(ObdProtocols protocol) {
        super("AT SP " + protocol.getValue(), "Select Protocol " + protocol.name());
    }
}
