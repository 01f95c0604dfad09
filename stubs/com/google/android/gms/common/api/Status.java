// Stand-in for Google Play services' result status, which travels in the SMS_RETRIEVED broadcast's extras.
package com.google.android.gms.common.api;

import java.io.Serializable;

public final class Status implements Serializable {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
