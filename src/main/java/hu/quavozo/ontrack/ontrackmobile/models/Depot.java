/*
 * A depot entity with a position that may be absent, held as boxed latitude and longitude.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class Depot extends Entity {
    private Double lat;
    private Double lon;

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }
}
