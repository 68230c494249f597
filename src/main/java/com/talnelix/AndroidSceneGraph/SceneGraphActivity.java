/*
 * Hosts the scene-graph fragment that plays one experience, chosen from the launch intent, while a
 * splash view covers the screen. onCreate inflates the host layout by resource name, picks a
 * Standard or Zapcode module from the extras, and packs the display options into mArgs.
 * onPostResume then builds the fragment from mArgs and mModule and installs it once. When the
 * fragment reports its UI loaded, the splash is hidden after a short delay.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talnelix.module.Module;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

/***
 * The layout "eractivity" and the ids "erFragmentContainer" and "erSplashContainer"
 * are looked up by name in the host package.
 */
public class SceneGraphActivity extends FragmentActivity implements SceneGraph.OnUILoaded {
	//**********************************************************************************************
	//***** Variable Declarations ******************************************************************
	//**********************************************************************************************
    private int mFragmentContainerId = 0;
    /**
     * True when the activity is recreated from saved state, so onPostResume skips adding a second
     * fragment on top of the one the fragment manager restores.
     */
    private boolean mInited = false;
    /**
     * Built in onCreate and handed to the fragment as its arguments in onPostResume, so onCreate
     * must run first.
     */
    private Bundle mArgs = null;
    private Module mModule = null;
    
    /**
     * Resolved by name in onCreate; getIdentifier yields 0 when the host layout has no such id.
     */
    private int mSplashContainerId = 0;
    
    //**********************************************************************************************
    //***** Constants ******************************************************************************
    //**********************************************************************************************
    public static final String EXTRA_PACKAGE_NAME = "packagename";
    /**
     * Intent extra keys read in onCreate; the packages directory is only read when the package
     * name key is present.
     */
    public static final String EXTRA_PACKAGES_DIRECTORY = "packagesdirectory";
    public static final String EXTRA_BAR_COLOR = "barcolor";
    public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
    public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton"; 
    public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";
    public static final String EXTRA_SHOW_FULL_SCREEN = "showfullscreen"; 
    public static final String EXTRA_AGE_GATE = "agegate";
    public static final String EXTRA_SHOW_AR_WARNING = "showarwarning";
    public static final String EXTRA_HOST_APP_DATA = "hostappdata";
    public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";
    
    //**********************************************************************************************
	//***** Activity Lifecycle *********************************************************************
	//**********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	//Find out if the activity has already been started.
    	mInited = (null != savedInstanceState);
    	
    	//Create the activity.
        super.onCreate(savedInstanceState);
        
        //Hide the title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //Initialize the content screen.
        String packageName = this.getPackageName();
        Resources resources = this.getResources();
        this.setContentView(resources.getIdentifier("eractivity", "layout", packageName));
        mFragmentContainerId = resources.getIdentifier("erFragmentContainer", "id", this.getPackageName());
        mSplashContainerId = resources.getIdentifier("erSplashContainer", "id", this.getPackageName());
        
        //Default Property Values.
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // Default bar colour, opaque 0xFFB51902 (181 = 0xB5, 25 = 0x19, 2 = 0x02), kept when the
        // extra is absent or there are no extras at all.
        int barColor = Color.rgb(181, 25, 2);
        boolean showHistoryButton = true;
        boolean showFavoriteButton = true;
        boolean showRescanButton = true;
        boolean showAgeGate = false;
        String hostAppData = "";
        
        //Get data from the intent.
        if (null != extras) {
        	// Package name wins over deep link: extras with both keys give a Standard module and
        	// the deep link is ignored; with neither key a Zapcode module is built from an empty
        	// string.
        	if (extras.containsKey(EXTRA_PACKAGE_NAME)) {
		        String packageNameToPlay = extras.getString(EXTRA_PACKAGE_NAME);
		        String packageDirectory = extras.getString(EXTRA_PACKAGES_DIRECTORY);
		        mModule = new Standard(packageNameToPlay, packageDirectory);
        	}
        	else if (extras.containsKey(EXTRA_LAUNCH_DEEP_LINK)) {
        		String deepLink = extras.getString(EXTRA_LAUNCH_DEEP_LINK);
        		mModule = new Zapcode(deepLink, Module.LaunchMethod.ExternalLink);
        	}
        	else {
        		mModule = new Zapcode("", Module.LaunchMethod.ExternalLink);
        	}
        	
	        barColor = intent.getIntExtra(EXTRA_BAR_COLOR, barColor);
	        // Each button flag defaults to true and the age gate to false, matching the defaults
	        // set above when no extras exist.
	        showHistoryButton = intent.getBooleanExtra(EXTRA_SHOW_HISTORY_BUTTON, true);
	        showFavoriteButton = intent.getBooleanExtra(EXTRA_SHOW_FAVORITE_BUTTON, true);
	        showRescanButton = intent.getBooleanExtra(EXTRA_SHOW_RESCAN_BUTTON, true);
	        intent.getBooleanExtra(EXTRA_SHOW_FULL_SCREEN, false);
	        showAgeGate = intent.getBooleanExtra(EXTRA_AGE_GATE, false);
	        // hostAppData is replaced only when the key exists, so it otherwise stays the empty
	        // default.
	        if (extras.containsKey(EXTRA_HOST_APP_DATA)) hostAppData = intent.getStringExtra(EXTRA_HOST_APP_DATA);
        }
        else {
        	mModule = new Zapcode("", Module.LaunchMethod.ExternalLink);
        }
        
        //Store data for the view.
        mArgs = new Bundle();
        // These keys are what the fragment receives; showARWarning is always false here.
        mArgs.putBoolean("historyButton", showHistoryButton);
        mArgs.putBoolean("favoriteButton", showFavoriteButton);
        mArgs.putBoolean("rescanButton", showRescanButton);
        mArgs.putBoolean("ageGate", showAgeGate);
        mArgs.putBoolean("showARWarning", false);
        mArgs.putInt("barColor", barColor);
        mArgs.putString("hostAppData", hostAppData);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        
        //Show the scene graph fragment for the selected experience.
        if (false == mInited) {
        	// Set before the transaction so a later resume of the same instance does not replace
        	// the fragment again.
        	mInited = true;
	        FragmentManager manager = this.getSupportFragmentManager();
	        FragmentTransaction transaction = manager.beginTransaction();
	        SceneGraph sceneGraph = new SceneGraph();
	        // The fragment is fully configured before the transaction is committed, so it has its
	        // callback, arguments and module when it attaches.
	        sceneGraph.setOnUILoadedTarget(this);
	        sceneGraph.setArguments(mArgs);
	        sceneGraph.setModule(mModule);
	        // replace rather than add, so whatever sits in the container is swapped out and only
	        // this fragment remains there.
	        transaction.replace(mFragmentContainerId, sceneGraph);
	        transaction.commit();
        }
    }

    
    //**********************************************************************************************
  	//***** Private Methods ************************************************************************
  	//**********************************************************************************************
    private void hideSplash() {
    	View splashView = this.findViewById(mSplashContainerId);
    	// The null check covers a layout without a splash container, where the lookup finds no
    	// view.
    	if (null != splashView) splashView.setVisibility(View.GONE);
    }
	
	//**********************************************************************************************
	//***** User Interface Callbacks ***************************************************************
	//**********************************************************************************************
    @Override
    public void onUILoaded() {
    	// Posting to the main looper makes hideSplash run on the UI thread whichever thread
    	// delivers onUILoaded; the 200 ms delay keeps the splash up briefly after loading.
    	Handler handler = new Handler(Looper.getMainLooper());
    	handler.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			hideSplash();
    		}
    	}, 200);
    }
}
