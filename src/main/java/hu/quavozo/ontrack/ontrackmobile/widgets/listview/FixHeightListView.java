package hu.quavozo.ontrack.ontrackmobile.widgets.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import hu.quavozo.ontrack.ontrackmobile.Common;

public class FixHeightListView extends ListView {

    /**
     * Kept in pixels. The default cap is 250 dp converted by Common.dp.
     */
    private int maxHeight = Common.dp(250);

    public FixHeightListView(Context context) {
        super(context);
    }

    public FixHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes dp, not pixels, and stores the converted pixel value.
     */
    public void setMaxHeight(int maxHeightDP) {
        this.maxHeight = Common.dp(maxHeightDP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int offeredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // An offer of 800 px against a 500 px cap becomes AT_MOST 500, and so does an unbounded
        // offer, as inside a scroll view. Other offers at or below the cap pass through unchanged.
        if (offeredHeight > maxHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
