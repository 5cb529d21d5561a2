/*
 * Receives a barcode string through setBarcodeText for the implementing class to use.
 */
package hu.quavozo.ontrack.ontrackmobile.activities;

public interface SetBarcode {

    void setBarcodeText(String code);

}
