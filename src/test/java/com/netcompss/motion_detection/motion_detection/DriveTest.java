/*
 * Checks the Drive side of the app against a local Drive server. It covers the account step of the
 * wizard finding or creating the gallery folder, failing when nothing answers, and uploads and
 * downloads through DriveHelper and DriveHelperAsyncTask. Each test gets a fresh server and the
 * test account in setUp, and the server is stopped in tearDown. Work the app does on background
 * threads is awaited with TestSupport.waitFor, which idles the main looper until the condition
 * holds or 20 seconds pass.
 */
package com.netcompss.motion_detection.motion_detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.netcompss.motion_detection.motion_detection.test.DriveHelperAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubs.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

	private Application app;
	private DriveServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// startDrive puts ACCOUNT on the device and points every Drive client at this server's
		// root URL. Without the account, getToken throws GoogleAuthException before any request is
		// made.
		server = TestSupport.startDrive(app);
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next setUp can start its own server.
		server.stop();
	}

	/** Step 0 as a user goes through it: the account button, the chooser's answer, then Drive. */
	private Step0Activity chooseAccount() {
		Step0Activity step0 = Robolectric.buildActivity(Step0Activity.class).setup().get();
		step0.findViewById(R.id.select_account_button).performClick();
		// The account button starts the chooser for a result. Taking it off the started-activity
		// queue on the next line means the later peeks see only what Step0 starts after the
		// chooser answers, not the chooser itself.
		ShadowActivity.IntentForResult chooser = shadowOf(step0).getNextStartedActivityForResult();
		assertEquals(chooser.intent, shadowOf(step0).getNextStartedActivity());
		Intent answer = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, TestSupport.ACCOUNT);
		// Answering RESULT_OK with ACCOUNT in the account-name extra hands the chosen account to
		// Step0, which then looks for the folder on Drive.
		shadowOf(step0).receiveResult(chooser.intent, Activity.RESULT_OK, answer);
		return step0;
	}

	@Test
	public void step0FindsTheExistingFolder() {
		JsonObject folder = new JsonObject();
		folder.addProperty("id", "folder42");
		folder.addProperty("name", "Detected_Gallery");
		// A folder named Detected_Gallery with id folder42 already exists, so Step0 is expected to
		// reuse it rather than create one.
		server.add(folder, null);

		Step0Activity step0 = chooseAccount();
		// Step0 reaches Drive off the main thread; the next started activity appearing marks the
		// end of that work.
		TestSupport.waitFor(() -> shadowOf(step0).peekNextStartedActivity() != null);

		assertEquals(TestSupport.ACCOUNT, P.getAccount(app));
		assertEquals("user_name_example_com", P.getAccount4GCM(app));
		assertEquals("folder42", P.getDetectedFolderId(app));
		// The link is built from the found id: folder42 gives a link ending in /folders/folder42.
		assertTrue(P.getDetectedFolderLink(app).endsWith("/folders/folder42"));
		assertEquals(app.getString(R.string.drive_folder_found), ShadowToast.getTextOfLatestToast());
		assertEquals(Step1Activity.class.getName(), shadowOf(step0).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void step0CreatesTheMissingFolder() throws Exception {
		Step0Activity step0 = chooseAccount();
		TestSupport.waitFor(() -> shadowOf(step0).peekNextStartedActivity() != null);

		String folderId = P.getDetectedFolderId(app);
		// Exactly one folder of that name exists after the run, and its id is the one saved, so
		// the folder was created once, not twice.
		assertEquals(1, server.list("name = 'Detected_Gallery'").size());
		assertEquals(folderId, server.list("name = 'Detected_Gallery'").get(0).getAsJsonObject().get("id").getAsString());
		// Unlike the found case, no link is expected after a create.
		assertNull(P.getDetectedFolderLink(app));
		assertEquals(app.getString(R.string.drive_folder_created), ShadowToast.getTextOfLatestToast());
		assertEquals(Step1Activity.class.getName(), shadowOf(step0).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void step0WithoutNetworkClearsTheAccountAndStays() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port, and closing the socket at once leaves nothing
		// listening there, so every Drive request fails to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		TestSupport.useDrive(app, "http://127.0.0.1:" + closedPort + "/");

		Step0Activity step0 = chooseAccount();
		// On failure the chosen account is cleared again and the no_internet toast follows; both
		// come after the background call, so both are awaited.
		TestSupport.waitFor(() -> P.getAccount(app) == null);
		TestSupport.waitFor(() -> app.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));

		assertNull(P.getAccount4GCM(app));
		assertNull(P.getDetectedFolderId(app));
		// No activity is started, so the user stays on step 0 and can try again.
		assertNull(shadowOf(step0).getNextStartedActivity());
	}

	@Test
	public void uploadedFileComesBackByteForByte() throws Exception {
		// The upload goes into this folder id, which the parents query at the end checks: exactly
		// one file has folder7 as parent.
		P.setDetectedFolderId(app, "folder7");
		File picture = File.createTempFile("pic", ".jpeg");
		byte[] bytes = new byte[70000];
		// Seed 3 makes the 70000 bytes the same on every run, so a failure can be replayed.
		new java.util.Random(3).nextBytes(bytes);
		Files.write(picture.toPath(), bytes);
		DriveHelper dh = new DriveHelper(app, TestSupport.ACCOUNT);

		String fileId = dh.uploadFile(picture.getPath(), "pic1.jpeg");
		File back = File.createTempFile("back", ".jpeg");
		dh.downloadFile(fileId, back.getPath());

		assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
		assertEquals(1, server.list("'folder7' in parents").size());
	}

	@Test
	public void driveHelperAsyncTaskUploadReachesTheServer() throws Exception {
		File picture = File.createTempFile("pic", ".jpeg");
		Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});

		// The task takes an action word, the local path and the name on Drive. It runs on its own
		// thread, so the server is polled until a file of that name holds content.
		new DriveHelperAsyncTask(app, TestSupport.ACCOUNT).execute("UPLOAD", picture.getPath(), "uploaded.jpeg");
		TestSupport.waitFor(() -> server.content("uploaded.jpeg") != null);

		assertArrayEquals(new byte[] {1, 2, 3, 4}, server.content("uploaded.jpeg"));
	}
}
