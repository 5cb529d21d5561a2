/*
 * A drag-and-drop list adapter for reorderable shipments, where each item is a pair of a stable id
 * and a Shipment. The pair's first value serves as the library's unique item id. The shipment's
 * client name and address are shown on two lines, on a pickup-coloured background for pickup
 * shipments and on white for the others. The layout and grab-handle ids are passed in, so any
 * layout can be used as long as it has a TextView with id text.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.woxthebox.draglistview.DragItemAdapter;

import hu.quavozo.ontrack.ontrackmobile.Common;
import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.models.Customer;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;

import java.util.List;

public class ItemAdapter extends DragItemAdapter<Pair<Long, Shipment>, ItemAdapter.ViewHolder> {
    private final int mLayoutId;
    private final int mGrabHandleId;
    private final boolean mDragOnLongPress;

    public ItemAdapter(List<Pair<Long, Shipment>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        super();
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids are enabled before the list is set, so the drag library can track items by
        // their pair's first value while they move.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The base binding runs first, so the library handles the holder before the text and
        // colour are set.
        super.onBindViewHolder(holder, position);
        Shipment shipment = mItemList.get(position).second;
        Customer customer = shipment.getClient();
        // The same two-line string is also set as the item view's tag further down.
        String text = customer.getName() + "\n" + customer.getAddressString();
        holder.mText.setText(text);
        if (shipment.isPickupType()) {
            // Resources come from the static Common.context, which must be set before any row is
            // bound.
            holder.mText.setBackgroundColor(Common.context.getResources().getColor(R.color.pickupBgColor));
        } else {
            holder.mText.setBackgroundColor(Common.context.getResources().getColor(R.color.white));
        }

        holder.itemView.setTag(text);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Two pairs with the same first value would share an id and could not be told apart during
        // a drag.
        return mItemList.get(position).first;
    }

    /**
     * An inner class rather than a static one, so it can pass the adapter's grab-handle id and
     * long-press flag to the base holder.
     */
    public class ViewHolder extends DragItemAdapter.ViewHolder {
        public final TextView mText;

        public ViewHolder(final View itemView) {
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = itemView.findViewById(R.id.text);
        }
    }
}
