/*
 * Serializable account record filled by Gson, with its id read from the "_id" JSON key; it exposes
 * only getters.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Account implements Serializable {

    @SerializedName("_id")
    private String id;
    private String displayName;
    private int uniqueNum;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getUniqueNum() {
        return uniqueNum;
    }

}
