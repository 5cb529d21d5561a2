/*
 * Works out which account the user continues under after login and reports it through a callback.
 * A preset account, or an empty account list, is reported at once; otherwise a list dialog lets
 * the user pick. The static isSelected flag is shared by the selection paths and the dialog's
 * dismiss listener, so closing the dialog without a pick logs the user out.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ListView;

import hu.quavozo.ontrack.ontrackmobile.R;
import hu.quavozo.ontrack.ontrackmobile.adapters.AccountAdapter;
import hu.quavozo.ontrack.ontrackmobile.models.Account;
import hu.quavozo.ontrack.ontrackmobile.models.LoginData;
import hu.quavozo.ontrack.ontrackmobile.services.managers.CommunicationServiceManager;

import java.util.List;

public class AccountSelector {
    /**
     * This flag is read by the dismiss listener. A dialog closed while it is false logs the user
     * out. Each new dialog starts with it false.
     */
    private static boolean isSelected;

    public static void selectAccount(Activity activity, LoginData loginData, AccountSelectionListener listener) {
        final List<Account> accounts = loginData.getAccounts();
        // There is no preset account and no list to choose from, so the callback receives null.
        if ((loginData.getAccount() == null) && (accounts == null || accounts.isEmpty())) {
            isSelected = true;
            listener.onAccountSelected(null);
        } else if (loginData.getAccount() != null) {
            isSelected = true;
            listener.onAccountSelected(loginData.getAccount());
        } else {
            AccountSelector.showAccountSelector(activity, accounts, (parent, view, position, id) -> {
                // This must be true by the time the dismiss listener reads it, or a real pick
                // would still log the user out.
                isSelected = true;
                listener.onAccountSelected(accounts.get(position));
            });
        }
    }

    private static void showAccountSelector(Activity activity, final List<Account> accounts, final AdapterView.OnItemClickListener listener) {
        isSelected = false;
        final ListView listView = new ListView(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(listView)
                .setTitle(R.string.accounts).create();
        dialog.setOnDismissListener(dialogInterface -> {
            if (!isSelected) {
                CommunicationServiceManager.getInstance().logout();
            }
        });
        listView.setAdapter(new AccountAdapter(activity, accounts));
        // Dismissing by back press or an outside tap reaches the dismiss listener with isSelected
        // still false, so only tapping an item avoids the logout.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onItemClick(parent, view, position, id);
        });
        dialog.show();
    }

    public interface AccountSelectionListener {
        /**
         * Receives the chosen account, or null when there is none to choose.
         */
        void onAccountSelected(final Account account);
    }
}
