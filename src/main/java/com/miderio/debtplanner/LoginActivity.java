/*
 * The first screen of the app, which offers four routes: sign in, sign up, reset the password, or
 * skip. If the UserSessionManager already marks the user as logged in, it forwards straight to
 * AccessCheckActivity. Otherwise the login button checks the two inputs locally, stores them in
 * the email and password fields, and then calls loginUser. loginUser posts them as JSON through
 * Volley and, on success, copies the returned user details into the session before moving on. The
 * forgot-password dialog collects an address that sendEmail posts, and the server's message is
 * shown to the user as a toast.
 */
package com.miderio.debtplanner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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

/**
 * Handles User Sign In Process, first greeting screen this takes users through
 * Sign-in, Sign-up, Forgot Password, or SKIP SIGNING IN
 * <ul>
 * <li>1. if user has account it validates and logs them in</li>
 * <li>2. if user is new it sends them to the sign-up activity</li>
 * <li>3. if user forgot their password they get an option to reset their pass using their email</li>
 * <li>4. if user skips sign-in they skip creating or accessing an account</li>
 * </ul>
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Link views for sign-up, password reset and skip, and the two login inputs; etSendEmail is
     * bound only once the reset dialog has been built.
     */
    TextView tvSignUp, forgotPass, tvSkip;
    EditText etPass, etEmail, etSendEmail;
    Button btnLogin;
    /**
     * Filled by the login click handler just before loginUser runs, and read back by loginUser
     * when it builds the request body.
     */
    String password, email;
    // User Session Manager Class
    UserSessionManager session;
    /**
     * Fetched again in dialogForgotPass, so each event is logged through a freshly obtained
     * instance.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Session Manager
        session = new UserSessionManager(getApplicationContext());
        //Check Login Session
        if (session.isLogin()) {
            //Start AccessCheck Activity
            Intent i = new Intent(getApplicationContext(), AccessCheckActivity.class);
            // finish() below does not return from onCreate, so the remaining setup still runs even
            // when an existing session forwards the user.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the application
            // context, not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
            // closing Login Activity
            finish();
        }

        // Login Inputs
        etEmail = findViewById(R.id.input_email);
        etPass = findViewById(R.id.input_password);
        tvSignUp = findViewById(R.id.link_signup);
        forgotPass = findViewById(R.id.link_forgotPass);
        tvSkip = findViewById(R.id.link_Skip);
        // The login button is looked up under the btn_signup id.
        btnLogin = findViewById(R.id.btn_signup);
        //button to check user input val
        btnLogin.setOnClickListener(new View.OnClickListener() {
            // Checks run in order and stop at the first failure, so only one toast is shown per
            // tap.
            public void onClick(View view) {
                email = etEmail.getText().toString();
                password = etPass.getText().toString();

                // matches("") is true only for an empty string, so input of only spaces gets past
                // this check.
                if (email.matches("")) {
                    Toast.makeText(getApplicationContext(), "You did not enter a Email", Toast.LENGTH_SHORT).show();
                } else if (password.matches("")) {
                    Toast.makeText(getApplicationContext(), "You did not enter Password", Toast.LENGTH_SHORT).show();
                } else if (password.length() < 6) {
                    Toast.makeText(getApplicationContext(), "Password should be at least 6 characters.", Toast.LENGTH_SHORT).show();
                } else {
                    loginUser();
                }
            }
        });

        // Opens sign-up and closes this screen, so pressing back from sign-up does not return
        // here.
        tvSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Start SignUp Activity
                Intent i = new Intent(getApplicationContext(), SignUpActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
                // closing Login Activity
                finish();
            }
        });

        forgotPass.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialogForgotPass();
            }
        });

        // Skipping opens AccessCheckActivity without writing anything to the session.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Start AccessCheck Activity
                Intent i = new Intent(getApplicationContext(), AccessCheckActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
                // closing Login Activity
                finish();
            }
        });
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        // Logged with no parameters, once each time the screen is created.
        mFirebaseAnalytics.logEvent("login_screen", null);
    }

    /**
     * Builds and shows the reset-password dialog and logs that it opened.
     */
    public void dialogForgotPass() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getApplicationContext());
        mFirebaseAnalytics.logEvent("forgot_password_popup", null);

        final Dialog dialog = new Dialog(this);
        // Because the dialog is not cancelable, it can be closed only by its Send or Close
        // buttons, not by back or an outside tap.
        dialog.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_forgot_pass, null);
        dialog.setContentView(dialogLayout);
        // Kept in a field because sendEmail reads the address from this view rather than taking it
        // as an argument.
        etSendEmail = dialogLayout.findViewById(R.id.input_email);
        final Button sendEmail = dialogLayout.findViewById(R.id.btnEmail);
        final Button DialogClose = dialogLayout.findViewById(R.id.btnClose);
        sendEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (etSendEmail.getText().toString().matches("")) {
                    Toast.makeText(getApplicationContext(), "You did not enter a Email", Toast.LENGTH_SHORT).show();
                } else {
                    // sendEmail runs before dismiss, so it can still read the text from the
                    // dialog's input.
                    sendEmail();
                    dialog.dismiss();
                }
            }
        });

        DialogClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts {"email": address} to the reset endpoint on a new request queue and shows a progress
     * dialog until a reply or error arrives.
     */
    public void sendEmail() {
        String email = etSendEmail.getText().toString();
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://api.example/user/forgot-password";
        JSONObject jsonBody = new JSONObject();
        try {
            // put with a String key and value on a new JSONObject does not throw here, so the
            // empty catch never runs in practice.
            jsonBody.put("email", email);
        } catch (JSONException ignored) {
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RESPONSE_1", response.toString());
                Log.d("My App", response.toString());
                try {
                    // The reply must contain "message"; without it the exception is printed, no
                    // toast appears, and the progress dialog is still hidden.
                    String msg = response.getString("message");
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pDialog.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including an HTTP error status, lands here with the same
                // generic network message.
                Log.d("RESPONSE_2", "That didn't work!");
                Toast.makeText(LoginActivity.this, "Check your network and Try again !", Toast.LENGTH_LONG).show();
                pDialog.hide();
            }
        });
        queue.add(jsonObjectRequest);
    }

    /**
     * Sends the stored email and password as JSON to the login endpoint and acts on the "success"
     * flag in the reply.
     */
    public void loginUser() {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.show();
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = "https://api.example/user/login";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("email", email);
            jsonBody.put("password", password);
        } catch (JSONException ignored) {
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // success and message are required; a failed login may come without the user's
                // fields, which then read as empty.
                try {
                    // getBoolean and getString throw when their keys are missing, which sends
                    // control to the catch below: the dialog is hidden and nothing is shown to the
                    // user.
                    Boolean success = response.getBoolean("success");
                    String msg = response.getString("message");
                    String _id = response.optString("_id");
                    String token = response.optString("token");
                    // This local variable hides the email field, so the session stores the address
                    // the server returned, not the one typed in.
                    String email = response.optString("email");
                    String phone = response.optString("phone");
                    String name = response.optString("name");

                    // Only a true flag writes the session; with false the message gets ", Try
                    // again." appended and the user stays on this screen.
                    if (success) {
                        pDialog.dismiss();
                        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                        session.setEmail(email);
                        session.setName(name);
                        session.setPhone(phone);
                        // The login flag set here is what onCreate checks on a later launch, so
                        // that launch skips this screen.
                        session.setIsLogin(true);
                        session.setFirstLogin(true); // This will let me see if its first Login
                        session.setUserId(_id);
                        session.setUserToken(token);

                        // This is started from the activity itself, so it needs no NEW_TASK flag,
                        // unlike the application-context starts above.
                        Intent i = new Intent(LoginActivity.this, AccessCheckActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        pDialog.hide();
                        Toast.makeText(LoginActivity.this, msg + ", Try again.", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    pDialog.hide();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request hides the progress dialog; the user stays on this screen.
                Log.d("RESPONSE_2", "That didn't work!");
                Toast.makeText(LoginActivity.this, "Check your network and Try again !", Toast.LENGTH_LONG).show();
                pDialog.hide();
            }
        });
        queue.add(jsonObjectRequest);
    }
}
