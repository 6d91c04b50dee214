/*
 * Shows a four-digit PIN pad that sets, removes or checks a PIN stored in TinyDB under the key
 * "Build", with the mode chosen by the integer extra EXTRA_AUTH_KEY. Digit buttons append to a
 * hidden EditText, and its text watcher calls update, which refreshes the dot indicators and, once
 * four digits are present, dispatches to setPin, removePin or verifyPin. Each outcome goes through
 * changeColor, which enables or locks input, tints the title and digits, and shows the matching
 * coloured dot row. Delayed follow-up steps run through runHandler, which cancels whatever step is
 * still pending before posting the new one. The isEnabled flag stops the watcher from reacting
 * while input is locked, and ignoreReset keeps a success state from being wiped in onPause.
 */
package com.renneza.guardproject.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.CheckActivity;
import com.renneza.guardproject.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.ActivityConsole;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.language.Language;

public class ActivityAuthentication extends Activity {
    /**
     * Mode values for the EXTRA_AUTH_KEY extra; update dispatches on them, and any other value,
     * including the -1 default used when the extra is absent, shows an error toast and finishes.
     */
    public static final int EXTRA_AUTH_SET = 0;
    public static final int EXTRA_AUTH_REMOVE = 1;
    public static final int EXTRA_AUTH_ASK = 2;
    public static final String EXTRA_AUTH_KEY = "auth_key";

    /**
     * First entry in set mode: null means the next four digits are the first entry, non-null means
     * they are the confirmation to compare against it.
     */
    private String first;
    /**
     * Created in the constructor and used only by runHandler, so every delayed step goes through
     * this one queue.
     */
    private Handler handler;
    private TinyDB tinyDB;
    private Vibrator vibrator;
    /**
     * isEnabled mirrors whether input is accepted and gates the text watcher; ignoreReset becomes
     * true once a GREEN result is shown, so onPause leaves the success screen intact.
     */
    private boolean isEnabled, ignoreReset;

    /**
     * Three stacked dot rows (plain, green, red) are checked identically by checkRadioButtons;
     * changeColor decides which coloured row is visible.
     */
    private RadioButton mRad1, mRad2, mRad3, mRad4, mRad1Green, mRad2Green, mRad3Green, mRad4Green, mRad1Red,
            mRad2Red, mRad3Red, mRad4Red;
    private TextView mRad1Text, mRad2Text, mRad3Text, mRad4Text, mTitle, mShowPinCode;
    private EditText mEditText;

    public ActivityAuthentication() {
        first = null;
        handler = new Handler();
        isEnabled = true;
        ignoreReset = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView so the inflated layout resolves its
        // attributes from it; theme 0 selects light, any other value dark.
        setTheme(Settings.getCurrentTheme(this) == 0 ? R.style.AppTheme_Base_Light : R.style.AppTheme_Base_Dark);
        setContentView(R.layout.activity_authentication);

        tinyDB = new TinyDB(this);
        Language.load(this, tinyDB.getString("language", "en"));
        Utility.colorNavigationBar(this, R.attr.colorNavigation);

        initOnCreate();

        // The edition badge picks one of four drawables from the theme and the pro check.
        ImageView mEdition = findViewById(R.id.mEdition);
        if (Settings.getCurrentTheme(this) == 0) {
            mEdition.setImageResource(CheckActivity.hasPro(this) ? R.drawable.vector_version_pro_light : R.drawable.vector_version_free_light);
        } else {
            mEdition.setImageResource(CheckActivity.hasPro(this) ? R.drawable.vector_version_pro_dark : R.drawable.vector_version_free_dark);
        }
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

        // Backspace deletes the last character; the length check avoids an invalid delete range on
        // an empty entry, and each deletion reaches update through the watcher.
        findViewById(R.id.authBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int length = mEditText.getText().length();
                if (length > 0) {
                    mEditText.getText().delete(length - 1, length);
                }
            }
        });

        // Each digit key appends one character to the Editable, which fires onTextChanged; nothing
        // caps the length here, since update acts once the length reaches four.
        findViewById(R.id.auth0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("0");
            }
        });
        findViewById(R.id.auth1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("1");
            }
        });
        findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("2");
            }
        });
        findViewById(R.id.auth3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("3");
            }
        });
        findViewById(R.id.auth4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("4");
            }
        });
        findViewById(R.id.auth5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("5");
            }
        });
        findViewById(R.id.auth6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("6");
            }
        });
        findViewById(R.id.auth7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("7");
            }
        });
        findViewById(R.id.auth8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("8");
            }
        });
        findViewById(R.id.auth9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditText.getText().append("9");
            }
        });

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Only onTextChanged does work; while isEnabled is false, digits appended by the keys
            // change the text without running update.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isEnabled) {
                    update();
                }
            }
        });

        findViewById(R.id.authCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });

        // Flips the digit visibility from its current state, then sets the label from the new
        // state, so the button always offers the opposite action.
        findViewById(R.id.mShowPinCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPinVisibility(mRad1Text.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                mShowPinCode.setText(mRad1Text.getVisibility() == View.GONE ? R.string.auth_pin_show : R.string.auth_pin_hide);
            }
        });
    }

    /**
     * Every return to the screen clears the entry, the stored first entry and the reveal state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resetAll();
    }

    /**
     * Skipping the reset after success keeps the green confirmation visible while its delayed
     * finish or activity start is still pending.
     */
    @Override
    protected void onPause() {
        if (!ignoreReset) {
            resetAll();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * In ask mode, cancelling calls finishAffinity, which finishes this activity and those below
     * it in the task with the same affinity; other modes only finish, so the caller gets the
     * default RESULT_CANCELED.
     */
    private void finishActivity() {
        if (getIntent().getIntExtra(EXTRA_AUTH_KEY, -1) == EXTRA_AUTH_ASK) {
            ActivityCompat.finishAffinity(this);
        } else {
            finish();
        }
    }

    /**
     * changeColor with NORMAL comes last: it re-enables input, clears the entry again with the
     * watcher active so the dots are cleared, and restores the enter prompt and neutral colours.
     */
    private void resetAll() {
        resetPin();
        resetPreviousPin();
        setPinVisibility(View.GONE);
        mShowPinCode.setText(mRad1Text.getVisibility() == View.GONE ? R.string.auth_pin_show : R.string.auth_pin_hide);
        changeColor(true, AuthColor.NORMAL, getString(R.string.auth_pin_enter));
    }

    private void resetPin() {
        mEditText.setText("");
    }

    private void resetPreviousPin() {
        first = null;
    }

    /**
     * Dots are refreshed on every change; dispatch happens only at four or more characters, e.g.
     * pressing 1, 2, 3, 4 in ask mode calls verifyPin on the fourth key.
     */
    private void update() {
        checkRadioButtons();
        if (mEditText.length() >= 4) {
            switch (getIntent().getIntExtra(EXTRA_AUTH_KEY, -1)) {
                case EXTRA_AUTH_SET:
                    setPin();
                    break;
                case EXTRA_AUTH_REMOVE:
                    removePin();
                    break;
                case EXTRA_AUTH_ASK:
                    verifyPin();
                    break;
                default:
                    Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }

    /**
     * Example: with "59" entered, the first two dots of every row are checked and the digit texts
     * read "5", "9", "" and "".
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
     * The white views are shown and hidden together with the digit texts.
     */
    private void setPinVisibility(int visible) {
        mRad1Text.setVisibility(visible);
        mRad2Text.setVisibility(visible);
        mRad3Text.setVisibility(visible);
        mRad4Text.setVisibility(visible);

        findViewById(R.id.mRad1White).setVisibility(visible);
        findViewById(R.id.mRad2White).setVisibility(visible);
        findViewById(R.id.mRad3White).setVisibility(visible);
        findViewById(R.id.mRad4White).setVisibility(visible);
    }


    /**
     * NORMAL is the entry state, GREEN a successful result and RED a wrong PIN.
     */
    private enum AuthColor {
        NORMAL, GREEN, RED
    }

    private void changeColor(boolean isEnabled, AuthColor color) {
        changeColor(isEnabled, color, null);
    }

    /**
     * Stores the enable flag in both the EditText and the field the watcher reads before any
     * clearing happens, sets the title only when text is given, hides both coloured rows, and then
     * shows at most one of them depending on the colour.
     */
    private void changeColor(boolean isEnabled, AuthColor color, String text) {
        mEditText.setEnabled(isEnabled);
        this.isEnabled = isEnabled;
        if (text != null) mTitle.setText(text);
        mRad1Red.setVisibility(View.GONE);
        mRad2Red.setVisibility(View.GONE);
        mRad3Red.setVisibility(View.GONE);
        mRad4Red.setVisibility(View.GONE);
        mRad1Green.setVisibility(View.GONE);
        mRad2Green.setVisibility(View.GONE);
        mRad3Green.setVisibility(View.GONE);
        mRad4Green.setVisibility(View.GONE);

        switch (color) {
            case GREEN:
                // Set before the delayed finish or activity start so a pause in between does not
                // reset the screen.
                this.ignoreReset = true;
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
                // With input enabled (the follow-up after a wrong attempt) the entry is cleared
                // for a retry; with input locked (the moment of the wrong result) the four dots
                // stay and the device vibrates for 200 ms while the title shakes.
                if (isEnabled) {
                    resetPin();
                } else {
                    vibrator.vibrate(200);
                    mTitle.startAnimation(AnimationUtils.loadAnimation(this, R.anim.authentication_shake));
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
            case NORMAL:
                // Clearing happens after isEnabled is already true, so the watcher runs update and
                // unchecks every dot.
                resetPin();
                mTitle.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad1Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad2Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad3Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                mRad4Text.setTextColor(Utility.getColorAttribute(this, R.attr.textColorAuth));
                break;
        }
    }

    /**
     * Removing all pending callbacks first means only the latest delayed step can run.
     */
    private void runHandler(Runnable runnable, int delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, delay);
    }

    /**
     * Two-pass entry: typing 1234 stores "1234" in first and, after 100 ms, shows the re-enter
     * prompt with a cleared entry; typing 1234 again saves it, while typing 1235 discards the
     * first entry, shows red for 650 ms and restarts from the enter prompt.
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
                // The confirmed PIN is stored under "Build", the key removePin and verifyPin
                // compare against.
                tinyDB.putString("Build", first);
                changeColor(false, AuthColor.GREEN, getString(R.string.pin_successfully_set));
                runHandler(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        // RESULT_OK with an empty intent is the only success signal returned to
                        // the caller.
                        ActivityAuthentication.this.setResult(RESULT_OK, intent);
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
                        // Runs after the NORMAL reset, so it sees an empty entry and only clears
                        // the dots.
                        update();
                    }
                }, 650);
            }
        }
    }

    /**
     * A match with the value under "Build" deletes that key, shows green and returns RESULT_OK
     * after 400 ms; a mismatch locks input in red for 400 ms.
     */
    private void removePin() {
        if (mEditText.getText().toString().equals(tinyDB.getString("Build", null))) {
            tinyDB.removeKey("Build");

            changeColor(false, AuthColor.GREEN, getString(R.string.remove_successful));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    ActivityAuthentication.this.setResult(RESULT_OK, intent);
                    finish();
                }
            }, 400);
        } else {
            changeColor(false, AuthColor.RED, getString(R.string.auth_pin_wrong));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    // Re-enables and clears the entry but keeps the red title and dots, so the
                    // retry happens in the red state until a later NORMAL reset.
                    changeColor(true, AuthColor.RED);
                    update();
                }
            }, 400);
        }
    }

    /**
     * A match shows green and, after 400 ms, opens the next screen and finishes; a mismatch
     * follows the same red lock-then-retry path as removePin.
     */
    private void verifyPin() {
        if (mEditText.getText().toString().equals(tinyDB.getString("Build", null))) {
            changeColor(false, AuthColor.GREEN, getString(R.string.pin_code_successful));
            runHandler(new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    // The "activity" extra defaults to 0 when absent, and any value other than the
                    // console id leads to StartActivity.
                    if (getIntent().getIntExtra("activity", 0) == BaseActivity.ACTIVITY_ID_PROTECTIONCONSOLE) {
                        intent = new Intent(ActivityAuthentication.this, ActivityConsole.class);
                    } else {
                        intent = new Intent(ActivityAuthentication.this, StartActivity.class);
                    }

                    // The next activity receives EXTRA_AUTH_KEY set to 0.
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
                    changeColor(true, AuthColor.RED);
                    update();
                }
            }, 400);
        }
    }
}
