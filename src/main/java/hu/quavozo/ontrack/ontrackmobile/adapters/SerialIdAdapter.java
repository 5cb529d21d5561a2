/*
 * Lists serial id strings for ShipmentTakeOverActivity, each row with a delete button. The adapter
 * owns its own list, which starts empty and changes only through add and remove, each of which
 * redraws the list. A delete click removes the row here and then passes the removed string to the
 * activity's removeSerialId, which keeps both lists in step.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.activities.ShipmentTakeOverActivity;

import java.util.ArrayList;
import java.util.List;

public class SerialIdAdapter extends BaseAdapter {
    private final List<String> serialIds;
    private final ShipmentTakeOverActivity context;

    static class Holder {
        TextView serialId;
    }

    public SerialIdAdapter(ShipmentTakeOverActivity context) {
        this.serialIds = new ArrayList<>();
        this.context = context;
    }

    @Override
    public int getCount() {
        return serialIds.size();
    }

    @Override
    public String getItem(int position) {
        return serialIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after every removal.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        String item = getItem(position);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_serial_id,  null);
            holder = new Holder();
            holder.serialId = convertView.findViewById(R.id.serialIdTextView);
           convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.serialId.setText(item);
        // Rebind on every call so recycled rows delete the item they currently show
        Button button = convertView.findViewById(R.id.deleteSerialId);
        // Position and item are captured at bind time. Since remove calls notifyDataSetChanged,
        // the remaining rows are bound again with new positions: deleting row 0 of A, B leaves B
        // at position 0 with a button for position 0.
        button.setOnClickListener( (event) -> {
            // The adapter removes by position, while the activity receives the string value.
            remove(position);
            context.removeSerialId(item);
        });

        return convertView;
    }

    public void add(String serialId) {
        // Duplicates are allowed; each copy gets its own row.
        serialIds.add(serialId);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        serialIds.remove(position);
        notifyDataSetChanged();
    }
}
