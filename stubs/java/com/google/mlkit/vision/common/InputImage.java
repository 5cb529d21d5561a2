// Stand-in for ML Kit barcode scanning, a Google service this host lacks: the scanner decodes nothing (see README).
package com.google.mlkit.vision.common;

import android.media.Image;

public class InputImage {
    private final Image image;
    private final int rotationDegrees;

    private InputImage(Image image, int rotationDegrees) {
        this.image = image;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, rotationDegrees);
    }
}
