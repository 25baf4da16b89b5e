package com.fenvimex.samuraiempire.http;

/**
 * Receives the outcome of an HttpPostTask on the UI thread.
 */
public interface HttpPostHandler {
    public void onPostSuccess(String responseBody);
    public void onPostFailure(String errorMessage);
}
