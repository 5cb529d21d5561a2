/*
 * Check box whose label always uses the light font from the app's assets, whichever constructor
 * builds it.
 */
package hu.quavozo.ontrack.ontrackmobile.widgets.checkbox;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class MyLightCB extends CheckBox {

    /**
     * Runs after super() returns, so getContext() is usable and the font is loaded before the
     * constructor bodies apply it.
     */
    private final Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(),
            "fonts/proxima_nova_light.otf");

    public MyLightCB(Context context) {
        super(context);
        this.setTypeface(myTypeFace);
    }

    public MyLightCB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(myTypeFace);
    }

    public MyLightCB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(myTypeFace);
    }

}
