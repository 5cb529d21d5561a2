/*
 * A message that carries only its text, with no sending time.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

public class OldMessage {
    private String message;

    public String getMessage() {
        return message;
    }

}
