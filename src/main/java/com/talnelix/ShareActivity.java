/*
 * Builds the share screen for subclasses and reads its settings from the starting intent into
 * protected fields they use. Subclasses fill mShareChildView and implement startSave and
 * startShare, which the two buttons call. They drive the indicators through showPleaseWait and
 * showSaved. cleanup is called only when the activity is finishing, not when it is destroyed in
 * order to be recreated.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The share screen: the shared content in mShareChildView, Save and Share buttons, and the
 * please-wait and saved indicators. Subject, message and the age-gate settings come from the
 * intent extras. cleanup() runs when the screen is closed for good.
 */
public abstract class ShareActivity extends Activity {

    public static final String EXTRA_SUBJECT = "subject";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_AGE_GATE = "agegate";
    public static final String EXTRA_GLOBAL_13_REQUIRED = "global13required";
    /**
     * A HashMap<String, Integer> from country code to the minimum age for sharing there.
     */
    public static final String EXTRA_MIN_AGE_FOR_COUNTRY = "minageforcountry";

    protected FrameLayout mShareChildView = null;
    /**
     * These defaults stay when the intent lacks the extra. The age-gate flags default to false,
     * and the map starts empty, so no country has a minimum.
     */
    protected String mSubject = "";
    protected String mMessage = "";
    protected boolean mAgeGate = false;
    protected boolean mGlobal13Required = false;
    protected HashMap<String, Integer> mMinAgeForCountry = new HashMap<String, Integer>();

    private TextView mPleaseWait = null;
    private TextView mSaved = null;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_SUBJECT)) mSubject = intent.getStringExtra(EXTRA_SUBJECT);
        if (intent.hasExtra(EXTRA_MESSAGE)) mMessage = intent.getStringExtra(EXTRA_MESSAGE);
        mAgeGate = intent.getBooleanExtra(EXTRA_AGE_GATE, false);
        mGlobal13Required = intent.getBooleanExtra(EXTRA_GLOBAL_13_REQUIRED, false);
        Serializable minAgeForCountry = intent.getSerializableExtra(EXTRA_MIN_AGE_FOR_COUNTRY);
        // Without the extra the empty map stays in place, so no country has a minimum age.
        if (minAgeForCountry != null) mMinAgeForCountry = (HashMap<String, Integer>) minAgeForCountry;

        mShareChildView = new FrameLayout(this);
        // Both indicators start hidden. Their texts, like the button labels below, are string
        // resources looked up by name, so the host package must define each of those names.
        mPleaseWait = indicator("erPleaseWait");
        mSaved = indicator("erSaved");

        Button save = new Button(this);
        save.setText(AgeCheck.getString(this, "erSave"));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSave();
            }
        });
        Button share = new Button(this);
        share.setText(AgeCheck.getString(this, "erShare"));
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startShare();
            }
        });
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(save);
        buttons.addView(share);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the shared content fill whatever height the indicators and
        // buttons leave.
        layout.addView(mShareChildView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(mPleaseWait);
        layout.addView(mSaved);
        layout.addView(buttons);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // rotation, so cleanup does not run in that case.
        if (isFinishing()) cleanup();
    }

    public abstract void startSave();

    public abstract void startShare();

    public abstract void cleanup();

    public void showPleaseWait(boolean show) {
        // GONE rather than INVISIBLE, so a hidden indicator takes no space in the layout.
        mPleaseWait.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSaved(boolean show) {
        mSaved.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private TextView indicator(String name) {
        TextView indicator = new TextView(this);
        indicator.setText(AgeCheck.getString(this, name));
        indicator.setVisibility(View.GONE);
        return indicator;
    }
}
