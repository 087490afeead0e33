package com.melvarel.zygolex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests share: the app, its starter data, and waiting for its background threads. */
public final class Host {

	private Host() { }

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The packs for sale (status 7) and the free pack with its puzzles (status 9), as first run imports them. */
	public static void importStarterData() {
		Zygolex.datasource.importPackDataFromFile(app(), R.raw.packs);
		Zygolex.datasource.importPackFromFile(app(), R.raw.fp, false);
	}

	/** No active network: the app makes no server or store calls. */
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Runs the main looper, letting its clock run on, until the condition holds. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static String nextStarted(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The alert that Zygolex.showAlertDialog shows on the activity, or null. */
	public static AlertFragment alert(Activity activity) {
		activity.getFragmentManager().executePendingTransactions();
		return (AlertFragment) activity.getFragmentManager().findFragmentByTag("alert");
	}

	public static String title(DialogFragment fragment) {
		return shadowOf((AlertDialog) fragment.getDialog()).getTitle().toString();
	}

	public static String message(DialogFragment fragment) {
		return ((TextView) fragment.getDialog().findViewById(R.id.textMessage)).getText().toString();
	}
}
