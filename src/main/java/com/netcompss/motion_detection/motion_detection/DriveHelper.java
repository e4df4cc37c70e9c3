package com.netcompss.motion_detection.motion_detection;

import android.content.Context;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The app's Google Drive calls: the Detected_Gallery folder, uploads into it and downloads.
 * The Drive client is shared, built by init for the account of the latest DriveHelper.
 */
public class DriveHelper {

	private static final String FOLDER_NAME = "Detected_Gallery";
	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	private static Drive drive;
	private static Context mContext;
	private static String mAccountStr;

	public DriveHelper(Context context, String accountStr) {
		mContext = context.getApplicationContext();
		mAccountStr = accountStr;
	}

	/**
	 * Builds the shared Drive client when there is none yet, or anew when isForce is true.
	 */
	public static synchronized void init(boolean isForce) {
		if (drive == null || isForce) {
			Log.i("motion_detect", "creating new drive instance for: " + mAccountStr);
			GoogleAccountCredential credential =
					GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(DriveScopes.DRIVE));
			credential.setSelectedAccountName(mAccountStr);
			drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
					.setRootUrl(P.getDriveRootUrl(mContext)).setApplicationName("motion_detection").build();
		}
	}

	/**
	 * The files named Detected_Gallery.
	 */
	public List<File> findTheFolder() throws IOException {
		return drive.files().list().setQ("name = '" + FOLDER_NAME + "'").execute().getFiles();
	}

	/**
	 * Creates the Detected_Gallery folder and returns its id.
	 */
	public String createTheFolder() throws IOException {
		File fileMetadata = new File();
		fileMetadata.setName(FOLDER_NAME);
		fileMetadata.setMimeType(FOLDER_MIME_TYPE);
		return drive.files().create(fileMetadata).setFields("id").execute().getId();
	}

	/**
	 * Uploads the local file at path into the stored Drive folder as name; returns the new id.
	 */
	public String uploadFile(String path, String name) throws IOException {
		File fileMetadata = new File();
		fileMetadata.setName(name);
		fileMetadata.setParents(Collections.singletonList(P.getDetectedFolderId(mContext)));
		FileContent mediaContent = new FileContent("image/jpeg", new java.io.File(path));
		Drive.Files.Create create = drive.files().create(fileMetadata, mediaContent);
		MediaHttpUploader uploader = create.getMediaHttpUploader();
		uploader.setDirectUploadEnabled(true);
		String fileId = create.setFields("id").execute().getId();
		Log.i("motion_detect", "uploaded " + name + " as: " + fileId);
		return fileId;
	}

	/**
	 * Downloads the Drive file fileId to localPath.
	 */
	public void downloadFile(String fileId, String localPath) throws IOException {
		OutputStream out = new FileOutputStream(localPath);
		try {
			drive.files().get(fileId).executeMediaAndDownloadTo(out);
		} finally {
			out.close();
		}
	}
}
