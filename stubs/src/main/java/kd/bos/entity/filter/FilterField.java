package kd.bos.entity.filter;

/**
 * Stand-in for the host platform's filter field.
 */
public class FilterField {

    private final String fieldName;

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFullFieldName() {
        return fieldName;
    }
}
