/*
 * Robolectric tests that drive the detection flow end to end. A local DriveServer stub receives
 * uploads and serves downloads. Preview frames are pushed into CameraService through the camera
 * shadow. The services the app asks to start are run by hand. Further tests cover the watchdog,
 * folder cleaning, the detection switch's alarms, the picture quality spinner and the step 2
 * camera choice.
 */
package com.netcompss.motion_detection.motion_detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

	private Application app;
	private DriveServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The ad timer is restarted before each test.
		P.setAdTimer(app);
		// Uploads and downloads go to this server, which tearDown stops after each case.
		server = TestSupport.startDrive(app);
		P.setAccount(app, TestSupport.ACCOUNT);
		P.setAccount4GCM(app, "user_name_example_com");
		// The id that each upload names as its parent.
		P.setDetectedFolderId(app, "folder1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the services that the app asked for, as Android would; returns their class names. */
	static List<String> runStartedServices(Application app) {
		// Robolectric only records started services, so this drains that queue. It runs the two
		// GCM services so subscriptions and messages take effect; others, such as CameraService,
		// are only listed. An intent with no component is listed by its action.
		List<String> started = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
			started.add(name);
			if (name.equals(GCMRegistrationIntentService.class.getName())) {
				Robolectric.buildService(GCMRegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
			} else if (name.equals(GCMMessageListenerService.class.getName())) {
				Robolectric.buildService(GCMMessageListenerService.class, intent).create().startCommand(0, 1);
			}
		}
		return started;
	}

	private static byte[] frame(int luma) {
		// A 640x480 NV21 frame: 307200 luma bytes set to one value, then 153600 chroma bytes at
		// 128, 460800 bytes in all. Frames therefore differ only in brightness.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, 0, 640 * 480, (byte) luma);
		Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		return nv21;
	}

	private static Camera feedFrame(CameraService service, byte[] frame) {
		// Advancing the main looper by one interval runs takeFrame, which registers the one-shot
		// callback that the shadow then calls with the frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(P.SLEEP_TIME_BETWEEN_PICS_MS));
		// The camera field is private, so reflection reads the one the service opened.
		Camera camera = ReflectionHelpers.getField(service, "camera");
		shadowOf(camera).invokePreviewCallback(frame);
		return camera;
	}

	private int pictureCount() {
		File[] files = P.createLocalDetectedFolderIfNeeded().listFiles();
		// listFiles returns null for a missing folder; that counts as no pictures.
		return files == null ? 0 : files.length;
	}

	@Test
	public void switchOnThenAStillAndAChangedFrameMakeOnePictureThatReachesTheViewer() throws Exception {
		// the viewer's screen, subscribed to the account topic
		Step3ViewerSetupActivity viewer = Robolectric.buildActivity(Step3ViewerSetupActivity.class).setup().get();
		// Runs the viewer's registration so the account topic subscription exists before any
		// picture is announced.
		runStartedServices(app);

		Step3DetectionActivity detection = Robolectric.buildActivity(Step3DetectionActivity.class).setup().get();
		assertTrue(((CompoundButton) detection.findViewById(R.id.toggleButton)).isChecked());
		// Skips the other started services until CameraService's intent turns up; that service is
		// then started by hand.
		Intent cameraIntent = shadowOf(app).getNextStartedService();
		while (!cameraIntent.getComponent().getClassName().equals(CameraService.class.getName())) {
			cameraIntent = shadowOf(app).getNextStartedService();
		}
		CameraService service = Robolectric.buildService(CameraService.class, cameraIntent).create().startCommand(0, 1).get();

		feedFrame(service, frame(60));
		// Two equal frames, so no motion.
		feedFrame(service, frame(60));
		assertEquals(0, pictureCount());
		assertTrue(P.getDetectionServiceStatus());
		// 200 against 60 differs by 140, which is over 30, in all 307200 luma values. That is well
		// over 15360, so one picture is saved.
		feedFrame(service, frame(200));
		assertEquals(1, pictureCount());

		String path = P.getLastImagePath(app);
		assertTrue(path.endsWith(".jpeg"));
		// The saved picture keeps the preview width, 640.
		assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
		String name = new File(path).getName();
		byte[] taken = Files.readAllBytes(new File(path).toPath());
		// The upload runs on an AsyncTask, so the test waits for the bytes to reach the server.
		TestSupport.waitFor(() -> server.content(name) != null);
		assertArrayEquals(taken, server.content(name));

		// the detection message on the account topic brings the picture down to the viewer
		TestSupport.waitFor(() -> runStartedServices(app).contains(GCMMessageListenerService.class.getName()));
		assertEquals(path, P.getLastImagePath(app));
		assertNotNull(((ImageView) viewer.findViewById(R.id.imageViewSmall)).getDrawable());
		assertEquals(1, pictureCount());
		assertEquals("Ad", ((TextView) viewer.findViewById(R.id.adView)).getText().toString());
		// Tapping the small image opens the full view with its path; the controller button then
		// opens ControllerActivity.
		viewer.findViewById(R.id.imageViewSmall).performClick();
		assertEquals(path, shadowOf(viewer).getNextStartedActivity().getStringExtra("image_path"));
		viewer.findViewById(R.id.controller_button).performClick();
		assertEquals(ControllerActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stoppedServiceTakesNoMoreFramesAndReleasesTheCamera() {
		// With the secondary camera chosen, the service opens camera id 1.
		P.setSecondaryCam(app, true);
		ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class).create().startCommand(0, 1);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera camera = feedFrame(controller.get(), frame(60));

		// Setting the flag directly, as P does before stopping, makes the next frame return early
		// without saving.
		CameraService.serviceDestroyed = true;
		feedFrame(controller.get(), frame(200));
		assertEquals(0, pictureCount());
		controller.destroy();
		// onDestroy releases the camera the service opened.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void watchdogRestartsTheCameraServiceOnlyWhenItIsNotRunning() {
		// With no running services reported, the watchdog starts CameraService.
		Robolectric.buildService(WatchDogService.class).create().startCommand(0, 1);
		assertTrue(runStartedServices(app).contains(CameraService.class.getName()));

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CameraService.class);
		// Once the activity manager reports CameraService as running, a second watchdog run starts
		// nothing.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		Robolectric.buildService(WatchDogService.class).create().startCommand(0, 1);
		assertFalse(runStartedServices(app).contains(CameraService.class.getName()));
	}

	@Test
	public void cleaningKeepsTheNewestFilesUpToTheLimit() throws Exception {
		File folder = P.createLocalDetectedFolderIfNeeded();
		// Two files over the limit. Modification times rise by one second per index, so p0 and p1
		// are the oldest.
		int count = P.MAX_NUMBER_OF_FILES_ALLOWED_IN_DETECTION_FOLDER + 2;
		for (int i = 0; i < count; i++) {
			File file = new File(folder, "p" + i + ".jpeg");
			file.createNewFile();
			file.setLastModified(1000000L + i * 1000L);
		}
		Robolectric.buildService(CleaningService.class).create().startCommand(0, 1);
		assertEquals(P.MAX_NUMBER_OF_FILES_ALLOWED_IN_DETECTION_FOLDER, pictureCount());
		// The two oldest are removed; p2, the oldest one kept, remains.
		assertFalse(new File(folder, "p1.jpeg").exists());
		assertTrue(new File(folder, "p2.jpeg").exists());
	}

	@Test
	public void detectionSwitchSchedulesAndCancelsTheAlarmsAndTheService() {
		// Opening the detection screen marks the wizard done, schedules two alarms and starts
		// CameraService.
		Step3DetectionActivity detection = Robolectric.buildActivity(Step3DetectionActivity.class).setup().get();
		assertTrue(P.getIsWizardDone(app));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(runStartedServices(app).contains(CameraService.class.getName()));

		((CompoundButton) detection.findViewById(R.id.checkBoxBeep)).setChecked(false);
		assertFalse(P.getIsDetectionBeep(app));
		((CompoundButton) detection.findViewById(R.id.toggleButton)).setChecked(false);
		// Switching detection off cancels both alarms, stops CameraService and sets
		// serviceDestroyed.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(CameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(CameraService.serviceDestroyed);
	}

	@Test
	public void pictureQualityIsKeptOnReopenAndHighIsRefusedForNonPro() {
		Step3DetectionActivity detection = Robolectric.buildActivity(Step3DetectionActivity.class).setup().get();
		Spinner spinner = (Spinner) detection.findViewById(R.id.image_quality_spinner);
		// Position 2 is High. The app is not pro here, so the spinner returns to 0, the stored
		// quality stays Medium and a toast explains why.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals(P.PIC_QUALITY_MEDIUM, P.getPicQuality(app));
		assertEquals(app.getString(R.string.high_quality_pro_toast), ShadowToast.getTextOfLatestToast());

		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// A reopened screen shows the stored choice: position 1, Low.
		detection = Robolectric.buildActivity(Step3DetectionActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((Spinner) detection.findViewById(R.id.image_quality_spinner)).getSelectedItemPosition());
		assertEquals(P.PIC_QUALITY_LOW, P.getPicQuality(app));
	}

	@Test
	public void step2DetectorCameraRadioStoresTheChoiceAndReopens() {
		Step2DetectorSetupActivity step2 = Robolectric.buildActivity(Step2DetectorSetupActivity.class).setup().get();
		// Choosing the front camera stores the secondary flag and reopens step 2, finishing the
		// current instance.
		step2.findViewById(R.id.front_cam_radio).performClick();
		assertTrue(P.getIsSecondaryCam(app));
		assertTrue(step2.isFinishing());
		assertEquals(Step2DetectorSetupActivity.class.getName(),
				shadowOf(step2).getNextStartedActivity().getComponent().getClassName());
	}
}
