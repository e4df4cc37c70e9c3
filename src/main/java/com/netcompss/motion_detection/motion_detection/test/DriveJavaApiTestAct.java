/*
 * Tests Drive calls from an Activity. First it lets the user pick a Google account, using the
 * system chooser on API 14 and later or a dialog of AccountManager accounts on older devices. The
 * chosen name feeds initDriveWithAccount, which rebuilds a static Drive client and starts
 * DriveAsyncTask to download a fixed file. When Drive reports missing consent, the helpers open
 * the consent intent with REQUEST_AUTHORIZATION. onActivityResult then reruns the download once
 * the user grants access. The upload, export and list helpers share the same static client.
 */
package com.netcompss.motion_detection.motion_detection.test;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import com.netcompss.motion_detection.motion_detection.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tests simple drive API's like upload, download, list...
 */
public class DriveJavaApiTestAct extends Activity {

    private static final String FILE_ID = "0B9qAjo6wKhk9RFZhckZWU05aUDQ";
    private static final String DETECTED_GALLERY_FOLDER_ID = "0B9qAjo6wKhk9VEp3VlZ2bVhRYW8"; // the Detected_Gallery folder id
    private static final int REQUEST_AUTHORIZATION = 123;
    private static final int CHOOSE_ACCOUNT = 124;
    /**
     * Rebuilt each time an account is chosen, so the helpers use whichever account was picked
     * last.
     */
    private static Drive drive;
    private static HttpTransport httpTransport;
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
	private static final String UPLOAD_FILE_PATH = "/sdcard/image.jpeg";
	private static final File UPLOAD_FILE = new File(UPLOAD_FILE_PATH);
	/**
	 * Gson-based factory passed to the Drive builder.
	 */
	final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeevents);
        // newChooseAccountIntent exists from API 14. The arguments filter to "com.google" accounts
        // and always show the chooser, even when there is only one account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        	startActivityForResult(intent, CHOOSE_ACCOUNT);
        } else {
        	Log.i("motion_detect", "Pre ICE_CREAM_SANDWICH using selectAccountOldDevices()");
        	selectAccountOldDevices();
        }
	}
	
	private void selectAccountOldDevices() {
	    // Declared final so the click listener can read it. A list position maps straight to the
	    // account's index in this list.
	    final ArrayList<String> gUsernameList = new ArrayList<String>();
        Account[] accounts = AccountManager.get(DriveJavaApiTestAct.this).getAccountsByType("com.google");
        gUsernameList.clear();
        for (Account account : accounts) {
            gUsernameList.add(account.name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose your Google Account");
        
        ListView lv = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1, android.R.id.text1, gUsernameList);
        lv.setAdapter(adapter);
        
        // I put all the screen up as a dialog, but the list alone is enough
        builder.setView(lv);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // The dialog is created before the item listener is set, so the listener can dismiss it.
        final Dialog dialog = builder.create();

        // Choosing a name starts Drive setup. Pressing Close instead leaves no client built.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.d("motion_detect", gUsernameList.get(position));
                String account = gUsernameList.get(position);
				initDriveWithAccount(account);
				dialog.dismiss();
            }
        });

        dialog.show();
	    
	}
	
	/**
	 *	Only after a "legit" account was chosen from a drop down...<br>
	 *	Init's the Drive Obj and starts the Async task
	 */
	private void initDriveWithAccount(String account){
		// Initialize credentials and service object.
	    // Google Drive Scopes.
	    GoogleAccountCredential credential =
	            GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));
	    credential.setSelectedAccountName(account);
		// Initialize transport.
		httpTransport = AndroidHttp.newCompatibleTransport();
		// Drive request initializer.
		drive = new Drive.Builder(httpTransport, jsonFactory, credential).setRootUrl(P.getDriveRootUrl(this)).setApplicationName("motion_detection").build();
	    Log.i("motion_detect","drive transport created");
	    // A new task is made on each call, because an AsyncTask instance can only execute once.
	    DriveAsyncTask task = new DriveAsyncTask();
	    task.execute();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  // A cancelled chooser can return null data and is ignored here. A granted REQUEST_AUTHORIZATION
	  // runs the download again.
	  if (requestCode == CHOOSE_ACCOUNT && data != null){
		  // handle account data after chosen
		  String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		  // Reached only when the chooser returned data, which carries the chosen account name.
		  Log.i("motion_detect","account : " + account);
		  initDriveWithAccount(account);
	  }else if (requestCode == REQUEST_AUTHORIZATION && resultCode == RESULT_OK){
		  // Reuses the client built earlier. Its credential can now get a token, so the download
		  // can go through.
		  new DriveAsyncTask().execute();
	  }else{
		  // Cancelled consent and any other result are only logged.
		  Log.i("motion_detect","onActivityResult requestCode: " + requestCode);
	  }
	}

	/**
	 * Upload a new file.
	 * Uploads UPLOAD_FILE file.
	 * @param useDirectUpload Indicate whether or not to use direct upload.
	 * @return Inserted file metadata if successful, {@code null} otherwise.
	 * @throws IOException 
	 */
	private com.google.api.services.drive.model.File uploadFile(boolean useDirectUpload) throws IOException {
		// File's metadata.
		com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
		// Uses a fixed name. Drive allows duplicate names, so each call creates another file.
		fileMetadata.setName("sample image test");

		List<String> parents = new ArrayList<String>();
		parents.add(DETECTED_GALLERY_FOLDER_ID);           
		fileMetadata.setParents(parents);
		
		// File's content.
		FileContent mediaContent = new FileContent("image/jpeg", UPLOAD_FILE);

		Drive.Files.Create create = drive.files().create(fileMetadata, mediaContent);
		MediaHttpUploader uploader = create.getMediaHttpUploader();
		// When false, the upload is resumable and sent in chunks. When true, it goes in a single
		// request.
		uploader.setDirectUploadEnabled(useDirectUpload);
		com.google.api.services.drive.model.File f=null;
		try {
			f = create.execute();
			Log.i("motion_detect","Looks like upload finished OK");
		} catch (UserRecoverableAuthIOException e) {
			// Opens the consent screen. The null return tells the caller that no file was created.
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			return null;
		}
		Log.i("motion_detect",f.getId());
		return f;
	}
	
	/**
	 *	Downloads a specific docs doc in a specific mime-type
	 */
	private void downloadDocFile(String fileId) {
		// Exports a Drive-native document as image/jpeg to the same path that downloadFile writes.
		try{
			File f = new File("/sdcard/drive_output_file.jpeg");
			if (!f.exists())
				f.createNewFile();
			FileOutputStream o = new FileOutputStream(f);
			String MIME_TYPE = "image/jpeg";
			try {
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
	 * Downloads the given GDrive file
	 * to the local sdcard
	 */
	private void downloadFile(String fileId) {
		try {
			File f = new File("/sdcard/drive_output_file.jpeg");
			if (!f.exists())
				f.createNewFile();
			// The output file is truncated before the request, so a failed download leaves it
			// empty.
			FileOutputStream o = new FileOutputStream(f);
			try {
				drive.files().get(fileId).executeMediaAndDownloadTo(o);
			} finally {
				o.close();
			}
		} catch (UserRecoverableAuthIOException e) {
			// This catch must come before IOException, its supertype, or it would be unreachable.
			// After consent, onActivityResult starts the download again.
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
		} catch (IOException e) {
			Log.e("motion_detect", e.getMessage(), e);
		}
	}
	

	/**
	 * Runs the download off the main thread, because Android rejects network calls on the main
	 * thread. As an inner class it holds the activity, which it uses to launch consent.
	 */
	public class DriveAsyncTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			// downloadFile already handles IOException, so this only catches unchecked exceptions,
			// and the task thread survives them.
			try{
				// download the FILE_ID file
				downloadFile(FILE_ID);
			}catch(Exception e){
				Log.e("motion_detect", e.getMessage(), e);
			}
			return null;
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
		// Sends an unfiltered list request and returns only the first page.
		Drive.Files.List list = drive.files().list();		
		FileList fileList = null;
		try{
			fileList = list.execute();
			Log.i("motion_detect","Looks like FileList finished OK");
		}catch(UserRecoverableAuthIOException e){
			// Opens consent and returns null, which is distinct from an empty list.
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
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
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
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
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			return null;
		}
		return fileList.getFiles();
	}

	
}
