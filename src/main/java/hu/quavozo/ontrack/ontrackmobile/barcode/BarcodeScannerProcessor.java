/*
 * Passes each camera frame to ML Kit's barcode scanner and forwards the raw values it reads to the
 * screen through the main looper. A value equal to the previous one is dropped, and stop closes
 * the scanner.
 */
package hu.quavozo.ontrack.ontrackmobile.barcode;

import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import hu.quavozo.ontrack.ontrackmobile.activities.SetBarcode;

/**
 * Reads barcodes from the camera's frames and hands each new value, once, to the screen on the
 * main thread.
 */
public class BarcodeScannerProcessor implements VisionImageProcessor {
    private final SetBarcode setBarcode;
    private final Camera camera;
    private final BarcodeScanner scanner = BarcodeScanning.getClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The last value forwarded. Only a repeat of this value is dropped, so A, A, B, A forwards A,
     * B, A.
     */
    private String lastValue;

    public BarcodeScannerProcessor(SetBarcode setBarcode, Camera camera) {
        this.setBarcode = setBarcode;
        this.camera = camera;
    }

    @Override
    public void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        // The frame is closed before throwing, so the camera can deliver the next one.
        if (image.getImage() == null) {
            image.close();
            throw new MlKitException("The frame has no image", MlKitException.INVALID_ARGUMENT);
        }
        InputImage inputImage = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());
        // The frame stays open while the scanner reads it and is closed when its task completes.
        scanner.process(inputImage).addOnCompleteListener(task -> {
            // A failed scan forwards nothing, but the frame is still closed below.
            if (task.isSuccessful()) {
                for (Barcode barcode : task.getResult()) {
                    onBarcode(barcode.getRawValue());
                }
            }
            image.close();
        });
    }

    private void onBarcode(String value) {
        if (value == null || value.equals(lastValue)) {
            return;
        }
        lastValue = value;
        // The screen is updated through the main looper, whatever thread delivered the result.
        mainHandler.post(() -> setBarcode.setBarcodeText(value));
    }

    @Override
    public void stop() {
        // Releases the scanner; frames should not be processed after this.
        scanner.close();
    }
}
