/*
 * Checks the push-message wiring: which topic each role's last step subscribes to, and whether the
 * buttons and spinners on ControllerActivity change the detector's screen and settings. A message
 * counts as delivered only when GCMMessageListenerService is started with a matching from extra.
 * runStartedServices, from DetectionTest, is called after each step that can start services. The
 * main looper is then idled so that work posted back to the UI is applied before any assertion.
 */
package com.netcompss.motion_detection.motion_detection;

import static com.netcompss.motion_detection.motion_detection.DetectionTest.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		P.setAdTimer(app);
	}

	/** Sends a message on the topic; true when it reached the listener service. */
	private boolean sendOn(String topic) throws Exception {
		// Each call takes one started service off the queue, so a message that reached no listener
		// leaves nothing there and returns false.
		GoogleCloudMessaging.getInstance(app).send("/topics/" + topic, "1", new Bundle());
		Intent delivered = shadowOf(app).getNextStartedService();
		return delivered != null && delivered.getComponent().getClassName().equals(GCMMessageListenerService.class.getName())
				&& delivered.getStringExtra("from").equals("/topics/" + topic);
	}

	@Test
	public void eachRoleRegistersToItsOwnTopic() throws Exception {
		P.setAccount4GCM(app, "viewer_account");
		// The viewer's last step subscribes to the account name itself, so viewer_account gets
		// messages and viewer_account_control does not.
		Robolectric.buildActivity(Step3ViewerSetupActivity.class).setup();
		runStartedServices(app);
		assertTrue(sendOn("viewer_account"));
		assertFalse(sendOn("viewer_account_control"));

		P.setAccount4GCM(app, "detector_account");
		// The detector subscribes to the name plus _control instead, so detector_account_control
		// reaches it and the plain name does not.
		Robolectric.buildActivity(Step3DetectionActivity.class).setup();
		runStartedServices(app);
		assertTrue(sendOn("detector_account_control"));
		assertFalse(sendOn("detector_account"));
		assertFalse(sendOn("nobody_subscribed"));
	}

	@Test
	public void controllerCommandsReachTheDetector() {
		P.setAccount4GCM(app, "commanded_account");
		// Mode 0 is set first, so the controller's later change to 1 is visible.
		P.setDetectorRecordingMode(app, "0");
		Step3DetectionActivity detection = Robolectric.buildActivity(Step3DetectionActivity.class).setup().get();
		runStartedServices(app);
		CompoundButton onOff = (CompoundButton) detection.findViewById(R.id.toggleButton);
		Spinner detectorQuality = (Spinner) detection.findViewById(R.id.image_quality_spinner);
		ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class).setup().get();
		// Opening the controller alone starts no services, so every service seen later comes from
		// a button or spinner.
		assertTrue(runStartedServices(app).isEmpty());

		controller.findViewById(R.id.stop_button).performClick();
		runStartedServices(app);
		// The detector's toggle and label change only after the service has run and the looper has
		// been idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(onOff.isChecked());
		assertEquals(app.getString(R.string.motion_detection_toggle_text_off),
				((TextView) detection.findViewById(R.id.switchText)).getText().toString());

		controller.findViewById(R.id.start_button).performClick();
		List<String> started = runStartedServices(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(onOff.isChecked());
		assertTrue(started.contains(CameraService.class.getName()));

		select(controller, R.id.pic_quality_spinner, 1);
		assertEquals(1, detectorQuality.getSelectedItemPosition());
		// Position 1 of the controller's picture spinner gives PIC_QUALITY_LOW and moves the
		// detector's own spinner to the same position.
		assertEquals(P.PIC_QUALITY_LOW, P.getPicQuality(app));
		select(controller, R.id.pic_quality_spinner, 2);
		assertFalse(P.PIC_QUALITY_HIGH.equals(P.getPicQuality(app)));

		select(controller, R.id.detector_mode_spinner, 1);
		assertEquals("1", P.getDetectorRecordingMode(app));
		select(controller, R.id.vid_quality_spinner, 2);
		assertEquals(P.VID_QUALITY_HIGH, P.getVideoRecordingQuality(app));
	}

	/**
	 * Idles once so the selection listener fires, runs the services it started, then idles again
	 * so their results reach the detector's screen.
	 */
	private void select(ControllerActivity controller, int spinnerId, int position) {
		((Spinner) controller.findViewById(spinnerId)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices(app);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
