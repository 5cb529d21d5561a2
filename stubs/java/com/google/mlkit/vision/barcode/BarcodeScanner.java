// Stand-in for ML Kit barcode scanning, a Google service this host lacks: the scanner decodes nothing (see README).
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class BarcodeScanner {
    private boolean closed;

    public Task<List<Barcode>> process(InputImage image) {
        return Task.forResult(Collections.emptyList());
    }

    public void close() {
        closed = true;
    }
}
