package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.PixelFormat;
import android.os.Looper;

import com.adobe.air.AIRWindowSurfaceView;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.cyveria.otp.SmsRetrieverExtension;
import com.evtavio.window.WindowInsetsExtension;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The AIR host's part, with Robolectric as the Android host: it creates each extension's context as
 * the AIR runtime does, hands it the activity, calls its functions by name as ActionScript's
 * ExtensionContext.call does, and prints each result and status event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveSurfaceShadow.class)
public class AirHostExample {
    /** The certificate that the example app is signed with. */
    private static final String CERTIFICATE = "3082019a30820103a00302010202044f6c2a7e";

    private int printed;

    @Test
    public void otp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signPackage(activity, CERTIFICATE);
        FREContext context = createContext(new SmsRetrieverExtension().createContext("otp"), activity);

        print("start", call(context, "start").getAsBool());
        printEvents(context);
        sendSms(activity, CommonStatusCodes.SUCCESS, System.getProperty("sms", "Your code is 123456"));
        printEvents(context);
        print("getPackageName", call(context, "getPackageName").getAsString());
        print("getAppHashes", call(context, "getAppHashes").getAsString());
        print("stop", call(context, "stop").getAsBool());
        printEvents(context);
        context.dispose();
    }

    @Test
    public void window() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        int staleHeight = Integer.getInteger("staleHeight", 200);
        AIRWindowSurfaceView view = showSurface(controller, staleHeight);
        System.out.println("AIR surface view: height " + view.getHeight() + ", cached height " + staleHeight);
        FREContext context = createContext(new WindowInsetsExtension().createContext("window"), controller.get());

        print("start", call(context, "start").getAsBool());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        printEvents(context);
        context.dispose();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the app's package its signing certificate, as a device's package manager holds it. */
    public static void signPackage(Activity activity, String... certificates) {
        Signature[] signatures = new Signature[certificates.length];
        for (int index = 0; index < certificates.length; ++index) signatures[index] = new Signature(certificates[index]);
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signatures);
    }

    /**
     * Makes AIR's surface view the activity's content and has the surface report its height once,
     * while the soft keyboard still covered part of it.
     */
    public static AIRWindowSurfaceView showSurface(ActivityController<Activity> controller, int staleHeight) {
        AIRWindowSurfaceView view = new AIRWindowSurfaceView(controller.get());
        controller.get().setContentView(view);
        controller.setup();
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), staleHeight);
        return view;
    }

    public static FREContext createContext(FREContext context, Activity activity) {
        context.setActivity(activity);
        return context;
    }

    public static FREObject call(FREContext context, String function) {
        return context.getFunctions().get(function).call(context, new FREObject[0]);
    }

    /** Sends the SMS Retriever's result broadcast, as Play services does. */
    public static void sendSms(Activity activity, int statusCode, String message) {
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message), SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String function, Object result) {
        System.out.println(function + " -> " + result);
    }

    /** Prints the status events that the context has sent since the last call. */
    private void printEvents(FREContext context) {
        List<String> events = events(context);
        for (; printed < events.size(); ++printed) System.out.println("  event " + events.get(printed));
    }

    /** The status events that the context has sent, oldest first, each as "code: level". */
    public static List<String> events(FREContext context) {
        List<String> events = new ArrayList<>();
        for (String[] event : context.getEvents()) events.add(event[0] + ": " + event[1]);
        return events;
    }
}
