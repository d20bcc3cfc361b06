package kd.macc.cad.common.enums;

/**
 * Stand-in for the maker's cost-accounting library: the calc methods of cost centers and of
 * collection config schemes (field calmethod), by the value stored there.
 */
public enum CostObjectEnum {

    BIZTYPE_CU("CU"),
    BIZTYPE_SP("SP"),
    BIZTYPE_SW("SW");

    private final String value;

    CostObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
