/*
 * Drives the profile screen. It shows either the logged-in user's details with edit and logout
 * controls, or a login button. It also keeps the snowball switch in step with the stored
 * DebtPlanner setting and shows the pro row while the ad preference is on. Every tappable row and
 * button goes through the one onClick switch on view id. The edit dialog fills the etName and
 * etMobile fields, which saveUserDetails then posts to the server, updating the session and the
 * labels on success. The host activity must implement OnUpgradeDialogListener and
 * OnSetToolbarTitle, whose callbacks are bound in onAttach and cleared in onDetach.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.miderio.debtplanner.database.DebtDataSource;
import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;
import com.miderio.debtplanner.interfaces.OnUpgradeDialogListener;
import com.miderio.debtplanner.utilities.UserSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;


/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back
     * into mParam1 and mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;
    /**
     * Host activity cast in onAttach and nulled in onDetach; only the unlock pro tap uses it, so
     * that tap needs the fragment to be attached.
     */
    private OnUpgradeDialogListener mUpgradeCallback;

    /**
     * Bound in onCreateView; the clickable ones all register this fragment, and onClick tells them
     * apart by id.
     */
    TextView tvAbout, tvHelp, tvShare, tvRate, tvApps, tvUnlockPro, tvLogout, tvPrivacy, tvName, tvPhone, tvEmail;
    Switch snowballSwitch;
    LinearLayout proTextLayout, snowLayout, logoutLayout;
    RelativeLayout loginLayout;
    CardView cardProfile;
    Button btnEdit, btnLoginProfile;
    /**
     * Created in onCreateView and the source of login state, name, phone, email, user id, token
     * and walkthrough id.
     */
    UserSessionManager session;
    /**
     * Used in onCreateView, so onAttach must already have run with an activity implementing
     * OnSetToolbarTitle, or the title call fails on null.
     */
    private OnSetToolbarTitle mToolbarCallback;
    /**
     * Assigned only when editProfileDialog inflates the dialog, so saveUserDetails must run after
     * that dialog has been opened.
     */
    EditText etName, etMobile;
    /**
     * Fetched again in each handler just before it logs an event.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Closed before leaving for the login screen and on logout.
     */
    private DebtDataSource dataSource;

    /**
     * The framework recreates fragments through this no-argument constructor, so inputs must
     * travel in the arguments bundle rather than through constructor parameters.
     */
    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ProfileFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static ProfileFragment newInstance(String param1, String param2) {
        // The bundle is stored with setArguments, so the values survive recreation and onCreate
        // can read them back.
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the constructor directly, and both
        // params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; if that activity lacks either interface, the cast
        // throws ClassCastException.
        if (context instanceof Activity){
            mUpgradeCallback = (OnUpgradeDialogListener) context;
            mToolbarCallback = (OnSetToolbarTitle) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mUpgradeCallback = null; // => avoid leaking this Activity
        mToolbarCallback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        // Both helpers are rebuilt with each new view, using the current activity as context.
        session = new UserSessionManager(getActivity());
        dataSource = new DebtDataSource(getActivity());
        mToolbarCallback.setTitle("Profile", ResourcesCompat.getColor(getResources(), R.color.black, null));

        snowballSwitch = v.findViewById(R.id.swSnowball1);
        tvAbout = v.findViewById(R.id.txtAbout);
        tvHelp = v.findViewById(R.id.txtHelp);
        tvShare = v.findViewById(R.id.txtShare);
        tvRate = v.findViewById(R.id.txtRate);
        tvApps = v.findViewById(R.id.txtOtherAps);
        tvUnlockPro = v.findViewById(R.id.txtUnlockPro);
        tvLogout = v.findViewById(R.id.txtLogout);
        tvPrivacy = v.findViewById(R.id.txtPrivacy);
        proTextLayout = v.findViewById(R.id.proLayout);

        //START Sampleshowcase
        cardProfile = v.findViewById(R.id.profile_card);
        // These three views are the walkthrough targets, so they must be bound before
        // presentShowcase runs at the end of onCreateView.
        loginLayout = v.findViewById(R.id.loginLayout);
        snowLayout = v.findViewById(R.id.snowLayout);
        //END Sampleshowcase

        btnEdit = v.findViewById(R.id.btnEdit);
        btnLoginProfile = v.findViewById(R.id.btnLoginProfile);
        tvName = v.findViewById(R.id.tvName);
        tvPhone = v.findViewById(R.id.tvPhone);
        tvEmail = v.findViewById(R.id.tvEmail);
        logoutLayout = v.findViewById(R.id.logoutLayout);

        // Logged in shows logout and edit and hides login; logged out does the reverse. Name and
        // phone are copied only when non-empty, so the layout's own text stays otherwise.
        if (session.isLogin()) {
            logoutLayout.setVisibility(View.VISIBLE);
            btnLoginProfile.setVisibility(View.GONE);
            btnEdit.setVisibility(View.VISIBLE);
            tvEmail.setText(session.getEmail());
            if(!session.getName().equalsIgnoreCase("")){
                tvName.setText(session.getName());
            }
            if(!session.getPhone().equalsIgnoreCase("")){
                tvPhone.setText(session.getPhone());
            }
        }else{
            logoutLayout.setVisibility(View.GONE);
            btnLoginProfile.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
        }

        // The stored state is applied before the listener is attached below, so this setChecked
        // neither shows the explanation nor writes the setting back.
        if(DebtPlanner.getSnowballState(getActivity())) {
            snowballSwitch.setChecked(true);
        } else {
            snowballSwitch.setChecked(false);
        }

        snowballSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Reads the switch itself, which holds the same value as isChecked.
                if(snowballSwitch.isChecked()) {
                    //Explain this feature dialog
                    if (getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("sbv1", true)) {

                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getContext());
                        alertDialogBuilder.setTitle("About Snowball (beta)");
                        alertDialogBuilder.setMessage("The concept of debt snowball will maintain the minimum payment of the debt until it is the next-in-line to be paid off.  Notice how each payment will become smaller as the months go by--except for the top payment which will increase.\n\nNote: Any payment marked as \"fixed\" will be ignored.  Also, it is up to the user to set the minimum payments appropriately.\n\nNot all debts will benefit from the snowball strategy.  More info can be found in the help section.");

                        alertDialogBuilder.setPositiveButton(getContext().getString(R.string.message_button_got_it), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                SharedPreferences sharedPreferences = getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                                sharedPreferences.edit().putBoolean("sbv1", false).apply();
                            }
                        });

                        alertDialogBuilder.show();
                    }
                    // show() does not block, so the setting is saved as enabled at once, whatever
                    // the user then does with the dialog.
                    DebtPlanner.setSnowballState(getContext(),true);
                }else{
                    DebtPlanner.setSnowballState(getContext(),false);
                }
            }
        });

        // The pro row is visible only while the stored ad preference is true.
        if(DebtPlanner.getShowAdPreference(getActivity())) {
            proTextLayout.setVisibility(View.VISIBLE);
        } else {
            proTextLayout.setVisibility(View.GONE);
        }

        // Ten views share one listener, so a new clickable view needs both a registration here and
        // a case in onClick.
        tvAbout.setOnClickListener(this);
        tvHelp.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        tvRate.setOnClickListener(this);
        tvApps.setOnClickListener(this);
        tvUnlockPro.setOnClickListener(this);
        tvLogout.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnLoginProfile.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);

        // Runs on every view creation; whether the walkthrough actually appears is left to the
        // sequence and its id.
        presentShowcase();

        return v;
    }


    //Start Sample Showcase
    public void presentShowcase() {
        ShowcaseConfig config = new ShowcaseConfig();
        // One millisecond between the end of one showcase item and the next.
        config.setDelay(1); // delay in milliseconds between each showcase view

        // The sequence id joins "profile" with the session's walkthrough id; for example, an id of
        // 3 gives "profile3". A changed walkthrough id therefore yields a different sequence.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity(), "profile"+session.getWalkthroughId());
        sequence.setConfig(config);

        // Items play in the order added: profile card, then login area, then snowball row, each
        // dismissed by a touch.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(cardProfile)
                        .setDismissOnTouch(true)
                        .setTitleText("Profile")
                        .setContentText("Your profile details")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withRectangleShape()
                        .build()
        );

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(loginLayout)
                        .setDismissOnTouch(true)
                        .setTitleText("Login")
                        .setContentText("If you would like to save your data and have it backed up, in case you switch devices, Sign up for an account today!")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withRectangleShape()
                        .build()
        );

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder(getActivity())
                        .setTarget(snowLayout)
                        .setDismissOnTouch(true)
                        .setTitleText("Snowball")
                        .setContentText("Debt snowball option is used to maintain a minimum payment of debt until it is completely paid off.")
                        .setMaskColour(getResources().getColor(R.color.black_trans))
                        .setDismissTextColor(getResources().getColor(R.color.orange))
                        .withRectangleShape()
                        .build()
        );

        // Starts the sequence built above with its three items.
        sequence.start();

    }
    //End Sample Showcase




    @Override
    public void onClick(View v) {

        // Each case logs its analytics event, if any, before acting; edit and login log nothing
        // here.
        switch(v.getId()) {

            case R.id.btnEdit:
                editProfileDialog();
                break;

            case R.id.txtAbout:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("about_screen", null);
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;

            case R.id.txtHelp:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("help_feedback_screen", null);
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;

            case R.id.txtShare:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("share_tapped", null);
                share(getActivity());
                break;

            case R.id.txtRate:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("rate_us_tapped", null);
                String urlPre;

                // If the store app is installed, the market: scheme opens it. Otherwise the web
                // store address is used. Either way the id appended is this app's own package
                // name.
                try {
                    getActivity().getPackageManager().getPackageInfo("com.android.vending", 0);
                    urlPre = "market://details?id=";
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    urlPre = "https://play.google.com/store/apps/details?id=";
                }

                // The uri is the prefix chosen above followed by this app's package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlPre + getActivity().getPackageName())));
                break;

            case R.id.txtOtherAps:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("other_apps_tapped", null);
                // The developer page id comes from the MORE_APP_LINK string resource.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getString(R.string.MORE_APP_LINK))));
                break;

            case R.id.txtUnlockPro:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("pro_tapped", null);
                // The host activity decides how the upgrade dialog is shown.
                mUpgradeCallback.openUpgradeDialog();
                break;

            case R.id.btnLoginProfile:
                // The data source is closed before this activity is finished. CLEAR_TOP with
                // NEW_TASK starts login, and finish() drops the current screen so back does not
                // return to it.
                dataSource.close(getActivity());
                Intent i = new Intent(getActivity(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(i);
                getActivity().finish();
                break;

            case R.id.txtLogout:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("logout_tapped", null);
                // The first-login flag is cleared before the session is logged out. Then the
                // database is closed and the activity finished, without starting another screen
                // here.
                session.setFirstLogin(false);
                session.logoutUser();
                dataSource.close(getActivity());
                getActivity().finish();
                break;

            case R.id.txtPrivacy:
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                firebaseAnalytics.logEvent("privacy_tapped", null);
                // Opens the terms page in whatever app handles ACTION_VIEW for that address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/debt-planner-terms-&-conditions.html")));
                break;
        }
    }


    /**
     * edit profile
     *
     *
     */

    public void editProfileDialog() {
        // Logs the popup event, then builds a plain Dialog from the edit_profile layout.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.logEvent("edit_profile_popup", null);
        /*custom dialog*/
        final Dialog dialog = new Dialog(getActivity());
        // Not cancelable, so back and outside taps do nothing; only Close or a valid Save
        // dismisses it.
        dialog.setCancelable(false);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.edit_profile, null);

        dialog.setContentView(dialogView);

        // Kept in fields rather than locals so saveUserDetails can read the entered text.
        etName = dialogView.findViewById(R.id.input_name);
        etMobile = dialogView.findViewById(R.id.input_mobile);
        // Prefilled from the session, so an unchanged save resends the stored values.
        etName.setText(session.getName());
        etMobile.setText(session.getPhone());

        Button btnSave = dialogView.findViewById(R.id.buttonSave);
        Button btnClose = dialogView.findViewById(R.id.bClose);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for empty text, so whitespace passes. Name is checked
                // first, so if both are empty only the name toast shows, and the dialog stays
                // open.
                if(etName.getText().toString().matches("")) {
                    Toast.makeText(getActivity(), "You did not enter your name", Toast.LENGTH_SHORT).show();
                }else if(etMobile.getText().toString().matches("")) {
                    Toast.makeText(getActivity(), "You did not enter your mobile number", Toast.LENGTH_SHORT).show();
                }else {
                    // The values are read before dismissal, and the dialog closes at once without
                    // waiting for the server reply.
                    saveUserDetails();
                    dialog.dismiss();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * update profile
     *
     *
     */

    public void saveUserDetails() {

       // Captured as finals so both callbacks see the submitted values even if the fields change
       // meanwhile.
       final String sendName = etName.getText().toString();
       final String sendMobile = etMobile.getText().toString();

        // kept for the reply, which may come after the fragment has left its activity
        final Context context = getActivity();
        // Stays up until one of the two listeners hides it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Please wait...");
        pDialog.show();

        // A queue is created for this call, and the request is added to it at the end of the
        // method.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());

        // Request parameters
        JSONObject postValues = new JSONObject();
        // Body fields are _id and token from the session, plus the entered name and phone.
        try {
            postValues.put("_id", session.getUserId());
            postValues.put("token", session.getUserToken());
            postValues.put("name", sendName);
            postValues.put("phone", sendMobile);

        }catch(JSONException je) {

        }

        //POST Request Params
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://debtplanner.company.example/user/update", postValues, new Response.Listener<JSONObject>() {
        // Volley delivers this on the main thread, so the toasts and label updates below may touch
        // views directly.
        @Override
        public void onResponse(JSONObject response) {
            Log.d("RESPONSE_1", response.toString());
            Log.d("My App", response.toString());
            try {
                // The reply must carry a boolean "success" and a string "message". If either is
                // missing, getBoolean or getString throws JSONException, which is caught, so no
                // toast appears and the session is left as it was.
                Boolean status = response.getBoolean("success");
                String msg = response.getString("message");

                // Only a successful reply updates the session and the labels. A failure appends ",
                // Try again." to the server message; for example, "Invalid token" becomes "Invalid
                // token, Try again.".
                if (status) {
                    Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                    session.setName(sendName);
                    session.setPhone(sendMobile);
                    tvName.setText(sendName);
                    tvPhone.setText(sendMobile);

                } else {
                    Toast.makeText(context,msg+", Try again.",Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after either branch and after a JSON failure, so the progress dialog is
            // always hidden once a reply arrives.
            pDialog.hide();
        }
        }, new Response.ErrorListener() {

        // Runs for network or HTTP errors; the session and labels stay unchanged.
        @Override
        public void onErrorResponse(VolleyError error) {
           //display the error on the screen
            Log.d("RESPONSE_2", "That didn't work!");
            Toast.makeText(context,"Check your network and Try again !",Toast.LENGTH_LONG).show();
            pDialog.hide();
        }
        });

        // Adding the request starts it asynchronously, so the method returns before any reply.
        requestQueue.add(jsObjRequest);
    }


    /**
     * Static and dependent only on the given context. It sends the app name as subject and, as
     * text, the store details address with the package name and a line separator, through a
     * chooser titled "Share via".
     */
    public static void share(Context context){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName()
                + System.getProperty("line.separator"));
        context.startActivity(Intent.createChooser(share, "Share via"));
    }

}
