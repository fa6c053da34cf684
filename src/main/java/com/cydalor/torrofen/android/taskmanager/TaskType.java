package com.cydalor.torrofen.android.taskmanager;

/**
 * How the SDK runs its background work: DEFERRABLE when the system may delay it.
 */
public enum TaskType {
    DEFERRABLE
}
