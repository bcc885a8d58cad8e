package es.zenravia.daga.fragments.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import es.zenravia.daga.fragments.devices.FragmentPillNewReminder;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements a time picker dialog
 */

public class TimePickerFragment extends DialogFragment{

    private FragmentPillNewReminder reminder;
    private TimePickerDialog.OnTimeSetListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        //Get current time
        Bundle args = getArguments();

        final java.util.Calendar c = java.util.Calendar.getInstance();
        // HOUR_OF_DAY gives 0-23, the range TimePickerDialog takes whether or not it shows 24-hour
        // time.
        int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
        int minute = c.get(java.util.Calendar.MINUTE);

        Long initialDate =(args!=null)?args.getLong("initialDate", 0):0;

        // 0 means no initial time, so the current time read above is kept. Any other value is a
        // millisecond instant whose local hour and minute preset the dialog.
        if(initialDate!=0){
            Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(new Date(initialDate));
            hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
            minute = calendar.get(java.util.Calendar.MINUTE);
        }
        //Get listener
        try{
            // reminder is set through getInstance, or looked up again after the fragment is
            // recreated. The catch only runs for a non-null reminder, so reminder.toString() there
            // has an object to call.
            if (reminder == null) {
                reminder = findReminder(this);
            }
            mListener = (TimePickerDialog.OnTimeSetListener) reminder;
        }catch (ClassCastException e){
            throw new ClassCastException(reminder.toString()
                    + " must implement OnTimeSetListener");
        }
        //Get system preferences for 24h format
        boolean is24h = DateFormat.is24HourFormat(getActivity());

        //Init dialog
        return new TimePickerDialog(getActivity(), mListener, hour, minute, is24h);
    }


    public TimePickerFragment getInstance(FragmentPillNewReminder reminder) {
        this.reminder = reminder;
        return this;
    }

    /**
     * The screen that shows a recreated picker dialog, which its getInstance reminder no longer
     * points at. Used by both pickers.
     */
    static FragmentPillNewReminder findReminder(DialogFragment dialog) {
        if (dialog.getTargetFragment() instanceof FragmentPillNewReminder) {
            return (FragmentPillNewReminder) dialog.getTargetFragment();
        }
        if (dialog.getParentFragment() instanceof FragmentPillNewReminder) {
            return (FragmentPillNewReminder) dialog.getParentFragment();
        }
        if (dialog.getFragmentManager() != null) {
            for (Fragment f : dialog.getFragmentManager().getFragments()) {
                if (f instanceof FragmentPillNewReminder) {
                    return (FragmentPillNewReminder) f;
                }
            }
        }
        return null;
    }
}
