/*
 * A message text with the moment it was sent, read-only after deserialization.
 */
package hu.quavozo.ontrack.ontrackmobile.models;

import java.util.Date;

public class Message {
    private Date sentAt;
    private String message;

    public Date getSentAt() {
        return sentAt;
    }

    public String getMessage() {
        return message;
    }
}
