/*
 * Shows one row per group Item, with its display name followed by the total of each accountable
 * wrapper type across the group's shipments, and a green background once the group's take-over is
 * finished. For each bind, getView fetches the group's shipments from the shared static Data, sums
 * the rounded wrapper quantities per type and reads Data's finished-group set. Items count as
 * equal by id but sort and print by display name.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.models.PackageWrapperEntry;
import hu.quavozo.ontrack.ontrackmobile.models.Shipment;
import hu.quavozo.ontrack.ontrackmobile.models.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TakerOverGroupAdapter extends ArrayAdapter<TakerOverGroupAdapter.Item> {

	private final Context context;
	/**
	 * Backs getCount and getItem, and setItems swaps it for the given list as passed.
	 */
	private List<Item> items;

	public TakerOverGroupAdapter(Context context, int resource, List<Item> items) {
		super(context, resource, items);
		this.context = context;
		this.items = new ArrayList<Item>(items);
	}

	public void setItems(List<Item> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * Stored in the row view's tag, so a reused row gets its TextView back without another
	 * findViewById.
	 */
	static class Holder {
		TextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		final Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.list_item_name, null);
			holder.name = convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final Item item = getItem(position);
		final String groupId = item.id;

		// Per-type totals, e.g. two shipments carrying "EUR" with quantities 2.4 and 3.6 round to
		// 2 and 4, giving EUR: 6.
		final Map<String, Integer> wrapperSums = new HashMap<>();
		List<Shipment> shipments = Data.getGoodsByGroupId(groupId);
		for(Shipment shipment : shipments) {
			List<PackageWrapperEntry> wrappers = shipment.getCargo().getWrapperList();
			for(PackageWrapperEntry wrapper : wrappers) {
				final Wrapper w = Data.getWrapperByName(wrapper.getType());
				// Types that Data does not know, or that are not marked to be accounted, are left
				// out of the totals.
				if(w == null || !w.isToBeAccounted()) {
					continue;
				}
				Integer existingValue = wrapperSums.get(wrapper.getType());
				if(existingValue == null) {
					existingValue = 0;
				}
				wrapperSums.put(wrapper.getType(), (int) (existingValue + Math.round(wrapper.getQuantity())));
			}
		}

		// A null display name shows as "N/A", and only positive totals are appended, in HashMap
		// order, which is not fixed.
		StringBuilder itemDisplay = new StringBuilder(item.displayName != null ? item.displayName : "N/A");
		for(Map.Entry<String, Integer> wrapper : wrapperSums.entrySet()) {
			if(wrapper.getValue() > 0) {
				itemDisplay.append(String.format("\n  %s: %s", wrapper.getKey(), wrapper.getValue()));
			}
		}
		holder.name.setText(itemDisplay.toString());

		// Reset to transparent on every bind so a reused row does not keep the green of an earlier
		// group.
		int bgColor = R.color.transparent;
		if(Data.getGroupTakeOverFinished() != null && Data.getGroupTakeOverFinished().contains(groupId)) {
			bgColor = R.color.optinGreen;
		}

		holder.name.setBackgroundColor(context.getResources().getColor(bgColor));

		return convertView;
	}


	/**
	 * Equality and hashCode use only id, while compareTo and toString use displayName, so two
	 * items with the same id but different names are equal yet do not compare as 0.
	 */
	public static final class Item implements Comparable<Item> {
		public final String id;
		public final String displayName;

		public Item(String id, String displayName) {
			this.id = id;
			this.displayName = displayName;
		}

		@Override
		public boolean equals(Object other) {
			if(this == other) {
				return true;
			}
			if(!(other instanceof Item)) {
				return false;
			}
			return Objects.equals(id, ((Item) other).id);
		}


		@Override
		public int hashCode() {
			return id != null ? id.hashCode() : 0;
		}

		@Override
		public String toString() {
			return displayName;
		}

		@Override
		public int compareTo(Item another) {
			// An item without a display name sorts before named items, and two such items are equal.
			if(displayName == null) {
				return another != null && another.displayName == null ? 0 : -1;
			}

			if(another == null || another.displayName == null) {
				return 1;
			}

			return displayName.compareTo(another.displayName);
		}
	}

}
