package ralleren.ncs.softmeter.obd.enums;

/** The protocols the soft meter selects with AT SP, by their ELM327 numbers. */
public enum ObdProtocols {
    AUTO('0'),
    /** 11 bit ID, 500 kbaud */
    ISO_15765_4_CAN('6'),
    /** 29 bit ID, 500 kbaud */
    ISO_15765_4_CAN_B('7'),
    /** 11 bit ID, 250 kbaud */
    ISO_15765_4_CAN_C('8'),
    /** 29 bit ID, 250 kbaud */
    ISO_15765_4_CAN_D('9');

    private final char value;

    ObdProtocols(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }
}
