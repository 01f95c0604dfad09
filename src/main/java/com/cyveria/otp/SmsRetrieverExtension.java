/*
 * AIR extension entry point: any context type yields a new SmsRetrieverExtensionContext;
 * initialize and dispose do nothing.
 */
package com.cyveria.otp;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public final class SmsRetrieverExtension implements FREExtension {

	@Override
	public void initialize() {
	}

	@Override
	public FREContext createContext(String contextType) {
		return new SmsRetrieverExtensionContext();
	}

	@Override
	public void dispose() {
	}
}
