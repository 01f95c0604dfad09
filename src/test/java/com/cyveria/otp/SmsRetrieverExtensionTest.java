/*
 * Drives the SMS retrieval extension as ActionScript would, through the host helpers: each test
 * calls functions by name on a fresh context bound to a live activity and fakes Play services'
 * SMS_RETRIEVED broadcast. It then compares the status events, recorded as "code: level" in the
 * order sent. Together the tests show that start reports STARTED and each start ends in at most
 * one message, timeout or error event. They also show that stop reports STOPPED while dispose
 * stays silent, and that reads fall back to empty strings without an activity.
 */
package com.cyveria.otp;

import static host.AirHostExample.call;
import static host.AirHostExample.createContext;
import static host.AirHostExample.events;
import static host.AirHostExample.sendSms;
import static host.AirHostExample.signPackage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverExtensionTest {
    private Activity activity;
    private FREContext context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test gets its own context, so its event list starts empty and the whole list can be
        // compared.
        context = createContext(new SmsRetrieverExtension().createContext(""), activity);
    }

    @Test
    public void startDeliversOneRetrievedSms() {
        assertTrue(call(context, "start").getAsBool());
        sendSms(activity, CommonStatusCodes.SUCCESS, "Your code is 123456");
        // The second SMS arrives after the first has ended the retrieval, so its absence from the
        // events shows that one start delivers only one message.
        sendSms(activity, CommonStatusCodes.SUCCESS, "Your code is 654321");
        assertEquals(Arrays.asList("SMS_RETRIEVER_STARTED: SMS Retriever started.",
                "SMS_RETRIEVER_MESSAGE: Your code is 123456"), events(context));
    }

    @Test
    public void timeoutAndOtherStatusesEndTheRetrieval() {
        call(context, "start");
        sendSms(activity, CommonStatusCodes.TIMEOUT, null);
        call(context, "start");
        // 13 is just a status that is neither SUCCESS nor TIMEOUT, and the error event carries the
        // raw code. The SUCCESS broadcast after it finds no active retrieval and adds nothing.
        sendSms(activity, 13, null);
        sendSms(activity, CommonStatusCodes.SUCCESS, "late");
        assertEquals(Arrays.asList("SMS_RETRIEVER_STARTED: SMS Retriever started.",
                "SMS_RETRIEVER_TIMEOUT: SMS Retriever timed out after five minutes.",
                "SMS_RETRIEVER_STARTED: SMS Retriever started.",
                "SMS_RETRIEVER_ERROR: SMS Retriever status code: 13"), events(context));
    }

    @Test
    public void broadcastsWithoutExtrasOrStatusGiveErrors() {
        call(context, "start");
        // This broadcast has no extras at all. sendBroadcast only queues delivery on Robolectric's
        // paused main looper, so idle() has to run before the next start, or the receiver would
        // see this broadcast only after that start.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        call(context, "start");
        // Here extras exist but EXTRA_STATUS is missing, which the extension reports with a
        // different error than missing extras.
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456"), SmsRetriever.SEND_PERMISSION);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("SMS_RETRIEVER_STARTED: SMS Retriever started.",
                "SMS_RETRIEVER_ERROR: SMS Retriever broadcast has no extras.",
                "SMS_RETRIEVER_STARTED: SMS Retriever started.",
                "SMS_RETRIEVER_ERROR: SMS Retriever broadcast has no valid status."), events(context));
    }

    @Test
    public void withoutActivityStartFailsAndReadsAreEmpty() {
        // With no activity, start returns false and both reads return "" instead of failing, and
        // the three calls together leave exactly one error event.
        context.setActivity(null);
        assertFalse(call(context, "start").getAsBool());
        assertEquals("", call(context, "getPackageName").getAsString());
        assertEquals("", call(context, "getAppHashes").getAsString());
        assertEquals(Arrays.asList("SMS_RETRIEVER_ERROR: AIR activity is unavailable."), events(context));
    }

    @Test
    public void stopReleasesTheReceiverAndSaysSo() {
        call(context, "start");
        assertTrue(call(context, "stop").getAsBool());
        // The SMS sent after stop adds nothing, so stop has released the receiver as well as
        // reporting it.
        sendSms(activity, CommonStatusCodes.SUCCESS, "Your code is 123456");
        assertEquals(Arrays.asList("SMS_RETRIEVER_STARTED: SMS Retriever started.",
                "SMS_RETRIEVER_STOPPED: SMS Retriever stopped."), events(context));
    }

    @Test
    public void disposeReleasesTheReceiverSilently() {
        call(context, "start");
        // Unlike stop, dispose adds no event, yet the later SMS is still ignored.
        context.dispose();
        sendSms(activity, CommonStatusCodes.SUCCESS, "Your code is 123456");
        assertEquals(Arrays.asList("SMS_RETRIEVER_STARTED: SMS Retriever started."), events(context));
    }

    @Test
    public void getPackageNameGivesTheActivityPackage() {
        assertEquals(activity.getPackageName(), call(context, "getPackageName").getAsString());
    }

    @Test
    public void getAppHashesGivesOneHashPerCertificate() throws Exception {
        // An unsigned package gives an empty string. Two distinct certificates give their hashes
        // comma-joined in signing order, while a repeated certificate gives one hash.
        assertEquals("", call(context, "getAppHashes").getAsString());
        signPackage(activity, "3082019a", "308201b2");
        assertEquals(hash("3082019a") + "," + hash("308201b2"), call(context, "getAppHashes").getAsString());
        signPackage(activity, "3082019a", "3082019a");
        assertEquals(hash("3082019a"), call(context, "getAppHashes").getAsString());
    }

    /**
     * Recomputes the expected app hash: SHA-256 over "<package> <certificate>" in UTF-8, cut to
     * its first 9 bytes. 9 bytes are 72 bits, which Base64 encodes as 12 characters without
     * padding, and the first 11 of them are kept.
     */
    private String hash(String certificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((activity.getPackageName() + " " + certificate).getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11);
    }
}
