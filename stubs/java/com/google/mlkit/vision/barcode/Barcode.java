// Stand-in for ML Kit barcode scanning, a Google service this host lacks: the scanner decodes nothing (see README).
package com.google.mlkit.vision.barcode;

public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
