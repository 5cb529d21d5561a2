// Stand-in for CameraX: the camera is a device this host lacks. It binds to the lifecycle, shows an empty preview and never delivers a frame (see README).
package androidx.camera.core;

public class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
