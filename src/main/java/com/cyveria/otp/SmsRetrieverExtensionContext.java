/*
 * Exposes four AIR-callable functions that start and stop Google Play services SMS retrieval and
 * report the app's package name and signature hashes. start registers a broadcast receiver on the
 * application context, then asks the SmsRetriever client to begin listening. Results come back
 * only as asynchronous status events using the SmsRetrieverEvents codes. The fields
 * applicationContext, receiver and receiverRegistered are shared by start, the receiver callback,
 * stop and dispose. stopReceiver is the single place that unregisters and clears them, so at most
 * one receiver is live at a time.
 */
package com.cyveria.otp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SmsRetrieverExtensionContext extends FREContext {

	private Context applicationContext;
	private BroadcastReceiver receiver;
	/**
	 * Set only after registerReceiver succeeds, so stopReceiver never unregisters a receiver that
	 * was never registered.
	 */
	private boolean receiverRegistered;

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<>();
		functions.put("start", new StartFunction());
		functions.put("stop", new StopFunction());
		functions.put("getPackageName", new GetPackageNameFunction());
		functions.put("getAppHashes", new GetAppHashesFunction());
		return functions;
	}

	@Override
	public void dispose() {
		// Unregisters silently; no STOPPED event is sent while the context is being torn down.
		stopReceiver(false);
		applicationContext = null;
	}

	private boolean startRetriever() {
		final Activity activity = getActivity();
		if (activity == null) {
			dispatchError("AIR activity is unavailable.");
			return false;
		}

		// Drops any receiver from an earlier start, so repeated calls do not leave several
		// receivers registered.
		stopReceiver(false);
		applicationContext = activity.getApplicationContext();

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Other actions are ignored and leave the receiver registered.
				if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
					return;
				}

				Bundle extras = intent.getExtras();
				if (extras == null) {
					dispatchError("SMS Retriever broadcast has no extras.");
					stopReceiver(false);
					return;
				}

				Object statusObject = extras.get(SmsRetriever.EXTRA_STATUS);
				if (!(statusObject instanceof Status)) {
					dispatchError("SMS Retriever broadcast has no valid status.");
					stopReceiver(false);
					return;
				}

				Status status = (Status) statusObject;
				int statusCode = status.getStatusCode();
				// Each outcome below (success, timeout or any other code) is terminal: the
				// receiver is removed after the one event it dispatches.
				if (statusCode == CommonStatusCodes.SUCCESS) {
					String otpMessage = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
					// A missing message body is reported as an empty string rather than null.
					dispatchStatusEventAsync(SmsRetrieverEvents.MESSAGE, otpMessage == null ? "" : otpMessage);
					stopReceiver(false);
				} else if (statusCode == CommonStatusCodes.TIMEOUT) {
					dispatchStatusEventAsync(SmsRetrieverEvents.TIMEOUT, "SMS Retriever timed out after five minutes.");
					stopReceiver(false);
				} else {
					dispatchError("SMS Retriever status code: " + statusCode);
					stopReceiver(false);
				}
			}
		};

		try {
			IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
			// Only senders holding SEND_PERMISSION can deliver the broadcast; on the newer branch
			// the exported flag lets broadcasts from outside the app reach the receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				applicationContext.registerReceiver(
					receiver,
					intentFilter,
					SmsRetriever.SEND_PERMISSION,
					null,
					Context.RECEIVER_EXPORTED
				);
			} else {
				applicationContext.registerReceiver(
					receiver,
					intentFilter,
					SmsRetriever.SEND_PERMISSION,
					null
				);
			}
			receiverRegistered = true;
		} catch (Exception e) {
			dispatchError("Unable to register SMS receiver: " + e.getMessage());
			stopReceiver(false);
			return false;
		}

		try {
			SmsRetrieverClient client = SmsRetriever.getClient(activity);
			Task<Void> task = client.startSmsRetriever();
			task.addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void unused) {
					dispatchStatusEventAsync(SmsRetrieverEvents.STARTED, "SMS Retriever started.");
				}
			});
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					dispatchError("Unable to start SMS Retriever: " + e.getMessage());
					// The already registered receiver is removed, so a failed start leaves no
					// receiver behind.
					stopReceiver(false);
				}
			});
			// Returning true only means the request was issued; STARTED or an error event follows
			// once the task completes.
			return true;
		} catch (Exception e) {
			dispatchError("Unable to create SMS Retriever client: " + e.getMessage());
			stopReceiver(false);
			return false;
		}
	}

	private void stopReceiver(boolean dispatchStopEvent) {
		// Unregistering is skipped unless a registration is recorded, an IllegalArgumentException
		// from a second unregister is swallowed, and the fields are cleared in every case.
		if (applicationContext != null && receiverRegistered && receiver != null) {
			try {
				applicationContext.unregisterReceiver(receiver);
			} catch (IllegalArgumentException ignored) {
				// The receiver was already unregistered.
			}
		}

		receiverRegistered = false;
		receiver = null;

		if (dispatchStopEvent) {
			dispatchStatusEventAsync(SmsRetrieverEvents.STOPPED, "SMS Retriever stopped.");
		}
	}

	private void dispatchError(String message) {
		dispatchStatusEventAsync(SmsRetrieverEvents.ERROR, message == null ? "Unknown SMS Retriever error." : message);
	}

	/**
	 * Returns null if AIR cannot create the object.
	 */
	private FREObject booleanResult(boolean value) {
		try {
			return FREObject.newObject(value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null input becomes an empty string; as in booleanResult, a creation failure returns null.
	 */
	private FREObject stringResult(String value) {
		try {
			return FREObject.newObject(value == null ? "" : value);
		} catch (Exception e) {
			return null;
		}
	}

	private final class StartFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			return booleanResult(startRetriever());
		}
	}

	private final class StopFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			// Only the explicit stop call emits STOPPED, and it reports true even when nothing was
			// running.
			stopReceiver(true);
			return booleanResult(true);
		}
	}

	private final class GetPackageNameFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			Activity activity = getActivity();
			return stringResult(activity == null ? "" : activity.getPackageName());
		}
	}

	private final class GetAppHashesFunction implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			Activity activity = getActivity();
			if (activity == null) {
				return stringResult("");
			}

			Context appContext = activity.getApplicationContext();
			List<String> hashes = AppSignatureHelper.getAppSignatures(appContext);
			// Hashes are joined with commas, so an empty list gives an empty string.
			return stringResult(TextUtils.join(",", hashes));
		}
	}
}
