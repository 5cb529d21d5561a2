package hu.quavozo.ontrack.ontrackmobile.barcode;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Processes the camera's frames for the barcode screens.
 */
public interface VisionImageProcessor {
    void processImageProxy(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    void stop();
}
