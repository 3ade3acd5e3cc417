/*
 * One callback shape, used by the example both for game start messages and for queue updates, each
 * with a code.
 */
package com.yd.elvetia.gameboxlib;

/**
 * The result of an SDK call: a value and a code.
 */
public interface APICallback<T> {
    void onAPICallback(T result, int code);
}
