/*
 * Lists speditor names taken from Data.speditors, sorted, with the given "all" label first. Each
 * row shows the name and, below it, the rounded total of each accountable wrapper type across that
 * speditor's goods. A row turns green when its speditor is in Data.getSpeditorTakeOverFinished.
 * Row text is recomputed on every getView from current Data.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeditorAdapter extends BaseAdapter {

    private List<String> speditors;
    private final Context context;
    private final String allString;

    public SpeditorAdapter(Context context, String allString) {
        this.context = context;
        this.allString = allString;
        init();
    }

    private void init() {
        // The list is copied, so sorting it and inserting the label never change Data.speditors.
        // The label goes in after sorting, so it always stays at index 0.
        speditors = new ArrayList<>(Data.speditors);
        Collections.sort(speditors);
        speditors.add(0, allString);
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt from Data.speditors on every notification, before observers read it.
        init();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return speditors.size();
    }

    @Override
    public Object getItem(int position) {
        return speditors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = View.inflate(context, R.layout.list_item_name, null);
            holder.name = view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Items are Strings, so the cast holds. For row 0 this is the "all" label.
        String speditor = (String) getItem(position);
        // Totals are kept per wrapper type name, and each entry is rounded before it is added. For
        // example, quantities 1.4 and 2.6 give 1 + 3 = 4.
        Map<String, Integer> palletMap = new HashMap<>();

        for (Shipment shipment : Data.getGoodsBySpeditor(speditor)) {
            for (PackageWrapperEntry packageWrapperEntry : shipment.getCargo().getWrapperList()) {
                Wrapper wrapper = Data.getWrapperByName(packageWrapperEntry.getType());
                // Wrapper names with no known Wrapper, or wrappers not marked to be accounted, are
                // skipped.
                if (wrapper != null && wrapper.isToBeAccounted()) {
                    Integer num = palletMap.get(packageWrapperEntry.getType());
                    if (num == null)
                        num = 0;
                    palletMap.put(packageWrapperEntry.getType(), num + (int) Math.round(packageWrapperEntry.getQuantity()));
                }
            }
        }
        // Each positive total goes on its own indented line under the name, and zero totals are
        // left out. HashMap order decides the line order, so it is not fixed.
        StringBuilder sb = new StringBuilder(speditor);
        for (Map.Entry<String, Integer> entry : palletMap.entrySet()) {
            if (entry.getValue() > 0) {
                sb.append(String.format("\n  %s: %s", entry.getKey(), entry.getValue()));
            }
        }
        holder.name.setText(sb.toString());
        // A null finished set is treated as no speditor being finished.
        int color = Data.getSpeditorTakeOverFinished() == null || !Data.getSpeditorTakeOverFinished().contains(speditor)
                ? R.color.transparent : R.color.optinGreen;
        holder.name.setBackgroundColor(context.getResources().getColor(color));
        return view;
    }

    static class Holder {
        TextView name;
    }

}
