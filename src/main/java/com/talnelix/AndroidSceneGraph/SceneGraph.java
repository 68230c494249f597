/*
 * Hosts a scene: it builds a coloured button bar over a text view that names the module the scene
 * runs, and tells a listener once that view exists. The module and the listener are set from
 * outside before the fragment is added; after a restore they come from the saved state and the
 * host activity instead. onCreate creates the SharingManager with REQUESTCODE_SHARING and sets its
 * age gate from the arguments. onActivityResult hands results with that code back to the
 * SharingManager.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnelix.SharingManager;
import com.talnelix.module.Module;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

/**
 * The scene fragment. The native engine that draws the scene is not part of this code, so the view
 * is a placeholder naming the module it runs, under a bar with the buttons its arguments ask for.
 * It owns the scene's SharingManager and routes its permission result back to it.
 */
public class SceneGraph extends Fragment {

    /**
     * Told once the scene's user interface is up.
     */
    public interface OnUILoaded {
        void onUILoaded();
    }

    /**
     * The request code given to the SharingManager; onActivityResult forwards only results that
     * carry it.
     */
    private static final int REQUESTCODE_SHARING = 2;

    private OnUILoaded mOnUILoadedTarget = null;
    private Module mModule = null;
    private SharingManager mSharingManager = null;

    public void setOnUILoadedTarget(OnUILoaded target) {
        mOnUILoadedTarget = target;
    }

    public void setModule(Module module) {
        mModule = module;
    }

    public Module getModule() {
        return mModule;
    }

    /**
     * The engine shares and saves through this.
     */
    public SharingManager getSharingManager() {
        return mSharingManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharingManager = new SharingManager(this, REQUESTCODE_SHARING);
        // requireArguments throws IllegalStateException when the fragment has no arguments, so a
        // bundle must always be set. A missing "ageGate" leaves the gate off.
        mSharingManager.setAgeGate(requireArguments().getBoolean("ageGate", false));
        // Restored by the fragment manager, this SceneGraph is not handed its module and target
        // again: it takes the saved module and reports to its activity.
        if (null != savedInstanceState) {
            mModule = (Module) savedInstanceState.getSerializable("module");
            // When the activity does not implement OnUILoaded, the restored fragment has no
            // target, and onViewCreated then tells no one.
            if (getActivity() instanceof OnUILoaded) mOnUILoadedTarget = (OnUILoaded) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Module is Serializable, so any subclass, or null, can be saved here and read back in
        // onCreate.
        outState.putSerializable("module", mModule);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        Bundle args = requireArguments();

        LinearLayout bar = new LinearLayout(context);
        // Takes the bar colour from the arguments, or uses this default when none is given. Each
        // button is shown unless its own argument is false.
        bar.setBackgroundColor(args.getInt("barColor", Color.rgb(181, 25, 2)));
        addBarButton(bar, "History", args.getBoolean("historyButton", true));
        addBarButton(bar, "Favourite", args.getBoolean("favoriteButton", true));
        addBarButton(bar, "Rescan", args.getBoolean("rescanButton", true));

        TextView scene = new TextView(context);
        scene.setGravity(Gravity.CENTER);
        scene.setText(describe(mModule));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scene take all the height the bar leaves.
        root.addView(scene, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, so a target can be told more than once over the
        // fragment's life.
        if (null != mOnUILoadedTarget) mOnUILoadedTarget.onUILoaded();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission screen started by a save answers here; the save then carries on.
        if (requestCode == REQUESTCODE_SHARING) {
            mSharingManager.onActivityFinish();
        }
    }

    private void addBarButton(LinearLayout bar, String text, boolean shown) {
        if (!shown) return;
        Button button = new Button(bar.getContext());
        button.setText(text);
        bar.addView(button);
    }

    private static String describe(Module module) {
        if (module instanceof Standard) {
            Standard standard = (Standard) module;
            return "Package " + standard.getPackageName() + " from " + standard.getPackagesDirectory();
        }
        // TextUtils.isEmpty is true for both null and empty, so a Zapcode without a link falls
        // through to the scanning text, as a null module does.
        if (module instanceof Zapcode && !TextUtils.isEmpty(((Zapcode) module).getDeepLink())) {
            return "Deep link " + ((Zapcode) module).getDeepLink();
        }
        return "Scanning for a code";
    }
}
