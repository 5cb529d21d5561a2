/*
 * One-method callback taking an untyped result; DownloadImage calls it with null when it finishes.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

public interface IWaitingForAsync {
    void onResult(Object result);
}
