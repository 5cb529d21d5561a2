/*
 * Holds the account's feature flags and options as deserialized by Gson, with getters and setters
 * and a few derived values. Field initializers act as defaults for keys missing from the JSON.
 * getImageOnlyWifi treats a missing value as true. getRouteVisibleFrom and
 * getSubcontractorRouteVisibleFrom turn a route-block flag and an "HH:mm" string into a Time, or
 * return null.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import com.google.gson.annotations.SerializedName;

public class AccountSettings {

    /**
     * Boxed Boolean, so the getter returns null when the key is absent.
     */
    private Boolean homeDelivery;
    /**
     * Defaults to true; the other flags default to false.
     */
    private boolean enableCreationOfReturnedCargo = true;
    private boolean actualCargo = false;
    private boolean wrapperSize = false;
    private boolean settingCbm = false;
    private boolean mandatoryCbm = false;
    private boolean checkVSBeforeClosing = false;
    /**
     * Coordinates default to 0.0 when absent.
     */
    private double lat;
    private double lon;
    /**
     * Left null when absent; getImageOnlyWifi maps null to true.
     */
    private Boolean imageOnlyWifi;
    /**
     * The field name GCS is also the JSON key Gson reads for it.
     */
    private Gcs GCS;
    private boolean mandatoryRecipient = false;
    private boolean mandatoryCloseOfVS = false;
    private boolean updateClientPositionButton = false;
    private boolean enableTimeWindowChecker = false;
    private boolean takeOverBySpeditors;
    private boolean manualConfirmOfWrappers;
    private boolean showAdrConfirmation;
    private boolean includeToSpeditorTasksBetweenDeliveriesInTakeover;
    private boolean countryCodes;
    private boolean canViewAllVehicleShipments;
    private boolean contactlessPayments;
    private boolean testContactlessPayments;
    /**
     * Mapped from the JSON key "public", which cannot be a Java field name.
     */
    @SerializedName("public")
    private PublicSettings publicSettings = new PublicSettings();

    private boolean mobileRouteBlock;
    /**
     * Read by doGetRouteVisibleFrom, which uses it only when it is exactly five characters long,
     * as in "HH:mm".
     */
    private String mobileRouteBlockTime;
    private boolean subcontractorMobileRouteBlock;
    /**
     * Same format as mobileRouteBlockTime, used for subcontractors.
     */
    private String subcontractorMobileRouteBlockTime;

    public boolean getMobileRouteBlock() {
        return mobileRouteBlock;
    }
    public void setMobileRouteBlock(boolean mobileRouteBlock) {
        this.mobileRouteBlock = mobileRouteBlock;
    }

    public String getMobileRouteBlockTime() {
        return mobileRouteBlockTime;
    }
    public void setMobileRouteBlockTime(String mobileRouteBlockTime) {
        this.mobileRouteBlockTime = mobileRouteBlockTime;
    }

    public boolean isSubcontractorMobileRouteBlock() {
        return subcontractorMobileRouteBlock;
    }
    public void setSubcontractorMobileRouteBlock(boolean subcontractorMobileRouteBlock) {
        this.subcontractorMobileRouteBlock = subcontractorMobileRouteBlock;
    }

    public String getSubcontractorMobileRouteBlockTime() {
        return subcontractorMobileRouteBlockTime;
    }
    public void setSubcontractorMobileRouteBlockTime(String subcontractorMobileRouteBlockTime) {
        this.subcontractorMobileRouteBlockTime = subcontractorMobileRouteBlockTime;
    }

    /**
     * May return null, so callers should not unbox it blindly.
     */
    public Boolean getHomeDelivery() {
        return homeDelivery;
    }
    public void setHomeDelivery(Boolean homeDelivery) {
        this.homeDelivery = homeDelivery;
    }

    public boolean isEnableCreationOfReturnedCargo() {
        return enableCreationOfReturnedCargo;
    }
    public void setEnableCreationOfReturnedCargo(boolean enableCreationOfReturnedCargo) {
        this.enableCreationOfReturnedCargo = enableCreationOfReturnedCargo;
    }

    public boolean isActualCargo() {
        return actualCargo;
    }
    public void setActualCargo(boolean actualCargoSettable) {
        this.actualCargo = actualCargoSettable;
    }

    public boolean isWrapperSize() {
        return wrapperSize;
    }

    public boolean isSettingCbm() {
        return settingCbm;
    }
    public void setSettingCbm(boolean settingCbm) {
        this.settingCbm = settingCbm;
    }

    public boolean isMandatoryCbm() {
        return mandatoryCbm;
    }
    public void setMandatoryCbm(boolean mandatoryCbm) {
        this.mandatoryCbm = mandatoryCbm;
    }

    public void setWrapperSize(boolean wrapperSizeSettable) {
        this.wrapperSize = wrapperSizeSettable;
    }

    public boolean isCheckVSBeforeClosing() {
        return checkVSBeforeClosing;
    }
    public void setCheckVSBeforeClosing(boolean checkVSBeforeClosing) {
        this.checkVSBeforeClosing = checkVSBeforeClosing;
    }

    public double getLat() {
        return lat;
    }
    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }
    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * Null means the value was never set; true is returned then.
     */
    public Boolean getImageOnlyWifi() {
        if (imageOnlyWifi != null)
            return imageOnlyWifi;
        else return true;
    }
    public void setImageOnlyWifi(Boolean imageOnlyWifi) {
        this.imageOnlyWifi = imageOnlyWifi;
    }

    /**
     * Null when the JSON had no GCS object.
     */
    public Gcs getGcs() {
        return GCS;
    }
    public void setGcs(Gcs so) {
        this.GCS = so;
    }

    public boolean isMandatoryRecipient() {
        return mandatoryRecipient;
    }
    public void setMandatoryRecipient(boolean mandatoryRecipient) {
        this.mandatoryRecipient = mandatoryRecipient;
    }

    public boolean isMandatoryCloseOfVS() { return mandatoryCloseOfVS; }
    public void setMandatoryCloseOfVS(boolean mandatoryCloseOfVS) {
        this.mandatoryCloseOfVS = mandatoryCloseOfVS;
    }

    public boolean isUpdateClientPositionButton() { return updateClientPositionButton; }
    public void setUpdateClientPositionButton(boolean updateClientPositionButton) {
        this.updateClientPositionButton = updateClientPositionButton;
    }

    public boolean isEnableTimeWindowChecker() {
        return enableTimeWindowChecker;
    }
    public void setEnableTimeWindowChecker(boolean enableTimeWindowChecker) {
        this.enableTimeWindowChecker = enableTimeWindowChecker;
    }


    public boolean isTakeOverBySpeditors() {
        return takeOverBySpeditors;
    }
    public void setTakeOverBySpeditors(boolean takeOverBySpeditors) {
        this.takeOverBySpeditors = takeOverBySpeditors;
    }

    public boolean isManualConfirmOfWrappers() {
        return manualConfirmOfWrappers;
    }
    public void setManualConfirmOfWrappers(boolean manualConfirmOfWrappers) {
        this.manualConfirmOfWrappers = manualConfirmOfWrappers;
    }

    public boolean isShowAdrConfirmation() {
        return showAdrConfirmation;
    }
    public void setShowAdrConfirmation(boolean showAdrConfirmation) {
        this.showAdrConfirmation = showAdrConfirmation;
    }

    public boolean isIncludeToSpeditorTasksBetweenDeliveriesInTakeover() {
        return includeToSpeditorTasksBetweenDeliveriesInTakeover;
    }
    public void setIncludeToSpeditorTasksBetweenDeliveriesInTakeover(boolean includeToSpeditorTasksBetweenDeliveriesInTakeover) {
        this.includeToSpeditorTasksBetweenDeliveriesInTakeover = includeToSpeditorTasksBetweenDeliveriesInTakeover;
    }

    public boolean isCountryCodes() {
        return countryCodes;
    }
    public void setCountryCodes(boolean countryCodes) {
        this.countryCodes = countryCodes;
    }

    public boolean isCanViewAllVehicleShipments() {
        return canViewAllVehicleShipments;
    }
    public void setCanViewAllVehicleShipments(boolean canViewAllVehicleShipments) {
        this.canViewAllVehicleShipments = canViewAllVehicleShipments;
    }

    public boolean isContactlessPayments() {
        return contactlessPayments;
    }
    public void setContactlessPayments(boolean contactlessPayments) {
        this.contactlessPayments = contactlessPayments;
    }

    public boolean isTestContactlessPayments() {
        return testContactlessPayments;
    }
    public void setTestContactlessPayments(boolean testContactlessPayments) {
        this.testContactlessPayments = testContactlessPayments;
    }

    public PublicSettings getPublicSettings() {
        return publicSettings;
    }
    public void setPublicSettings(PublicSettings publicSettings) {
        this.publicSettings = publicSettings;
    }

    /**
     * Returns null unless mobileRouteBlock is on and the time string is well formed.
     */
    public Time getRouteVisibleFrom() {
        return doGetRouteVisibleFrom(mobileRouteBlock, mobileRouteBlockTime);
    }
    /**
     * Same rule as getRouteVisibleFrom, applied to the subcontractor flag and time.
     */
    public Time getSubcontractorRouteVisibleFrom() {
        return doGetRouteVisibleFrom(subcontractorMobileRouteBlock, subcontractorMobileRouteBlockTime);
    }
    /**
     * Characters 0-1 are parsed as the hour and 3-4 as the minute, and the separator at index 2 is
     * skipped; "07:30" gives Time(7, 30). Only the length is checked, so a non-digit such as
     * "ab:cd" throws NumberFormatException, and numeric ranges are not checked here.
     */
    private Time doGetRouteVisibleFrom(boolean routeBlock, String routeBlockTime) {
        Time routeVisibleFrom = null;
        if (routeBlock && routeBlockTime != null && routeBlockTime.length() == 5) {
            int hour = Integer.parseInt(routeBlockTime.substring(0, 2));
            int min = Integer.parseInt(routeBlockTime.substring(3, 5));
            routeVisibleFrom = new Time(hour, min);
        }

        return routeVisibleFrom;
    }

    /**
     * Only the route-block, home-delivery and returned-cargo fields appear in the output.
     */
    @Override
    public String toString() {
        return "AccountSettings{" +
                "mobileRouteBlock=" + mobileRouteBlock +
                ", mobileRouteBlockTime='" + mobileRouteBlockTime + '\'' +
                ", homeDelivery=" + homeDelivery +
                ", enableCreationOfReturnedCargo=" + enableCreationOfReturnedCargo +
                '}';
    }

    /**
     * Nested object for the GCS key; gcsUploadEnabled stays null when the JSON omits it.
     */
    public static class Gcs {
        private Boolean gcsUploadEnabled;

        public Boolean getGcsUploadEnabled() {
            return gcsUploadEnabled;
        }
        public void setGcsUploadEnabled(Boolean gcsUploadEnabled) {
            this.gcsUploadEnabled = gcsUploadEnabled;
        }
    }

}
