/*
 * Holds two optional callback sets built through the nested Builder. Each with-method stores one
 * set and returns the same builder for chaining, and build copies both into a new AxEvents whose
 * fields cannot change.
 */
package com.cydalor.torrofen;

import com.cydalor.torrofen.events.CoreEvents;
import com.cydalor.torrofen.events.TR143Events;

/**
 * Holds the client's callbacks; the SDK calls the core events, the core calls the TR-143 events.
 */
public class AxEvents {
    private final TR143Events tr143Events;
    private final CoreEvents coreEvents;

    private AxEvents(Builder builder) {
        this.tr143Events = builder.tr143Events;
        this.coreEvents = builder.coreEvents;
    }

    public TR143Events getTR143Events() {
        return tr143Events;
    }

    public CoreEvents getCoreEvents() {
        return coreEvents;
    }

    public static class Builder {
        private TR143Events tr143Events;
        private CoreEvents coreEvents;

        public Builder withTR143Events(TR143Events tr143Events) {
            this.tr143Events = tr143Events;
            return this;
        }

        public Builder withCoreEvents(CoreEvents coreEvents) {
            this.coreEvents = coreEvents;
            return this;
        }

        /**
         * A set that was never given stays null in the result, so callers of either getter must
         * allow for null.
         */
        public AxEvents build() {
            return new AxEvents(this);
        }
    }
}
