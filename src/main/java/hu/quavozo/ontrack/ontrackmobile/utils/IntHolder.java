/*
 * Mutable, serializable box for one int, so the value can be shared and changed by reference.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

import java.io.Serializable;

public final class IntHolder implements Serializable {
    public int value;
}
