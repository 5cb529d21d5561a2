/*
 * Shows a list of statuses, one text row each, with the name colored red-style for errors and
 * plain otherwise. Rows reuse a holder kept in the view tag. Item ids are the status code numbers,
 * not positions.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.models.Status;

import java.util.List;

public class StatusListAdapter extends BaseAdapter {

    private final Context context;
    private final List<Status> data;

    public StatusListAdapter(Context context, List<Status> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id follows the status's code number, so two statuses with the same code number share
        // an id.
        return data.get(position).getCodeNumber();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder h;
        if (view == null) {
            h = new Holder();
            view = View.inflate(context, R.layout.list_item_error, null);
            h.tv = view.findViewById(R.id.tv);
            view.setTag(h);
        } else {
            h = (Holder) view.getTag();
        }

        Status s = (Status) getItem(position);
        if (s != null) {
            h.tv.setText(s.getName());
            // The color is set on both branches so a reused row does not keep the error color.
            if (s.isError()) {
                h.tv.setTextColor(context.getResources().getColor(R.color.errorStatusColor));
            } else {
                h.tv.setTextColor(context.getResources().getColor(R.color.statusColor));
            }
        }
        return view;
    }

    /**
     * Holds the single text view of a row, kept in its tag.
     */
    private static class Holder {
        TextView tv;
    }
}
