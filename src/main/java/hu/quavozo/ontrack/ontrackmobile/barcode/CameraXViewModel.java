/*
 * Creates a LiveData for the CameraX process camera provider on first request and fills it when
 * the provider's future completes. The same LiveData is returned on every later call.
 */
package hu.quavozo.ontrack.ontrackmobile.barcode;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Holds the camera provider for the barcode screens, so it outlives a configuration change.
 */
public class CameraXViewModel extends AndroidViewModel {
    private static final String TAG = "CameraXViewModel";
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        // Only the first call starts fetching; later calls get the same LiveData.
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getApplication());
            // The listener runs on the main executor, which setValue requires.
            future.addListener(() -> {
                try {
                    // Observers receive the provider once it is ready. On failure, the LiveData
                    // stays empty.
                    cameraProviderLiveData.setValue(future.get());
                } catch (ExecutionException | InterruptedException e) {
                    // Without a provider the camera stays off.
                    Log.e(TAG, "No camera provider", e);
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProviderLiveData;
    }
}
