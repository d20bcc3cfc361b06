package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;

/**
 * Stand-in for the host platform's event before a list opens a bill.
 */
public class BeforeShowBillFormEvent {

    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(BillShowParameter parameter) {
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
