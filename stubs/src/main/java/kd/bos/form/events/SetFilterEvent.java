package kd.bos.form.events;

/**
 * Stand-in for the host platform's event that sets a list's filter and order.
 */
public class SetFilterEvent {

    private String orderBy;

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
