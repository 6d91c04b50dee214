/*
 * Four-digit PIN pad that fills one dot per digit and, once four digits are in, acts on the
 * "passcode_status" intent extra. Value 1 asks for a new passcode twice and stores it under the
 * "Build" preference key. Value 3 removes the stored one after a match, 2 takes no action, and any
 * other value checks the entry and finishes on a match. enteredPasscode is the state every handler
 * shares: addDigit and deleteDigit keep its length equal to the number of coloured dots, and
 * resetPins clears both together. A wrong entry or an overflowing one resets the dots with a short
 * vibration.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneza.microguard.utility.language.Language;

public class Authentication extends Activity {

    /**
     * Digits typed so far; its length matches how many dots are coloured, so a length of 2 means
     * pinDot1 and pinDot2 are filled.
     */
    private String enteredPasscode = "";
    /**
     * First entry while setting a new passcode; an empty string means the first round is still
     * pending.
     */
    private String firstPasscode = "";
    private boolean pinVerified = false;
    private boolean isWaiting = false;

    private ImageView pinDot1;
    private ImageView pinDot2;
    private ImageView pinDot3;
    private ImageView pinDot4;
    private TextView statusText;
    private PreferenceStore preferences;

    /**
     * Static and assigned in onCreate; resetPins(true) relies on it having been set before any
     * failure path runs.
     */
    private static Vibrator vibrator;

    /**
     * The branch for length n drops the last character and whitens dot n, so "12" becomes "1" with
     * pinDot2 cleared; an empty entry is left as it is.
     */
    private void deleteDigit() {
        if (enteredPasscode.length() == 1) {
            enteredPasscode = dropLastChar(enteredPasscode);
            pinDot1.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        } else if (enteredPasscode.length() == 2) {
            enteredPasscode = dropLastChar(enteredPasscode);
            pinDot2.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        } else if (enteredPasscode.length() == 3) {
            enteredPasscode = dropLastChar(enteredPasscode);
            pinDot3.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        } else if (enteredPasscode.length() == 4) {
            enteredPasscode = dropLastChar(enteredPasscode);
            pinDot4.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        }
    }

    /**
     * Empties the entry and whitens all four dots; vibrate is true only on the failure paths
     * (wrong PIN, mismatch, fifth digit), and since it is a Boolean it is unboxed, so null would
     * throw.
     */
    private void resetPins(Boolean vibrate) {
        enteredPasscode = "";
        pinDot1.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        pinDot2.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        pinDot3.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        pinDot4.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
        if (vibrate) {
            vibrator.vibrate(300);
        }
    }

    /**
     * Appends the digit and colours the dot at the new length; a fifth digit lands in the final
     * else and resets with vibration. That can happen when mode 2 leaves four digits in place, or
     * when a digit arrives during the delay below.
     */
    private void addDigit(String newDigit) {
        enteredPasscode = enteredPasscode + newDigit;
        if (enteredPasscode.length() == 1)
            pinDot1.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        else if (enteredPasscode.length() == 2)
            pinDot2.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        else if (enteredPasscode.length() == 3)
            pinDot3.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        else if (enteredPasscode.length() == 4) {
            pinDot4.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryDark));

            // Read from the launching intent each time rather than kept in a field, so the mode
            // always follows the current intent.
            final int status = getIntent().getIntExtra("passcode_status", 0);

            // The 150 ms delay lets the fourth dot be drawn before the check resets the dots; the
            // runnable reads enteredPasscode when it runs, so a digit typed within that window
            // changes what is checked.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Value 1 is the only one that reaches confirmPasscode, so that method always
                    // receives status 1 from here.
                    if (status == 1)
                        confirmPasscode(enteredPasscode, status);
                    else if (status == 2)
                        return;
                    else if (status == 3)
                        removePasscode(enteredPasscode);
                    else
                        checkPasscode(enteredPasscode);
                }
            }, 150);
        } else
            resetPins(true);
    }

    /**
     * Two-round entry: the first call stores the passcode and asks again, and a matching second
     * call saves it under "Build" and finishes. A mismatch clears both rounds so the user starts
     * over; for example, 1234 followed by 1243 vibrates and asks for the first entry again.
     */
    private void confirmPasscode(String passcode, int status) {
        if (firstPasscode.equals("")) {
            firstPasscode = passcode;
            // With status 1 from addDigit the ternary picks the new-passcode prompt; the other
            // string is chosen only for status 0.
            statusText.setText(getResources().getString(status == 0 ? R.string.re_enter_passcode : R.string.re_enter_new_passcode));
            resetPins(false);
        } else if (firstPasscode.equals(passcode)) {
            firstPasscode = "";
            preferences.putString("Build", passcode);
            resetPins(false);
            finish();
        } else {
            firstPasscode = "";
            resetPins(true);
            statusText.setText(getResources().getString(status == 0 ? R.string.enter_passcode : R.string.enter_new_passcode));
        }
    }

    /**
     * Finishes only on an exact match with the stored value; otherwise the dots reset with
     * vibration so the user can retry.
     */
    private void checkPasscode(String passcode) {
        String pin = preferences.getString("Build", "");
        if (pin.equals(passcode)) {
            resetPins(false);
            finish();
        } else
            resetPins(true);
    }

    /**
     * Same comparison as checkPasscode, but a match overwrites "Build" with an empty string before
     * finishing.
     */
    private void removePasscode(String passcode) {
        String pin = preferences.getString("Build", "");
        if (pin.equals(passcode)) {
            preferences.putString("Build", "");
            resetPins(false);
            finish();
        } else
            resetPins(true);
    }

    /**
     * Needs a non-empty string; deleteDigit guarantees this by calling it only at lengths 1 to 4.
     */
    private static String dropLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    @Override
    public void onBackPressed() {
        int status = getIntent().getIntExtra("passcode_status", 0);
        if (status == 1 || status == 2 || status == 3)
            super.onBackPressed();
        else
            finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_authentication);

        preferences = new PreferenceStore(this);

        // Applies the saved language, falling back to "en" when none is stored.
        Language.load(this, preferences.getString("language", "en"));

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        pinDot1 = (ImageView) findViewById(R.id.pin1);
        pinDot2 = (ImageView) findViewById(R.id.pin2);
        pinDot3 = (ImageView) findViewById(R.id.pin3);
        pinDot4 = (ImageView) findViewById(R.id.pin4);

        statusText = (TextView) findViewById(R.id.passcode_status);

        int status = getIntent().getIntExtra("passcode_status", 0);
        // Mode 3 gets the removal prompt, mode 1 the new-passcode prompt, and every other value,
        // including 2, the plain prompt.
        statusText.setText(getResources().getString(status == 3 ? R.string.enter_passcode_for_removal : status == 1 ? R.string.enter_new_passcode : R.string.enter_passcode));

        LinearLayout delete = (LinearLayout) findViewById(R.id.b_delete);
        LinearLayout cancel = (LinearLayout) findViewById(R.id.b_cancel);
        LinearLayout b0 = (LinearLayout) findViewById(R.id.b_0);
        LinearLayout b1 = (LinearLayout) findViewById(R.id.b_1);
        LinearLayout b2 = (LinearLayout) findViewById(R.id.b_2);
        LinearLayout b3 = (LinearLayout) findViewById(R.id.b_3);
        LinearLayout b4 = (LinearLayout) findViewById(R.id.b_4);
        LinearLayout b5 = (LinearLayout) findViewById(R.id.b_5);
        LinearLayout b6 = (LinearLayout) findViewById(R.id.b_6);
        LinearLayout b7 = (LinearLayout) findViewById(R.id.b_7);
        LinearLayout b8 = (LinearLayout) findViewById(R.id.b_8);
        LinearLayout b9 = (LinearLayout) findViewById(R.id.b_9);

        // Cancel behaves exactly like the back key, including the finishAffinity case in check
        // mode.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDigit();
            }
        });

        // Each number button appends its own digit through addDigit, so dot colouring and the
        // four-digit check live in one place.
        b0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("0");
            }
        });

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("1");
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("2");
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("3");
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("4");
            }
        });

        b5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("5");
            }
        });

        b6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("6");
            }
        });

        b7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("7");
            }
        });

        b8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("8");
            }
        });

        b9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDigit("9");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any partial entry whenever the screen returns to the front, so a half-typed PIN
        // does not survive leaving the screen.
        resetPins(false);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Once the UI is hidden the activity finishes, so it starts again with fresh state the
        // next time it is launched.
        if (level == TRIM_MEMORY_UI_HIDDEN)
            finish();
    }
}
