/*
 * Fills a list with Account display names, one list_item_account row each. A Holder stored in each
 * row's tag caches its TextView so that recycled rows skip findViewById. The adapter keeps the
 * caller's list by reference and reads it on every call.
 */
package hu.quavozo.ontrack.ontrackmobile.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.models.Account;

import java.util.List;

public class AccountAdapter extends BaseAdapter {
	
	private final List<Account> accounts;
	private final Activity activity;
	
	public AccountAdapter(Activity activity, List<Account> accounts) {
		this.accounts = accounts;
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return accounts.size();
	}
	
	@Override
	public Account getItem(int position) {
		return accounts.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it does not stay stable when the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Inflated with no parent, so the row root does not get layout params from a parent.
			convertView = View.inflate(activity, R.layout.list_item_account,  null);
			holder.tv = convertView.findViewById(R.id.tvAccountName);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		Account account = getItem(position);
		holder.tv.setText(account.getDisplayName());
		return convertView;
	}
	
	static class Holder {
		TextView tv;
	}
}
