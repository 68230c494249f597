/*
 * Shows a snapshot image and lets the user share it or save a copy to the device's pictures. It
 * builds on ShareActivity, using its view container, age settings and message fields, and
 * overrides startSave, startShare and cleanup. Saving checks the write permission up to Android Q,
 * restarting through onActivityResult once it is granted. The file is then written through
 * MediaStore from Q onward or to a plain file below Q, and a media scan follows whose completion
 * updates the UI. Sharing passes the same age gate as SharingManager before sending an image/jpeg
 * chooser.
 */
package com.talnelix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SnapshotShareActivity extends ShareActivity implements MediaScannerConnection.MediaScannerConnectionClient, AgeCheck.CheckCompleteListener {

	/**
	 * Intent extra holding the path of the private snapshot that is shown, shared, copied and
	 * finally deleted; onCreate expects the intent to carry it.
	 */
	public static final String EXTRA_SNAPSHOT_FILENAME = "snapshotfilename";
	/**
	 * Only a result with this code restarts the save in onActivityResult.
	 */
	private static final int REQUESTCODE_SNAPSHOT_PERMISSIONS = 3;

	private MediaScannerConnection mScanner = null;
	private String mSnapshotFilename = null;
	/**
	 * Null until a save opens an output. From Q onward it holds the display name; below Q it holds
	 * the absolute file path.
	 */
	private String mPublicSnapshotFilename = null;


	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSnapshotFilename = getIntent().getExtras().getString(EXTRA_SNAPSHOT_FILENAME);
		// decodeFile returns null for an unreadable file, which leaves the view empty rather than
		// failing.
		Bitmap bitmap = BitmapFactory.decodeFile(mSnapshotFilename);
		imageView.setImageBitmap(bitmap);
		mShareChildView.addView(imageView);
    }

	
	/**
	 * Scans the name kept by the latest save; an exception is only logged, and in that case
	 * onScanCompleted is never reached.
	 */
	@Override public void onMediaScannerConnected() {
		try{
			mScanner.scanFile(mPublicSnapshotFilename, null);
		} catch(Exception ex){
			Log.d("SnapshotShareActivity", "exception onMediaScannerConnected");
		}
	}

	@Override
	public void startSave(){
		// The permission is asked for only up to Q inclusive; on newer platforms the MediaStore
		// branch below needs none.
		if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				Intent intent = new Intent(this, PermissionsActivity.class);
				String packageName = this.getPackageName();
				Resources resources = this.getResources();
				int titleID = resources.getIdentifier("erExternalStoragePermissionRequired", "string", packageName);
				int descriptionID = resources.getIdentifier("erExternalStoragePermissionDetail", "string", packageName);
				intent.putExtra("title", resources.getString(titleID));
				intent.putExtra("description", resources.getString(descriptionID));
				intent.putExtra("permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
				startActivityForResult(intent, REQUESTCODE_SNAPSHOT_PERMISSIONS);
				return;
			}
		}

		Log.e("PezManager","startSave:"+ mPublicSnapshotFilename);
		if(mPublicSnapshotFilename == null){

			OutputStream fos = null;

			try{
				SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
				// The name is kept once an output is open. A second save then skips the copy and
				// only scans again.
				mPublicSnapshotFilename = "/Lumora-Snapshot-" + dateFormat.format(new Date()) + ".jpg";

				// From Q the image is inserted into MediaStore under Pictures through
				// RELATIVE_PATH, so no file path is needed.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					ContentResolver resolver = getApplicationContext().getContentResolver();
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mPublicSnapshotFilename);
					contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
					contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

					// insert can return null, which leaves fos null, and the save is abandoned
					// below.
					Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					if (imageUri != null) {
						fos = resolver.openOutputStream(imageUri);
					}

				} else {
					String imagesDir = Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES).toString();
					File image = new File(imagesDir, mPublicSnapshotFilename);
					// The scan needs the saved file's real path, and Pictures may not exist yet.
					mPublicSnapshotFilename = image.getPath();
					image.getParentFile().mkdirs();
					fos = new FileOutputStream(image);
				}
			} catch(Exception ex){
				// An exception leaves fos null unless the output was already opened, so the check
				// below decides whether the copy goes ahead.
				Log.e("PezManager", "Exception saving image", ex);

			}
			if (fos == null) {
				// Nothing to write to: not shown as saved, and the next save tries again.
				mPublicSnapshotFilename = null;
				return;
			}



			// The public Pictures directory is checked and created on every platform, including
			// the MediaStore branch.
			File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (storageDir == null) {
				Log.e("PezManager", "Null external Dir");

				return;
			}
			storageDir.mkdirs();
			// The input and output are both closed in the finally block, even when reading or
			// writing throws; a failed copy is only logged, and the scan still runs.
			try {
				InputStream is = new FileInputStream(mSnapshotFilename);

				try {
					byte[] buffer = new byte[2048];
					int length;
					while ((length = is.read(buffer)) > 0) {
						fos.write(buffer, 0, length);
					}
				} finally {
					is.close();
					if (fos != null) {
						fos.close();
					}
				}
			} catch (Exception ex) {
				Log.e("PezManager", "Exception writing image", ex);
			}
		}

		// The wait indicator stays up until onScanCompleted posts onCompleteUIThread.
		showPleaseWait(true);
		// A new connection is made for every save and released when its scan completes. The scan
		// itself is issued from onMediaScannerConnected.
		mScanner = new MediaScannerConnection(this, this);
		mScanner.connect();
	}

	@Override
	public void startShare(){
		//1. Check age is correct
		if(mAgeGate){
			if(AgeCheck.needsAgeCheck(this)){
				AgeCheck.getAgeCheckDialog(this, this).show();
				return;
			} else {
				if(mGlobal13Required){
					if(AgeCheck.isUnder13(this)){
						AgeCheck.getAgeCheckFailedDialog(this).show();
						return;
					}
				} else {
					if(!AgeCheck.isPermittedForAgeSet(this, mMinAgeForCountry)){
						AgeCheck.getAgeCheckFailedDialog(this).show();
						return;
					}
				}

			}
		}
		doShare();
		//successful age checks fall through to here
	}

	@Override
	public void onAgeCheckComplete(){
		//2. We have finished checking age, decide whether we can continue or reject
		startShare();
	}

	public void doShare(){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Shares the private snapshot, not the public copy, so sharing works without a save first.
		Uri uriShareable = FileProvider.getUriForFile(this, getPackageName() + ".erprovider", new File(mSnapshotFilename));

		// Older platforms need read access granted explicitly to every possible receiver
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				this.grantUriPermission(packageName, uriShareable, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}

		sharingIntent.setType("image/jpeg");
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriShareable);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
		sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		String packageName = getPackageName();
		Resources resources = getResources();
		int shareString = resources.getIdentifier("erShareImageUsing", "string", packageName);
		startActivity(Intent.createChooser(sharingIntent, getString(shareString)));
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// A null URI means the scanner did not index the file.
		boolean greatSuccess = uri != null;
		// Releases this save's connection; the next save creates its own.
		mScanner.disconnect();
		// The scanner calls back off the UI thread, so the view updates are posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onCompleteUIThread(greatSuccess);
			}
		});
	}
	private void onCompleteUIThread(boolean greatSuccess) {
		showPleaseWait(false);
		// The image is shown as saved whether or not the scan succeeded; only the log differs.
		showSaved(true);
		if (greatSuccess) {
			Log.i("ASG", "Scanning file worked :-)");
		} else {
			Log.w("ASG", "Scanning file failed :-(");
		}
	}

	@Override
	public void	onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("PezManager", "On Activity Result:"+ requestCode);
		if (requestCode == REQUESTCODE_SNAPSHOT_PERMISSIONS) {
			// The grant comes from the "permissiongranted" extra and defaults to false, so a
			// refusal leaves the save undone.
			boolean permissionGranted = data.getBooleanExtra("permissiongranted", false);
			if(permissionGranted) {
				startSave();
			}
		}
	}

	@Override
	public void cleanup(){
		// Removes the private snapshot; the delete result is ignored, and after this doShare has
		// no file to share.
		File snapshotFile = new File(mSnapshotFilename);
		snapshotFile.delete();
	}
}
