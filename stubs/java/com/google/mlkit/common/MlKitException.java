// Stand-in for ML Kit barcode scanning, a Google service this host lacks: the scanner decodes nothing (see README).
package com.google.mlkit.common;

public class MlKitException extends Exception {
    public MlKitException(String message) {
        super(message);
    }
}
