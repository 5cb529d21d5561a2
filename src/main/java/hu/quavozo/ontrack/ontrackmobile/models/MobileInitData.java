/*
 * Extends the refresh payload with the account settings and the lists of package types, wrappers,
 * statuses, vehicles and trailers. There are only getters, so the values come from
 * deserialization. The inherited date, which Gson skips, still has to be set by the caller through
 * setDate.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.List;

/**
 * The refresh data with what the account needs once after login.
 */
public class MobileInitData extends MobileRefreshData {
    private AccountSettings accountSettings;
    private List<PackageType> packageTypes;
    private List<Wrapper> wrappers;
    private List<Status> statuses;
    private List<Vehicle> vehicles;
    private List<Trailer> trailers;

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public List<PackageType> getPackageTypes() {
        return packageTypes;
    }

    public List<Wrapper> getWrappers() {
        return wrappers;
    }

    public List<Status> getStatuses() {
        return statuses;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public List<Trailer> getTrailers() {
        return trailers;
    }
}
