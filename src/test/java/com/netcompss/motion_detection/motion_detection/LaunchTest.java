/*
 * Starts the app through the launch intent that the package manager gives for its package. It
 * checks that Step0Activity opens with the account button shown, then draws that screen into
 * target/step0.png. A second test shows that a finished wizard sends a viewer past step 0 straight
 * to the viewer's last step.
 */
package com.netcompss.motion_detection.motion_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as the launcher does and saves a picture of its first screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensStep0AndSavesItsScreen() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// The launcher class is read from the intent rather than named, so the test follows
		// whatever the manifest declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(Step0Activity.class, activity.getClass());
		assertTrue(activity.findViewById(R.id.select_account_button).isShown());

		View root = activity.getWindow().getDecorView();
		// After setup the decor view has its laid-out size, so the bitmap covers the whole window;
		// a zero size would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory the tests run in.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/step0.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(new File("target/step0.png").length() > 0);
	}

	@Test
	public void doneWizardJumpsToTheLastStepOfTheRole() {
		P.setWizardDone(RuntimeEnvironment.getApplication(), true);
		P.setDetector(RuntimeEnvironment.getApplication(), false);
		Activity step0 = Robolectric.buildActivity(Step0Activity.class).setup().get();
		assertEquals(Step3ViewerSetupActivity.class.getName(),
				shadowOf(step0).getNextStartedActivity().getComponent().getClassName());
		// Step0 finishes itself, so back does not return to it.
		assertTrue(step0.isFinishing());
	}
}
