/*
 * A vehicle with its plate number and an external tracking identifier, on top of what Entity
 * holds.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class Vehicle extends Entity {
    private String plateNumber;
    private String externalTrackingID;

    public String getPlateNumber() {
        return plateNumber;
    }

    public String getExternalTrackingID() {
        return externalTrackingID;
    }

}
