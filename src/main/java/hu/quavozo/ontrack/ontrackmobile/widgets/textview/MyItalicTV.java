/*
 * Text view fixed to the italic font asset, set at the end of every constructor so both inflation
 * from layouts and creation in code get it.
 */
package hu.quavozo.ontrack.ontrackmobile.widgets.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * An extended TextView class with custom fonts on it.
 */

public class MyItalicTV extends TextView {

    /**
     * Evaluated once per instance after the superclass constructor has stored the context, which
     * getContext() needs here.
     */
    private final Typeface myTypeFace = Typeface.createFromAsset(getContext().getAssets(),
            "fonts/proxima_nova_italic.otf");

    public MyItalicTV(Context context) {
        super(context);
        this.setTypeface(myTypeFace);
    }

    public MyItalicTV(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(myTypeFace);
    }

    public MyItalicTV(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setTypeface(myTypeFace);
    }
}
