package kd.macc.eca.common.enums;

/**
 * The dimensions that the cost parameter "work-hours fee dimension" can check. The value is the
 * field name of the dimension on work-hours fee and rate bills.
 */
public enum HourExpenseEnum {

    TRADE("trade"),
    ROLE("role"),
    RESOURCE("resource");

    private final String value;

    HourExpenseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
