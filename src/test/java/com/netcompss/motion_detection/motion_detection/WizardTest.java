/*
 * Walks the setup wizard screen by screen: the role choice on step 1, each role's step 2, the
 * settings screen, the options menu and the interstitial ad. Each screen is judged by the activity
 * it starts next, read with next and click. Both take that activity off the queue, so each check
 * sees only what the last action started. Values the screens save are read back through P to show
 * that the choice was kept.
 */
package com.netcompss.motion_detection.motion_detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.netcompss.motion_detection.motion_detection.image_grid.ImageGridActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the ad was seen a moment ago, so no interstitial covers the screens
		P.setAdTimer(app);
	}

	private static String next(Activity activity) {
		// Null when the action started nothing, as when next is pressed before a role is chosen.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	private static String click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return next(activity);
	}

	@Test
	public void step1NeedsARoleAndLeadsToThatRolesStep2() {
		Step1Activity step1 = Robolectric.buildActivity(Step1Activity.class).setup().get();
		// Without a role, next starts nothing, a toast asks for one, and step 1 stays open.
		assertNull(click(step1, R.id.next_button));
		assertEquals(app.getString(R.string.select_role_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(step1.isFinishing());

		step1.findViewById(R.id.detector_radio).performClick();
		assertEquals(Step2DetectorSetupActivity.class.getName(), click(step1, R.id.next_button));

		// A fresh activity, so the viewer choice is made on a new screen.
		step1 = Robolectric.buildActivity(Step1Activity.class).setup().get();
		step1.findViewById(R.id.viewer_radio).performClick();
		// Choosing viewer is saved at once, before next is pressed.
		assertFalse(P.getIsDetector(app));
		assertEquals(Step2ViewerSetupActivity.class.getName(), click(step1, R.id.next_button));
		assertEquals(Step0Activity.class.getName(), click(step1, R.id.back_button));
	}

	@Test
	public void step2DetectorMovesOnToDetectionAndBackToStep1() {
		P.setDetector(app, true);
		Step2DetectorSetupActivity step2 = Robolectric.buildActivity(Step2DetectorSetupActivity.class).setup().get();
		assertEquals(Step3DetectionActivity.class.getName(), click(step2, R.id.next_button));
		assertEquals(Step1Activity.class.getName(), click(step2, R.id.back_button));
	}

	@Test
	public void step2ViewerSavesGoodWordsAndRefusesBadOnes() {
		// no words saved yet: nothing is found
		assertNull(P.checkIfIntelliWordsAreInString("a dog barks", app));
		Step2ViewerSetupActivity step2 = Robolectric.buildActivity(Step2ViewerSetupActivity.class).setup().get();
		((CompoundButton) step2.findViewById(R.id.toggleButtonInteli)).setChecked(true);
		EditText words = (EditText) step2.findViewById(R.id.editTextIntelli);
		assertTrue(words.isEnabled());

		// Text with a space and a digit is refused: nothing starts and the field turns red.
		words.setText("cat, dog2");
		assertNull(click(step2, R.id.next_button));
		assertEquals(Color.RED, words.getCurrentTextColor());

		words.setText("cat,dog");
		// cat,dog passes and the feature is saved as on, so a string holding dog now matches that
		// word.
		assertEquals(Step3ViewerSetupActivity.class.getName(), click(step2, R.id.next_button));
		assertTrue(P.getIsIntelliEnabled(app));
		assertEquals("dog", P.checkIfIntelliWordsAreInString("a dog barks", app));

		// with the switch off the words are not asked for
		step2 = Robolectric.buildActivity(Step2ViewerSetupActivity.class).setup().get();
		((EditText) step2.findViewById(R.id.editTextIntelli)).setText("1,2");
		// The field holds 1,2, but nothing checks it while the switch is off, so next still moves
		// on and the feature is saved as off.
		assertEquals(Step3ViewerSetupActivity.class.getName(), click(step2, R.id.next_button));
		assertFalse(P.getIsIntelliEnabled(app));
		assertEquals(Step1Activity.class.getName(), click(step2, R.id.back_button));
	}

	@Test
	public void settingsShowAndChangeTheirSummaries() {
		P.setVideoRecordingQuality(app, P.VID_QUALITY_LOW);
		P settings = Robolectric.buildActivity(P.class).setup().get();
		ListPreference mode = (ListPreference) settings.findPreference("detector_mode");
		ListPreference quality = (ListPreference) settings.findPreference("VideoRecordingQuality");
		// Before any change, the mode summary is entry 1 of the detector_mode array, and the
		// quality summary reads Low from the value set above.
		assertEquals(app.getResources().getStringArray(R.array.detector_mode)[1], mode.getSummary());
		assertEquals("Low", quality.getSummary());

		// Calling the listeners directly skips the preference's own saving, so the summaries and
		// stored values checked below come from the listeners' own work.
		quality.getOnPreferenceChangeListener().onPreferenceChange(quality, P.VID_QUALITY_HIGH);
		mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "0");
		assertEquals("High", quality.getSummary());
		assertEquals(P.VID_QUALITY_HIGH, P.getVideoRecordingQuality(app));
		assertEquals(app.getResources().getStringArray(R.array.detector_mode)[0], mode.getSummary());
		assertEquals("0", P.getDetectorRecordingMode(app));
	}

	@Test
	public void menuOpensGalleryAndSettingsAndHomeGoesToTheLastStep() {
		P.setDetector(app, true);
		ImageGridActivity gallery = Robolectric.buildActivity(ImageGridActivity.class).setup().get();
		// Each menu item starts one screen, which is read off the queue before the next click.
		shadowOf(gallery).clickMenuItem(35346);
		assertEquals(ImageGridActivity.class.getName(), next(gallery));
		shadowOf(gallery).clickMenuItem(35347);
		assertEquals(P.class.getName(), next(gallery));
		assertNotNull(shadowOf(gallery).getOptionsMenu().findItem(35348));
		// The home item is checked through onOptionsItemSelected; with the detector role set it
		// leads to Step3DetectionActivity.
		gallery.onOptionsItemSelected(new RoboMenuItem(35348));
		assertEquals(Step3DetectionActivity.class.getName(), next(gallery));
	}

	@Test
	public void interstitialShowsOncePerTimerForNonPro() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With no ad_timer saved, the first step 1 shows the interstitial and sets the timer, so
		// the timer is no longer finished.
		prefs.edit().remove("ad_timer").commit();
		Robolectric.buildActivity(Step1Activity.class).setup();
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ad.isShowing());
		assertFalse(P.isAdTimerFinished(app));

		Robolectric.buildActivity(Step1Activity.class).setup();
		// The same dialog is still the latest, so a second screen opened while the timer runs
		// shows no new ad.
		assertEquals(ad, ShadowAlertDialog.getLatestAlertDialog());

		// The timer is set 1000 ms past AD_TIMER_MAX_DIFF so that it counts as finished; even so,
		// a pro user gets no dialog.
		prefs.edit().putLong("ad_timer", System.currentTimeMillis() - P.AD_TIMER_MAX_DIFF - 1000).commit();
		assertTrue(P.isAdTimerFinished(app));
		P.setPro(true, app);
		Robolectric.buildActivity(Step1Activity.class).setup();
		assertEquals(ad, ShadowAlertDialog.getLatestAlertDialog());
	}
}
