package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * The card payment app's answer, read from the minimo://payment-status link.
 */
public class PaymentResult {
    private String errorCode;
    private String transactionStatus;
    private String orderRef;

    public String getErrorCode() {
        return errorCode;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public String getOrderRef() {
        return orderRef;
    }
}
