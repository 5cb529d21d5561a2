/*
 * Wraps the init payload that Gson reads from the JSON key "toMobile", exposed through a plain
 * getter and setter.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import com.google.gson.annotations.SerializedName;

public class GetMobileInitData {
    @SerializedName(value = "toMobile")
    private MobileInitData mobileInitData;

    public MobileInitData getMobileInitData() {
        return mobileInitData;
    }

    public void setMobileInitData(MobileInitData mobileInitData) {
        this.mobileInitData = mobileInitData;
    }
}
