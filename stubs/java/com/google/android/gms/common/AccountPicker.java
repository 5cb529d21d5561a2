// Stand-in for Google Play services, which needs Google's servers and app on the device (see README).
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.List;

/** Hands the choice to the platform's own account chooser, whose result carries KEY_ACCOUNT_NAME. */
public class AccountPicker {
    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        return AccountManager.newChooseAccountIntent(null, null, options.types, null, null, null, null);
    }

    public static class AccountChooserOptions {
        private String[] types;

        public static class Builder {
            private final AccountChooserOptions options = new AccountChooserOptions();

            public Builder setAllowableAccountsTypes(List<String> types) {
                options.types = types.toArray(new String[0]);
                return this;
            }

            public AccountChooserOptions build() {
                return options;
            }
        }
    }
}
