/*
 * Button that draws its text in the light font loaded from the app assets. Each constructor lets
 * the superclass finish before customInit applies the typeface, so this font replaces any typeface
 * set through XML attributes.
 */
package hu.quavozo.ontrack.ontrackmobile.widgets.button;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MyLightB extends Button {

    /**
     * Field initializers run after the superclass constructor, so getContext is already available
     * here; each instance loads the font file again.
     */
    private final Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/proxima_nova_light.otf");

    public MyLightB(Context context) {
        super(context);
        customInit();
    }

    public MyLightB(Context context, AttributeSet attrs) {
        super(context, attrs);
        customInit();
    }

    public MyLightB(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        customInit();
    }

    private void customInit() {
        setTypeface(myTypeFace);
    }
}
