/*
 * Shows a title and a description, then obtains one runtime permission and returns the outcome to
 * whatever started it. If the permission is already held, it finishes at once. Otherwise it asks
 * the system and finishes from onRequestPermissionsResult.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Explains why a permission is needed ("title" and "description" extras), asks the system for the
 * "permission" extra, and finishes with a result whose intent always carries the boolean
 * "permissiongranted".
 */
public class PermissionsActivity extends Activity {

    public static final String EXTRA_PERMISSION_GRANTED = "permissiongranted";
    private static final int REQUESTCODE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        TextView title = new TextView(this);
        title.setText(intent.getStringExtra("title"));
        title.setTextSize(22);
        TextView description = new TextView(this);
        description.setText(intent.getStringExtra("description"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(description);
        setContentView(layout);

        String permission = intent.getStringExtra("permission");
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            finishWithResult(true);
        } else if (null == savedInstanceState) {
            ActivityCompat.requestPermissions(this, new String[] { permission }, REQUESTCODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUESTCODE_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, counts as refused.
            finishWithResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private void finishWithResult(boolean granted) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PERMISSION_GRANTED, granted);
        // RESULT_OK is used only for a grant, but the extra is set either way, so callers can read
        // it whichever result code comes back.
        setResult(granted ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
