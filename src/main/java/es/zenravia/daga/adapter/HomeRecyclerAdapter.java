/*
 * Shows home feed items in a RecyclerView, one card per item, with a device title and icon, HTML
 * content, optional advice text and a formatted date. The adapter keeps the list passed to its
 * constructor and reads it on every bind. addToList changes that same list, re-sorts it newest
 * first and redraws everything. Tapping a card hands the item's device to MainActivity when the
 * adapter's context is one.
 */
package es.zenravia.daga.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.zenravia.daga.R;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.HomeRecyclerItem;
import es.zenravia.daga.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HomeRecyclerAdapter extends RecyclerView.Adapter<HomeRecyclerAdapter.ViewHolder> {
    /**
     * This is the caller's list object, not a copy, so items added through addToList and the new
     * order are visible to the caller too.
     */
    private List<HomeRecyclerItem> mDataset;
    private Context mContext;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLayout;
        ImageView mDeviceIcon;
        TextView mTitleTextView;
        TextView mContentTextView;
        TextView mAdviceTextView;
        TextView mDateTextView;


        public ViewHolder(View v) {
            super(v);
            mainLayout = (LinearLayout) v.findViewById(R.id.homerecycler_main_layout);
            mDeviceIcon = (ImageView) v.findViewById(R.id.homerecycler_device_icon);
            mTitleTextView = (TextView) v.findViewById(R.id.homerecycler_title);
            mContentTextView = (TextView) v.findViewById(R.id.homerecycler_content);
            mAdviceTextView = (TextView) v.findViewById(R.id.homerecycler_advice);
            mDateTextView = (TextView) v.findViewById(R.id.homerecycler_date);
        }
    }

    public HomeRecyclerAdapter(List<HomeRecyclerItem> data, Context context) {
        mDataset = data;
        mContext = context;
    }

    @Override
    public HomeRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_recycler, parent, false);
        ViewHolder holder = new ViewHolder(v);
        // The colour is applied once per holder, when it is created. onBindViewHolder never resets
        // it, so it lasts for the holder's whole life.
        if (Utils.isDkvUser()) {
            holder.mTitleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.dkv_green));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(HomeRecyclerAdapter.ViewHolder holder, int position) {
        final HomeRecyclerItem item = mDataset.get(position);
        String label = Utils.getDeviceNameForDataType(item.getDataType(), mContext);
        holder.mTitleTextView.setText(label);
        Drawable drawable = Utils.getDeviceIconForDataType(item.getDataType(), mContext);
        holder.mDeviceIcon.setImageDrawable(drawable);
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any other context type the tap does nothing.
                if (mContext instanceof MainActivity) {
                    ((MainActivity) mContext).setScreenForSelectedDevice(Utils.getDeviceForDataType(item.getDataType()));
                }
            }
        });
        // From API 24 (N) fromHtml takes a mode flag; earlier versions only offer the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.mContentTextView.setText(Html.fromHtml(item.getContent(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.mContentTextView.setText(Html.fromHtml(item.getContent()));
        }
        // Visibility is set in both branches because holders are reused. An item with null or
        // empty advice must hide a view that an earlier item made visible, and GONE also removes
        // its space.
        if (item.getAdvice() != null && !item.getAdvice().isEmpty()) {
            holder.mAdviceTextView.setText(item.getAdvice());
            holder.mAdviceTextView.setVisibility(View.VISIBLE);
        } else {
            holder.mAdviceTextView.setVisibility(View.GONE);
        }
        holder.mDateTextView.setText(AppConstants.formatter.format(item.getDate()));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The comparator puts larger dates first, so dates 100, 300, 200 end as 300, 200, 100. An item
     * with a null date makes the sort throw when it is compared. Since the new item's position is
     * not tracked, every row is redrawn.
     */
    public void addToList(HomeRecyclerItem item) {
        mDataset.add(item);
        Collections.sort(mDataset, new Comparator<HomeRecyclerItem>() {
            @Override
            public int compare(HomeRecyclerItem o1, HomeRecyclerItem o2) {
                Long date1 = o1.getDate();
                Long date2 = o2.getDate();
                return date2.compareTo(date1);
            }
        });
        this.notifyDataSetChanged();
    }

}
