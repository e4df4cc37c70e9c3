/*
 * Gives every screen its shared behaviour. The wizard's Next and Back buttons move along a list of
 * steps chosen by the stored role. The options menu opens the gallery, the settings or the role's
 * last step. Banner and interstitial ads load here. closeCamera releases a camera that a subclass
 * opened into the camera field, and Step1Activity must set isRadioSelectedFlag before Next will
 * leave it.
 */
package com.netcompss.motion_detection.motion_detection;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.netcompss.motion_detection.motion_detection.image_grid.ImageGridActivity;

import java.util.Arrays;
import java.util.List;

/**
 * The screens' shared base: wizard navigation, the camera they preview with, ads and the
 * options menu.
 */
public class BaseActivity extends Activity {

	/**
	 * Menu item ids. MENU_HOME must differ from both, because onOptionsItemSelected switches on
	 * all three.
	 */
	private static final int MENU_GALLERY = 35346;
	private static final int MENU_SETTINGS = 35347;
	// the "home" item that the gallery and video screens add
	protected static final int MENU_HOME = 35348;

	protected Camera camera;
	protected boolean previewRunning = false;
	protected boolean isRadioSelectedFlag = false;
	/**
	 * Kept so subclasses can change the menu after onCreateOptionsMenu has built it.
	 */
	protected Menu mMenu;

	/**
	 * Stops the preview before releasing the camera. Both fields are cleared, so a second call
	 * does nothing.
	 */
	protected void closeCamera() {
		if (camera != null) {
			if (previewRunning) {
				camera.stopPreview();
				previewRunning = false;
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * A layout without a next or back button is skipped, so any screen may call this.
	 */
	protected void initNavButtons() {
		Button nextButton = (Button) findViewById(R.id.next_button);
		if (nextButton != null) {
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onNextClicked();
				}
			});
		}
		Button backButton = (Button) findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					callNextAct(false);
				}
			});
		}
	}

	protected void onNextClicked() {
		// Only step 1 is guarded. Next stays there and shows a toast until a role radio button
		// sets isRadioSelectedFlag.
		if (this instanceof Step1Activity && !isRadioSelectedFlag) {
			Toast.makeText(getApplicationContext(), getString(R.string.select_role_toast), Toast.LENGTH_LONG).show();
			return;
		}
		callNextAct(true);
	}

	/**
	 * Opens the next (true) or previous (false) wizard step of the stored role.
	 */
	protected void callNextAct(boolean isForward) {
		List<Class<?>> steps;
		// The role is read on every call, so a role changed on step 1 applies to the very next
		// move.
		if (P.getIsDetector(getApplicationContext())) {
			steps = Arrays.<Class<?>>asList(Step0Activity.class, Step1Activity.class,
					Step2DetectorSetupActivity.class, Step3DetectionActivity.class);
		} else {
			steps = Arrays.<Class<?>>asList(Step0Activity.class, Step1Activity.class,
					Step2ViewerSetupActivity.class, Step3ViewerSetupActivity.class);
		}
		// For a screen not in the list, indexOf gives -1, so Next opens Step0Activity and Back
		// does nothing. Example: a detector on Step2DetectorSetupActivity (index 2) going forward
		// gets 3, which is Step3DetectionActivity. Going forward from index 3 gives 4, which is
		// out of range, so the screen stays.
		int next = steps.indexOf(getClass()) + (isForward ? 1 : -1);
		if (next >= 0 && next < steps.size()) {
			Log.i("motion_detect", "wizard moves to " + steps.get(next).getSimpleName());
			startActivity(new Intent(getApplicationContext(), steps.get(next)));
			// Finishing means the step just left is not kept behind the new one.
			finish();
		}
	}

	protected void callLastAct() {
		Class<?> last = P.getIsDetector(getApplicationContext()) ? Step3DetectionActivity.class : Step3ViewerSetupActivity.class;
		startActivity(new Intent(getApplicationContext(), last));
		finish();
	}

	protected void restartWiz() {
		P.setWizardDone(getApplicationContext(), false);
		startActivity(new Intent(getApplicationContext(), Step0Activity.class));
		finish();
	}

	protected void showInterstitialAdIfTimer() {
		// Pro users never get an interstitial. For others, the timer restarts after each show, so
		// the next one waits for it to run out again.
		if (!P.getIsPro(getApplicationContext()) && P.isAdTimerFinished(getApplicationContext())) {
			InterstitialAd interstitialAd = new InterstitialAd(this);
			interstitialAd.loadAd(new AdRequest.Builder().build());
			interstitialAd.show();
			P.setAdTimer(getApplicationContext());
		}
	}

	protected void initBannerAd() {
		// Expects the layout to contain R.id.adView; unlike the nav buttons, there is no null
		// check.
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Subclasses that call super get both items and may add MENU_HOME. Returning true lets the
		// menu be shown.
		super.onCreateOptionsMenu(menu);
		mMenu = menu;
		menu.add(0, MENU_GALLERY, Menu.NONE, getString(R.string.gallery));
		menu.add(0, MENU_SETTINGS, Menu.NONE, getString(R.string.settings));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_GALLERY:
			startActivity(new Intent(getApplicationContext(), ImageGridActivity.class));
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(getApplicationContext(), P.class));
			return true;
		// Only subclasses add MENU_HOME, but it is handled here: it opens the role's last step and
		// finishes this screen.
		case MENU_HOME:
			callLastAct();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
