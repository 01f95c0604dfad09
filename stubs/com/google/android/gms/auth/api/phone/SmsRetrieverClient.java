// Stand-in for Google Play services' SMS Retriever client. The device's service is not here, so the
// request always succeeds and the host delivers the SMS as the SMS_RETRIEVED broadcast.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
    public Task<Void> startSmsRetriever() {
        return new Task<>(null, null);
    }
}
