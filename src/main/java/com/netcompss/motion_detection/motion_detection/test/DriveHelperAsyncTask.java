/*
 * Runs one Google Drive operation on a background thread for a given account. doInBackground
 * builds a Drive client with an OAuth2 credential on first use and keeps it in a static field.
 * Later tasks reuse that client, along with the account and root URL it was built with. The first
 * param picks the work: "UPLOAD" sends a local file into a fixed parent folder, and "DOWNLOAD"
 * writes a fixed file id to a local file. Any other operation string does nothing. The private
 * helpers all read the static client, so they may only run after doInBackground has built it.
 */
package com.netcompss.motion_detection.motion_detection.test;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.netcompss.motion_detection.motion_detection.P;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TODO: make it real async with operations and callbacks, params and workThread
 */
public class DriveHelperAsyncTask extends AsyncTask<String, Integer, String> {
	
    private static final int CHOOSE_ACCOUNT = 124;
    private static final String DETECTED_GALLERY_FOLDER_ID = "0B9qAjo6wKhk9VEp3VlZ2bVhRYW8"; // the Detected_Gallery folder id
    private static final String FILE_ID = "0B9qAjo6wKhk9RFZhckZWU05aUDQ";
    private static final int REQUEST_AUTHORIZATION = 123;
    private static final String UPLOAD_FILE_PATH = "/sdcard/image.jpeg";
    
    /**
     * Shared by every instance of this task. The helpers dereference it without a null check.
     */
    private static Drive drive;
    private static HttpTransport httpTransport;
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
	private static final File UPLOAD_FILE = new File(UPLOAD_FILE_PATH);
	/**
	 * Gson-based factory that is passed to the Drive builder.
	 */
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
	
	private Context mContext;
	private String mAccountStr;
	
	/**
	 * doInBackground matches params[0] against these constant names via toString(), so callers
	 * pass strings such as "UPLOAD". Only UPLOAD and DOWNLOAD lead to any work.
	 */
	protected enum Operation {
		FOLDER_CHECK_AND_CREATE_IF_NEEDED,
		LIST_FOLDER_FILES,
		UPLOAD,
		DOWNLOAD,
		NO_OP
	};
	
	/**
	 * The context supplies the credential and root URL and also launches the consent screen. The
	 * account string is the account name set on the credential.
	 */
	public DriveHelperAsyncTask(Context context, String accountStr) {
		mContext = context;
		mAccountStr = accountStr;
	}
	
	/**
	 * Downloads the given GDrive file
	 * to the local sdcard
	 */
	private void downloadFile(String fileId) {
		// IOException is only logged here, so the caller never learns that the download failed.
		try {
			File f = new File("/sdcard/drive_output_file.jpeg");
			if (!f.exists())
				f.createNewFile();
			// Opening the stream truncates any earlier download, since each download uses the same
			// path.
			FileOutputStream o = new FileOutputStream(f);
			try {
				// Fetches the file's raw media bytes. Drive-native documents must go through
				// export instead, as in downloadDocFile.
				drive.files().get(fileId).executeMediaAndDownloadTo(o);
			} finally {
				// Closing in finally releases the file even when the request throws midway.
				o.close();
			}
			Log.i("motion_detect", "look like download is OK");
		} catch (IOException e) {
			Log.e("motion_detect", e.getMessage(), e);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		
	    // Callers must pass at least the operation name, because params[0] is read here outside
	    // the try.
	    Log.i("motion_detect","DriveHelper doInBackground, oper: " + params[0]);

		// A credential is built on every call, but it is only used when the client does not exist
		// yet.
		GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(DriveScopes.DRIVE));
        credential.setSelectedAccountName(mAccountStr);
		// The client is created once per process and then reused.
		if (drive == null)
		{
		    Log.i("motion_detect","creating new drive instance");
			// Drive request initializer.
			httpTransport = AndroidHttp.newCompatibleTransport();
			drive = new Drive.Builder(httpTransport, jsonFactory, credential).setRootUrl(P.getDriveRootUrl(mContext)).setApplicationName("motion_detection").build();
		} else {
		    Log.i("motion_detect","reusing drive instance");
		}
		String oper = params[0];
		String path, name;
		try {
    		if (Operation.UPLOAD.toString().equals(oper)) {
    		    // UPLOAD needs params[1] as a path and params[2] as a name. With fewer params, an
    		    // ArrayIndexOutOfBoundsException is thrown, caught below and logged.
    		    path = params[1];
    		    name = params[2];
    			uploadFile(path, name);
    		} else if (Operation.DOWNLOAD.toString().equals(oper)) {
    			// DOWNLOAD ignores any extra params and fetches the FILE_ID file.
    			downloadFile(FILE_ID); // TODO: fix the proper id
    		} 
		} catch (Exception e) {
		    //TODO handle error
			Log.e("motion_detect", e.getMessage(), e);
		}
		// The result is always null, so a caller of the task gets no status back.
		return null;
	}
	
	/**
	 * Builds metadata with the given name and a single parent folder, and uploads the file's bytes
	 * typed as image/jpeg whatever their real format is.
	 */
	private com.google.api.services.drive.model.File uploadFile(String path, String name) throws IOException {
		// File's metadata.
		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		fileMetadata.setName(name);

		List<String> parents = new ArrayList<String>();
		parents.add(DETECTED_GALLERY_FOLDER_ID);           
		fileMetadata.setParents(parents);
		
		// File's content.
		File uploadFile = new File(path);
		FileContent mediaContent = new FileContent("image/jpeg", uploadFile);

		Drive.Files.Create create = drive.files().create(fileMetadata, mediaContent);
		MediaHttpUploader uploader = create.getMediaHttpUploader();
		// Direct upload sends the whole file in a single request rather than in resumable chunks.
		uploader.setDirectUploadEnabled(true);  // Setting true is more effective in case of small files.
		com.google.api.services.drive.model.File f=null;
		try {
			f = create.execute();
			Log.i("motion_detect","Looks like upload finished OK");
		} catch (UserRecoverableAuthIOException e) {
			// The account has not granted the Drive scope yet: open the consent screen
		    Log.e("motion_detect","UserRecoverableAuthIOException");
		    // FLAG_ACTIVITY_NEW_TASK is needed when mContext is not an Activity. Returning null
		    // means the upload is not retried after consent.
		    mContext.startActivity(e.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		    return null;
		}
		// This line is reached only after a successful execute, so f is non-null here.
		Log.i("motion_detect",f.getId());
		return f;
	}
	
	/**
	 *	Downloads a specific docs doc in a specific mime-type
	 */
	private void downloadDocFile(String fileId) {
		// Uses the same output path as downloadFile, so each method overwrites the other's result.
		try{
			File f = new File("/sdcard/drive_output_file.jpeg");
			if (!f.exists())
				f.createNewFile();
			FileOutputStream o = new FileOutputStream(f);
			String MIME_TYPE = "image/jpeg";
			try {
				// Export converts a Drive-native document to the requested MIME type before
				// download.
				drive.files().export(fileId,MIME_TYPE).executeMediaAndDownloadTo(o);
			} finally {
				o.close();
			}
			Log.i("motion_detect","look like download is OK");
		}catch(IOException e){
			Log.e("motion_detect",e.getMessage(), e);
		}
	}

	/**
	 * Retrieve a list of File resources.
	 * 
	 * @return List of File resources.
	 * @throws IOException 
	 */
	private List<com.google.api.services.drive.model.File> listFiles() throws IOException
	{
		// Sends a list request with no query and returns only the first page of results.
		Drive.Files.List list = drive.files().list();		
		FileList fileList = null;
		try{
			fileList = list.execute();
			Log.i("motion_detect","Looks like FileList finished OK");
		}catch(UserRecoverableAuthIOException e){
			// Should not arrive here since we have permissions
		    Log.e("motion_detect","UserRecoverableAuthIOException");
		    // Returns null when consent is missing, which callers must tell apart from an empty
		    // list.
		    return null;
		}
		return fileList.getFiles();
	}

	
	/**
	 * lists all files in the Detected_Gallery folder
	 * @throws IOException
	 */
	private List<com.google.api.services.drive.model.File> listFilesInFolder() throws IOException
	{
		Drive.Files.List list = drive.files().list()
				.setQ("'" + DETECTED_GALLERY_FOLDER_ID + "' in parents"); // query
		FileList fileList = null;
		try{
			fileList = list.execute();
			Log.i("motion_detect","Looks like FileList finished OK");
		}catch(UserRecoverableAuthIOException e){
			// Should not arrive here since we have permissions
		    Log.e("motion_detect","UserRecoverableAuthIOException");
		    return null;
		}
		return fileList.getFiles();
	}
	

	/**
	 * Looks up the Detected_Gallery folder by name
	 * @throws IOException
	 */
	private List<com.google.api.services.drive.model.File> findTheFolder() throws IOException
	{
		Drive.Files.List list = drive.files().list()
				.setQ("name = 'Detected_Gallery'"); // query
		FileList fileList = null;
		try{
			fileList = list.execute();
			Log.i("motion_detect","Looks like FileList finished OK");
		}catch(UserRecoverableAuthIOException e){
			// Should not arrive here since we have permissions
		    Log.e("motion_detect","UserRecoverableAuthIOException");
		    return null;
		}
		return fileList.getFiles();
	}
	
}
