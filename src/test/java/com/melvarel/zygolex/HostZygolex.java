package com.melvarel.zygolex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.melvarel.lib.ServerHelper;

import java.io.IOException;

import standin.AppServer;
import standin.PlayBillingService;

/**
 * The host's part under Robolectric: the stand-in Play billing service is bound for the billing
 * intent before Zygolex.onCreate binds it, and after it the stand-in app server is up on
 * 127.0.0.1 with ServerHelper pointed at it.
 */
public class HostZygolex extends Zygolex {

	/** The billing service the next application binds; a test may swap in its own before start. */
	public static PlayBillingService billing = new PlayBillingService();
	private static AppServer server;

	@Override
	public void onCreate() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), billing);

		super.onCreate();

		try {
			if (server == null) {
				server = new AppServer();
				server.start();
			}
		} catch (IOException e) {
			throw new IllegalStateException("the stand-in app server did not start", e);
		}
		ServerHelper.kURLServer = server.getBaseUrl();
	}
}
