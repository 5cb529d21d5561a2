package hu.quavozo.ontrack.ontrackmobile.barcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lies over the camera preview; it keeps the size and mirroring of the frames that are analysed.
 */
public class GraphicOverlay extends View {
    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.isImageFlipped = isFlipped;
        postInvalidate();
    }
}
