/*
 * Wraps the refresh payload that Gson reads from the JSON key "toMobile"; it is null when the
 * response lacks that key.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import com.google.gson.annotations.SerializedName;

public class GetMobileRefreshData {
    @SerializedName(value = "toMobile")
    private MobileRefreshData mobileRefreshData;

    public MobileRefreshData getMobileRefreshData() {
        return mobileRefreshData;
    }

    public void setMobileRefreshData(MobileRefreshData mobileRefreshData) {
        this.mobileRefreshData = mobileRefreshData;
    }
}
