/*
 * Lists pill reminders in a RecyclerView. Each row shows the reminder's name, a colour icon chosen
 * from the prescription colour tag, its time as HH:mm and a state icon. Tapping a row stores the
 * prescription id and a calendar flag in FragmentStateManager's shared extras. It then asks the
 * OnPillNavigationEvent listener to navigate, with one code for reminders still ahead and another
 * for those already due.
 */
package es.zenravia.daga.adapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.ViewBinderHelper;

import es.zenravia.daga.R;
import es.zenravia.daga.service.FragmentStateManager;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.models.EventBusEvents.OnPillNavigationEvent;
import es.zenravia.daga.utils.models.Prescription;
import es.zenravia.daga.utils.models.Reminder;

import java.util.List;

import org.joda.time.DateTime;

public class PillRecordsAdapter extends RecyclerView.Adapter<PillRecordsAdapter.ViewHolder> {
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private List<Reminder> mDataset;
    /**
     * This listener receives the navigation code chosen in onBindViewHolder when a row is tapped.
     */
    OnPillNavigationEvent mPillNavigation;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View v;
        public TextView reminderName;
        public TextView pillTime;
        public ImageView pillColor;
        private ImageView pillState;

        public ViewHolder(View v) {
            super(v);
            this.v = v;
            this.reminderName = v.findViewById(R.id.pill_record_title);
            this.pillTime = v.findViewById(R.id.pill_time);
            this.pillColor = v.findViewById(R.id.pill_color);
            this.pillState = v.findViewById(R.id.pill_state);
        }
    }

    /**
     * The adapter keeps the caller's list itself, not a copy, and reads it on every bind.
     */
    public PillRecordsAdapter(List<Reminder> myDataset, OnPillNavigationEvent pillNavigation) {
        mDataset = myDataset;
        mPillNavigation = pillNavigation;
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public PillRecordsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_record_pill_calendar, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PillRecordsAdapter.ViewHolder holder, int position) {
        Typeface myriadRegular = FontCache.get("fonts/MyriadPro-Regular.otf", holder.pillState.getContext());
        final Reminder reminder = mDataset.get(position);

        // Colour tags are compared with ==, and INDIGO uses the purple drawable. A tag matching
        // none of the five leaves the image view as it was.
        if (reminder.getColour() == Prescription.Color.BLUE.getTag()) {
            holder.pillColor.setImageResource(R.drawable.ic_blue);
        } else if (reminder.getColour() == Prescription.Color.RED.getTag()) {
            holder.pillColor.setImageResource(R.drawable.ic_red);
        } else if (reminder.getColour() == Prescription.Color.GREEN.getTag()) {
            holder.pillColor.setImageResource(R.drawable.ic_green);
        } else if (reminder.getColour() == Prescription.Color.YELLOW.getTag()) {
            holder.pillColor.setImageResource(R.drawable.ic_yellow);
        } else if (reminder.getColour() == Prescription.Color.INDIGO.getTag()) {
            holder.pillColor.setImageResource(R.drawable.ic_purple);
        }
        holder.reminderName.setText(reminder.getName());
        holder.reminderName.setTypeface(myriadRegular);
        holder.pillTime.setTypeface(myriadRegular);
        // Joda formats in the default time zone, so a reminder at 18:00 local time shows "18:00".
        holder.pillTime.setText(new DateTime(reminder.getDatereminder()).toString("HH:mm"));
        // Only states 0, 1 and 2 set the icon. Any other value hides it.
        switch (reminder.getState()) {
            case 0:
                holder.pillState.setImageResource(R.drawable.ic_check_nopad);
                holder.pillState.setVisibility(View.VISIBLE);
                break;

            case 1:
                holder.pillState.setImageResource(R.drawable.ic_cross_nopad);
                holder.pillState.setVisibility(View.VISIBLE);
                break;

            case 2:
                holder.pillState.setImageResource(R.drawable.ic_info);
                holder.pillState.setVisibility(View.VISIBLE);
                break;

            default:
                holder.pillState.setImageDrawable(null);
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                holder.pillState.setVisibility(View.INVISIBLE);
                break;
        }

        // The future/past choice is made when the row is bound, not when it is tapped. A row bound
        // at 17:30 for an 18:00 reminder still sends 4 when tapped at 18:10, until it is bound
        // again.
        DateTime reminderDate = new DateTime(reminder.getDatereminder());
        DateTime nowDate = new DateTime();
        if (nowDate.isBefore(reminderDate)) {
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras are fetched, extended and written back before navigating, so the
                    // next screen can read prescriptionId and cameFromCalendar from
                    // FragmentStateManager.
                    Bundle extras = FragmentStateManager.getExtras();
                    extras.putInt("prescriptionId", reminder.getIdPrescripion());
                    extras.putBoolean("cameFromCalendar", true);
                    FragmentStateManager.setExtras(extras);
                    // Code 4 is sent when the reminder time is still in the future.
                    mPillNavigation.OnPillNavigation(4);
                }
            });
        } else {
            // A reminder time that is now or past (not after now) gives code 3, with the same
            // extras as the future branch.
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle extras = FragmentStateManager.getExtras();
                    extras.putInt("prescriptionId", reminder.getIdPrescripion());
                    extras.putBoolean("cameFromCalendar", true);
                    FragmentStateManager.setExtras(extras);
                    mPillNavigation.OnPillNavigation(3);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Nothing in this adapter changes the list, so any change to it must be followed by a
        // notify call from its owner.
        return mDataset.size();
    }
}
