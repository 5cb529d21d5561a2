/*
 * One-method callback taking an untyped result, shaped the same as IWaitingForAsync.
 */
package hu.quavozo.ontrack.ontrackmobile.utils;

public interface IWaitingForThread {
    void onResult(Object result);
}
