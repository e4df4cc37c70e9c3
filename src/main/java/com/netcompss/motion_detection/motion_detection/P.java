/*
 * A settings screen plus a set of static helpers for a camera motion-detection app. The activity
 * inflates R.xml.prefs and keeps the summaries of the detector-mode and video-quality lists in
 * step with the values stored under the same keys. The static methods read and write named keys in
 * the default SharedPreferences, so any code holding a Context sees what the screen writes. Other
 * helpers build the external-storage folders for detected images and videos and trim folders by
 * file age, decode, overlay and save bitmaps, pick a CamcorderProfile, and schedule or cancel the
 * watchdog and cleaning services through repeating AlarmManager alarms.
 */
package com.netcompss.motion_detection.motion_detection;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Only onCreate uses the activity instance; every other method is static and needs just a Context,
 * or nothing, so it can be called from services and receivers without this screen being open.
 */
public class P extends PreferenceActivity {

    /**
     * Same value as TAG below; both are used as the log tag in this class.
     */
    public static final String Tag = "motion_detect";

    // 15 minutes in millis
    public static long AD_TIMER_MAX_DIFF = 15 * 60 * 1000;
    /**
     * Held only in memory, not in SharedPreferences, so a fresh process starts with false until
     * setDetectionServiceStatus is called.
     */
    private static boolean IS_DETECTION_SERVICE_OK = false;

    /**
     * Action of the implicit Intent behind the cleaning alarm; start and stop must build identical
     * Intents so the PendingIntent that cancel receives matches the one that was scheduled.
     */
    private static String CLEANING_SERVICE_ACTION = "com.netcompss.motion_detection.motion_detection.CleaningService";

    /**
     * String keys for broadcasts and remote commands; only the string values matter to senders and
     * receivers, which must use exactly these constants.
     */
    public static final String UNSUBSCRIBE_CONTROL_GCM = "UNSUBSCRIBE_CONTROL_GCM";
    public static final String UNSUBSCRIBE_GCM = "UNSUBSCRIBE_GCM";
    public static final String IMAGE_FILE_READY_UI_BROADCAST = "IMAGE_FILE_READY_UI_BROADCAST";
    public static final String START_SERVICE_UI_BROADCAST = "START_SERVICE_UI_BROADCAST";
    public static final String STOP_SERVICE_UI_BROADCAST = "STOP_SERVICE_UI_BROADCAST";
    public static final String CHANGE_IMAGE_QUALITY_SERVICE_UI_BROADCAST = "CHANGE_IMAGE_QUALITY_SERVICE_UI_BROADCAST";

    public static final String CONTROL_REGISTER = "CONTROL_REGISTER";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    /**
     * Values stored under "picQuality"; getPicQuality falls back to PIC_QUALITY_MEDIUM when
     * nothing is stored.
     */
    public static final String PIC_QUALITY_HIGH = "High";
    public static final String PIC_QUALITY_MEDIUM = "Medium";
    public static final String PIC_QUALITY_LOW = "Low";

    public static final String START_DETECTORS_COMMAND = "START_DETECTORS_COMMAND";
    public static final String STOP_DETECTORS_COMMAND = "STOP_DETECTORS_COMMAND";
    public static final String PIC_QUALITY_DETECTORS_COMMAND = "PIC_QUALITY_DETECTORS_COMMAND";
    public static final String MODE_DETECTORS_COMMAND = "MODE_DETECTORS_COMMAND";
    public static final String VID_QUALITY_DETECTORS_COMMAND = "VID_QUALITY_DETECTORS_COMMAND";
    /**
     * Quality codes stored as strings under "VideoRecordingQuality"; onCreate parses them as an
     * index into R.array.video_quality, and getVideoRecordingProfile compares them as strings.
     */
    public static final String VID_QUALITY_HIGH = "2";
    public static final String VID_QUALITY_MEDIUM = "0";
    public static final String VID_QUALITY_LOW = "1";
    
    /**
     * Repeat interval of the watchdog alarm; multiplied by 60 * 1000 it gives 300000 ms between
     * firings.
     */
    public static final int WATCH_DOG_SERVICE_ALARM_TIME_MINS = 5;
    
    public static final int FOLDER_DETECTION_ALARM_TIME_MINS = 1;

    /**
     * Mutable process-wide switch; while true, getVideoRecordingProfile returns QUALITY_LOW
     * whatever quality is stored.
     */
    public static boolean FORCE_LOW_QUALITY_VID = false;
    
    // Cloud Vision configurations
    public static final int CLOUD_VISION_CALLS_LIMIT = 100;
    
    // cleaning Service configurations
    public static final int CLEANING_SERVICE_ALARM_TIME_MINS = 10;
    public static final int CLEANING_SERVICE_DELAY_TIME_MINS = 10;
    public static final String TAG = "motion_detect";
    public static final int SLEEP_TIME_BETWEEN_PICS_MS = 10000;
    /**
     * These names join into paths under external storage, for example
     * <external>/SECURITY_CAMERA/DETECTED_GALLERY and <external>/SECURITY_CAMERA/VIDEO_GALLERY/.
     */
    public static final String ROOT_FOLDER_NAME = "SECURITY_CAMERA";
    public static final String SNAPS_FOLDER_NAME = "ALL_PICS";
    public static final String VIDEO_FOLDER_NAME = "VIDEO_GALLERY";
    public static final String DETECTED_FOLDER_NAME = "DETECTED_GALLERY";
    public static final int VIDEO_RECORDINGS_NUM_PER_REQUEST = 4;
    /**
     * File-count caps; cleanOldestFilesInFolder takes a count like these as its limit and removes
     * the oldest files beyond it.
     */
    public static final int MAX_NUMBER_OF_FILES_ALLOWED_IN_DETECTION_FOLDER = 100;
    public static final int MAX_NUMBER_OF_FILES_ALLOWED_IN_SNAPS_FOLDER = 100;
    public static final int MAX_NUMBER_OF_FILES_ALLOWED_IN_VIDEOS_FOLDER = 100;

    
    /**
     * Logs every change so health transitions of the detection service show up in logcat.
     */
    public static void setDetectionServiceStatus(boolean status) {
        Log.d(Tag, "setDetectionServiceStatus: " + status);
        IS_DETECTION_SERVICE_OK = status;
    }
    
    public static boolean getDetectionServiceStatus() {
        return IS_DETECTION_SERVICE_OK;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The parent call must run before addPreferencesFromResource, and findPreference below
    	// works only after the XML has been inflated.
    	super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);

        // For detector mode
        ListPreference prefDetectorMode = (ListPreference) findPreference("detector_mode");
        // The current value is read through the static getter so the same default ("1") applies
        // here as everywhere else, then pushed into the ListPreference so its selection matches.
        String currentDetectorMode = getDetectorRecordingMode(getApplicationContext());
        prefDetectorMode.setValue(currentDetectorMode);
        String[] detectorModes = getApplicationContext().getResources().getStringArray(R.array.detector_mode);
        // Falls back to index 0 when the stored value isn't numeric; a stored "1" selects
        // detectorModes[1] as the summary text.
        int pos = 0;
        try {
            pos = Integer.parseInt(currentDetectorMode);
        } catch (NumberFormatException e) {
            Log.e(Tag, "failed to parse int (setting 0): " + currentDetectorMode);
        }
        String currDetectorModeStr = detectorModes[pos];
        prefDetectorMode.setSummary(currDetectorModeStr);
        Log.i(Tag, "setting currentDetectorMode: " + currDetectorModeStr);
        // setValue already persists the choice and updates the selected entry, so getEntry gives
        // the new label; returning false stops the framework from storing newValue a second time.
        prefDetectorMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                Log.d(Tag,"Set value to prefs mode: " + value);
                prefDetectorMode.setValue(value);
                preference.setSummary(prefDetectorMode.getEntry());
                return false;
            }
        });
        
        // For video recording quality
        
        final ListPreference videoRecordingQualityPref = (ListPreference) findPreference("VideoRecordingQuality");
        // Unset preference yields "0", so a fresh install shows qualityArr[0] as the summary.
        String quality = getVideoRecordingQuality(getApplicationContext());
        
        String[] qualityArr = getApplicationContext().getResources().getStringArray(R.array.video_quality);
        // Same fallback as for the detector mode: a value that does not parse leaves the index at
        // 0.
        int qpos = 0;
        try {
        	qpos = Integer.parseInt(quality);
        } catch (NumberFormatException e) {
            Log.e(Tag, "failed to parse int (setting 0): " + quality);
        }
        videoRecordingQualityPref.setSummary(qualityArr[qpos]);
        
        // Same pattern as the detector-mode listener: setValue persists and refreshes the entry
        // used for the summary, and false skips the default save.
        videoRecordingQualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                videoRecordingQualityPref.setValue(newValue.toString());
                preference.setSummary(videoRecordingQualityPref.getEntry());
                return false;
            }
		});
    }
    
    
    /**
     * inSampleSize downsamples while decoding: 4 gives a quarter of the width and height, a
     * sixteenth of the pixels. Returns null when the file can't be decoded, and catching Throwable
     * also turns an OutOfMemoryError during decode into a null result.
     */
    public static Bitmap pathImageToBitmap(String imagePath, int inSampleSize) {
    	Log.d(Tag, "decoding imagePath: " + imagePath);
        
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	
        options.inSampleSize = inSampleSize;
    	Bitmap mImage = null;
    	try {
    		mImage = BitmapFactory.decodeFile(imagePath, options);
    	} catch (Throwable e) {
    		Log.e(Tag, e.getMessage(), e);
    	}
    	return mImage;
    }
    
    /**
     * Writes the same "detector_mode" key the ListPreference in onCreate uses, so code changes and
     * UI changes share one value; commit writes synchronously before returning.
     */
    public static void setDetectorRecordingMode(Context ctx, String detectorRecordingMode) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putString("detector_mode", detectorRecordingMode);
        editor.commit();
    }
    
    public static String getDetectorRecordingMode(Context ctx) {
        // Defaults to "1" when no mode has been stored.
        String detectorRecordingMode =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("detector_mode", "1");
        return detectorRecordingMode;
    }
    
    public static void setDetector(Context ctx, boolean isDetector) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putBoolean("isDetector", isDetector);
        editor.commit();
    }
    
    
    public static boolean getIsDetector(Context ctx) {
        // The getters and setters below all follow this pattern: one key in the default
        // SharedPreferences, a fixed default when the key is absent, and synchronous commit on
        // write.
        boolean isDetector =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isDetector", false);
        return isDetector;
    }
	
    
    public static void setSecondaryCam(Context ctx, boolean isSecondaryCam) {
    	Log.d(Tag, "setSecondaryCam: " + isSecondaryCam);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putBoolean("isSecondaryCam", isSecondaryCam);
        editor.commit();
    }
    
    
    public static boolean getIsSecondaryCam(Context ctx) {
        boolean isSecondaryCam =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isSecondaryCam", false);
        return isSecondaryCam;
    }
    
    public static void setWizardDone(Context ctx, boolean isWizardDone) {
    	Log.d(Tag, "isWizardDone: " + isWizardDone);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putBoolean("isWizardDone", isWizardDone);
        editor.commit();
    }
    
    public static boolean getIsWizardDone(Context ctx) {
        boolean isWizardDone =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isWizardDone", false);
        return isWizardDone;
    }
    
	public static void setDetectionBeep(Context ctx, boolean isBeepOnDetection) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	    Editor editor = sp.edit();
	    editor.putBoolean("isBeepOnDetection", isBeepOnDetection);
	    editor.commit();
	}
	
	public static boolean getIsDetectionBeep(Context ctx) {
	    // Beeping defaults to on, unlike most booleans here, which default to false.
	    boolean isBeep =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("isBeepOnDetection", true);
	    return isBeep;
	}
	
    public static void setAccount(Context ctx, String accountStr) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	    Editor editor = sp.edit();
	    editor.putString("accountStr", accountStr);
	    editor.commit();
    }
	
    public static String getAccount(Context ctx) {
        // Null means no account has been chosen yet; callers must handle that.
        String accountStr =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("accountStr", null);
        return accountStr;
    }
    
    public static void setPicQuality(Context ctx, String picQuality) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putString("picQuality", picQuality);
        editor.commit();
    }
    
    public static String getPicQuality(Context ctx) {
        // Unset quality reads as PIC_QUALITY_MEDIUM.
        String picQuality =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("picQuality", PIC_QUALITY_MEDIUM);
        return picQuality;
    }
    
    
    public static void setAccount4GCM(Context ctx, String account4GCMStr) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	    Editor editor = sp.edit();
	    editor.putString("account4GCMStr", account4GCMStr);
	    editor.commit();
    }
	
    public static String getAccount4GCM(Context ctx) {
        // Null until setAccount4GCM has been called.
        String accountStr =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("account4GCMStr", null);
        return accountStr;
    }
    
    public static void setLastImagePath(Context ctx, String lastImagePath) {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	    Editor editor = sp.edit();
	    editor.putString("LastImagePath", lastImagePath);
	    editor.commit();
    }
	
    public static String getLastImagePath(Context ctx) {
        // Null until an image path has been recorded.
        String lastImagePath =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("LastImagePath", null);
        return lastImagePath;
    }
    
    public static String getControlTopic4GCM(Context ctx) {
    	// Appends "_control" to the stored account, so "abc" becomes "abc_control"; with no
    	// account stored, string concatenation turns the null into "null_control".
    	String controlTopic4GCM = getAccount4GCM(ctx) + "_control";
    	return controlTopic4GCM;
    }
    
    public static void setDetectedFolderId(Context ctx, String detectedFolderId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putString("detectedFolderId", detectedFolderId);
        editor.commit();
    }
    
    public static String getDetectedFolderId(Context ctx) {
        // Null until a folder id has been stored.
        String detectedFolderId =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("detectedFolderId", null);
        return detectedFolderId;
    }
    
    public static void setDetectedFolderLink(Context ctx, String detectedFolderLink) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putString("detectedFolderLink", detectedFolderLink);
        editor.commit();
    }
    
    public static String getDetectedFolderLink(Context ctx) {
        // Null until a folder link has been stored.
        String detectedFolderLink =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("detectedFolderLink", null);
        return detectedFolderLink;
    }
	
    /**
     * The Drive server that every Drive.Builder is pointed at; by default Google's own.
     */
    public static String getDriveRootUrl(Context ctx) {
        String driveRootUrl =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("driveRootUrl", Drive.DEFAULT_ROOT_URL);
        return driveRootUrl;
    }
	
    public static String getPackageName(Context ctx) {
	    return ctx.getPackageName();
	}
    
    /**
     * Takes the flag first and the Context second, the reverse of the other setters here.
     */
    public static void setPro(boolean isPro, Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putBoolean("is_pro", isPro);
        editor.commit();
    }
    
    public static boolean getIsPro(Context ctx) {
        // Defaults to false when the flag has never been written.
        boolean isPro =  PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("is_pro", false);
        return isPro;
    }
	
    /**
     * Returns the empty string when the package can't be found.
     */
    public static String getVersionName(Context ctx) {
	    // Load version details
	    String versionName = "";
	    try {
	        versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.w(Tag, "No version code found, returning -1");
	    }
	    return versionName;
	}
    
    
    public static File createLocalDetectedFolderIfNeeded() {
        // Builds <external>/SECURITY_CAMERA/DETECTED_GALLERY; mkdirs creates any missing parent
        // folders too, and the same File is returned in both branches.
        String baseGalleryPath = Environment.getExternalStorageDirectory()
                + "/" + ROOT_FOLDER_NAME + "/" + DETECTED_FOLDER_NAME;
        File galleryFolder = new File(baseGalleryPath);
        if (!galleryFolder.exists()) {
                // create the folder
                galleryFolder.mkdirs();
                Log.i(TAG, "local " + DETECTED_FOLDER_NAME + " created");
        } else {
                Log.i(TAG, "local " + DETECTED_FOLDER_NAME + " already exists");
        }
        return galleryFolder;
    }

    
    /**
     * Ends with "/" so a file name can be appended directly; createLocalVideoFolderIfNeeded builds
     * the same path without the slash.
     */
    public static String getLocalVideoFolder() {
    	String locallVideoFolderPath = Environment.getExternalStorageDirectory()
                + "/" + ROOT_FOLDER_NAME + "/" + VIDEO_FOLDER_NAME + "/";
    	return locallVideoFolderPath;
    }
    
    public static File createLocalVideoFolderIfNeeded() {
        // Same steps as createLocalDetectedFolderIfNeeded, for the video folder.
        String baseGalleryPath = Environment.getExternalStorageDirectory()
                + "/" + ROOT_FOLDER_NAME + "/" + VIDEO_FOLDER_NAME;
        File galleryFolder = new File(baseGalleryPath);
        if (!galleryFolder.exists()) {
                // create the folder
                galleryFolder.mkdirs();
                Log.i(TAG, "local " + VIDEO_FOLDER_NAME + " created");
        } else {
                Log.i(TAG, "local " + VIDEO_FOLDER_NAME + " already exists");
        }
        return galleryFolder;
    }
    
	/*
	 * Cleaning way: list the folder, sort by date modified, and delete the
	 * oldest files so that at most maxNumberOfFilesAllowedInFolder remain.
	 */
	public static void cleanOldestFilesInFolder(String folderPath, final int maxNumberOfFilesAllowedInFolder) {
	    File folder = new File(folderPath);
	    
	    // A folder that doesn't exist is only logged; nothing is created or deleted.
	    if (folder.exists()) {
            // listFiles returns every entry, so subfolders are counted and sorted alongside files.
            File[] files = folder.listFiles();
            // sort by oldest
            Arrays.sort(files, new Comparator<File>() {
                // Ascending by last-modified time puts the oldest entries at index 0, so the
                // delete loop below walks from oldest to newest.
                public int compare(File o1, File o2) {
                    
                    if (o1.lastModified() > o2.lastModified()) {
                        return +1;
                    } else if (o1.lastModified() < o2.lastModified()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
                
            });
            // check if more then max files
            int fileNumToDelete = files.length - maxNumberOfFilesAllowedInFolder;
            // With 105 entries and a limit of 100, fileNumToDelete is 5 and files[0] through
            // files[4], the five oldest, are deleted; 100 or fewer entries delete nothing.
            if (fileNumToDelete > 0) {
                for (int i = 0; i < fileNumToDelete; i++) {
                    String path = files[i].getAbsolutePath();
                    Log.d(TAG, "deleting path: " + path + " last modified: " + files[i].lastModified());
                    File f = new File(path);
                    f.delete();
                }
            } else {
                Log.d(TAG, "No need to delete num of files in the folder: " + files.length);
            }
        } else {
            Log.w(TAG, "cleanOldestFilesInFolder, folder does not exists");
        }
	}
    
    /**
     * Encodes the whole bitmap to JPEG in memory before writing; the quality argument 0 is the
     * bottom of Bitmap.compress's 0–100 scale.
     */
    public static void createFileFromBitmap(String filePath, Bitmap bitmap) throws IOException {
    	
    	File f = new File(filePath);
        // createNewFile leaves an existing file in place; the FileOutputStream below truncates it
        // before writing.
        f.createNewFile();

        //Convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 0, bos);
        
        byte[] bitmapdataByte = bos.toByteArray();

        //write the bytes in file
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(bitmapdataByte);

            fos.flush();
        } finally {
            fos.close();
        }
    }
    
    /**
     * Returns a new bitmap with bitmap1's size and config, bitmap1 drawn unchanged and bitmap2
     * centered on top; neither input is modified.
     */
    public static Bitmap overlayImage(Bitmap bitmap1, Bitmap bitmap2) {
    	
    	float marginLeft;
		float marginTop;
		Bitmap overlayBitmap = null;
		Canvas canvas = null ;
		int bitmap1Width = bitmap1.getWidth();
		int bitmap1Height = bitmap1.getHeight();
		int bitmap2Width = bitmap2.getWidth();
		int bitmap2Height = bitmap2.getHeight();

		// center bitmap2 over bitmap1
		marginLeft = (float) (bitmap1Width * 0.5 - bitmap2Width * 0.5);
		marginTop = (float) (bitmap1Height * 0.5 - bitmap2Height * 0.5);

		overlayBitmap = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig());
		canvas = new Canvas(overlayBitmap);
		// An identity Matrix draws bitmap1 at the origin at full size.
		canvas.drawBitmap(bitmap1, new Matrix(), null);
		canvas.drawBitmap(bitmap2, marginLeft, marginTop, null);
    	
    	return overlayBitmap;
    }
    
    public static Bitmap overlayImageOld(Bitmap frame, Bitmap image) {
    	Bitmap rs;
		Bitmap cs;
		Canvas comboImage;
    	// The frame is scaled to the image's size so the two line up pixel for pixel.
    	rs = Bitmap.createScaledBitmap(frame, image.getWidth(), image.getHeight(), true);
        // RGB_565 has no alpha channel, so the result is opaque; transparent parts of the frame
        // show the image drawn underneath.
        cs = Bitmap.createBitmap(rs.getWidth(), rs.getHeight(), Bitmap.Config.RGB_565);

        comboImage = new Canvas(cs);
        // Order matters: the image goes down first and the scaled frame is painted over it.
        comboImage.drawBitmap(image, 0f, 0f, null);
        comboImage.drawBitmap(rs, 0f, 0f, null);
    	
        // The scaled copy is freed once it has been drawn, and gc is only a request to the
        // runtime.
        if (rs != null) {
            rs.recycle();
        }
        // request garbage collection
        Runtime.getRuntime().gc();
    	return cs;
    }
    

    
	public static String getVideoPathFromThumbPath(String thumbPath) {
		// split takes a regex, but "_thumb" has no special characters, so "/v/clip_thumb.jpg"
		// gives "/v/clip.mp4"; a path without "_thumb" keeps its extension, so "a.jpg" becomes
		// "a.jpg.mp4".
		String[] strs = thumbPath.split("_thumb");
		String mp4path = strs[0] + ".mp4";
		return mp4path;
	}
    
	// 0 - mid, 1 - low, 2 - high.
    public static String getVideoRecordingQuality(Context ctx) {
        // Default "0" is medium in the codes above.
        String videoRecordingQuality =  PreferenceManager.getDefaultSharedPreferences(ctx).getString("VideoRecordingQuality", "0");
        return videoRecordingQuality;
    }
    
    public static void setVideoRecordingQuality(Context ctx, String videoRecordingQuality) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putString("VideoRecordingQuality", videoRecordingQuality);
        editor.commit();
    }
    
    
    /**
     * provides the video recording profile for the configured quality.
     */
	public static CamcorderProfile getVideoRecordingProfile(int cameraType, Context ctx) {
		CamcorderProfile prof = null;
		
		// Low or forced-low goes to the else branch; otherwise the stored code picks the profile.
		if (!getVideoRecordingQuality(ctx).equals(P.VID_QUALITY_LOW) && !P.FORCE_LOW_QUALITY_VID) {
			if (getVideoRecordingQuality(ctx).equals(P.VID_QUALITY_HIGH)) {
				try {
					// "2" tries 720p and, if the lookup throws, falls back to QUALITY_HIGH.
					prof = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_720P);
				} catch (Exception e) {
					Log.w(Tag, "device does not support 720p, setting high");
					prof = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_HIGH);
				}
			} else if (getVideoRecordingQuality(ctx).equals(P.VID_QUALITY_MEDIUM)) {
				try {
					// "0" tries 480p and, if the lookup throws, falls back to QUALITY_LOW.
					prof = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_480P);
				} catch (Exception e) {
					Log.w(Tag, "device does not support 480p, setting low");
					prof = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_LOW);
				}
			}
		} else {
			// Without braces the if guards only the log line; QUALITY_LOW is assigned on every
			// path through this branch.
			if (P.FORCE_LOW_QUALITY_VID)
			Log.i(Tag, "getVideoRecordingProfile FORCE_LOW_QUALITY_VID ");
			prof = CamcorderProfile.get(cameraType, CamcorderProfile.QUALITY_LOW);
		}
		
		
		
		return prof;
	}
	
    
    public static boolean isCameraServiceRunning(Context ctx) {
        return isMyServiceRunning(CameraService.class, ctx);
    }
    
    public static boolean isCleaningServiceRunning(Context ctx) {
        return isMyServiceRunning(CleaningService.class, ctx);
    }
    
    /**
     * Matches by fully qualified class name against the running-services list; on newer Android
     * versions that list holds only the caller's own services, which is all this check needs.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean getUseExternalVidPlayer(Context ctx) {
    	boolean useExternalVidPlayer = PreferenceManager.getDefaultSharedPreferences(ctx)
		        .getBoolean("UseExternalVidPlayer", false);
    	return useExternalVidPlayer;
    }
    
    public static boolean getShowInsights(Context ctx) {
    	boolean showInsights = PreferenceManager.getDefaultSharedPreferences(ctx)
		        .getBoolean("ShowInsights", true);
    	return showInsights;
    }
    
    
    public static boolean isVibrate(Context ctx) {
    	boolean retBol = PreferenceManager.getDefaultSharedPreferences(ctx)
		        .getBoolean("isVibrate", false);
    	return retBol;
    }

    public static String getNotificationSound(Context ctx) {
    	String soundPath = PreferenceManager.getDefaultSharedPreferences(ctx)
		        .getString("notificationSound", "");
    	return soundPath;
    }
    
    public static boolean isNotificationLight(Context ctx) {
    	boolean retBool = PreferenceManager.getDefaultSharedPreferences(ctx)
		        .getBoolean("isNotificationLight", true);
    	return retBool;
    }
    
	/*
	 * Ad timer Methods
	 */
    public static void setAdTimer(Context ctx) {
        // Stores wall-clock time, so isAdTimerFinished measures against System.currentTimeMillis
        // as well.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putLong("ad_timer", System.currentTimeMillis());
        editor.commit();
	}
	
	/**
	 * True when the timer was never set or more than AD_TIMER_MAX_DIFF has passed: set 10 minutes
	 * ago, diff 600000 ≤ 900000 gives false; exactly 15 minutes also gives false.
	 */
	public static boolean isAdTimerFinished(Context ctx) {
	    boolean isAdTimerFinished = true;
	    long adTimer = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("ad_timer", -1);
	    if (adTimer == -1) {
	        Log.d(Tag, "Ad timer -1 returning true");
	        
	    } else {
	        long diff = System.currentTimeMillis() - adTimer;
	        Log.d(Tag, "Ad timer diff: " + diff + " (needs: " + AD_TIMER_MAX_DIFF + ")");
	        if (diff <= AD_TIMER_MAX_DIFF) {
	            isAdTimerFinished = false;
	        }
	    }
	    return isAdTimerFinished;
	}

	
	/**
	 * Pass -1 to fire at once; 2 delays the first run by 2 * 60 * 1000 = 120000 ms of elapsed
	 * realtime.
	 */
	public static void startWatchDogServiceIfNeeded(Context ctx, int firstDelayMin) {
        Log.d(Tag, "startWatchDogServiceIfNeeded");
        boolean alarmUp = false;
        
        String watchDogServiceName = "com.netcompss.motion_detection.motion_detection.WatchDogService";
        // FLAG_NO_CREATE returns an existing matching PendingIntent (request code 0, same action)
        // or null, and null is how this code tells that no alarm has been set up.
        alarmUp = (PendingIntent.getService(ctx, 0, new Intent(watchDogServiceName),
                PendingIntent.FLAG_NO_CREATE) != null);
        
        if (alarmUp) {
            Log.d(Tag, "WatchDogHandlerService Alarm is already active doing nothing");
        } else {
            PendingIntent mAlarmSenderWatchDog = PendingIntent.getService(ctx, 0, new Intent(watchDogServiceName), 0);
            
            long firstTime = SystemClock.elapsedRealtime();
            if (firstDelayMin != -1) {
                firstTime += firstDelayMin * 60 * 1000;
            }
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

            int alarmTime = WATCH_DOG_SERVICE_ALARM_TIME_MINS;
            Log.d(Tag, "Starting Repeating (WatchDogService), Service alarm time (Min): " + alarmTime);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device for each 5-minute firing.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,  alarmTime * 60 * 1000, mAlarmSenderWatchDog);
        }
        
    }
	
	public static void stopWatchDogService(Context ctx) {
        Log.d(Tag, "stop WatchDogService");
        
        String watchDogServiceName = "com.netcompss.motion_detection.motion_detection.WatchDogService";
        
        // Rebuilt with the same request code and action as in startWatchDogServiceIfNeeded so
        // AlarmManager.cancel matches the scheduled alarm.
        PendingIntent mAlarmSenderWatchDog = PendingIntent.getService(ctx, 0, new Intent(watchDogServiceName),
                0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mAlarmSenderWatchDog);

    }
	
    public static void startCleaningServiceIfNeeded(Context ctx, int firstDelayMin) {
        Log.d(Tag, "startCleaningServiceIfNeeded");
        
        // Unlike the watchdog, this checks for a running service instance, not an existing alarm.
        if (isCleaningServiceRunning(ctx)) {
            Log.i(Tag, "CleaningService already running not starting");
        } else {
            PendingIntent mAlarmSender = PendingIntent.getService(ctx, 0, new Intent(CLEANING_SERVICE_ACTION), 0);
           
            long firstTime = SystemClock.elapsedRealtime();
            if (firstDelayMin != -1) {
                firstTime += firstDelayMin * 60 * 1000;
            }
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            int alarmTime = CLEANING_SERVICE_ALARM_TIME_MINS;
            Log.d(Tag, "Starting Repeating (CleaningService), Service alarm time (Min): " + alarmTime);
            // Repeats every CLEANING_SERVICE_ALARM_TIME_MINS, that is 10 * 60 * 1000 = 600000 ms.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, alarmTime * 60 * 1000, mAlarmSender);
        }
    }

    public static void stopCleaningService(Context ctx) {
        Log.d(Tag, "stop CleaningService");
        PendingIntent mAlarmSender = PendingIntent.getService(ctx, 0, new Intent(CLEANING_SERVICE_ACTION), 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm only stops future firings; a service instance already running is
        // not stopped here, which the check below logs.
        am.cancel(mAlarmSender);
        if (isCleaningServiceRunning(ctx)) {
            Log.e(Tag, "=== Cleaning Service is still running===");
        } else {
            Log.i(Tag, "=== Cleaning Service stopped ===");
        }

    }

    
    public static void stopCameraServiceAndWatchDog(Context ctx, int delayMS) {
        Log.i(Tag, "stopCameraServiceAndWatchDog");
        // stop the watchdog
        stopWatchDogService(ctx);
        if (delayMS != -1) { 
            Log.i(Tag,"Sleeping (MS) before stopping camera Service: " + delayMS);
            // Sleeps on the calling thread, so a large delay on the main thread freezes the UI.
            try { Thread.sleep(delayMS); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        final Intent cameraService = new Intent(ctx, CameraService.class);
        Log.i(Tag, "====Trying to stop cameraService====");
        // The static flag on CameraService is set before the stop request.
        CameraService.serviceDestroyed = true;
       
        ctx.stopService(cameraService);
        // stopService returns before the service has finished shutting down, so this value is only
        // logged.
        boolean isRunning = P.isCameraServiceRunning(ctx);
 
         Log.i(Tag, "cameraService is running: " + isRunning);
 
    
    }

	public static void startCameraServiceAndWatchDog(Context ctx, int delayMS) {
		Log.i(Tag, "startCameraServiceAndWatchDog");
		// make sure watchdog is running
		startWatchDogServiceIfNeeded(ctx, 2);
		// if camera service was running not starting CameraService
		if (isCameraServiceRunning(ctx)) {
			Log.w(Tag, "CameraService Already running, not starting");
		} else {

			if (delayMS != -1) {
				Log.i(Tag, "Sleeping (MS) before starting camera Service: " + delayMS);
				try {
					// Blocks the calling thread for delayMS; -1 skips the wait.
					Thread.sleep(delayMS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			final Intent cameraService = new Intent(ctx, CameraService.class);
			ctx.startService(cameraService);

		}
    }
	
	/**
	 * Duplicate words collapse in the set, and the whole stored set is replaced rather than
	 * merged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setWordsForIntelli(final Context ctx, String [] words) {
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	        Editor editor = sp.edit();
	        Set<String> wordsSet = new HashSet<String>(Arrays.asList(words));
	        editor.putStringSet("wordsForIntelli", wordsSet);
	        editor.commit();
	}
	
	/**
	 * Matches by substring, so a stored "cat" also hits "category". Found words are joined with ",
	 * ": text "person, car, tree" and words {car, dog} gives "car". Returns null when nothing
	 * matches; the order of several matches follows HashSet iteration.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String checkIfIntelliWordsAreInString(String wordsFoundByCloudVision, Context ctx) {
		String detectedThingsStr = null;
		Set<String> wordsToDetect = PreferenceManager.getDefaultSharedPreferences(ctx).getStringSet("wordsForIntelli", new HashSet<String>());
		for (String word : wordsToDetect) {
			if (wordsFoundByCloudVision.contains(word)) {
				// found!
				Log.d(Tag, "found a word for Intelli: " + word);
				if (detectedThingsStr == null) {
					detectedThingsStr = word;
				} else {
					detectedThingsStr += ", " + word;
				}
			}
		}
			
		return detectedThingsStr;
	}
	
	/**
	 * Stored under "intelliEnabled", which getIsIntelliEnabled reads with default false.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setIntelliEnabled(final Context ctx, boolean isEnabled) {
	       Log.i(Tag, "setIntelliEnabled: " + isEnabled);
	   	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	     Editor editor = sp.edit();
	     editor.putBoolean("intelliEnabled", isEnabled);
	     editor.commit();
	}
	
	public static boolean getIsIntelliEnabled(Context ctx) {
         boolean intelliEnabled = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("intelliEnabled", false);
         return intelliEnabled;
	}
	
	public static void increaseCloudVisionCalls(Context ctx) {
	   SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
	   Editor editor = sp.edit();
	   // -1 marks a counter never written, so the first call stores 1 and later calls add one.
	   int callsNum = sp.getInt("CloudVisionCallsNum", -1);
	   if (callsNum == -1) {
		   editor.putInt("CloudVisionCallsNum", 1);
	   } else {
		   int nextCallsNum = callsNum + 1;
		   editor.putInt("CloudVisionCallsNum", nextCallsNum);

	   }
	   editor.commit();
	}
	
	/*
	 * Returns true if calls was reached the limit else false
	 */
	public static boolean isCloudVisionCallsLimitReached(Context ctx) {
		// An unset counter reads as -1, which is below CLOUD_VISION_CALLS_LIMIT and gives false;
		// 100 or more calls gives true.
		boolean cloudVisionCallsLimit = true;
		int callsNum = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("CloudVisionCallsNum", -1);
		if (callsNum >= CLOUD_VISION_CALLS_LIMIT) {
			cloudVisionCallsLimit = true;
		} else {
			cloudVisionCallsLimit = false;
		}

		return cloudVisionCallsLimit;
	}
	
}
