/*
 * Runs motion detection in the background, with no window. onStartCommand opens the camera onto an
 * off-screen texture. A handler loop then asks for one preview frame every
 * P.SLEEP_TIME_BETWEEN_PICS_MS. Each frame's luminance is compared with a copy of the frame before
 * it. On motion, the frame becomes a JPEG in the detected folder, an optional beep plays, and an
 * AsyncTask uploads it to Drive and announces it on the account topic. The static serviceDestroyed
 * flag, which P also sets, stops both the loop and the frame callback.
 */
package com.netcompss.motion_detection.motion_detection;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Watches with the camera chosen on step 2: every SLEEP_TIME_BETWEEN_PICS_MS one preview frame
 * is compared with the one before, and a frame with motion is kept in the detected gallery,
 * uploaded to the Drive folder and announced to the viewers.
 */
public class CameraService extends Service {

	/** Set by P before stopService, so the frame loop ends. */
	public static boolean serviceDestroyed = false;

	// a luminance value that moved by more than this counts as changed
	private static final int PIXEL_DIFF_THRESHOLD = 30;
	// motion: more than this share of the luminance values changed
	private static final double CHANGED_SHARE_THRESHOLD = 0.05;

	private Camera camera;
	private SurfaceTexture surfaceTexture;
	private final Handler handler = new Handler();
	/**
	 * Null until the first frame arrives, so the first frame never counts as motion.
	 */
	private byte[] lastFrame;
	/**
	 * The preview size read back from the camera. It sizes the luma plane in isMotion and the
	 * decode in nv21ToBitmap.
	 */
	private int frameWidth;
	private int frameHeight;

	private final Runnable takeFrame = new Runnable() {
		@Override
		public void run() {
			// The loop ends by not posting itself again, once the flag is set or the camera is
			// gone.
			if (serviceDestroyed || camera == null) {
				return;
			}
			// One-shot, so each tick delivers at most one frame; the next tick is then posted
			// after the same delay.
			camera.setOneShotPreviewCallback(previewCallback);
			handler.postDelayed(this, P.SLEEP_TIME_BETWEEN_PICS_MS);
		}
	};

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Detection is marked running on every delivered frame, even one that arrives after
			// the flag is set.
			P.setDetectionServiceStatus(true);
			if (serviceDestroyed || data == null) {
				return;
			}
			// Example: two 640x480 frames give 307200 luma values. Motion needs more than 15360 of
			// them to differ by more than 30.
			if (lastFrame != null && isMotion(lastFrame, data, frameWidth * frameHeight)) {
				Log.i("motion_detect", "motion detected");
				onMotion(data);
			}
			// A copy, so the next call compares against exactly this frame's values.
			lastFrame = data.clone();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cleared because P sets it before stopping the service; without this, a later start would
		// see the loop end at once.
		serviceDestroyed = false;
		// If the camera cannot be opened, detection is marked off, the stop is broadcast to the
		// UI, and the service stops. START_NOT_STICKY asks the system not to restart it.
		if (camera == null && !openCamera()) {
			P.setDetectionServiceStatus(false);
			sendBroadcast(new Intent(P.STOP_SERVICE_UI_BROADCAST));
			stopSelf();
			return START_NOT_STICKY;
		}
		// Removing the pending tick first keeps a repeated start from running two loops at once.
		handler.removeCallbacks(takeFrame);
		handler.postDelayed(takeFrame, P.SLEEP_TIME_BETWEEN_PICS_MS);
		return START_STICKY;
	}

	private boolean openCamera() {
		// Camera id 1 for the secondary camera, 0 otherwise.
		int cameraType = P.getIsSecondaryCam(getApplicationContext()) ? 1 : 0;
		try {
			Log.i("motion_detect", "CameraService opening camera: " + cameraType);
			camera = Camera.open(cameraType);
			Camera.Parameters parameters = camera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			if (sizes != null) {
				Camera.Size size = choosePreviewSize(sizes, P.getPicQuality(getApplicationContext()));
				parameters.setPreviewSize(size.width, size.height);
				camera.setParameters(parameters);
			}
			// Read after setParameters, so the sizes match what the camera uses, including when it
			// listed no sizes.
			Camera.Size previewSize = camera.getParameters().getPreviewSize();
			frameWidth = previewSize.width;
			frameHeight = previewSize.height;
			// a service has no window, so the preview goes to a texture
			surfaceTexture = new SurfaceTexture(0);
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
			return true;
		} catch (Exception e) {
			Log.e("motion_detect", "Can't open camera: " + e.getMessage(), e);
			// Releases whatever was opened before the failure.
			releaseCamera();
			return false;
		}
	}

	/**
	 * Low takes the smallest supported size, High the largest, Medium the one nearest 640 wide.
	 */
	private static Camera.Size choosePreviewSize(List<Camera.Size> sizes, String picQuality) {
		// Compares widths only. Any quality other than Low or High, including null, takes the
		// Medium rule. Example: widths 320, 640 and 1280 give 320 for Low, 1280 for High and 640
		// otherwise. On a tie, the earlier size is kept.
		Camera.Size chosen = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (P.PIC_QUALITY_LOW.equals(picQuality)) {
				if (size.width < chosen.width) chosen = size;
			} else if (P.PIC_QUALITY_HIGH.equals(picQuality)) {
				if (size.width > chosen.width) chosen = size;
			} else if (Math.abs(size.width - 640) < Math.abs(chosen.width - 640)) {
				chosen = size;
			}
		}
		return chosen;
	}

	/**
	 * Compares the luminance (Y) planes of two NV21 frames.
	 */
	static boolean isMotion(byte[] previous, byte[] current, int lumaSize) {
		// Only the first lumaSize bytes form the Y plane, so the chroma after them is ignored. A
		// shorter array lowers the count.
		int size = Math.min(lumaSize, Math.min(previous.length, current.length));
		int changed = 0;
		for (int i = 0; i < size; i++) {
			// Masking with 0xff reads each byte as 0..255 rather than as a signed value.
			if (Math.abs((previous[i] & 0xff) - (current[i] & 0xff)) > PIXEL_DIFF_THRESHOLD) {
				changed++;
			}
		}
		// An empty comparison is never motion.
		return size > 0 && changed > size * CHANGED_SHARE_THRESHOLD;
	}

	private void onMotion(byte[] frame) {
		// Named by local time to the second. The Locale.US format keeps the digits independent of
		// the device language.
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpeg";
		final File file = new File(P.createLocalDetectedFolderIfNeeded(), name);
		try {
			P.createFileFromBitmap(file.getAbsolutePath(), nv21ToBitmap(frame, frameWidth, frameHeight));
		} catch (IOException e) {
			Log.e("motion_detect", "failed to save: " + file, e);
			// A frame that could not be saved is not recorded, beeped or uploaded.
			return;
		}
		P.setLastImagePath(getApplicationContext(), file.getAbsolutePath());
		if (P.getIsDetectionBeep(getApplicationContext())) {
			new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 200);
		}
		// Runs off the main thread. The name is passed along so viewers store the file under the
		// same name.
		new UploadAsyncTask().execute(file.getAbsolutePath(), name);
	}

	/**
	 * Uploads the picture to the Drive folder and tells the viewers on the account topic.
	 */
	private class UploadAsyncTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... args) {
			try {
				DriveHelper dh = new DriveHelper(getApplicationContext(), P.getAccount(getApplicationContext()));
				// init(false) reuses an existing Drive client and builds one only when none
				// exists.
				DriveHelper.init(false);
				String fileId = dh.uploadFile(args[0], args[1]);
				Bundle data = new Bundle();
				data.putString("fileId", fileId);
				data.putString("fileName", args[1]);
				// The file id doubles as the GCM message id. Viewers read fileId and fileName from
				// the bundle.
				GoogleCloudMessaging.getInstance(getApplicationContext()).send(
						"/topics/" + P.getAccount4GCM(getApplicationContext()), fileId, data);
				return fileId;
			} catch (IOException e) {
				Log.e("motion_detect", "upload failed: " + args[0], e);
				return null;
			}
		}
	}

	/**
	 * Reads an NV21 frame: width*height luma bytes, followed by interleaved V and U bytes, one
	 * pair per 2x2 block of pixels.
	 */
	static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			// Each pair of rows shares one row of chroma, hence j >> 1.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				int y = (nv21[j * width + i] & 0xff) - 16;
				if (y < 0) y = 0;
				// A new V,U pair is read on even columns and reused for the odd column. The length
				// check keeps the previous values when the chroma runs short.
				if ((i & 1) == 0 && uvp + 1 < nv21.length) {
					v = (nv21[uvp++] & 0xff) - 128;
					u = (nv21[uvp++] & 0xff) - 128;
				}
				int y1192 = 1192 * y;
				// Each channel is clamped to 0..262143, an 18-bit range; the shifts below keep its
				// top 8 bits.
				int r = Math.max(0, Math.min(262143, y1192 + 1634 * v));
				int g = Math.max(0, Math.min(262143, y1192 - 833 * v - 400 * u));
				int b = Math.max(0, Math.min(262143, y1192 + 2066 * u));
				argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private void releaseCamera() {
		if (camera != null) {
			// Stops the preview, then releases the camera. Clearing the fields makes a second call
			// do nothing.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (surfaceTexture != null) {
			surfaceTexture.release();
			surfaceTexture = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		serviceDestroyed = true;
		handler.removeCallbacks(takeFrame);
		releaseCamera();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
