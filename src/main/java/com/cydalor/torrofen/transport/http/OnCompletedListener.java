package com.cydalor.torrofen.transport.http;

/**
 * Gets the outcome of a request, on a thread of the request's pool.
 */
public interface OnCompletedListener {

    /**
     * The server answered (any status; for an ASYNC collector, the polled answer).
     */
    void onCompleted(int status, String body);

    /**
     * No answer: an I/O error, or an ASYNC answer that was not ready after the last attempt.
     */
    void onFailure(Exception e);
}
