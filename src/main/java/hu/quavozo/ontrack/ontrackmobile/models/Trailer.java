/*
 * A trailer known by its plate number, on top of what Entity holds.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class Trailer extends Entity {
    private String plateNumber;

    public String getPlateNumber() {
        return plateNumber;
    }

}
