package com.gardalio.tvshowmovies1.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.activities.ads.RemoteAdConfig;
import com.gardalio.tvshowmovies1.utils.StreamAccessPreferences;
import com.gardalio.tvshowmovies1.utils.SystemBarUtils;

public class AccessCodeActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView subtitleView;
    private EditText accessCodeInput;
    private TextView errorView;
    private MaterialButton startButton;
    private boolean navigationInProgress = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_code);
        SystemBarUtils.applyDarkSystemBars(
                this,
                getResources().getColor(R.color.splash_gradient_start, getTheme()),
                getResources().getColor(R.color.background_dark, getTheme()));

        bindViews();
        applyRemoteContent();
        setupInputHandling();
    }

    private void bindViews() {
        titleView = findViewById(R.id.txtAccessTitle);
        subtitleView = findViewById(R.id.txtAccessSubtitle);
        accessCodeInput = findViewById(R.id.inputAccessCode);
        errorView = findViewById(R.id.txtAccessError);
        startButton = findViewById(R.id.btnStartWatching);
    }

    private void applyRemoteContent() {
        RemoteAdConfig remoteConfig = RemoteAdConfig.INSTANCE;

        titleView.setText(remoteConfig.getAccessTitle(getString(R.string.access_title_default)));
        subtitleView.setText(remoteConfig.getAccessSubtitle(getString(R.string.access_subtitle_default)));
        startButton.setText(remoteConfig.getAccessButtonText(getString(R.string.access_button_default)));

        // The URI variation and no-suggestions flag keep the keyboard from suggesting words or
        // changing the code while it is typed.
        accessCodeInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        accessCodeInput.setSingleLine(true);
        accessCodeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void setupInputHandling() {
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAccessCode();
            }
        });

        accessCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isDoneAction = actionId == EditorInfo.IME_ACTION_DONE;
                // The event is null for plain IME actions; a hardware Enter counts only on key up,
                // so one press submits once.
                boolean isHardwareEnter = event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP;
                // Returning false leaves other actions to their default handling.
                if (!isDoneAction && !isHardwareEnter) {
                    return false;
                }

                submitAccessCode();
                return true;
            }
        });

        accessCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hideError();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void submitAccessCode() {
        // Blocks a second submit between the first navigation and finish.
        if (navigationInProgress) {
            return;
        }

        // An empty or missing remote code means there is no gate: the user goes straight on and
        // completion is not recorded.
        String requiredCode = normalize(RemoteAdConfig.INSTANCE.getAccessCode(""));
        if (requiredCode.isEmpty()) {
            openStreamSelector();
            return;
        }

        // Both sides are trimmed and compared case-sensitively, e.g. " abc " matches "abc" but
        // "ABC" does not.
        String enteredCode = normalize(accessCodeInput.getText().toString());
        if (!enteredCode.equals(requiredCode)) {
            showError();
            return;
        }

        StreamAccessPreferences.setCompleted(this);
        openStreamSelector();
    }

    private void showError() {
        errorView.setText(R.string.access_invalid_code);
        errorView.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        // Runs on every keystroke, so the text and visibility are reset only when the error is
        // showing.
        if (errorView.getVisibility() != View.INVISIBLE) {
            errorView.setText("");
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    private void openStreamSelector() {
        // Set before starting the next screen so repeated clicks or Enter presses cannot open it
        // twice.
        navigationInProgress = true;
        startButton.setEnabled(false);
        startActivity(new Intent(this, StreamSelectorActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
