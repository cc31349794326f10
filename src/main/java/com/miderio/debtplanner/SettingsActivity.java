package com.miderio.debtplanner;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.miderio.debtplanner.interfaces.OnSetToolbarTitle;

public class SettingsActivity extends AppCompatActivity implements OnSetToolbarTitle {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout must contain the R.id.main_frag container that the settings fragment
        // replaces below.
        setContentView(R.layout.fragment_layout_no_drawer);

        //this sets up the action bar
        setupActionBar();

        //this creates fragment manager instance
        FragmentManager fm = getSupportFragmentManager();

        //this creates the settings fragment
        SettingsFragment settingsFragment = new SettingsFragment();

        //this places the settings fragment into the main frame
        fm.beginTransaction().replace(R.id.main_frag, settingsFragment, "settings_frag").commit();
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();
        // The theme must provide an action bar, since getSupportActionBar returns null without
        // one.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.nav_settings));
    }

    @Override
    public void setTitle(String title, int color) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //This allows the back button on the action bar to close this screen
        int id = item.getItemId();
        // The action bar's up arrow arrives as android.R.id.home. Finishing returns to the screen
        // underneath instead of starting a new parent.
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
