/*
 * Receives the outcome of an asynchronous step as one Result.
 */
package cn.m4399.ad.support;

public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
