package com.miderio.debtplanner;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miderio.debtplanner.model.DashboardItem;
import com.miderio.debtplanner.utilities.CurrencyHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Shows the dashboard as one list of mixed rows: ledger, debt, a title, then upcoming payment
 * notifications.
 */
public class DashboardAdapter extends ArrayAdapter<DashboardItem> {
    private final List<DashboardItem> list;
    private final LayoutInflater mInflater;

    static class ViewHolder {
        public TextView tv1;
        public TextView tv2;
        public TextView tv3;
        public TextView tv4;
        public ProgressBar pb;
        public ImageView bellImage;
    }

    public DashboardAdapter(Context context, List<DashboardItem> list) {
        super(context, 0, list);
        this.list = list;
        mInflater = ((Activity)context).getLayoutInflater();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getViewTypeCount() {
        // This must cover every value getItemViewType returns (0 to 3) so a recycled row always
        // has the layout its type expects.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        DashboardItem item = getItem(position);
        // Any unknown type, including "none", falls through to the notification layout.
        switch (item.type) {
            case "ledger":
                return 0;
            case "debt":
                return 1;
            case "title":
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Rebuilds the display date for an item. The month always comes from today's date, not the
     * item's, and is formatted in the locale taken from the currency preference. For example, day
     * "12" in March with an English locale gives "Mar 12".
     */
    public void setNewDay(int position, String dayString) {
        //get the current date
        Calendar now = Calendar.getInstance();

        //set the date formatter to display the month as a string
        SimpleDateFormat sdf = new SimpleDateFormat("MMM", CurrencyHelper.getLocaleFromCurrencyCodeUsingPrefs(getContext()));

        //get the month string
        String monthString = sdf.format(now.getTime());

        //get the DashboardItem object in this position
        DashboardItem item = getItem(position);
        //set the digitDay string to the one just passed
        item.digitDay = dayString;
        //update the prettyDay with the correct month and passed in dayString
        item.prettyDay = monthString +" "+ dayString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Get the current object's data
        DashboardItem item;
        ViewHolder viewHolder;

        //if a row in the list is not being recycled
        if (convertView == null) {
            viewHolder = new ViewHolder();

            //check the layout type and use the correct layout
            switch (getItemViewType(position)) {
                case 0: //ledger
                    convertView = mInflater.inflate(R.layout.row_dashboard_banking, parent, false);
                    viewHolder.tv1 = convertView.findViewById(R.id.tvTitle);
                    viewHolder.tv2 = convertView.findViewById(R.id.tvStatus);
                    viewHolder.tv3 = convertView.findViewById(R.id.tvBalance);

                    convertView.setTag(viewHolder);
                    break;
                case 1: //debt
                    convertView = mInflater.inflate(R.layout.row_dashboard_debts, parent, false);
                    viewHolder.tv1 = convertView.findViewById(R.id.tvTitle);
                    viewHolder.tv2 = convertView.findViewById(R.id.tvStatus);
                    viewHolder.tv3 = convertView.findViewById(R.id.tvBalance);
                    viewHolder.tv4 = convertView.findViewById(R.id.tvBalanceLabel);
                    viewHolder.pb = convertView.findViewById(R.id.progressBarLimit);

                    convertView.setTag(viewHolder);
                    break;
                case 2: //title
                    convertView = mInflater.inflate(R.layout.row_dashboard_title, parent, false);
                    viewHolder.tv1 = convertView.findViewById(R.id.tvTitle);
                    viewHolder.bellImage = convertView.findViewById(R.id.imgBell);

                    // The title row is disabled so it cannot be tapped like a list item.
                    convertView.setOnClickListener(null);
                    convertView.setEnabled(false);

                    convertView.setTag(viewHolder);
                    break;
                default: //otherwise, default
                    convertView = mInflater.inflate(R.layout.row_dashboard_notification, parent, false);
                    viewHolder.tv1 = convertView.findViewById(R.id.tvTitle);
                    viewHolder.tv2 = convertView.findViewById(R.id.tvName);
                    viewHolder.tv3 = convertView.findViewById(R.id.tvDay);

                    convertView.setTag(viewHolder);
                    break;
            }
        //else if a row in the list is being recycled we can access its tag to get its views
        } else {
            // The view type guarantees a recycled row was inflated by the same case above, so its
            // tag holds the matching views.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        item = getItem(position);

        //Do per-type data set up
        //if the item is a debt or banking row
        if (position < 2) {
            //check to see if we need to display money data
            if (!item.balance.equals("")) {
                //display the balance
                viewHolder.tv3.setVisibility(View.VISIBLE);
                viewHolder.tv3.setText(item.balance);

                //if this is the debt row, display the remaining debt data
                if (position == 1) {
                    viewHolder.pb.setVisibility(View.VISIBLE);
                    // The values are floored to whole units, so 1234.99 becomes 1234.
                    viewHolder.pb.setMax((int) Math.floor(item.totalLimit));
                    viewHolder.pb.setProgress((int) Math.floor(item.currentDebt));
                }
            } else {
                //display debt-free stuff!
                if (position == 1) {
                    viewHolder.pb.setVisibility(View.GONE);
                    viewHolder.tv2.setVisibility(View.GONE);
                    // An empty balance means no debt, so the balance label is reused for the
                    // debt-free message.
                    viewHolder.tv4.setText(getContext().getString(R.string.dashboard_no_debt));
                }
            }

            //check to see if we need to display a status string
            if (!item.status.equals("")) {
                //display the status string
                viewHolder.tv2.setVisibility(View.VISIBLE);
                viewHolder.tv2.setText(item.status);
            }
            //else if the row is not empty
        } else if (!item.type.equals("none")) {
            //if the row is a title
            if (item.type.equals("title")) {
                //if the list holds no upcoming payments
                if (list.size() == 3) {
                    //change the text to say that there are none
                    viewHolder.tv1.setText(getContext().getString(R.string.no_upcoming_payments));
                } else {
                    //don't display the bell icon
                    viewHolder.bellImage.setVisibility(View.GONE);
                }
            } else {
                viewHolder.tv1.setText(item.debtName);
                // debtPayment is held as a string and parsed here. Double.valueOf throws on text
                // that is not numeric.
                viewHolder.tv2.setText(DebtPlanner.getCurrencyFormat(getContext(), Double.valueOf(item.debtPayment)));
                viewHolder.tv3.setText(item.prettyDay);
            }
        }

        return convertView;
    }

}
