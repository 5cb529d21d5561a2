/*
 * Gson fills these read-only fields from the login response, since there are no setters. Both this
 * class and the nested User implement Serializable, so they can travel with Java serialization
 * along with the rest of the object graph.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The server's answer to a login: the user, and either the account that was logged into or the
 * accounts to choose from.
 */
public class LoginData implements Serializable {
    private boolean hasSession;
    private boolean success;
    private Account account;
    private List<Account> accounts;
    private User user;

    public boolean isHasSession() {
        return hasSession;
    }

    public boolean isSuccess() {
        return success;
    }

    public Account getAccount() {
        return account;
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public User getUser() {
        return user;
    }

    public static class User implements Serializable {
        /**
         * Gson fills id from the JSON key "_id". The other fields keep their own names as keys.
         */
        @SerializedName("_id")
        private String id;
        private String commonUserId;
        private String displayName;
        /**
         * This is a boxed Boolean, so a missing key leaves it null rather than false. Check for
         * null before unboxing it.
         */
        private Boolean storekeeper;
        private String subcontractorId;

        public String getId() {
            return id;
        }

        public String getCommonUserId() {
            return commonUserId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Boolean getStorekeeper() {
            return storekeeper;
        }

        public String getSubcontractorId() {
            return subcontractorId;
        }
    }
}
