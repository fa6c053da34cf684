package com.cydalor.torrofen.android.taskmanager;

/**
 * How the SDK runs its background work: DEFERRABLE when the system may delay it, PRECISE in a
 * foreground service.
 */
public enum TaskType {
    DEFERRABLE,
    PRECISE
}
