// Stand-in for PhoneGap's PluginResult, which no package registry serves: what a plugin's
// execute answers to the page's script.
package com.phonegap.api;

public class PluginResult {
    public enum Status { OK, INVALID_ACTION, JSON_EXCEPTION }

    private final Status status;
    private final String message;

    public PluginResult(Status status) {
        this(status, "");
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
