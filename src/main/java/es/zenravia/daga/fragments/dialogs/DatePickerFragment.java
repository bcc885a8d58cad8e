package es.zenravia.daga.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import es.zenravia.daga.fragments.devices.FragmentPillNewReminder;

import org.joda.time.DateTime;

/**
 * Implements a date picker dialog
 */

public class DatePickerFragment extends DialogFragment{

    private FragmentPillNewReminder reminder;
    private DatePickerDialog.OnDateSetListener mListener;

    int year = 0, month = 0, day = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        //Get initial date
        Bundle args = getArguments();
        // A missing bundle or key gives 0, the epoch instant, so the dialog then opens on that
        // date rather than on today.
        Long initialDate = (args!=null)?args.getLong("initialDate", 0):0;

        DateTime date = new DateTime(initialDate);

        year = date.getYear();
        month = date.getMonthOfYear()-1; //DatePickerDialog months are zero-based
        day = date.getDayOfMonth();

        //Init listener
        try{
            // reminder is set through getInstance, or looked up again after the dialog is
            // recreated. The catch only runs for a non-null one.
            if (reminder == null) {
                reminder = TimePickerFragment.findReminder(this);
            }
            mListener = (DatePickerDialog.OnDateSetListener) reminder;
        }catch (ClassCastException e){
            throw new ClassCastException(reminder.toString()
                    + " must implement OnDateSetListener");
        }

        return new DatePickerDialog(getActivity(), mListener, year, month, day);
    }

    /**
     * Returns this same instance, so the call can be chained.
     */
    public DatePickerFragment getInstance(FragmentPillNewReminder reminder) {
        this.reminder = reminder;
        return this;
    }
}
