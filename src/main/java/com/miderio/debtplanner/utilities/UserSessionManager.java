package com.miderio.debtplanner.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.miderio.debtplanner.LoginActivity;

/**
 * Holds login state and user details in the "Session" preferences file. Every setter commits
 * synchronously, so the value is on disk when it returns.
 */
public class UserSessionManager {

    // Shared Preferences reference
    SharedPreferences preferences;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared preferences mode
    private static final int PRIVATE_MODE = 0;

    // Sharedpref file name
    private static final String PREFER_NAME = "Session";



    public UserSessionManager(Context context) {
        this._context = context;
        preferences = this._context.getSharedPreferences(PREFER_NAME, PRIVATE_MODE);
        editor = preferences.edit();
    }


    /**
     * Set isLogin - boolean true/false
     *
     * @param isLogin
     */
    public void setIsLogin(boolean isLogin) {
        editor.putBoolean("is_login", isLogin);
        //Commit the edits!
        editor.commit();
    }

    /**
     * Get isLogin - boolean true/false
     */
    public boolean isLogin() {
        return preferences.getBoolean("is_login", false);
    }

    /**
     * Set isFirstLogin - boolean true/false
     *
     * @param firstLogin
     */
    public void setFirstLogin(boolean firstLogin) {
        editor.putBoolean("is_first_login", firstLogin);
        //Commit the edits!
        editor.commit();
    }

    /**
     * Get isFirstLogin - boolean true/false
     */
    public boolean isFirstLogin() {
        // A missing key reads as not a first login.
        return preferences.getBoolean("is_first_login", false);
    }

    /**
     * Set Email
     *
     * @param email
     */
    public void setEmail(String email) {
        editor.putString("user_email", email);
        //Commit the edits!
        editor.commit();
    }

    public String getEmail() {
        // The string getters return an empty string, not null, when the key is absent, as after
        // logoutUser.
        return preferences.getString("user_email", "");
    }

    /**
     * Set Name
     *
     * @param name
     */
    public void setName(String name) {
        editor.putString("user_name", name);
        //Commit the edits!
        editor.commit();
    }

    public String getName() {
        return preferences.getString("user_name", "");
    }

    /**
     * Set Phone
     *
     * @param phone
     */
    public void setPhone(String phone) {
        editor.putString("user_phone", phone);
        //Commit the edits!
        editor.commit();
    }

    public String getPhone() {
        return preferences.getString("user_phone", "");
    }

    /**
     * Set User Id
     *
     * @param user_id
     */
    public void setUserId(String user_id) {
        editor.putString("user_id", user_id);
        //Commit the edits!
        editor.commit();
    }

    public String getUserId() {
        return preferences.getString("user_id", "");
    }


    public void setUserToken(String user_token) {
        editor.putString("user_token", user_token);
        //Commit the edits!
        editor.commit();
    }

    public String getUserToken() {
        return preferences.getString("user_token", "");
    }


    /**
     * Clears every key in this file, including token, user id and walkthrough id. The first-launch
     * flag in PrefManager survives.
     */
    public void logoutUser() {
        // Clear all stored values
        editor.clear();
        editor.commit();

        // After logout redirect user to Login Activity
        Intent i = new Intent(_context, LoginActivity.class);

        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }



    public Integer getWalkthroughId(){
        // Returns 0 when never set or after logout.
        return preferences.getInt("TUT_ID",0);
    }

    public void setWalkthroughId(Integer walkthroughId){
        // walkthroughId is unboxed, so null throws NullPointerException.
        editor.putInt("TUT_ID",walkthroughId);
        //Commit the edits!
        editor.commit();
    }
}
