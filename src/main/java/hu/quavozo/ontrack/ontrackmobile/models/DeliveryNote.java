/*
 * Holds a single note number, which starts as an empty string instead of null.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class DeliveryNote {
    private String noteNumber = "";

    public String getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(String noteNumber) {
        this.noteNumber = noteNumber;
    }
}
