/*
 * Eight read-only boolean flags, one getter each. Each getter only returns its field, so any
 * behaviour a flag switches lives with its callers.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

/**
 * Account flags that the server sends inside the account settings; a missing flag is false.
 */
public class PublicSettings {
    private boolean noTakeoverFromBarcode;
    private boolean startRunFromMobile;
    private boolean warnWhenANonOrganizedRunStarted;
    private boolean disableQuantityChangeInTakeOver;
    private boolean disableOrderingOnMobile;
    /**
     * Pickup and delivery have separate mandatory-wrapper flags, so an account can require
     * wrappers for one and not the other.
     */
    private boolean mandatoryWrapperForMobilePickup;
    private boolean mandatoryWrapperForMobileDelivery;
    private boolean leaveWrapperListEmpty;

    public boolean isNoTakeoverFromBarcode() {
        return noTakeoverFromBarcode;
    }

    public boolean isStartRunFromMobile() {
        return startRunFromMobile;
    }

    public boolean isWarnWhenANonOrganizedRunStarted() {
        return warnWhenANonOrganizedRunStarted;
    }

    public boolean isDisableQuantityChangeInTakeOver() {
        return disableQuantityChangeInTakeOver;
    }

    public boolean isDisableOrderingOnMobile() {
        return disableOrderingOnMobile;
    }

    public boolean isMandatoryWrapperForMobilePickup() {
        return mandatoryWrapperForMobilePickup;
    }

    public boolean isMandatoryWrapperForMobileDelivery() {
        return mandatoryWrapperForMobileDelivery;
    }

    public boolean isLeaveWrapperListEmpty() {
        return leaveWrapperListEmpty;
    }

}
