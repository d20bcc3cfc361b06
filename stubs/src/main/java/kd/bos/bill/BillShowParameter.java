package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform's parameter of a bill form being opened.
 */
public class BillShowParameter extends FormShowParameter {

    private OperationStatus status = OperationStatus.EDIT;

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
