/*
 * Computes short per-signature hashes for the running app. getAppSignatures reads the app's
 * signing certificates through getSignatures, which picks the platform API by SDK level. It then
 * passes each certificate, together with the package name, to hash and returns the distinct
 * results in order. Failures produce an empty list or skip the entry instead of throwing.
 */
package com.cyveria.otp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class AppSignatureHelper {

	private static final String HASH_TYPE = "SHA-256";
	/**
	 * Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters with no padding;
	 * NUM_BASE64_CHAR then trims that to 11.
	 */
	private static final int NUM_HASHED_BYTES = 9;
	private static final int NUM_BASE64_CHAR = 11;

	private AppSignatureHelper() {
	}

	static List<String> getAppSignatures(Context context) {
		if (context == null) {
			return Collections.emptyList();
		}

		String packageName = context.getPackageName();

		try {
			Signature[] signatures = getSignatures(context, packageName);
			if (signatures == null || signatures.length == 0) {
				return Collections.emptyList();
			}

			List<String> appCodes = new ArrayList<>();

			for (Signature signature : signatures) {
				String hash = hash(packageName, signature.toCharsString());
				// Signatures that yield the same hash are added once, keeping the position of the
				// first occurrence.
				if (hash != null && !appCodes.contains(hash)) {
					appCodes.add(hash);
				}
			}

			return appCodes;
		} catch (PackageManager.NameNotFoundException e) {
			return Collections.emptyList();
		}
	}

	private static Signature[] getSignatures(Context context, String packageName) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
			if (packageInfo.signingInfo == null) {
				return new Signature[0];
			}
			// With several signers the current APK signers are used; with a single signer the
			// certificate history is returned, which can include earlier certificates after key
			// rotation.
			if (packageInfo.signingInfo.hasMultipleSigners()) {
				return packageInfo.signingInfo.getApkContentsSigners();
			}
			return packageInfo.signingInfo.getSigningCertificateHistory();
		}

		PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		return packageInfo.signatures;
	}

	private static String hash(String packageName, String signature) {
		// The digest input is the package name, one space, then the signature's character form.
		String appInfo = packageName + " " + signature;

		try {
			MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
			messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
			byte[] hashSignature = messageDigest.digest();

			hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES);
			String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
			return base64Hash.substring(0, NUM_BASE64_CHAR);
		} catch (NoSuchAlgorithmException | IndexOutOfBoundsException e) {
			return null;
		}
	}
}
