/*
 * Holds one picture's type as a string, readable only through its getter.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class Picture {
    private String pictureType;

    public String getPictureType() {
        return pictureType;
    }

}
