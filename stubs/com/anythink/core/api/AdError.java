// Stand-in for the Taku (AnyThink) ad SDK: the error that its failure callbacks pass.
package com.anythink.core.api;

public final class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getFullErrorInfo() {
        return message;
    }
}
