package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * The payment request handed to the card payment app. The order reference is the shipment's id
 * and a suffix of the moment, so PaymentResultActivity can take the id back from the answer.
 */
public class StartPayment {
    private String orderRef;
    private double amount;
    private String currency;

    public static StartPayment getFrom(Shipment shipment) {
        StartPayment startPayment = new StartPayment();
        startPayment.orderRef = shipment.getId() + "-" + System.currentTimeMillis();
        startPayment.amount = shipment.getCODAndPrice();
        startPayment.currency = "HUF";
        return startPayment;
    }
}
