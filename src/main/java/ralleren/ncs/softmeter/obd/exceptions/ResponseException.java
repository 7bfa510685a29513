package ralleren.ncs.softmeter.obd.exceptions;

/** The ELM327 answered a command with one of its error replies. */
public class ResponseException extends RuntimeException {
    public ResponseException(String message) {
        super(message);
    }
}
