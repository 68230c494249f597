/*
 * Shares or saves a media file on behalf of a fragment's activity, keeping the request's text,
 * MIME type, file path and token in fields between calls. share stores its arguments and runs an
 * optional age gate. When the gate passes, an ACTION_SEND chooser is started for the file through
 * a FileProvider URI; when an age check is still needed, the flow resumes through
 * onAgeCheckComplete. save copies the file into the public Movies or Pictures directory and has
 * the media scanner index it. Without write permission it starts PermissionsActivity and relies on
 * onActivityFinish to run the save again.
 */
package com.talnelix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SharingManager implements MediaScannerConnection.MediaScannerConnectionClient, AgeCheck.CheckCompleteListener
{
    private Fragment mFragment = null;
    /**
     * Request code for the permission activity, supplied by the constructor and passed unchanged
     * to startActivityForResult.
     */
    private int mRequestCode = 1;

    private MediaScannerConnection mScanner = null;

    private String mSubject = "";
    private String mMessage = "";
    private String mAttachmentMimeType = "";
    private String mAttachmentFilename = "";
    /**
     * Path of the public copy, or null when none has been made for the current save. A successful
     * copy keeps the path, so a later startSave skips copying and only scans again.
     */
    private String mPublicAttachmentFilename = null;

    private boolean mSocialEnabled = true;
    /**
     * When true, the under-13 check alone decides and the per-country table is ignored.
     */
    private boolean mGlobal13Required = false;
    /**
     * Caller's token for savingComplete; -1 means no token, and startSave then skips the native
     * report.
     */
    private int mCurrentToken = -1;

    /**
     * Country-to-minimum-age table handed to AgeCheck.isPermittedForAgeSet; share stores the
     * caller's map reference as given.
     */
    private HashMap<String, Integer> mMinAgeForCountry = new HashMap<String, Integer>();
    /**
     * False skips every age check; it stays false until setAgeGate is called.
     */
    private boolean mAgeGate = false;


    public SharingManager(Fragment pFragment, int pRequestCode){
        mRequestCode = pRequestCode;
        mFragment = pFragment;
    }

    public void setAgeGate(boolean pAgeGate){
        mAgeGate = pAgeGate;
    }

    
    public void share(String pSubject, String pMessage, boolean pSocialEnabled, boolean pGlobal13Required, HashMap<String, Integer > pMinAgeForCountry, String pAttachmentMimeType, String pAttachmentFilename, int pToken){
        mSubject = pSubject;
        mMessage = pMessage;
        mAttachmentMimeType = pAttachmentMimeType;
        mAttachmentFilename = pAttachmentFilename;
        mSocialEnabled = pSocialEnabled;
        mGlobal13Required = pGlobal13Required;
        mCurrentToken = pToken;
        // A null table becomes an empty map, so the per-country check always receives a map.
        if(pMinAgeForCountry == null){
            mMinAgeForCountry = new HashMap<String, Integer>();
        } else {
            mMinAgeForCountry = pMinAgeForCountry;
        }
        startShare();
    }

    /**
     * Clearing the public name forces a fresh copy even after an earlier save succeeded for this
     * instance.
     */
    public void save(String pAttachmentFilename, String pAttachmentMimeType, int pToken){
        mAttachmentFilename = pAttachmentFilename;
        mAttachmentMimeType = pAttachmentMimeType;
        mPublicAttachmentFilename = null;
        mCurrentToken = pToken;
        startSave();
    }

    /**
     * Runs the save again with the fields stored by save; the permission is rechecked, so a
     * still-missing permission starts the request activity once more.
     */
    public void onActivityFinish(){
        startSave();
    }


    /**
     * Ends in one of three ways: the age dialog (resumed later through onAgeCheckComplete), the
     * failure dialog (the share stops), or doShare. Dialogs are posted to the UI thread, so they
     * can be shown whichever thread calls share.
     */
    private void startShare(){
        //1. Check age is correct
        final Activity activity = mFragment.getActivity();
        if(mAgeGate){
            // While an age check is pending, this object is the dialog's listener; its callback
            // reruns this method, which then reaches the age rules below.
            if(AgeCheck.needsAgeCheck(activity)){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AgeCheck.getAgeCheckDialog(activity, SharingManager.this).show();
                    }
                });
                return;
            } else {
                if(mGlobal13Required){
                    if(AgeCheck.isUnder13(activity)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AgeCheck.getAgeCheckFailedDialog(activity).show();
                            }
                        });
                        return;
                    }
                } else {
                    if(!AgeCheck.isPermittedForAgeSet(activity, mMinAgeForCountry)){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AgeCheck.getAgeCheckFailedDialog(activity).show();
                            }
                        });
                        return;
                    }
                }
            }
        }
        doShare();
        //successful age checks fall through to here
    }

    /**
     * Re-enters startShare from the top, so the newly set age is judged against the request stored
     * by share.
     */
    @Override
    public void onAgeCheckComplete(){
        //2. We have finished checking age, decide whether we can continue or reject
        startShare();
    }

    private void doShare(){

        Activity activity = mFragment.getActivity();
        String packageName = activity.getPackageName();


        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The authority is the package name plus ".erprovider" and must match the app's declared
        // provider; getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths.
        Uri uriShareable = FileProvider.getUriForFile(activity, packageName + ".erprovider", new File(mAttachmentFilename));

        // Older platforms need read access granted explicitly to every possible receiver
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String receiverPackageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(receiverPackageName, uriShareable, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        sharingIntent.setType(mAttachmentMimeType);
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uriShareable);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
        // setFlags replaces any earlier flags, leaving only the read grant for the app chosen to
        // receive the file.
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Resources resources = activity.getResources();
        // The chooser title is looked up by name at run time; a missing string gives id 0, and
        // getString then throws Resources.NotFoundException.
        int shareString = resources.getIdentifier("erShareImageUsing", "string", packageName);
        mFragment.startActivity(Intent.createChooser(sharingIntent, activity.getString(shareString)));

        // Reported as soon as the chooser starts, not when the receiving app finishes.
        savingComplete(mCurrentToken);
    }


    private void startSave(){
        Activity activity = mFragment.getActivity();
        // Up to Android Q, writing to public storage needs the permission. Without it, the
        // request activity is started and the save resumes through onActivityFinish.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(activity, PermissionsActivity.class);
                String packageName = activity.getPackageName();
                Resources resources = activity.getResources();
                int titleID = resources.getIdentifier("erExternalStoragePermissionRequired", "string", packageName);
                int descriptionID = resources.getIdentifier("erExternalStoragePermissionDetail", "string", packageName);
                intent.putExtra("title", resources.getString(titleID));
                intent.putExtra("description", resources.getString(descriptionID));
                intent.putExtra("permission", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                Log.d("PezManager","Sharing Manager popup");
                mFragment.startActivityForResult(intent, mRequestCode);
                return;
            }
        }

        if(mPublicAttachmentFilename == null){
            // hh is the 12-hour clock, so 14:05:09.123 and 02:05:09.123 on the same day both give
            // the time part 020509-123.
            SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
            File publicDir = null;
            // Only video/mp4, in any letter case, goes to Movies with an .mp4 name; every other
            // MIME type goes to Pictures with a .jpg name.
            if(mAttachmentMimeType.equalsIgnoreCase("video/mp4")){
                publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                mPublicAttachmentFilename = publicDir.getAbsoluteFile()+ "/Lumora-Video-" + dateFormat.format(new Date()) + ".mp4";
            } else {
                publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                mPublicAttachmentFilename = publicDir.getAbsoluteFile()+ "/Lumora-Snapshot-" + dateFormat.format(new Date()) + ".jpg";
            }

            if (publicDir == null) {
                return;
            }
            // Creates Movies or Pictures if it does not exist yet; the result is ignored, and a
            // directory that cannot be made surfaces as an exception from FileOutputStream below.
            publicDir.mkdirs();
            try {
                // The nested try/finally blocks close both streams even when the copy throws, with
                // the output closed before the input.
                InputStream is = new FileInputStream(mAttachmentFilename);
                try {
                    OutputStream os = new FileOutputStream(mPublicAttachmentFilename);
                    try {
                        byte[] buffer = new byte[2048];
                        int length;
                        // read returns -1 at end of file, so the loop ends there and the last
                        // partial buffer is written with its true length.
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
            } catch (Exception e) {
                // A failed copy is neither scanned nor reported as saved; the next save copies
                // again.
                Log.e("PezManager", "Exception saving attachment", e);
                mPublicAttachmentFilename = null;
                return;
            }
        }

        // The connection is created once, on the application context so that it holds no
        // activity. On the first call the scan is issued from onMediaScannerConnected, and later
        // calls scan here directly while still connected.
        if(mScanner == null){
            mScanner = new MediaScannerConnection(activity.getApplicationContext(), this);
            mScanner.connect();
        }

        // connect is asynchronous, so on the first call the scanner is not yet connected and the
        // scan waits for onMediaScannerConnected.
        if(mScanner.isConnected()){
            mScanner.scanFile(mPublicAttachmentFilename, null);
        }

        if(mCurrentToken != -1) {
            savingComplete(mCurrentToken);
        }
    }




    /**
     * Scans the path from the most recent save; any exception is caught here so it does not escape
     * the scanner callback.
     */
    @Override public void onMediaScannerConnected() {
        try{
            mScanner.scanFile(mPublicAttachmentFilename, null);
        } catch(Exception ex){
        }
    }

    /**
     * The scan result is not used, and the connection stays open for later saves.
     */
    @Override public void onScanCompleted(String path, Uri uri) {
    }

    /**
     * Implemented in native code and receives the token the caller passed to share or save.
     */
    public native void savingComplete(int token);
}
