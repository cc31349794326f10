package com.miderio.debtplanner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Gate in front of MainFragmentActivity: when a passcode is set in Settings it asks for it and
 * opens the main screen only on the right code; with no passcode it opens the main screen at once.
 */
public class AccessCheckActivity extends AppCompatActivity {
    EditText etPasscode;
    String passcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        passcode = prefs.getString("passcode", "");
        if (!prefs.getBoolean("EnablePasscode", false) || passcode.length() == 0) {
            openMain();
            return;
        }
        setContentView(R.layout.passcode);
        setTitle(R.string.passcode_enter);
        etPasscode = findViewById(R.id.etPasscode);
        // The code is checked as soon as as many digits as the passcode has are typed.
        etPasscode.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() < passcode.length()) {
                    return;
                }
                if (s.toString().equals(passcode)) {
                    openMain();
                } else {
                    Toast.makeText(AccessCheckActivity.this, "Wrong passcode, try again", Toast.LENGTH_SHORT).show();
                    s.clear();
                }
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainFragmentActivity.class));
        finish();
    }
}
