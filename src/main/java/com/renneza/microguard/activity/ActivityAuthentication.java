/*
 * A four-digit PIN screen that sets, checks or removes a PIN stored in TinyDB under "Build",
 * depending on the int extra under "auth_key". Digit buttons append to an EditText, and each text
 * change (while input is enabled) calls update. update refreshes the four position indicators and,
 * once four characters are present, dispatches to setPin, verifyPin or removePin. Those show
 * NORMAL, GREEN or RED feedback through changeColor and schedule the next step with runHandler,
 * which keeps only one pending step. The fields first, isEnabled and ignoreReset carry state
 * between these delayed steps and the lifecycle callbacks.
 */
package com.renneza.microguard.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.Utility;

public class ActivityAuthentication extends Activity {

    /**
     * The int stored under this key picks the mode; any other or missing value makes update show
     * an error and finish. After a successful check, it is also put as 0 on the intent of the next
     * activity.
     */
    public static final String EXTRA_AUTH_KEY = "auth_key";
    public static final int EXTRA_AUTH_SET = 0;
    public static final int EXTRA_AUTH_REMOVE = 1;
    public static final int EXTRA_AUTH_ASK = 2;
    /**
     * Each PIN position has three stacked buttons (plain, green, red) that are always checked
     * together; changeColor decides which coloured set is visible.
     */
    private RadioButton mRad1, mRad2, mRad3, mRad4, mRad1Green, mRad2Green, mRad3Green, mRad4Green, mRad1Red, mRad2Red, mRad3Red, mRad4Red;
    private TextView mRad1Text, mRad2Text, mRad3Text, mRad4Text;
    private TextView mTitle;
    private TextView mShowPinCode;
    private EditText mEditText;
    private TinyDB tinyDB;
    private Vibrator vibrator;
    /**
     * The first entry while setting a PIN; null means the first of the two entries has not been
     * taken yet.
     */
    private String first = null;
    /**
     * Mirrors the EditText's enabled state for the text watcher, because the digit buttons edit
     * the Editable directly and would otherwise still trigger update while input is disabled.
     */
    private boolean isEnabled = true;
    /**
     * Set when the GREEN state is shown, so that onPause does not wipe the success state while the
     * delayed finish or activity start runs.
     */
    private boolean ignoreReset = false;

    private Handler handler = new Handler();

    /**
     * Back behaves exactly like the Cancel button.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme value 0 selects the light style and any other value selects dark; it is applied
        // before setContentView so the layout inflates with it.
        setTheme(Settings.getCurrentTheme(this) == 0 ? R.style.AppTheme_Base_Light : R.style.AppTheme_Base_Dark);
        setContentView(R.layout.activity_authentication);
        BaseActivity.applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        tinyDB = new TinyDB(this);
        Utility.colorNavigationBar(this, R.attr.colorNavigation);
        initOnCreate();
        ImageView edition = findViewById(R.id.mEdition);
        // The edition badge is picked from four drawables by theme and pro status.
        if (Settings.getCurrentTheme(this) == 0) {
            edition.setImageResource(CheckActivity.hasPro(this) ? R.drawable.vector_version_pro_light : R.drawable.vector_version_free_light);
        } else {
            edition.setImageResource(CheckActivity.hasPro(this) ? R.drawable.vector_version_pro_dark : R.drawable.vector_version_free_dark);
        }
    }

    @Override
    protected void onPause() {
        // After a success the screen is left as it is; otherwise leaving the screen discards the
        // partial entry.
        if (!ignoreReset)
            resetAll();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so entry always restarts empty. In set mode this
        // also drops an already taken first entry.
        resetAll();
    }

    private void initOnCreate() {
        mRad1 = findViewById(R.id.mRad1);
        mRad2 = findViewById(R.id.mRad2);
        mRad3 = findViewById(R.id.mRad3);
        mRad4 = findViewById(R.id.mRad4);
        mRad1Green = findViewById(R.id.mRad1Green);
        mRad2Green = findViewById(R.id.mRad2Green);
        mRad3Green = findViewById(R.id.mRad3Green);
        mRad4Green = findViewById(R.id.mRad4Green);
        mRad1Red = findViewById(R.id.mRad1Red);
        mRad2Red = findViewById(R.id.mRad2Red);
        mRad3Red = findViewById(R.id.mRad3Red);
        mRad4Red = findViewById(R.id.mRad4Red);
        mRad1Text = findViewById(R.id.mRad1Text);
        mRad2Text = findViewById(R.id.mRad2Text);
        mRad3Text = findViewById(R.id.mRad3Text);
        mRad4Text = findViewById(R.id.mRad4Text);
        mTitle = findViewById(R.id.mTitle);
        mEditText = findViewById(R.id.mEditText);
        mShowPinCode = findViewById(R.id.mShowPinCode);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Backspace removes the last character and does nothing on empty input.
        findViewById(R.id.authBack).setOnClickListener(view -> {
            int cursorPosition = mEditText.getText().length();
            if (cursorPosition > 0)
                mEditText.getText().delete(cursorPosition - 1, cursorPosition);
        });

        // Digits go straight into the Editable, so they are appended even while the EditText is
        // disabled; only isEnabled decides whether the change is processed.
        findViewById(R.id.auth0).setOnClickListener(view -> mEditText.getText().append("0"));
        findViewById(R.id.auth1).setOnClickListener(view -> mEditText.getText().append("1"));
        findViewById(R.id.auth2).setOnClickListener(view -> mEditText.getText().append("2"));
        findViewById(R.id.auth3).setOnClickListener(view -> mEditText.getText().append("3"));
        findViewById(R.id.auth4).setOnClickListener(view -> mEditText.getText().append("4"));
        findViewById(R.id.auth5).setOnClickListener(view -> mEditText.getText().append("5"));
        findViewById(R.id.auth6).setOnClickListener(view -> mEditText.getText().append("6"));
        findViewById(R.id.auth7).setOnClickListener(view -> mEditText.getText().append("7"));
        findViewById(R.id.auth8).setOnClickListener(view -> mEditText.getText().append("8"));
        findViewById(R.id.auth9).setOnClickListener(view -> mEditText.getText().append("9"));

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes made while input is disabled, such as digits typed during the feedback
                // delay, update neither the indicators nor the mode logic.
                if (isEnabled)
                    update();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.authCancel).setOnClickListener(v -> finishActivity());

        // Toggles the digit text. The label is chosen from the visibility after the toggle, so it
        // offers "show" whenever the digits are hidden.
        findViewById(R.id.mShowPinCode).setOnClickListener(view -> {
            setPinVisibility(mRad1Text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            mShowPinCode.setText(mRad1Text.getVisibility() == View.GONE ? R.string.auth_pin_show : R.string.auth_pin_hide);
        });
    }

    /**
     * Toggles the digit text views together with the matching "White" views, which are looked up
     * by id on every call.
     */
    private void setPinVisibility(int visibility) {
        mRad1Text.setVisibility(visibility);
        mRad2Text.setVisibility(visibility);
        mRad3Text.setVisibility(visibility);
        mRad4Text.setVisibility(visibility);

        findViewById(R.id.mRad1White).setVisibility(visibility);
        findViewById(R.id.mRad2White).setVisibility(visibility);
        findViewById(R.id.mRad3White).setVisibility(visibility);
        findViewById(R.id.mRad4White).setVisibility(visibility);
    }

    /**
     * Fills positions up to the current length. For example, input "27" checks positions 1 and 2
     * in all three sets and shows '2' and '7' in the first two text views; characters beyond the
     * fourth are not displayed.
     */
    private void checkRadioButtons() {
        int length = mEditText.length();

        mRad1.setChecked(length >= 1);
        mRad2.setChecked(length >= 2);
        mRad3.setChecked(length >= 3);
        mRad4.setChecked(length >= 4);

        mRad1Red.setChecked(length >= 1);
        mRad2Red.setChecked(length >= 2);
        mRad3Red.setChecked(length >= 3);
        mRad4Red.setChecked(length >= 4);

        mRad1Green.setChecked(length >= 1);
        mRad2Green.setChecked(length >= 2);
        mRad3Green.setChecked(length >= 3);
        mRad4Green.setChecked(length >= 4);

        mRad1Text.setText(length >= 1 ? String.valueOf(mEditText.getText().charAt(0)) : "");
        mRad2Text.setText(length >= 2 ? String.valueOf(mEditText.getText().charAt(1)) : "");
        mRad3Text.setText(length >= 3 ? String.valueOf(mEditText.getText().charAt(2)) : "");
        mRad4Text.setText(length >= 4 ? String.valueOf(mEditText.getText().charAt(3)) : "");
    }

    /**
     * Indicators are refreshed on every processed change, but a mode handler only runs at four or
     * more characters.
     */
    private void update() {
        checkRadioButtons();

        if (mEditText.length() >= 4) {
            switch (getIntent().getIntExtra(EXTRA_AUTH_KEY, -1)) {
                case EXTRA_AUTH_SET:
                    setPin();
                    break;
                case EXTRA_AUTH_ASK:
                    verifyPin();
                    break;
                case EXTRA_AUTH_REMOVE:
                    removePin();
                    break;
                default:
                    // A missing extra reads as -1 and lands here as well.
                    com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
                    finish();
                    break;
            }
        }
    }

    /**
     * Clears both the input and the first entry. The NORMAL colour call then re-enables input and
     * restores the "enter" prompt.
     */
    private void resetAll() {
        resetPin();
        resetPreviousPin();
        setPinVisibility(View.GONE);
        mShowPinCode.setText(mRad1Text.getVisibility() == View.GONE ? R.string.auth_pin_show : R.string.auth_pin_hide);
        changeColor(true, AuthColor.NORMAL, getString(R.string.auth_pin_enter));
    }

    /**
     * First pass: stores the entry, then after 100 ms clears the input and asks for re-entry.
     * Second pass: on a match it saves the PIN and returns RESULT_OK after 400 ms. On a mismatch
     * it drops the first entry so the next four digits start over, and returns to the "enter"
     * prompt after 650 ms.
     */
    private void setPin() {
        if (first == null) {
            first = mEditText.getText().toString();
            runHandler(new Runnable() {
                @Override
                public void run() {
                    changeColor(true, AuthColor.NORMAL, getString(R.string.auth_pin_reenter));
                }
            }, 100);
        } else {
            if (first.equals(mEditText.getText().toString())) {
                tinyDB.putString("Build", first);
                changeColor(false, AuthColor.GREEN, getString(R.string.pin_successfully_set));
                runHandler(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }, 400);
            } else {
                resetPreviousPin();
                changeColor(false, AuthColor.RED, getString(R.string.auth_pin_wrong));
                runHandler(new Runnable() {
                    @Override
                    public void run() {
                        changeColor(true, AuthColor.NORMAL, getString(R.string.auth_pin_enter));
                        // The input is empty by now, so this only resets the indicators.
                        update();
                    }
                }, 650);
            }
        }
    }

    private void verifyPin() {
        // The stored value defaults to null, and String.equals(null) is false, so with no stored
        // PIN every entry counts as wrong.
        if (mEditText.getText().toString().equals(tinyDB.getString("Build", null))) {
            changeColor(false, AuthColor.GREEN, getString(R.string.pin_code_successful));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    Intent intent = null;
                    // On success, the console is opened if the "activity" extra equals the console
                    // id; any other value, including a missing extra (0), opens StartActivity.
                    if (getIntent().getIntExtra("activity", 0) == BaseActivity.ACTIVITY_ID_PROTECTIONCONSOLE) {
                        intent = new Intent(ActivityAuthentication.this, ActivityConsole.class);
                    } else {
                        intent = new Intent(ActivityAuthentication.this, StartActivity.class);
                    }
                    intent.putExtra(EXTRA_AUTH_KEY, 0);
                    startActivity(intent);
                    finish();
                }
            }, 400);
        } else {
            changeColor(false, AuthColor.RED, getString(R.string.auth_pin_wrong));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    // Passing no title keeps the red "wrong" message while re-enabling and
                    // clearing the input for another try.
                    changeColor(true, AuthColor.RED);
                    update();
                }
            }, 400);
        }
    }

    private void removePin() {
        // Requires the current PIN before deleting the "Build" key; on success it returns
        // RESULT_OK after 400 ms.
        if (mEditText.getText().toString().equals(tinyDB.getString("Build", null))) {
            tinyDB.removeKey("Build");
            changeColor(false, AuthColor.GREEN, getString(R.string.remove_successful));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }, 400);
        } else {
            changeColor(false, AuthColor.RED, getString(R.string.auth_pin_wrong));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    // As in verifyPin, the red state stays and the input is cleared for another
                    // attempt.
                    changeColor(true, AuthColor.RED);
                    update();
                }
            }, 400);
        }
    }

    private void resetPreviousPin() {
        first = null;
    }

    private void resetPin() {
        mEditText.setText("");
    }

    /**
     * Overload that leaves the title text unchanged.
     */
    private void changeColor(boolean enabled, AuthColor color) {
        changeColor(enabled, color, null);
    }

    /**
     * Always hides both coloured sets first, then shows at most one. NORMAL clears the input and
     * uses the theme text colour. GREEN keeps the digits and marks success. RED either clears the
     * input (when enabled) or vibrates and shakes the title (when disabled).
     */
    private void changeColor(boolean enabled, AuthColor color, String title) {
        mEditText.setEnabled(enabled);
        // isEnabled is set before the NORMAL or RED clearing, so clearing while enabling passes
        // through update and unchecks the indicators. Clearing while disabled never happens,
        // because disabled RED and GREEN keep the digits.
        isEnabled = enabled;

        if (title != null)
            mTitle.setText(title);

        mRad1Red.setVisibility(View.GONE);
        mRad2Red.setVisibility(View.GONE);
        mRad3Red.setVisibility(View.GONE);
        mRad4Red.setVisibility(View.GONE);

        mRad1Green.setVisibility(View.GONE);
        mRad2Green.setVisibility(View.GONE);
        mRad3Green.setVisibility(View.GONE);
        mRad4Green.setVisibility(View.GONE);

        switch (color) {
            case NORMAL:
                resetPin();
                mTitle.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad1Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad2Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad3Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad4Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                break;
            case GREEN:
                // Stays true for the rest of this activity's life; only the delayed finish or
                // start of the next activity follows.
                ignoreReset = true;
                mTitle.setTextColor(Utility.getColorAttribute(this, R.attr.colorAccent));
                mRad1Text.setTextColor(Utility.getColorAttribute(this, R.attr.colorAccent));
                mRad2Text.setTextColor(Utility.getColorAttribute(this, R.attr.colorAccent));
                mRad3Text.setTextColor(Utility.getColorAttribute(this, R.attr.colorAccent));
                mRad4Text.setTextColor(Utility.getColorAttribute(this, R.attr.colorAccent));
                mRad1Green.setVisibility(View.VISIBLE);
                mRad2Green.setVisibility(View.VISIBLE);
                mRad3Green.setVisibility(View.VISIBLE);
                mRad4Green.setVisibility(View.VISIBLE);
                break;
            case RED:
                if (enabled)
                    resetPin();
                else {
                    vibrator.vibrate(200);
                    Animation shake = AnimationUtils.loadAnimation(this, R.anim.authentication_shake);
                    mTitle.startAnimation(shake);
                }

                mTitle.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                mRad1Text.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                mRad2Text.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                mRad3Text.setTextColor(ContextCompat.getColor(this, R.color.accentRed));
                mRad4Text.setTextColor(ContextCompat.getColor(this, R.color.accentRed));

                mRad1Red.setVisibility(View.VISIBLE);
                mRad2Red.setVisibility(View.VISIBLE);
                mRad3Red.setVisibility(View.VISIBLE);
                mRad4Red.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void finishActivity() {
        // In ask mode, cancelling finishes this activity and all activities below it with the same
        // affinity, instead of returning to the screen beneath.
        if (getIntent().getIntExtra(EXTRA_AUTH_KEY, -1) == EXTRA_AUTH_ASK)
            ActivityCompat.finishAffinity(this);
        else
            finish();
    }

    /**
     * Removing every pending callback first leaves at most one scheduled step. For example, a new
     * result within 400 ms replaces an earlier pending finish.
     */
    private void runHandler(Runnable runnable, int milliseconds) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, milliseconds);
    }

    /**
     * The feedback states used by changeColor.
     */
    private enum AuthColor {
        NORMAL, GREEN, RED
    }
}
