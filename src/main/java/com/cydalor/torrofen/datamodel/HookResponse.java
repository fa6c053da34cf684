/*
 * Immutable answer a hook returns to the core, built with the nested Builder: each with-method
 * sets one field and returns the builder for chaining, and build copies both fields into a new
 * response. A description that is never set stays null.
 */
package com.cydalor.torrofen.datamodel;

import com.cydalor.torrofen.type.CWMPResultCode;

/**
 * A hook's answer to the core. A response built with no result code is SUCCESS.
 */
public class HookResponse {
    private final CWMPResultCode resultCode;
    private final String description;

    private HookResponse(Builder builder) {
        this.resultCode = builder.resultCode;
        this.description = builder.description;
    }

    public CWMPResultCode getResultCode() {
        return resultCode;
    }

    public String getDescription() {
        return description;
    }

    public static class Builder {
        /**
         * Defaults to SUCCESS, so a hook that sets only a description still reports success.
         */
        private CWMPResultCode resultCode = CWMPResultCode.SUCCESS;
        private String description;

        public Builder withResultCode(CWMPResultCode resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public HookResponse build() {
            return new HookResponse(this);
        }
    }
}
