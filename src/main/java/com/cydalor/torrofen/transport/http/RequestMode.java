package com.cydalor.torrofen.transport.http;

/**
 * How a collector answers: SYNC in its first response, ASYNC with an id whose answer is polled
 * by an {@link AsyncResponseFetcher}.
 */
public enum RequestMode {
    SYNC,
    ASYNC
}
