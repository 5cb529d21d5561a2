// Stand-in for CameraX: the camera is a device this host lacks. It binds to the lifecycle, shows an empty preview and never delivers a frame (see README).
package androidx.camera.core;

public class CameraControl {
    private boolean torch;

    public void enableTorch(boolean torch) {
        this.torch = torch;
    }

    public boolean isTorchEnabled() {
        return torch;
    }
}
