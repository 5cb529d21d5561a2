/*
 * Result hook with untyped payloads: one method for success and one for error.
 */
package hu.quavozo.ontrack.ontrackmobile.services;

public interface Callback {

    void onSuccess(Object o);
    void onError(Object o);

}
