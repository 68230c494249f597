/*
 * Full-screen host activity that adds tracking to the scene-graph activity. onCreate sets window
 * flags, starts the tracker, fills a map from deep-link ids to readable names, and registers two
 * local receivers: CustomAnalytics for experience events and one for host messages that switch
 * tracking consent. CustomAnalytics calls doCustomEvent, which looks up the name and sends a
 * user-defined tracker event. onDestroy removes both registrations. Back presses on an empty back
 * stack need a second press within five seconds to exit.
 */
package com.taltetix.pezplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalvotor.tracking.Tracker;
import com.zalvotor.tracking.UserConsent;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;

import java.util.HashMap;

public class TopActivity extends SceneGraphActivity {
	
	private boolean hasShownExitToast = false;
	
	/**
	 * Read by doCustomEvent, which skips reporting while this is null.
	 */
	public Tracker mTracker = null;
	private BroadcastReceiver mHostMessageReceiver = null;
	/**
	 * Filled once in onCreate before any analytics receiver exists, so lookups never see a partly
	 * built map.
	 */
	private HashMap<String, String> mGamesLinks = new HashMap<String, String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Make the window fullscreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set before super.onCreate, because the superclass calls setContentView and window
		// features must be requested before content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		// Set up zalvoTor
		mTracker = Tracker.getInstance(this);
								
		mTracker.startTracker("YOUR_ZALVOTOR_ACCOUNT_KEY", 10);
		
		// Only an unknown consent is changed to Granted; a stored Granted or Denied is kept, and
		// host messages can change it later.
		if (mTracker.getUserConsentTracking() == UserConsent.Unknown){
			mTracker.setUserConsentTracking(UserConsent.Granted);
		}
		
		makeGameMapping();
		
		// Only the first TopActivity registers; another instance gets no analytics events until
		// onDestroy of the registered one calls unregister.
		CustomAnalytics.initializeIfNecessary(this, this.getApplicationContext());
		
		// create message receiver for host messages that set the tracking consent
		IntentFilter messageFilter = new IntentFilter("com.talnelix.AndroidSceneGraph.HOST_MESSAGE");
		// Only the two exact message texts change consent; any other message is just logged.
		mHostMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	
	        	Log.d("PezPlay6", intent.getStringExtra("message"));
	        	
	        	String message = intent.getStringExtra("message");
	        	
	        	if (message.equals("tracking_Consent_false")){
	        		mTracker.setUserConsentTracking(UserConsent.Denied); // disable tracking
	        	}
	        	if (message.equals("tracking_Consent_true")){
	        		mTracker.setUserConsentTracking(UserConsent.Granted); // enable tracking
	        	}
	        }
	      };

	     // Registered on the same process-wide manager that onDestroy later unregisters from.
	     LocalBroadcastManager.getInstance(this).registerReceiver(mHostMessageReceiver,
	    	      messageFilter);
	}
	
	
	@Override
	protected void onDestroy() {
		// Undoes the registrations of onCreate, so a later TopActivity registers afresh.
		CustomAnalytics.unregister();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mHostMessageReceiver);
		super.onDestroy();
	}
	
	private void makeGameMapping(){
		
		// Keys are the deep-link ids delivered in the deepLinkId extra; values are the labels sent
		// as the event action.
		mGamesLinks.put("z/bKvp1c", "Pez Play App");
		mGamesLinks.put("z/DQTc1c", "Play Island");
		mGamesLinks.put("z/PIXd1c", "Funfair Island");
		mGamesLinks.put("z/1WOd1c", "Candy Island");
		mGamesLinks.put("z/CiSd1c", "Fashion Island");
		mGamesLinks.put("z/wLxd1c", "Adventure Island");
		mGamesLinks.put("z/6-Qb1c", "Jungle Island");
		mGamesLinks.put("z/EHRc1c", "Angry Birds Island");
		mGamesLinks.put("z/W9Gd1c", "Builders Island");
		mGamesLinks.put("z/LRYc1c", "Surf School");
		mGamesLinks.put("z/ZCzb1c", "Memory Match");
		mGamesLinks.put("z/tt8c1c", "Brain Training");
		mGamesLinks.put("z/HMtb1c", "Painters");
		mGamesLinks.put("z/sEGa1c", "Deep Sea Divers");
		mGamesLinks.put("z/ym0b1c", "Parachuters");
		mGamesLinks.put("z/xZCl1c", "Pogo Planet");
		mGamesLinks.put("z/70Io1c", "Panic Puzzlers");
		mGamesLinks.put("z/L3xk1c", "Gyro Boxers");
		mGamesLinks.put("z/icUm1c", "Ball Rollers");
		mGamesLinks.put("z/igKo1c", "Space Showers");
		mGamesLinks.put("z/iTzn1c", "Tribal Tribulations");
		mGamesLinks.put("z/4Pfm1c", "Hyper Racer");
		mGamesLinks.put("z/m62k1c", "Bot Escape");
		mGamesLinks.put("z/GlAi1c", "Stardust Stage");
		
		// Seasonal
		mGamesLinks.put("z/ISln1c", "angel");
		mGamesLinks.put("z/ZEGo1c", "angel");
		mGamesLinks.put("z/qXin1c", "santa");
		mGamesLinks.put("z/inzk1c", "santa");
		mGamesLinks.put("z/UrCk1c", "deer");
		mGamesLinks.put("z/kkfo1c", "deer");
		mGamesLinks.put("z/wp9k1c", "tree");
		mGamesLinks.put("z/9Tsn1c", "tree");
		mGamesLinks.put("z/d8mm1c", "gingerbread");
		mGamesLinks.put("z/VqYk1c", "gingerbread");
		mGamesLinks.put("z/Z8qi1c", "gingerbread");
		mGamesLinks.put("z/eZ1i1c", "snowman");
		mGamesLinks.put("z/DqVm1c", "snowman");
		mGamesLinks.put("z/PVdo1c", "nutcracker");
		mGamesLinks.put("z/qPIp1c", "nutcracker");
		mGamesLinks.put("z/salp1c", "polarBear");
		mGamesLinks.put("z/Bw6j1c", "polarBear");
		
		// Movie tie in
		mGamesLinks.put("z/b7pc1c", "Transformers Optimus");
		mGamesLinks.put("z/4vRd1c", "Transformers Bumblebee");
		mGamesLinks.put("z/kP1c1c", "Transformers Grimlock");
		mGamesLinks.put("z/GTld1c", "DC Supergirl");
		mGamesLinks.put("z/080d1c", "DC Wonder Woman");
		mGamesLinks.put("z/EXAb1c", "DC Bat Girl");
		mGamesLinks.put("z/iu-b1c", "DC Harley Quinn");
		
		// Products
		mGamesLinks.put("z/MkLk1c", "Brush Buddy");
		
	
	}
	
	@Override
    public void onBackPressed() {
		// Fragments on the back stack are popped by the default handling without any toast.
		if(getSupportFragmentManager().getBackStackEntryCount() == 0){
	        // Example: a press at 0 s shows the toast and arms the flag, a press at 3 s exits, but
	        // a press at 6 s finds the flag reset and shows the toast again.
	        if (!hasShownExitToast){
	            hasShownExitToast = true;
	            // Handler() binds to the current thread's looper, the UI thread here, so the reset
	            // runs there after 5000 ms.
	            new Handler().postDelayed(new Runnable() 
	            {
	             public void run() 
	             {
	                 hasShownExitToast = false;
	             }
	            }, 5000);
	            
	            // Notify the user that he should press the back button once more to exit the app.
	            Toast toast = Toast.makeText(this, "Press back once more to exit the app", Toast.LENGTH_SHORT);
	            toast.show();
	        }
	        else{
	            super.onBackPressed();
	        }  
		}
		else{
			super.onBackPressed();
		}
    }
	
	/**
	 * Called by the CustomAnalytics receiver; textEvent is Started, Ended or the custom event
	 * name.
	 */
	public void doCustomEvent(String deeplink, String textEvent) {
					
		if (mTracker == null) return;
				
		// Look up the game name for the deep link
		
		String action = mGamesLinks.get(deeplink);
		
		// Unknown or null deep links both give null from the map and are reported as undefined.
		if (action == null){
			action = "undefined";
		}
				

		// Only the event text and the looked-up label vary; the other four arguments are fixed
		// strings.
		mTracker.trackUserDefined(
				"PezPlay6",
				textEvent,
				action,
				"1",
				"Pez6",
				"Area1"
				);
		
		
		
	}

}
