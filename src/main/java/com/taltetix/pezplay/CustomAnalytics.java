/*
 * Forwards the scene graph's local analytics broadcasts (experience start, end and custom events)
 * to a TopActivity, which turns them into tracker events. All state is static and shared per
 * process: initializeIfNecessary registers one receiver and remembers the activity, and unregister
 * tears both down. The two calls are meant to pair, with TopActivity calling the first in onCreate
 * and the second in onDestroy.
 */
package com.taltetix.pezplay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CustomAnalytics {
	
	/**
	 * Guards both methods: set only after the receiver is registered and cleared only after it is
	 * unregistered.
	 */
	private static boolean mHasInitialized = false;
	
	private static LocalBroadcastManager mManager;
	private static TopActivity mActivity;
	
	private static BroadcastReceiver mReceiver;
	
    /**
     * Only the first call registers; later calls do nothing until unregister. The activity must be
     * a TopActivity or the cast throws, and it is kept in a static field until unregister.
     */
    public static void initializeIfNecessary(Activity activity, Context ctx) {
    	if (mHasInitialized) return;
    	mActivity = (TopActivity) activity;
    	// LocalBroadcastManager.getInstance returns one process-wide instance, so the same manager
    	// is used to unregister later.
    	mManager = LocalBroadcastManager.getInstance(ctx);
    	
    	IntentFilter filter = new IntentFilter();
		    	
    	filter.addAction("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START");
    	filter.addAction("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END");
    	filter.addAction("com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT");
    	
    	mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The deep link id may be absent from an intent; it is passed on unchanged, and
                // doCustomEvent then reports it as undefined.
                String deeplink = intent.getStringExtra("deepLinkId");
                
                Log.d("PezPlay6", "Deeplink:" + deeplink);
                
                // Only the three filtered actions reach here; start and end become the fixed texts
                // Started and Ended, while custom events pass the eventName extra as the text.
                switch (intent.getAction()) {
                case "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START":
                	Log.d("PezPlay6", "Zappar experience started: " + deeplink);
                	mActivity.doCustomEvent(deeplink, "Started");
                  break;
                case "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END":
                	Log.d("PezPlay6", "Zappar experience ended: " + deeplink);
                	mActivity.doCustomEvent(deeplink, "Ended");
                  break;
                case "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT":
                	String event = intent.getStringExtra("eventName");
                	Log.d("PezPlay6", "Zappar experience " + deeplink + " emitted custom event: " + event);
                	mActivity.doCustomEvent(deeplink, event);
                  break;
              }
            }
          };

          // Registers BroadcastReceiver.
          mManager.registerReceiver(mReceiver, filter);
          
          Log.d("PezPlay6", "received registered!");
          
          // Set last, so a throw during registration leaves the class uninitialized.
          mHasInitialized = true;
    }
    
    public static void unregister() {
    	// Returning early keeps a second unregister, or one without initialize, from touching the
    	// null manager.
    	if (!mHasInitialized) return;
    	
    	// Manager, receiver and activity are cleared so a later initialize registers afresh and no
    	// destroyed activity is kept.
    	mManager.unregisterReceiver(mReceiver);
    	mManager = null;
    	mReceiver = null;
    	mActivity = null;
    	
    	mHasInitialized = false;
    }
}
