/*
 * Pages through vehicles, one ShipmentListFragment per entry in Data.vehicleShipments, created
 * from its position. Fragments are cached in an array sized to the count and dropped on each
 * notifyDataSetChanged. Titles join the vehicle name with the last update time.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import hu.quavozo.ontrack.ontrackmobile.data.Data;
import hu.quavozo.ontrack.ontrackmobile.fragments.ShipmentListFragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ShipmentListFragmentAdapter extends FragmentPagerAdapter {

    /**
     * The leading space separates the time from the vehicle name, giving for example "Truck
     * 14:05".
     */
    private final SimpleDateFormat timeFormatter = new SimpleDateFormat(" HH:mm", Locale.ENGLISH);
    private Fragment[] fragments;

    public ShipmentListFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        // getCount reads Data.vehicleShipments, so the cache matches the list size at this moment.
        fragments = new Fragment[getCount()];
    }

    @Override
    public Fragment getItem(int position) {
        // Each page's fragment is created once, on first request, and then reused.
        if (fragments[position] == null) {
            fragments[position] = ShipmentListFragment.newInstance(position);
        }
        return fragments[position];
    }

    @Override
    public void notifyDataSetChanged() {
        // The array is rebuilt before observers are notified, so a changed count never indexes
        // past the old array. Cached fragments are discarded.
        fragments = new Fragment[getCount()];
        super.notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String lastUpdateString = Data.getLastUpdate() == null ? "" : timeFormatter.format(Data.getLastUpdate());
        // A position past the list end gets an empty title.
        return Data.vehicleShipments.size() > position ?
                Data.vehicleShipments.get(position).getName() + lastUpdateString : "";
    }

    @Override
    public int getCount() {
        return Data.vehicleShipments.size();
    }
}
