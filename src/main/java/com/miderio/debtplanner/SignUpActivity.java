/*
 * Collects email, password, name and phone, checks them locally, and posts them as JSON to a
 * sign-up endpoint with Volley. A successful response fills UserSessionManager with the returned
 * user fields, marks the user as logged in and on a first login, and opens AccessCheckActivity. A
 * session that is already logged in skips the form the same way. The field values are copied into
 * member strings on each button press, and signUpUser reads those members, so it relies on the
 * click handler having filled them first.
 */
package com.miderio.debtplanner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.utilities.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {
    private FirebaseAnalytics firebaseAnalytics;

    EditText etName, etEmail, etPass, etNumber;
    TextView tvLogin, linkPrivacy;
    Button btnsignUp;
    CheckBox policyCheckbox;
    String email;
    String password;
    String name;
    String phone;

    UserSessionManager session;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);


        // Session Manager
        session = new UserSessionManager(getApplicationContext());

        // Login user will be directed to AccessCheck screen
        if (session.isLogin()) {

            Intent intent = new Intent(getApplicationContext(), AccessCheckActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            finish();
        }

        etName = findViewById(R.id.input_name);
        etEmail = findViewById(R.id.input_email);
        etPass = findViewById(R.id.input_password);
        etNumber = findViewById(R.id.input_mobile);

        btnsignUp = findViewById(R.id.btn_signup);
        tvLogin = findViewById(R.id.link_login);
        policyCheckbox = findViewById(R.id.checkbox_policy);
        linkPrivacy = findViewById(R.id.link_privacy);

        btnsignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The text is read at click time into members, so signUpUser sends what the fields
                // hold at this press.
                email = etEmail.getText().toString();
                password = etPass.getText().toString();
                name = etName.getText().toString();
                phone = etNumber.getText().toString();

                // Validation
                if (email.matches("")) {
                    Toast.makeText(getApplicationContext(), "You did not enter a Email", Toast.LENGTH_SHORT).show();

                } else if (password.matches("")) {
                    Toast.makeText(getApplicationContext(), "You did not enter Password", Toast.LENGTH_SHORT).show();
                } else if (password.length() < 6) {
                    Toast.makeText(getApplicationContext(), "Password should be at least 6 characters.", Toast.LENGTH_SHORT).show();
                } else if (!policyCheckbox.isChecked()) {
                    Toast.makeText(getApplicationContext(), "Please agree to our privacy policy !", Toast.LENGTH_SHORT).show();
                } else {
                    signUpUser();
                }
            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                finish();
            }
        });

        // Create a SpannableString from text and then add a ClickableSpan on the terms part
        SpannableString spannableString = new SpannableString("I agree to Privacy And Terms/Conditions");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/terms-and-conditions.html"));
                startActivity(browserIntent);
            }
        };
        spannableString.setSpan(clickableSpan, 11, 39, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        linkPrivacy.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass touches on to the ClickableSpan.
        linkPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Logs an event with no parameters each time the activity is created.
        firebaseAnalytics.logEvent("sign_up_screen", null);

    }

    public void signUpUser() {

        // The dialog stays up until either the response listener or the error listener runs.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.show();

        // A new RequestQueue is created on every sign-up attempt.
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://api.app.example/user";

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
            jsonBody.put("name", name);
            jsonBody.put("phone", phone);
        } catch (JSONException e) {

        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean and getString throw JSONException when "success" or "message" is
                    // missing; the catch then only prints the error, and the dialog is hidden
                    // below without a toast.
                    Boolean success = response.getBoolean("success");
                    String message = response.getString("message");
                    // a rejected sign-up may come without the user's fields, which then read as
                    // empty
                    String id = response.optString("_id");
                    String user_token = response.optString("token");
                    String emailId = response.optString("email");
                    String mobile = response.optString("phone");
                    String name = response.optString("name");

                    if (success) {
                        Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_LONG).show();

                        session.setEmail(emailId);
                        session.setName(name);
                        session.setPhone(mobile);
                        session.setIsLogin(true);
                        // The first login flag is set alongside the login state before
                        // AccessCheckActivity starts.
                        session.setFirstLogin(true);
                        session.setUserId(id);
                        session.setUserToken(user_token);

                        Intent intent = new Intent(getApplicationContext(), AccessCheckActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                        pDialog.dismiss();
                        finish();

                    } else {
                        Toast.makeText(SignUpActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pDialog.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends any failed request here, including HTTP error statuses and
                // timeouts, and all of them get the same network toast.
                Log.d("RESPONSE_2", "That didn't work!");
                Toast.makeText(SignUpActivity.this, "Check your network and Try again !", Toast.LENGTH_LONG).show();
                pDialog.hide();
            }
        });
        queue.add(jsonObjReq);
    }

}
