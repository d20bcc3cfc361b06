package kd.bos.form.events;

/**
 * Stand-in for the host platform's event after an operation on a form.
 */
public class AfterDoOperationEventArgs {

    private final String operateKey;

    public AfterDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
