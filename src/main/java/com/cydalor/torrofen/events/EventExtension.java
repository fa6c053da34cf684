package com.cydalor.torrofen.events;

/**
 * Base of the platform extensions that add data to the session events.
 */
public abstract class EventExtension {
}
