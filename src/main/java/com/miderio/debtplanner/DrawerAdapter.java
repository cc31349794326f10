/*
 * Builds the rows of a navigation drawer list from a list of label strings: position 0 is a
 * disabled header, position 2 is a switch row that turns snowball mode on or off, and every other
 * row shows an icon chosen by its position next to its label. getItemViewType maps each position
 * to a layout type, and getView inflates the matching layout once per new row and keeps its child
 * views in a ViewHolder stored as the row's tag. The switch reads and writes its state through
 * DebtPlanner, and when it is turned on it shows an explanatory dialog until that dialog's confirm
 * button has been pressed once.
 */
package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

/**
 * Adapter over the drawer labels; the row layout for each item is chosen by position, not by the
 * item's text.
 */
public class DrawerAdapter extends ArrayAdapter<String> {

    /**
     * Must be an Activity, because getView casts it to one to get a layout inflater; any other
     * Context throws ClassCastException there.
     */
    private final Context context;
    private List<String> list;

    DrawerAdapter(Context context, List<String> list) {
        super(context, 0, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // Counts the same list handed to the superclass, so getItem(position) is valid for every
        // position counted here.
        return list.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Activity activity = (Activity) context;
        final ViewHolder holder;
        LayoutInflater inflater = activity.getLayoutInflater();
        final String item = getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            // For example, position 2 yields type 1 (switch row) and position 5 yields type 3
            // (icon row).
            int type = getItemViewType(position);

            switch (type) {
                //header at position 0
                case 0:
                    convertView = inflater.inflate(R.layout.row_nav_layout_header, parent, false);
                    holder.typesLabel = convertView.findViewById(R.id.tvTypes);
                    // The header row is marked disabled and left with no click listener.
                    convertView.setEnabled(false);
                    convertView.setOnClickListener(null);
                    convertView.setTag(holder);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.row_nav_snowball, parent, false);
                    convertView.setEnabled(false);
                    convertView.setOnClickListener(null);
                    // The switch row's icon is fixed here, so it does not depend on the
                    // position-based icon choice below.
                    holder.navIcon = convertView.findViewById(R.id.navIcon);
                    holder.navIcon.setImageResource(R.drawable.ic_nav_snowball);
                    holder.snowballSwitch = convertView.findViewById(R.id.swSnowball);
                    convertView.setTag(holder);
                    break;
                case 3:
                    convertView = inflater.inflate(R.layout.row_nav_layout_other, parent, false);
                    holder.typesLabel = convertView.findViewById(R.id.tvTypes);
                    holder.navIcon = convertView.findViewById(R.id.navIcon);
                    // Icons are picked only while a row is being inflated; positions 10 and above
                    // get no icon from this chain.
                    if (position == 1) holder.navIcon.setImageResource(R.drawable.ic_nav_dashboard);
                    else if (position == 3) holder.navIcon.setImageResource(R.drawable.ic_nav_settings);
                    else if (position == 4) holder.navIcon.setImageResource(R.drawable.ic_nav_about);
                    else if (position == 5) holder.navIcon.setImageResource(R.drawable.ic_nav_help);
                    else if (position == 6) holder.navIcon.setImageResource(R.drawable.ic_share_new);
                    else if (position == 7) holder.navIcon.setImageResource(R.drawable.ic_nav_upgrade);
                    else if (position == 8) holder.navIcon.setImageResource(R.drawable.other_apps);
                    else if (position == 9) holder.navIcon.setImageResource(R.mipmap.ic_launcher);
                    convertView.setTag(holder);
                    break;
                default:
                    break;
            }

        } else {
            // A recycled row comes from the same view type, so its tag holds a ViewHolder with the
            // fields that type needs.
            holder = (ViewHolder) convertView.getTag();
        }

        // Position 2 is the only position mapped to the switch layout; every other type filled
        // typesLabel, so the else branch can set the label.
        if (position == 2) {
            // The stored state is applied before the new listener is attached below, so restoring
            // it does not run that listener's dialog and save logic.
            if (DebtPlanner.getSnowballState(context)) holder.snowballSwitch.setChecked(true);
            else holder.snowballSwitch.setChecked(false);
            holder.snowballSwitch.setText(item);
            holder.snowballSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (holder.snowballSwitch.isChecked()) {
                        SharedPreferences sp = getContext().getSharedPreferences("SNOWBALL_PREFERENCE", Context.MODE_PRIVATE);
                        // The flag defaults to true when it has never been written, so the dialog
                        // appears on the first switch-on after install.
                        boolean isBeingUsedFirstSnowTime = sp.getBoolean("sbv1", true);
                        //shown only on first use (an informative dialog)
                        if (isBeingUsedFirstSnowTime) {
                            MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
                            alertDialog.setTitle("About Snowball (beta)");
                            alertDialog.setMessage("The concept of debt snowball will maintain the minimum payment of the debt until it is the next-in-line to be paid off.  Notice how each payment will become smaller as the months go by--except for the top payment which will increase.\n\nNote: Any payment marked as \"fixed\" will be ignored.  Also, it is up to the user to set the minimum payments appropriately.\n\nNot all debts will benefit from the snowball strategy.  More info can be found in the help section.");
                            alertDialog.setPositiveButton(context.getString(R.string.message_button_got_it), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sp = context.getSharedPreferences("SNOWBALL_PREFERENCE", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    // The flag is cleared only from the confirm button; dismissing
                                    // the dialog any other way leaves it set, and the dialog shows
                                    // again next time.
                                    editor.putBoolean("sbv1", false).apply();
                                }
                            });
                            alertDialog.show();
                        }

                        // The state is saved whether or not the dialog was shown.
                        DebtPlanner.setSnowballState(context, true);
                    } else {
                        DebtPlanner.setSnowballState(context, false);
                    }
                }
            });
        } else {
            holder.typesLabel.setText(item);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps position 0 to 0, 2 to 1 and all others to 3; types 2 and 4 are never returned.
        if (position == 0) return 0;
        else if (position == 1) return 3;//dashboard row
        else if (position == 2) return 1;//snowball switch row
        else return 3;
    }

    @Override
    public int getViewTypeCount() {
        // Returned types must lie below this count for the list to recycle rows; 5 covers the
        // highest type used, 3.
        return 5;
    }

    /**
     * Caches a row's child views; the header fills only typesLabel, the switch row navIcon and
     * snowballSwitch, and the other rows typesLabel and navIcon.
     */
    static class ViewHolder {
        TextView typesLabel;
        ImageView navIcon;
        Switch snowballSwitch;
    }
}
