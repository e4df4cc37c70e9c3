package com.netcompss.motion_detection.motion_detection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import stubs.DriveServer;

/** What several tests need: background work to finish, and a signed-in account on a Drive stand-in. */
final class TestSupport {

	static final String ACCOUNT = "user.name1@example.com";

	private TestSupport() {
	}

	/** Runs the main looper until the condition holds (AsyncTasks work on real threads). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device holds ACCOUNT, and every Drive client goes to rootUrl. */
	static void useDrive(Context ctx, String rootUrl) {
		shadowOf(AccountManager.get(ctx)).addAccount(new Account(ACCOUNT, "com.google"));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("driveRootUrl", rootUrl).commit();
		new DriveHelper(ctx, ACCOUNT);
		DriveHelper.init(true);
	}

	static DriveServer startDrive(Context ctx) throws Exception {
		DriveServer server = new DriveServer(0);
		useDrive(ctx, server.getRootUrl());
		return server;
	}
}
