package ralleren.ncs;

/** Receives the messages the app's parts report, such as the soft meter's exceptions. */
public interface IMessageListener {
    void exception(String message);
}
