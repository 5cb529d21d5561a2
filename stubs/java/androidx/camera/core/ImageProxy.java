// Stand-in for CameraX: the camera is a device this host lacks. It binds to the lifecycle, shows an empty preview and never delivers a frame (see README).
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    Image getImage();

    @Override
    void close();
}
