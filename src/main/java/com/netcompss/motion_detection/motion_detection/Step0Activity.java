/*
 * Lets the user pick a Google account and then finds or creates the app's Drive folder before
 * moving to the next step. On API 14 and up the system account chooser returns its pick to
 * onActivityResult; older devices get a hand-built list dialog. Either path passes the account
 * name, and a letters-only form of it from setAccount4GCM, to P, then runs
 * DriveHelperFindFolderAsyncTask. That task clears the stored folder id, searches Drive in the
 * background and creates the folder when nothing matches. Its onPostExecute advances only when a
 * folder id was set.
 */
package com.netcompss.motion_detection.motion_detection;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Step0Activity extends BaseActivity {
	
	/**
	 * Request codes that tell the two results apart in onActivityResult; they only need to differ
	 * from each other.
	 */
	private static final int CHOOSE_ACCOUNT = 124;
	private static final int REQUEST_AUTHORIZATION = 125;
	
	public void chooseAccount() {
		
		/// this is for API level 14 and up
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The filter limits the chooser to the "com.google" account type, and the true flag
			// shows the chooser even when only one such account exists. The chosen name comes back
			// under KEY_ACCOUNT_NAME.
			Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
			startActivityForResult(intent, CHOOSE_ACCOUNT);
		}
		else {
			Log.i("motion_detect", "Pre ICE_CREAM_SANDWICH using selectAccountOldDevices()");
			selectAccountOldDevices();
		}	
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("motion_detect", "step0 onCreate");
		
	    setContentView(R.layout.step0_activity);		
		initNavButtons();
		
		Button selectAccountButton = (Button) findViewById(R.id.select_account_button);
		selectAccountButton.setOnClickListener(new View.OnClickListener() {
		    @Override public void onClick(View v) {
		    	chooseAccount();
		    }
		});
		
	}
	
	
	
	// account chooser dialog for devices without the system account picker
	private void selectAccountOldDevices() {
		
		//// this is for Android versions < 14
    	//  Android OS older than ICE_CREAM_SANDWICH (Android < 4.0)
		final ArrayList<String> usernameList = new ArrayList<String>();
    	// With no Google accounts the array is empty, so the dialog shows an empty list and only
    	// the Close button.
    	Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    	  
    	usernameList.clear();
        for(Account account : accounts){
            usernameList.add(account.name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
        builder.setTitle("Choose your Google Account");
        
        // build a List View with the account names
        ListView lv = new ListView(this);     
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1 , android.R.id.text1, usernameList);
		lv.setAdapter(adapter);
		builder.setView(lv);   
		
		
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
             
        // The dialog is created before the item listener is attached so that the listener can
        // capture it and dismiss it after a pick.
        final Dialog dialog = builder.create();
        
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("motion_detect", usernameList.get(position));
				String account = usernameList.get(position);
				P.setAccount(getApplicationContext(), account);
				
				// set the information for GCM
				setAccount4GCM(account);
				
				dialog.dismiss();	
				
				// Started only after the account values are set, because doInBackground reads the
				// account back through P.getAccount.
				new DriveHelperFindFolderAsyncTask().execute();
			}

		});
  		dialog.show();
				
		
		
	}

	
	private void setAccount4GCM(String account) {
		
		// replace every run of non-letters with an underscore
		String accountName4GCM = account.replaceAll("[^a-zA-Z]+", "_");
        Log.i("motion_detect", "accountName4GCM : " + accountName4GCM);
		P.setAccount4GCM(getApplicationContext(), accountName4GCM);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// A null intent, for example when the chooser is cancelled, leaves everything unchanged
		// and the user stays on this screen.
		if (data != null) {
			if (requestCode == CHOOSE_ACCOUNT) {
				String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				Log.i("motion_detect", "account : " + account);
				P.setAccount(getApplicationContext(), account);
				// set the information for GCM
				setAccount4GCM(account);
				
				// set the folder 
				new DriveHelperFindFolderAsyncTask().execute();
			}
			else if (requestCode == REQUEST_AUTHORIZATION) {
				// authorization granted, retry the folder lookup
				Log.i("motion_detect", "onActivityResult requestCode: REQUEST_AUTHORIZATION");
				new DriveHelperFindFolderAsyncTask().execute();
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Once the wizard is finished, this step is skipped on every resume.
		if (P.getIsWizardDone(getApplicationContext())) {
			Log.i("motion_detect", "wizard is done calling last act");
			callLastAct();
		}
		else {
			showInterstitialAdIfTimer();
		}
	}
	
	
	/**
	 * Finds the app folder on Google Drive, or creates it if missing,
	 * and stores its id.
	 */
	public 
	class DriveHelperFindFolderAsyncTask extends AsyncTask<String, Integer, String> {

		/**
		 * Set only when an existing folder was matched, so onPostExecute can choose between the
		 * found and created toasts.
		 */
		private boolean isFolderFound = false;
		private ProgressDialog progressDialog; 
		/**
		 * Stays empty unless the lookup throws an IOException, which sets it to "network".
		 */
		private String errorStr = "";
		
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			// Clearing the account values sends the user back through account selection. The
			// folder id is still null from onPreExecute, so the next branch does not advance.
			if (errorStr.equals("network")) {
				Log.i("motion_detect", "network error, clearing account info (can't proceed to next step)");
				// reset it to cause the user to enter again into this screen.
				Toast.makeText(getApplicationContext(), getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				P.setAccount(getApplicationContext(), null);
				P.setAccount4GCM(getApplicationContext(), null);
			}
		
			// The id is non-null only if doInBackground stored one. A null result, an
			// authorization request or an IOException leave it at the null set in onPreExecute.
			if (P.getDetectedFolderId(getApplicationContext()) != null) {
				callNextAct(true);
				
				if (isFolderFound) {
					Toast.makeText(getApplicationContext(), getString(R.string.drive_folder_found), Toast.LENGTH_LONG).show();
				} 
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.drive_folder_created), Toast.LENGTH_LONG).show();
				}
			}
			
    			
			
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(Step0Activity.this);
			progressDialog.setMessage(getString(R.string.step0_init_dialog1) + " " + 
										getString(R.string.app_name) + " " +
										getString(R.string.step0_init_dialog2));
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Clearing the id first keeps a value from an earlier run from advancing the wizard
			// when this run fails.
			P.setDetectedFolderId(getApplicationContext(), null);
		}
		
		@Override
		protected String doInBackground(String... args) {
			Log.i("motion_detect", "DriveHelperFindFolderAsyncTask doInBackground");
			
			DriveHelper dh = new DriveHelper(getApplicationContext(), P.getAccount(getApplicationContext()));
			DriveHelper.init(false);
			
			List<File> foundFiles;
			try {
				foundFiles = dh.findTheFolder();
				// A null result skips both branches, so the wizard neither advances nor shows an
				// error.
				if (foundFiles != null) {
					int cnt = foundFiles.size();
					Log.i("motion_detect", "files count: " + cnt);
					if ( cnt == 0 ) {
						Log.i("motion_detect", "The folder does not exist, creating...");
						String folderId = dh.createTheFolder();
						Log.i("motion_detect", "==========created FolderId: " + folderId);
						P.setDetectedFolderId(getApplicationContext(), folderId);
					}
					else if (cnt >= 1) {
						// When several folders match, the first one returned is used.
						String folderId = foundFiles.get(0).getId();
						Log.i("motion_detect", "========== FolderId: " + folderId);
						isFolderFound = true;
						P.setDetectedFolderId(getApplicationContext(), folderId);
						
						String link = "https://drive.google.com/drive/u/0/folders/" + folderId;
						Log.i("motion_detect", "drive web link: " + link);
						// The web link is stored only for a folder that was found, not for one
						// created here.
						P.setDetectedFolderLink(getApplicationContext(), link);
					}
				} //if foundFiles != null
			} catch (UserRecoverableAuthIOException e) {
				// The recoverable error carries the intent for the permission screen. Its result
				// returns as REQUEST_AUTHORIZATION and reruns this task.
				startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			} catch (IOException e) {
				Log.e("motion_detect", e.getMessage(), e);
				errorStr = "network";
			}
			
	
			// The return value is unused; onPostExecute reads the task's fields instead.
			return null; 
		}
		
		
	}
	
	
	
}
