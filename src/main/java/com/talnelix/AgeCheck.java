/*
 * Stores the user's age in a private SharedPreferences file the first time it is asked, and
 * answers sharing questions from it afterwards. needsAgeCheck tells whether the dialog from
 * getAgeCheckDialog is still needed. That dialog writes the age under KEY_AGE and only then calls
 * the listener; isUnder13 and isPermittedForAgeSet later read the same key. Every text the user
 * sees is found by resource name through getString, which ShareActivity also uses.
 */
package com.talnelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;
import java.util.Map;

/**
 * Asks for the user's age once and keeps it, then answers whether sharing is allowed: under the
 * global under-13 rule, or against a minimum age per country. Its strings are looked up by name in
 * the host package.
 */
public class AgeCheck {

    /**
     * Told once an age has been given and stored.
     */
    public interface CheckCompleteListener {
        void onAgeCheckComplete();
    }

    private static final String PREFERENCES_NAME = "erAgeCheck";
    private static final String KEY_AGE = "age";

    public static boolean needsAgeCheck(Activity activity) {
        // True until the dialog has stored an age; nothing here ever removes the key.
        return !preferences(activity).contains(KEY_AGE);
    }

    /**
     * The dialog stays open until a whole number is given; it is then stored and the listener told.
     */
    public static AlertDialog getAgeCheckDialog(final Activity activity, final CheckCompleteListener listener) {
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The positive button gets a null listener here so that it exists once the dialog is
        // shown, and its real listener is set in onShow. Because the dialog is not cancelable,
        // back presses and outside taps do not close it before an age is given.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(getString(activity, "erAgeCheckTitle"))
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(getString(activity, "erOk"), null)
                .create();
        // The button's own listener replaces the default one, which would close the dialog even on
        // an answer that is refused.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int age;
                        try {
                            // Surrounding spaces are trimmed first. Anything Integer.parseInt
                            // rejects, such as an empty field or "12a", leaves the dialog open
                            // with an error shown on the field.
                            age = Integer.parseInt(input.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            input.setError(getString(activity, "erAgeCheckInvalid"));
                            return;
                        }
                        // commit writes the age before the listener is told, so a listener that
                        // calls isUnder13 right away reads the new age.
                        preferences(activity).edit().putInt(KEY_AGE, age).commit();
                        dialog.dismiss();
                        listener.onAgeCheckComplete();
                    }
                });
            }
        });
        return dialog;
    }

    public static boolean isUnder13(Activity activity) {
        // With no stored age the default 0 is read, so the answer is true. A stored 12 gives true
        // and a stored 13 gives false.
        return preferences(activity).getInt(KEY_AGE, 0) < 13;
    }

    /**
     * The device's country is looked up in the map; a country that is not in it has no minimum.
     */
    public static boolean isPermittedForAgeSet(Activity activity, Map<String, Integer> minAgeForCountry) {
        Integer minAge = minAgeForCountry.get(Locale.getDefault().getCountry());
        // Example: with {"DE"=16} and a device country of DE, a stored 15 is refused and a stored
        // 16 is allowed. For a country absent from the map every age passes, even when none is
        // stored. For a listed country an age must be stored, since the default 0 fails any
        // minimum above 0.
        return minAge == null || preferences(activity).getInt(KEY_AGE, 0) >= minAge;
    }

    public static AlertDialog getAgeCheckFailedDialog(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(getString(activity, "erAgeCheckFailedTitle"))
                .setMessage(getString(activity, "erAgeCheckFailedDetail"))
                .setPositiveButton(getString(activity, "erOk"), null)
                .create();
    }

    /**
     * A string of the host package, by name.
     */
    static String getString(Context context, String name) {
        // A name with no matching string resource gives identifier 0, which getString rejects with
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    private static SharedPreferences preferences(Context context) {
        // Every method goes through this one file, so the age the dialog writes is the one the
        // checks read.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
