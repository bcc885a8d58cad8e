/*
 * Drives one screen for creating, editing or viewing a pill-reminder prescription, with the mode
 * taken from the "info" and "edit" arguments in onCreateView. initComoponents wires the widgets;
 * in info and edit modes it shows a progress dialog and starts a lookup whose result arrives as a
 * PrescriptionInfoRecievedEvent on EventBus, which is registered only between onStart and onStop.
 * User edits build up in tempPrescription and myContacts, and edit state is recorded both in the
 * shared FragmentStateManager extras ("modified") and in modified_fields. Save sends a new or edit
 * request through ApiManager when online, or hands the prescription to PillTakerManager when
 * offline. Created, edited and timeout events then finish the flow with a result dialog and
 * OnPillNavigation(2).
 */
package es.zenravia.daga.fragments.devices;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.DeviceSelectionActivity;
import es.zenravia.daga.activities.MainActivity;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.fragments.dialogs.DatePickerFragment;
import es.zenravia.daga.fragments.dialogs.TimePickerFragment;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.service.ConnectionTimeoutEvent;
import es.zenravia.daga.service.FragmentStateManager;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.ApiPetitions.EditPrescriptionPetition;
import es.zenravia.daga.utils.models.ApiPetitions.NewPrescriptionPetition;
import es.zenravia.daga.utils.models.ApiPetitions.RemindersInfoPetition;
import es.zenravia.daga.utils.models.EventBusEvents.OnPillNavigationEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionCreateTimeoutEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionCreatedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionEditTimeoutEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionEditedEvent;
import es.zenravia.daga.utils.models.EventBusEvents.PrescriptionInfoRecievedEvent;
import es.zenravia.daga.utils.models.Prescription;
import es.zenravia.daga.utils.models.Services.PillTakerManager;
import es.zenravia.daga.utils.models.db.DBContact;
import es.zenravia.daga.utils.models.db.DBPrescription;
import es.zenravia.daga.utils.models.db.DBPrescription_Table;
import es.zenravia.daga.utils.models.db.DBReminder;
import es.zenravia.daga.utils.models.db.DBReminder_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

/**
 * Acts as the listener for both picker kinds. The TimePickerFragment and DatePickerFragment
 * instances built with getInstance(this) report back through onTimeSet and onDateSet. One
 * onDateSet serves both the start and end pickers, so startDateDialog records which of the two was
 * opened.
 */
public class FragmentPillNewReminder extends BaseFragment implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener{

    private static final String TAG = FragmentPillNewReminder.class.getSimpleName();

    /**
     * Host activity cast to the navigation interface in onCreateView. Every exit from this screen
     * in this class calls OnPillNavigation(2): leaving info mode, confirming loss of unsaved data,
     * and pressing OK on a result dialog whose code is zero or positive.
     */
    private OnPillNavigationEvent mPillNavigation;
    /**
     * Working copy of the prescription being edited, with dates held as epoch milliseconds. A
     * repetition of 0 means no repetition, and the end date is then pinned to 23:59 of the start
     * day. The loaded prescription replaces this object when loading finishes, and every request
     * or local save reads from it.
     */
    private Prescription tempPrescription;
    /**
     * One progress dialog shared by loading, saving and the event handlers. Save replaces it with
     * a new instance. The created, edited and timeout handlers dismiss it or show it again, so it
     * stays on screen until a result dialog's OK closes it.
     */
    private ProgressDialog progress;
    /**
     * Set in onAttach by casting the host, so attaching this fragment to any activity other than
     * MainActivity throws ClassCastException.
     */
    private MainActivity context;

    private RelativeLayout timePicker;
    private RelativeLayout addContact;
    private EditText etDescription;
    private EditText etName;
    /**
     * Kept as a field because the repetition dialog's OK handler reads the selected item. It is
     * reassigned to the new spinner each time the dialog opens.
     */
    Spinner spHours;
    /**
     * Tells the shared onDateSet whether the start date or the end date was picked. The start
     * picker's click sets it to true and the end picker's click sets it to false, in both cases
     * before the picker is shown. onDateSet sets it back to false when it finishes, and the value
     * survives recreation through onSaveInstanceState.
     */
    boolean startDateDialog = false;
    /**
     * Set to true when the repetition dialog opens with an existing interval, and to false when it
     * opens in "never" mode.
     */
    boolean mustCheckSelectedTime = false;
    /**
     * True only in edit mode. Save then takes the update path, and a ConnectionTimeoutEvent is
     * handled as an edit rather than a creation.
     */
    boolean isEditing = false;
    /**
     * Chooses between the info menu and the add menu in onCreateOptionsMenu.
     */
    boolean isInfo = false;
    boolean firstTimePicked = false;
    /**
     * Bound only in edit and create modes and left null in info mode. That is why only the edit
     * branch of the info-loaded handler calls clickColorLoad.
     */
    private ImageView btnIndigo,btnRed,btnYellow,btnGreen,btnCyan;
    private RelativeLayout dateEndPicker;
    private RelativeLayout dateStartPicker;
    private RelativeLayout dateRepetitionPicker;
    private TextView startDatePicked;
    private TextView timePicked;
    private TextView endDatePicked;
    private TextView repeatTimePicked;
    private TextView contactsLabel;

    /**
     * Bound only in info mode, where the colour is shown as an image instead of as selectable
     * buttons.
     */
    private ImageView colorpicked;
    private TextView tvAlarms;
    private TextView tvTitle;
    private TextView tvColor;
    private TextView tvHour;
    private TextView tvStart;
    private TextView tvEnd;
    private TextView tvRepeat;

    private LinearLayout contactsContainer;
    /**
     * Contacts the user has set for this prescription. Save sends them through getContactsForApi
     * or passes them to PillTakerManager. generateContacts must run after every change so that the
     * rows on screen match the list.
     */
    private List<DBContact> myContacts;

    private String pickedColorHex = "#5b5bef";


    /**
     * One slot per field, set to 1 when that field changes: 0 name, 1 description, 2 colour, 3
     * time, 4 start date, 5 end date, 6 repetition, 7 contacts. Changing the repetition radio sets
     * both slot 5 and slot 6. The array is reset to all zeros after the view is built and after
     * data is loaded.
     */
    private int[] modified_fields = {0,0,0,0,0,0,0,0};

    /**
     * These two flags choose the wording of the next success dialog. offlineHappened is set when
     * save ran without network, and timeoutHappened is set by the timeout handlers. The result
     * handlers clear whichever flag they used; offline takes priority over timeout.
     */
    private boolean timeoutHappened = false;
    private boolean offlineHappened = false;

    /**
     * Creates a new instance of this fragment using the extras
     * stored in the FragmentStateManager as arguments.
     *
     * @return A new instance of fragment FragmentPillNewReminder.
     */
    public static FragmentPillNewReminder newInstance() {
        FragmentPillNewReminder fragment = new FragmentPillNewReminder();
        Bundle args = new Bundle();
        // The arguments become whatever FragmentStateManager.getExtras returns, so the caller must
        // put "info", "edit", "prescriptionId" and "pickedDate" there before calling this method.
        // setModified later writes "modified" back into the same shared extras.
        args = FragmentStateManager.getExtras();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needed so that the framework can recreate the fragment. Such a recreated fragment keeps the
     * arguments it was saved with.
     */
    public FragmentPillNewReminder() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        // A date picker that was open when the screen was recreated still knows its date.
        if (savedInstanceState != null) {
            startDateDialog = savedInstanceState.getBoolean("startDateDialog");
        }
        // Inflate the layout for this fragment
        View view;
        // Created before initComoponents and generateContacts, so that the first rebuild has a
        // list to walk. An empty list produces the "no contacts" placeholder row.
        myContacts = new ArrayList<>();
        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_pillreminder_reminder));
        // Info takes priority: if both "info" and "edit" are true, the read-only layout is used
        // and isInfo is set. Edit mode and create mode inflate the same layout and differ only by
        // isEditing and by what initComoponents wires.
        if(getArguments().getBoolean("info",false)){
            view = inflater.inflate(R.layout.fragment_pill_info_reminder, container, false);
            isInfo = true;
        }else{
            if(getArguments().getBoolean("edit",false)){
                isEditing = true;
                isInfo = false;
                view = inflater.inflate(R.layout.fragment_pill_new_reminder, container, false);
            }else{
                isInfo = false;
                view = inflater.inflate(R.layout.fragment_pill_new_reminder, container, false);
            }
        }
        // Clears the edit state before the listeners are wired. Together with the fresh array,
        // this starts a newly shown screen as unmodified in both stores.
        setModified(false);
        modified_fields = new int[]{0,0,0,0,0,0,0,0};
        // Must exist before initComoponents, which shows this dialog right away in info and edit
        // modes while the prescription loads.
        progress = new ProgressDialog(getActivity());
        // The host activity must implement OnPillNavigationEvent; if it does not, this cast
        // throws.
        mPillNavigation = (OnPillNavigationEvent) getActivity();
        // A fresh prescription is created before initComoponents, because create mode writes the
        // default dates and repetition into it and the picker listeners read from it.
        tempPrescription = new Prescription();

        initComoponents(view);
        generateContacts(tempPrescription);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Registration lasts only while the fragment is started. Results posted while it is
        // stopped are not delivered to this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop(){
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        context = (MainActivity) activity;
        super.onAttach(activity);
    }



    /**
     * Fills the form from the loaded prescription and closes the loading dialog. A result with id
     * 0 gives only a "no data" toast. The edit branch highlights a colour button through
     * clickColorLoad, while the info branch shows the colour as an image. Both branches end by
     * clearing the modified state, because setting text on the EditTexts fires their watchers.
     */
    @Subscribe
    public void onEvent(PrescriptionInfoRecievedEvent event){
        // Closes the dialog that initComoponents showed before it started the lookup.
        progress.dismiss();
        if(getArguments().getBoolean("edit",false)) {
            Prescription getPrescription = event.getPrescription();
            // Replaces a null result with a Prescription built from zero and empty values, so the
            // id check below works on an object instead of dereferencing null.
            if(getPrescription==null){
                getPrescription = new Prescription(0,0L,0L,"","",0,0);
            }
            if(getPrescription.getIdPrescripion()!=0) {
                // The contact list now comes from the loaded prescription. Later edits, additions
                // and deletions act on this list, which save sends through getContactsForApi.
                myContacts = getPrescription.getContacts();

                etName.setText(getPrescription.getName());
                etDescription.setText(getPrescription.getDescription());
                DateTime initialDate = new DateTime(getPrescription.getInitialDate());
                DateTime endDate = new DateTime(getPrescription.getEndDate());
                // Time and dates come from the same initial instant. For example, a dose at 8:05
                // shows "08:05", and the date labels use day/month/year with zero padding.
                timePicked.setText(initialDate.toString("HH:mm"));
                startDatePicked.setText(initialDate.toString("dd/MM/yyyy"));
                endDatePicked.setText(endDate.toString("dd/MM/yyyy"));
                final int repeat_number = getPrescription.getRepetition();
                // With an interval such as 8, the label is label_each, then "8", then label_hours,
                // joined with no added spaces. The end-date label appears only when there is a
                // repetition.
                if ((repeat_number) != 0) {
                    repeatTimePicked.setText(getResources().getString(R.string.label_each)+repeat_number + getResources().getString(R.string.label_hours));
                    endDatePicked.setVisibility(View.VISIBLE);
                }else{
                    //No repetition set, the end date can't be picked
                    repeatTimePicked.setText(getResources().getString(R.string.never));
                    dateEndPicker.setEnabled(false);
                    dateEndPicker.setClickable(false);
                    endDatePicked.setVisibility(View.INVISIBLE);
                }
                // Must run before the colour chain below, because clickColorLoad writes the colour
                // tag into tempPrescription. Run after it, the tag would be written into the
                // object that is about to be replaced.
                tempPrescription = getPrescription;
                // Matches the colour tag against each Color constant in turn. A tag that matches
                // none of the five leaves every button at its layout scale.
                if(getPrescription.getColour()== Prescription.Color.BLUE.getTag()){
                    clickColorLoad(btnCyan);
                }else{
                    if(getPrescription.getColour()== Prescription.Color.RED.getTag()){
                        clickColorLoad(btnRed);
                    }else{
                        if(getPrescription.getColour()== Prescription.Color.GREEN.getTag()){
                            clickColorLoad(btnGreen);
                        }else{

                            if(getPrescription.getColour()== Prescription.Color.YELLOW.getTag()){
                                clickColorLoad(btnYellow);
                            }else{
                                if(getPrescription.getColour()== Prescription.Color.INDIGO.getTag()){
                                    clickColorLoad(btnIndigo);
                                }
                            }
                        }
                    }
                }
                // Rebuilds the contact rows from the list loaded above.
                generateContacts(getPrescription);
            }else{
                android.widget.Toast.makeText(getActivity(),getString(R.string.there_is_not_available_data), Toast.LENGTH_LONG).show();
            }
        }else{

            // The info branch loads the same fields but has no colour buttons. The colour goes
            // into the single colorpicked image instead.
            Prescription getPrescription = event.getPrescription();
            if(getPrescription==null){
                getPrescription = new Prescription(0,0L,0L,"","",0,0);
            }
            if(getPrescription.getIdPrescripion()!=0) {
                myContacts = getPrescription.getContacts();
                etName.setText(getPrescription.getName());
                etDescription.setText(getPrescription.getDescription());
                DateTime initialDate = new DateTime(getPrescription.getInitialDate());
                DateTime endDate = new DateTime(getPrescription.getEndDate());
                timePicked.setText(initialDate.toString("HH:mm"));
                startDatePicked.setText(initialDate.toString("dd/MM/yyyy"));
                endDatePicked.setText(endDate.toString("dd/MM/yyyy"));
                int repeat_number = getPrescription.getRepetition();
                // Assigned before the label is built, because the label reads the interval back
                // from tempPrescription.
                tempPrescription = getPrescription;
                if (repeat_number != 0) {
                    repeatTimePicked.setText(getResources().getString(R.string.label_each)+tempPrescription.getRepetition() + getResources().getString(R.string.label_hours));
                    endDatePicked.setVisibility(View.VISIBLE);
                }else{
                    //No repetition set, the end date can't be picked
                    repeatTimePicked.setText(getResources().getString(R.string.never));
                    dateEndPicker.setEnabled(false);
                    dateEndPicker.setClickable(false);
                    endDatePicked.setVisibility(View.INVISIBLE);
                }
                // Maps each colour tag to a drawable. Note that INDIGO is shown with ic_purple,
                // and an unmatched tag leaves the image as the layout set it.
                if(getPrescription.getColour()== Prescription.Color.BLUE.getTag()){
                    colorpicked.setImageResource(R.drawable.ic_blue);
                }else{
                    if(getPrescription.getColour()== Prescription.Color.RED.getTag()){
                        colorpicked.setImageResource(R.drawable.ic_red);
                    }else{
                        if(getPrescription.getColour()== Prescription.Color.GREEN.getTag()){
                            colorpicked.setImageResource(R.drawable.ic_green);
                        }else{

                            if(getPrescription.getColour()== Prescription.Color.YELLOW.getTag()){
                                colorpicked.setImageResource(R.drawable.ic_yellow);
                            }else{
                                if(getPrescription.getColour()== Prescription.Color.INDIGO.getTag()){
                                    colorpicked.setImageResource(R.drawable.ic_purple);
                                }
                            }
                        }
                    }
                }
                generateContacts(getPrescription);
            }else{
                android.widget.Toast.makeText(getActivity(),getString(R.string.there_is_not_available_data), Toast.LENGTH_LONG).show();
            }
        }
        // setText on etName and etDescription fired their watchers and marked slots 0 and 1. These
        // resets stop a plain load from counting as an unsaved edit, which the choose_device
        // prompt checks.
        setModified(false);
        modified_fields = new int[]{0,0,0,0,0,0,0,0};
    }

    /**
     * Writes the flag into the shared FragmentStateManager extras rather than into local state. It
     * reads, changes and stores the Bundle back, so the choose_device handler, and anything else
     * reading those extras, sees the current value.
     */
    public void setModified(boolean modified){
        Bundle arguments = FragmentStateManager.getExtras();
        arguments.putBoolean("modified",modified);
        FragmentStateManager.setExtras(arguments);
    }

    /**
     * Removes every row, then inflates one row per contact in myContacts. Each row's edit and
     * delete listeners capture that row's own contact. When the list is empty, one placeholder row
     * is added instead. Every change to myContacts is followed by a call here.
     */
    private void generateContacts(Prescription getPrescription){
        contactsContainer.removeAllViews();
        for(final DBContact c : myContacts){
            final View item_contact = getLayoutInflater(null).inflate(R.layout.item_contact,null);
            final TextView contactName = (TextView) item_contact.findViewById(R.id.txtName);
            final TextView contactEmail = (TextView) item_contact.findViewById(R.id.txtEmail);
            final ImageView contactEdit = (ImageView) item_contact.findViewById(R.id.icEdit);
            final ImageView contactDelete = (ImageView) item_contact.findViewById(R.id.icDelete);


            // Info mode hides the edit and delete icons with INVISIBLE rather than GONE, so the
            // row keeps its layout spacing.
            if(getArguments().getBoolean("info",false)){
                contactEdit.setVisibility(View.INVISIBLE);
                contactDelete.setVisibility(View.INVISIBLE);
            }else{
                contactEdit.setVisibility(View.VISIBLE);
                contactDelete.setVisibility(View.VISIBLE);
            }

            contactName.setText(c.getName());
            contactEmail.setText(c.getEmail());

            // Opens a two-field dialog filled with this contact's name and email. The email field
            // uses the web-email input type.
            contactEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    dialogBuilder.setTitle(getResources().getString(R.string.label_edit_contact));
                    final Context contextLayout = getContext();
                    final LinearLayout layout = new LinearLayout(contextLayout);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText titleBox = new EditText(contextLayout);
                    titleBox.setHint(getResources().getString(R.string.label_oxi_config_name));
                    layout.addView(titleBox);

                    final EditText descriptionBox = new EditText(contextLayout);
                    descriptionBox.setHint(getResources().getString(R.string.label_oxi_config_mail));
                    descriptionBox.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                    layout.addView(descriptionBox);

                    dialogBuilder.setView(layout);

                    titleBox.setText(c.getName());
                    descriptionBox.setText(c.getEmail());

                    // A positive button must be declared for getButton to return one after show.
                    // This empty listener is replaced below.
                    dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {

                        }
                    });
                    dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new android.content.DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            // Cancel rebuilds the rows, so anything the dialog left on screen
                            // matches myContacts again.
                            generateContacts(tempPrescription);
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog dial= dialogBuilder.create();
                    // The dialog must be shown before getButton is called; before show,
                    // AlertDialog has no button views and getButton returns null.
                    dial.show();

                    //Replace the positive button handler so the dialog stays open on invalid input
                    dial.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Slot 7 and the shared flag are set as soon as OK is pressed, before
                            // the input is checked. A rejected attempt still counts as a change.
                            setModified(true);
                            modified_fields[7]=1;
                            // Accepts only a non-empty name together with an email that is
                            // non-empty and passes Utils.isEmailValid. Comparing with "" using
                            // equalsIgnoreCase is the same as an emptiness test.
                            if(!titleBox.getText().toString().equalsIgnoreCase("") && !descriptionBox.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(descriptionBox.getText().toString())) {
                                item_contact.setVisibility(View.GONE);
                                // The old entry is removed and a new one is appended, so an edited
                                // contact moves to the end. For example, editing A in [A, B, C]
                                // gives [B, C, A']. The new contact carries tempPrescription's
                                // current id.
                                myContacts.remove(c);
                                DBContact newContact = new DBContact(tempPrescription.getIdPrescripion(),titleBox.getText().toString(),descriptionBox.getText().toString());
                                myContacts.add(newContact);
                                generateContacts(tempPrescription);
                                dial.dismiss();
                            } else {
                                // The email error takes precedence: the name error is shown only
                                // when the email is already valid. With both fields empty, only
                                // the email field is flagged.
                                if(descriptionBox.getText().toString().equalsIgnoreCase("") || !Utils.isEmailValid(descriptionBox.getText().toString())) {
                                    descriptionBox.setError(getString(R.string.error_invalid_email));
                                }else {
                                    titleBox.setError(getString(R.string.error_field_required));
                                }
                            }
                        }
                    });
                }
            });

            contactDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the row at once, then removes the contact and rebuilds the rows, so a
                    // list left empty shows the placeholder.
                    item_contact.setVisibility(View.GONE);
                    setModified(true);
                    modified_fields[7]=1;
                    myContacts.remove(c);
                    generateContacts(tempPrescription);
                }
            });

            contactsContainer.addView(item_contact);
        }

        // Placeholder row: only the name field is used, set to the "no contacts" text. The email
        // and icons are hidden, so there is nothing to click.
        if(myContacts.isEmpty()){
            final View item_contact = getLayoutInflater(null).inflate(R.layout.item_contact,null);
            final TextView contactName = (TextView) item_contact.findViewById(R.id.txtName);
            final TextView contactEmail = (TextView) item_contact.findViewById(R.id.txtEmail);
            final ImageView contactEdit = (ImageView) item_contact.findViewById(R.id.icEdit);
            final ImageView contactDelete = (ImageView) item_contact.findViewById(R.id.icDelete);

            contactEdit.setVisibility(View.INVISIBLE);
            contactDelete.setVisibility(View.INVISIBLE);
            contactEmail.setVisibility(View.INVISIBLE);

            contactName.setText(getResources().getString(R.string.no_contacts));
            contactsContainer.addView(item_contact);
        }
    }
    /**
     * Binds the views and fonts, the text watchers and the add-contact dialog, then wires the rest
     * by mode. Info mode makes the fields read-only and starts loading. Edit mode wires the colour
     * buttons, the pickers and the repetition dialog, then starts loading. Create mode wires the
     * same controls and fills in default dates. Before this runs, progress and tempPrescription
     * must already exist.
     */
    private void initComoponents(View view){
        timePicker = (RelativeLayout) view.findViewById(R.id.btn_time_start_pick);
        dateStartPicker = (RelativeLayout) view.findViewById(R.id.btn_date_start_pick);
        dateEndPicker = (RelativeLayout) view.findViewById(R.id.btn_date_end_pick);

        timePicked = (TextView) view.findViewById(R.id.pill_text_time);
        startDatePicked = (TextView) view.findViewById(R.id.pill_text_startDate);
        dateRepetitionPicker = (RelativeLayout) view.findViewById(R.id.btn_date_repetition);
        repeatTimePicked = (TextView) view.findViewById(R.id.pill_text_repeatTime);
        etDescription = (EditText) view.findViewById(R.id.et_input_descr);
        etName = (EditText) view.findViewById(R.id.et_input_name);
        endDatePicked = (TextView) view.findViewById(R.id.pill_text_endDate);

        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvAlarms = (TextView) view.findViewById(R.id.tvAlarms);
        tvColor = (TextView) view.findViewById(R.id.tvColor);
        tvHour = (TextView) view.findViewById(R.id.tvtime);
        tvStart = (TextView) view.findViewById(R.id.tvStart);
        tvEnd = (TextView) view.findViewById(R.id.tvEnd);
        tvRepeat = (TextView) view.findViewById(R.id.tvRepeat);
        
        contactsLabel = (TextView) view.findViewById(R.id.contacts_label);
        contactsContainer = (LinearLayout) view.findViewById(R.id.contacts_container);

        addContact = (RelativeLayout) view.findViewById(R.id.pill_add);

        // set fonts
        Typeface typeLight = FontCache.get("fonts/MyriadPro-Regular.otf", getActivity());

        timePicked.setTypeface(typeLight);
        startDatePicked .setTypeface(typeLight);
        endDatePicked .setTypeface(typeLight);
        repeatTimePicked .setTypeface(typeLight);
        contactsLabel.setTypeface(typeLight);
        etName .setTypeface(typeLight);
        tvTitle.setTypeface(typeLight);
        tvAlarms.setTypeface(typeLight);
        tvColor.setTypeface(typeLight);
        tvHour.setTypeface(typeLight);
        tvStart.setTypeface(typeLight);
        tvEnd.setTypeface(typeLight);
        tvRepeat.setTypeface(typeLight);
        etDescription.setTypeface(typeLight);

        // afterTextChanged also fires for programmatic setText, such as loading a prescription,
        // which is why the load handler resets the flags afterwards. Slot 0 is the name.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setModified(true);
                modified_fields[0]=1;
            }
        });

        // Slot 1 is the description; this also fires when loaded text is set.
        etDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setModified(true);
                modified_fields[1]=1;
            }
        });

        // Builds the same name and email dialog as the edit icon, but with empty fields. Here the
        // modified flag and slot 7 are set only after the input passes validation.
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setTitle(getResources().getString(R.string.label_add_contact));
                final Context contextLayout = getContext();
                final LinearLayout layout = new LinearLayout(contextLayout);
                layout.setOrientation(LinearLayout.VERTICAL);
                final EditText titleBox = new EditText(contextLayout);
                titleBox.setHint(getResources().getString(R.string.label_oxi_config_name));
                layout.addView(titleBox);

                final EditText descriptionBox = new EditText(contextLayout);
                descriptionBox.setHint(getResources().getString(R.string.label_oxi_config_mail));
                descriptionBox.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
                layout.addView(descriptionBox);

                dialogBuilder.setView(layout);

                // Declared so that getButton returns a button once the dialog is shown; the real
                // handler is attached below.
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {

                    }
                });
                dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),new android.content.DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        generateContacts(tempPrescription);
                        dialog.dismiss();
                    }
                });
                // As with the edit dialog, show must come before getButton.
                final AlertDialog dial = dialogBuilder.create();
                dial.show();

                //Replace the positive button handler so the dialog stays open on invalid input
                dial.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(!titleBox.getText().toString().equalsIgnoreCase("") && !descriptionBox.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(descriptionBox.getText().toString())) {
                            // A new contact is appended at the end of myContacts with
                            // tempPrescription's current id, and the rows are rebuilt before the
                            // dialog closes.
                            DBContact newContact = new DBContact(tempPrescription.getIdPrescripion(), titleBox.getText().toString(), descriptionBox.getText().toString());
                            myContacts.add(newContact);
                            generateContacts(tempPrescription);
                            setModified(true);
                            modified_fields[7] = 1;
                            dial.dismiss();
                        } else {
                            // Same error precedence as in the edit dialog: an email problem is
                            // reported first, and the name error only when the email is valid.
                            if(descriptionBox.getText().toString().equalsIgnoreCase("") || !Utils.isEmailValid(descriptionBox.getText().toString())) {
                                descriptionBox.setError(getString(R.string.error_invalid_email));
                            }else {
                                titleBox.setError(getString(R.string.error_field_required));
                            }
                        }
                    }
                });


            }
        });


        // In info mode, InputType.TYPE_NULL stops the soft keyboard from editing the name and
        // description, and colorpicked is the only colour view bound.
        if(getArguments().getBoolean("info",false)) {
            colorpicked = (ImageView) view.findViewById(R.id.btn_pickedColor);
            etName.setInputType(InputType.TYPE_NULL);
            etDescription.setInputType(InputType.TYPE_NULL);


            //Get the prescription to be displayed on info

            progress.setMessage(getResources().getString(R.string.loading_data));
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.show();
            // Looks up the local row for this id and the current user's token, without blocking.
            // The rows found are tested only for emptiness. Only a missing local row, with network
            // available and a positive id, goes to the API. A local match, no network, or an id of
            // 0 goes to PillTakerManager.getPrescriptionInfo instead.
            SQLite.select().from(DBPrescription.class)
                    .where(DBPrescription_Table.id.eq(getArguments().getInt("prescriptionId", 0)))
                    .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                    .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPrescription>() {
                @Override
                public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBPrescription> tResult) {
                    if (tResult.isEmpty()) {
                        if (NetworkUtils.isNetworkAvailable(getActivity()) && getArguments().getInt("prescriptionId", 0) > 0) {
                            ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_INFO, new RemindersInfoPetition(getArguments().getInt("prescriptionId", 0)), getActivity());
                        } else {
                            PillTakerManager.getPrescriptionInfo(getArguments().getInt("prescriptionId", 0));
                        }
                    } else {
                        PillTakerManager.getPrescriptionInfo(getArguments().getInt("prescriptionId", 0));
                    }
                }
            }).execute();
        }else{
            // Edit mode wires the same controls as create mode, but takes its values from the
            // loaded prescription instead of defaults, and starts the same lookup as info mode.
            if(getArguments().getBoolean("edit",false)) {
                btnIndigo = (ImageView) view.findViewById(R.id.btn_indigo);
                btnRed = (ImageView) view.findViewById(R.id.btn_red);
                btnYellow = (ImageView) view.findViewById(R.id.btn_yellow);
                btnGreen = (ImageView) view.findViewById(R.id.btn_green);
                btnCyan = (ImageView) view.findViewById(R.id.btn_cyan);

                btnIndigo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnRed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnYellow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnGreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnCyan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                timePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker receives the current initial instant under "initialDate". It
                        // reports back through onTimeSet, which keeps the day and replaces only
                        // the hour and minute.
                        TimePickerFragment newFragment = new TimePickerFragment().getInstance(FragmentPillNewReminder.this);
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putLong("initialDate", tempPrescription.getInitialDate());
                        newFragment.setArguments(bundle);
                        newFragment.show(getChildFragmentManager(), "timePicker");

                    }
                });
                dateStartPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Must be set before the picker is shown, so that onDateSet writes the
                        // start date.
                        startDateDialog = true;
                        DatePickerFragment starttPickerFragmente = new DatePickerFragment().getInstance(FragmentPillNewReminder.this);
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putLong("initialDate", tempPrescription.getInitialDate());
                        starttPickerFragmente.setArguments(bundle);
                        starttPickerFragmente.show(getChildFragmentManager(), "startDatePicker");
                    }
                });
                dateEndPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clear, so the shared onDateSet writes the end date. The end picker is
                        // preset from the current end instant.
                        startDateDialog = false;
                        DatePickerFragment endPickerFragment = new DatePickerFragment().getInstance(FragmentPillNewReminder.this);
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putLong("initialDate", tempPrescription.getEndDate());
                        endPickerFragment.setArguments(bundle);
                        endPickerFragment.show(getChildFragmentManager(), "endDatePicker");

                    }
                });
                //Cycle
                dateRepetitionPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog cannot be cancelled and offers only OK, so closing it always
                        // goes through the positive handler.
                        AlertDialog.Builder build = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        build.setTitle(getString(R.string.repeat_prescription));
                        build.setCancelable(false);
                        View view1 = inflater.inflate(R.layout.dialog_pill_repetition_cycle, null);
                        final RadioGroup rg = (RadioGroup) view1.findViewById(R.id.rgRepeat);
                        final LinearLayout layoutRepeat = (LinearLayout) view1.findViewById(R.id.linearHours);
                        spHours = (Spinner) view1.findViewById(R.id.spHours);
                        // A repetition of 0 or -1 opens in "never" mode. Other values select a
                        // spinner position: 4, 5, 6, 7, 8, 12 and 24 map to positions 0 through 6,
                        // so 12 selects position 5. Any other value falls back to position 0.
                        if (tempPrescription.getRepetition() != 0 && tempPrescription.getRepetition() != -1) {
                            layoutRepeat.setVisibility(View.VISIBLE);
                            rg.check(R.id.rbCada);
                            switch((tempPrescription.getRepetition())){
                                case 4:
                                    spHours.setSelection(0);
                                    break;
                                case 5:
                                    spHours.setSelection(1);
                                    break;
                                case 6:
                                    spHours.setSelection(2);
                                    break;
                                case 7:
                                    spHours.setSelection(3);
                                    break;
                                case 8:
                                    spHours.setSelection(4);
                                    break;
                                case 12:
                                    spHours.setSelection(5);
                                    break;
                                case 24:
                                    spHours.setSelection(6);
                                    break;
                                default:
                                    spHours.setSelection(0);
                                    break;
                            }
                            mustCheckSelectedTime = true;
                        } else {
                            rg.check(R.id.rbNunca);
                            mustCheckSelectedTime = false;
                            layoutRepeat.setVisibility(View.GONE);
                        }
                        // Any change of radio marks both the end-date slot and the repetition
                        // slot. It also shows or hides the row with the hour spinner.
                        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                setModified(true);
                                modified_fields[6] = 1;
                                modified_fields[5] = 1;
                                switch (checkedId) {
                                    case R.id.rbCada:
                                        layoutRepeat.setVisibility(View.VISIBLE);
                                        break;
                                    case R.id.rbNunca:
                                        layoutRepeat.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        });
                        build.setView(view1)
                                // Add action buttons
                                .setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int id) {

                                        // "Every" parses the selected spinner item, which must be
                                        // a numeric String, as the interval in hours. Picking "8"
                                        // stores 8, enables the end picker and shows the end
                                        // label.
                                        if (rg.getCheckedRadioButtonId() == R.id.rbCada) {
                                            dateEndPicker.setClickable(true);
                                            dateEndPicker.setEnabled(true);
                                            endDatePicked.setVisibility(View.VISIBLE);
                                            int repeat_number = Integer.parseInt((String) spHours.getSelectedItem());
                                            tempPrescription.setRepetition((int) Math.round(repeat_number));
                                            Log.e("REPEAT", tempPrescription.getRepetition() + " Times");
                                            repeatTimePicked.setText(getResources().getString(R.string.label_each)+repeat_number + getResources().getString(R.string.label_hours));
                                            endDatePicked.setVisibility(View.VISIBLE);
                                        } else {
                                            dateEndPicker.setEnabled(false);
                                            dateEndPicker.setClickable(false);
                                            repeatTimePicked.setText(getString(R.string.never));
                                            endDatePicked.setText(new DateTime(tempPrescription.getInitialDate()).toString("dd/MM/yyyy"));
                                            tempPrescription.setEndDate(new DateTime(tempPrescription.getInitialDate()).withHourOfDay(23).withMinuteOfHour(59).getMillis());
                                            tempPrescription.setRepetition(0);
                                            endDatePicked.setVisibility(View.INVISIBLE);
                                        }
                                        dialog.dismiss();

                                    }
                                });
                        AlertDialog dialog = build.create();
                        build.show();

                    }
                });




                // Same loading sequence as info mode. Its PrescriptionInfoRecievedEvent takes the
                // edit branch, because the "edit" argument is true.
                progress.setMessage(getResources().getString(R.string.loading_data));
                progress.setCanceledOnTouchOutside(false);
                progress.setCancelable(false);
                progress.show();
                SQLite.select().from(DBPrescription.class)
                        .where(DBPrescription_Table.id.eq(getArguments().getInt("prescriptionId", 0)))
                        .and(DBPrescription_Table.token.eq(DagaApplication.getInstance().getActualUser().getToken()))
                        .async().queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBPrescription>() {
                    @Override
                    public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBPrescription> tResult) {
                        if (tResult.isEmpty()) {
                            if (NetworkUtils.isNetworkAvailable(getActivity()) && getArguments().getInt("prescriptionId", 0) > 0) {
                                ApiManager.get(ApiManager.ApiTag.GET_PRESCRIPTION_INFO, new RemindersInfoPetition(getArguments().getInt("prescriptionId", 0)), getActivity());
                            } else {
                                PillTakerManager.getPrescriptionInfo(getArguments().getInt("prescriptionId", 0));
                            }
                        } else {
                            PillTakerManager.getPrescriptionInfo(getArguments().getInt("prescriptionId", 0));
                        }
                    }
                }).execute();

            }else{
                //Create Prescription
                btnIndigo = (ImageView) view.findViewById(R.id.btn_indigo);
                btnRed = (ImageView) view.findViewById(R.id.btn_red);
                btnYellow = (ImageView) view.findViewById(R.id.btn_yellow);
                btnGreen = (ImageView) view.findViewById(R.id.btn_green);
                btnCyan = (ImageView) view.findViewById(R.id.btn_cyan);

                btnIndigo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnRed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnYellow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnGreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });
                btnCyan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickColor(v);
                    }
                });

                // Defaults for a new prescription: no repetition, so the end picker starts
                // disabled.
                repeatTimePicked.setText(getString(R.string.never));
                dateEndPicker.setEnabled(false);
                dateEndPicker.setClickable(false);
                //Default to the current date, or to the picked date if one was passed
                DateTime today = new DateTime();
                // A pickedDate of 0 counts as absent. Otherwise the given instant supplies both
                // the default time and the default day.
                if(getArguments().getLong("pickedDate",0)!=0){
                    today = new DateTime(getArguments().getLong("pickedDate"));
                }
                timePicked.setText(today.toString("HH:mm"));

                startDatePicked.setText(today.toString("dd/MM/yyyy"));
                endDatePicked.setText(today.toString("dd/MM/yyyy"));
                // The end keeps the seconds and milliseconds of the default instant. A default of
                // 14:37:12.500 gives an end of 23:59:12.500 on the same day.
                tempPrescription.setInitialDate(today.getMillis());
                tempPrescription.setEndDate((new DateTime(today.getMillis()).withHourOfDay(23).withMinuteOfHour(59).getMillis()));
                tempPrescription.setRepetition(0);


                // Same picker wiring as edit mode; the time picker opens at the default instant
                // set above.
                timePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TimePickerFragment newFragment = new TimePickerFragment().getInstance(FragmentPillNewReminder.this);
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putLong("initialDate", tempPrescription.getInitialDate());
                        newFragment.setArguments(bundle);
                        newFragment.show(getChildFragmentManager(), "timePicker");

                    }
                });
                dateStartPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDateDialog = true;
                        DatePickerFragment starttPickerFragmente = new DatePickerFragment().getInstance(FragmentPillNewReminder.this);
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putLong("initialDate", tempPrescription.getInitialDate());
                        starttPickerFragmente.setArguments(bundle);
                        starttPickerFragmente.show(getChildFragmentManager(), "startDatePicker");
                    }
                });
                dateEndPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDateDialog = false;
                        DatePickerFragment endPickerFragment = new DatePickerFragment().getInstance(FragmentPillNewReminder.this);
                        android.os.Bundle bundle = new android.os.Bundle();
                        bundle.putLong("initialDate", tempPrescription.getEndDate());
                        endPickerFragment.setArguments(bundle);
                        endPickerFragment.show(getChildFragmentManager(), "endDatePicker");

                    }
                });
                //Cycle
                dateRepetitionPicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder build = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        build.setTitle(getString(R.string.repeat_prescription));
                        build.setCancelable(false);
                        View view1 = inflater.inflate(R.layout.dialog_pill_repetition_cycle, null);
                        final RadioGroup rg = (RadioGroup) view1.findViewById(R.id.rgRepeat);
                        final LinearLayout layoutRepeat = (LinearLayout) view1.findViewById(R.id.linearHours);
                        spHours = (Spinner) view1.findViewById(R.id.spHours);
                        if (tempPrescription.getRepetition() != 0 && tempPrescription.getRepetition() != -1) {
                            layoutRepeat.setVisibility(View.VISIBLE);
                            rg.check(R.id.rbCada);
                            switch((tempPrescription.getRepetition())){
                                case 4:
                                    spHours.setSelection(0);
                                    break;
                                case 5:
                                    spHours.setSelection(1);
                                    break;
                                case 6:
                                    spHours.setSelection(2);
                                    break;
                                case 7:
                                    spHours.setSelection(3);
                                    break;
                                case 8:
                                    spHours.setSelection(4);
                                    break;
                                case 12:
                                    spHours.setSelection(5);
                                    break;
                                case 24:
                                    spHours.setSelection(6);
                                    break;
                                default:
                                    spHours.setSelection(0);
                                    break;
                            }
                            mustCheckSelectedTime = true;
                        } else {
                            rg.check(R.id.rbNunca);
                            mustCheckSelectedTime = false;
                            layoutRepeat.setVisibility(View.GONE);
                        }
                        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                setModified(true);
                                modified_fields[6] = 1;
                                modified_fields[5] = 1;
                                switch (checkedId) {
                                    case R.id.rbCada:
                                        layoutRepeat.setVisibility(View.VISIBLE);
                                        break;
                                    case R.id.rbNunca:
                                        layoutRepeat.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        });
                        build.setView(view1)
                                // Add action buttons
                                .setPositiveButton(getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(android.content.DialogInterface dialog, int id) {

                                        if (rg.getCheckedRadioButtonId() == R.id.rbCada) {
                                            dateEndPicker.setClickable(true);
                                            dateEndPicker.setEnabled(true);
                                            endDatePicked.setVisibility(View.VISIBLE);
                                            int repeat_number = Integer.parseInt((String) spHours.getSelectedItem());
                                            tempPrescription.setRepetition((int) Math.round(repeat_number));
                                            Log.e("REPEAT", tempPrescription.getRepetition() + " Times");
                                            repeatTimePicked.setText(getResources().getString(R.string.label_each)+repeat_number + getResources().getString(R.string.label_hours));
                                            endDatePicked.setVisibility(View.VISIBLE);
                                        } else {
                                            dateEndPicker.setEnabled(false);
                                            dateEndPicker.setClickable(false);
                                            repeatTimePicked.setText(getString(R.string.never));
                                            endDatePicked.setText(new DateTime(tempPrescription.getInitialDate()).toString("dd/MM/yyyy"));
                                            tempPrescription.setEndDate(new DateTime(tempPrescription.getInitialDate()).withHourOfDay(23).withMinuteOfHour(59).getMillis());
                                            tempPrescription.setRepetition(0);
                                            endDatePicked.setVisibility(View.INVISIBLE);
                                        }
                                        dialog.dismiss();

                                    }
                                });
                        AlertDialog dialog = build.create();
                        build.show();

                    }
                });


            }
        }
    }

    /**
     * Info mode gets the info menu and the other modes get the add menu. Both must contain
     * choose_device, because findItem would return null for it here when Utils.isDkvUser is true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        if(isInfo) {
            inflater.inflate(R.menu.fragment_info_pill, menu);
        }else{
            inflater.inflate(R.menu.fragment_add_pill, menu);
        }

        if (Utils.isDkvUser()){
            menu.findItem(R.id.choose_device).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.save:

                // The last BLE sync time for the current user, or 0 if it was never stored. With
                // 0, the window below runs from the epoch to now.
                long prevLastSync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("lastBleSync"+
                        DagaApplication.getInstance().getActualUser().getToken(), 0);

                // Save is blocked while a reminder is too recent. This applies to a reminder of
                // this user in state 2, not pending delete, whose time falls between the last BLE
                // sync and now, when now is still within five minutes after it. Example: such a
                // reminder at 10:00 blocks a save at 10:03 and lets one through at 10:06. Only the
                // most recent matching row is examined.
                List<DBReminder> reminders = SQLite.select().from(DBReminder.class)
                        .where(DBReminder_Table.token.is(DagaApplication.getInstance().getActualUser().getToken()))
                        .and(DBReminder_Table.state.is(2))
                        .and(DBReminder_Table.reminderTime.between(prevLastSync).and(new DateTime().getMillis()))
                        .and(DBReminder_Table.pendingDelete.is(false))
                        .orderBy(DBReminder_Table.reminderTime, false)
                        .limit(1)
                        .queryList();
                // When the window is still open, the save is refused with a toast, and super's
                // result is returned instead of true.
                if(!reminders.isEmpty()){
                    DBReminder lastReminder = reminders.get(0);
                    DateTime rTime = new DateTime(lastReminder.getReminderTime());
                    DateTime currentTime = new DateTime();
                    DateTime allowedTime = new DateTime(rTime.plusMinutes(5).getMillis());
                    if(currentTime.isAfter(allowedTime)){
                        Log.e("TIME", "5 Minutes have passed, current time "+currentTime.toString()+" 5 minute margin "+allowedTime.toString());

                    }else{
                        android.widget.Toast.makeText(getActivity(),getString(R.string.unable_to_save), Toast.LENGTH_LONG).show();
                        Log.e("TIME", "There's not 5 minutes between now "+currentTime.toString()+" and a 5 minute margin "+allowedTime.toString());
                        return super.onOptionsItemSelected(item);
                    }
                }
                // Toggles the soft keyboard and then hides it from the focused window.
                // getCurrentFocus can return null, and the empty catch absorbs the resulting
                // exception.
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(1, 0);
                try {
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){}
                if(getArguments().getBoolean("info",false)) {
                    //Info mode: nothing to save, go back
                    mPillNavigation.OnPillNavigation(2);
                }else{
                    // The text fields are copied into the working prescription only when saving,
                    // so earlier typing lives only in the EditTexts.
                    tempPrescription.setName(etName.getText().toString());
                    tempPrescription.setDescription(etDescription.getText().toString());
                    // Saving needs a non-empty name and description and a colour other than -1;
                    // otherwise the fill_all_fields toast is shown.
                    if(!tempPrescription.getName().equalsIgnoreCase("") && !tempPrescription.getDescription().equalsIgnoreCase("") && tempPrescription.getColour()!=-1) {
                        // Compares calendar days only, and only when there is a repetition. An end
                        // on the day before the start is refused, while an end earlier on the same
                        // day passes because both sides are cut to the start of the day.
                        DateTime limit = new DateTime(tempPrescription.getEndDate()).withTimeAtStartOfDay();
                        DateTime iDate = new DateTime(tempPrescription.getInitialDate()).withTimeAtStartOfDay();
                        if(limit.isBefore(iDate) && tempPrescription.getRepetition()!=0){
                            android.widget.Toast.makeText(getActivity(),getString(R.string.ending_cant_be_lower), Toast.LENGTH_LONG).show();
                        }else {
                            // Without a repetition, the end is recomputed as 23:59 of the start
                            // day, whatever the pickers left in it.
                            if (tempPrescription.getRepetition() == 0) {
                                tempPrescription.setEndDate(new DateTime(tempPrescription.getInitialDate()).withHourOfDay(23).withMinuteOfHour(59).getMillis());
                            }
                            if (isUnique(tempPrescription)) {

                                // Editing first marks this prescription's future reminders as not
                                // synced to the device. All further work happens in the update's
                                // callback, so the branch below runs only after that update.
                                if (isEditing) {
                                    //Mark future reminders of this prescription as not synced to the device
                                    SQLite.update(DBReminder.class)
                                            .set(DBReminder_Table.syncedToDevice.is(false))
                                            .where(DBReminder_Table.prescriptionId.is(tempPrescription.getIdPrescripion()))
                                            .and(DBReminder_Table.reminderTime.greaterThan(new DateTime().getMillis()))
                                            .async()
                                            .queryResultCallback(new QueryTransaction.QueryResultCallback<DBReminder>() {
                                                @Override
                                                public void onQueryResult(QueryTransaction<DBReminder> transaction, @NonNull CursorResult<DBReminder> tResult) {
                                                    // Online: clears both outcome flags, calls
                                                    // cleanUpSystem and marks the user's data as
                                                    // changed. It then checks whether any reminder of
                                                    // this prescription is already in the past; one row
                                                    // is enough to decide.
                                                    if(NetworkUtils.isNetworkAvailable(getActivity())){
                                                        offlineHappened = false;
                                                        timeoutHappened = false;
                                                        PillTakerManager.cleanUpSystem();
                                                        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                                        edits.putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),true);
                                                        edits.putLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(), tempPrescription.getInitialDate());
                                                        edits.commit();
                                                        final DateTime currentNow = new DateTime();
                                                                SQLite.select().from(DBReminder.class)
                                                                        .where(DBReminder_Table.prescriptionId.is(tempPrescription.getIdPrescripion()))
                                                                        .and(DBReminder_Table.reminderTime.lessThan(currentNow.getMillis()))
                                                                        .limit(1)
                                                                        .async()
                                                                        .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                                                                            @Override
                                                                            public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {
                                                                                // Read as the sync value that the edit request
                                                                                // sends. It defaults to 0 when nothing is stored.
                                                                                long preLastBleSync = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("LastChange-"+
                                                                                        DagaApplication.getInstance().getActualUser().getToken(), 0);
                                                                                // With past reminders, a positive id sends an edit
                                                                                // request. An id of 0 or less updates the
                                                                                // prescription locally through
                                                                                // updateOfflinePrescriptionPast and sends no
                                                                                // request.
                                                                                if(!tResult.isEmpty()){
                                                                                    if(tempPrescription.getIdPrescripion()>0) {
                                                                                        // Setting onlineCreate to 1 tells the result
                                                                                        // handlers that this request went online. The
                                                                                        // created handler then stores the returned id, and
                                                                                        // the edited handler applies the change locally
                                                                                        // without showing a dialog.
                                                                                        PillTakerManager.setOnlineCreate(1);
                                                                                        PillTakerManager.cleanupPrescription(tempPrescription);
                                                                                        ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_EDIT,
                                                                                                new EditPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                                                                                        tempPrescription.getIdPrescripion(),
                                                                                                        tempPrescription.getInitialDate(),
                                                                                                        tempPrescription.getEndDate(),
                                                                                                        tempPrescription.getName(),
                                                                                                        tempPrescription.getDescription(),
                                                                                                        tempPrescription.getColour(),
                                                                                                        tempPrescription.getRepetition(),
                                                                                                        preLastBleSync,
                                                                                                        tempPrescription.getContactsForApi(myContacts)),
                                                                                                getActivity());
                                                                                    }else{
                                                                                        PillTakerManager.updateOfflinePrescriptionPast(tempPrescription, myContacts);
                                                                                    }

                                                                                }else{

                                                                                    // Without past reminders, cleanupPrescription runs
                                                                                    // first. A positive id then sends an edit, while any
                                                                                    // other id is sent as a new prescription.
                                                                                    PillTakerManager.cleanupPrescription(tempPrescription);
                                                                                    if(tempPrescription.getIdPrescripion()>0){
                                                                                        PillTakerManager.setOnlineCreate(1);
                                                                                        ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_EDIT,
                                                                                                new EditPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                                                                                        tempPrescription.getIdPrescripion(),
                                                                                                        tempPrescription.getInitialDate(),
                                                                                                        tempPrescription.getEndDate(),
                                                                                                        tempPrescription.getName(),
                                                                                                        tempPrescription.getDescription(),
                                                                                                        tempPrescription.getColour(),
                                                                                                        tempPrescription.getRepetition(),
                                                                                                        preLastBleSync,
                                                                                                        tempPrescription.getContactsForApi(myContacts)),
                                                                                                getActivity());
                                                                                    }else{
                                                                                        PillTakerManager.setOnlineCreate(1);
                                                                                        ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_NEW,
                                                                                                new NewPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                                                                                        tempPrescription.getInitialDate(),
                                                                                                        tempPrescription.getEndDate(),
                                                                                                        tempPrescription.getName(),
                                                                                                        tempPrescription.getDescription(),
                                                                                                        tempPrescription.getColour(),
                                                                                                        tempPrescription.getRepetition(),
                                                                                                        tempPrescription.getContactsForApi(myContacts)),
                                                                                                getActivity());
                                                                                    }

                                                                                }
                                                                            }
                                                                        }).execute();
                                                    }else{
                                                        // Offline edit: sets the flag that chooses the
                                                        // "edited offline" wording, then applies the change
                                                        // locally. The past-reminder variant is used when
                                                        // any reminder is already behind now.
                                                        offlineHappened = true;
                                                        timeoutHappened = false;
                                                        DateTime currentNow = new DateTime();
                                                        SQLite.select().from(DBReminder.class)
                                                                .where(DBReminder_Table.prescriptionId.is(tempPrescription.getIdPrescripion()))
                                                                .and(DBReminder_Table.reminderTime.lessThan(currentNow.getMillis()))
                                                                .async()
                                                                .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                                                                    @Override
                                                                    public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {
                                                                        if(tResult.isEmpty()){
                                                                            PillTakerManager.updateOfflinePrescription(tempPrescription, myContacts);
                                                                        }else{
                                                                            PillTakerManager.updateOfflinePrescriptionPast(tempPrescription, myContacts);
                                                                        }
                                                                    }
                                                                }).execute();
                                                    }
                                                }
                                            })
                                            .execute();


                                } else {
                                    // Create path. Online it sends a new-prescription request with
                                    // onlineCreate set to 1. Offline it sets onlineCreate to 0 and
                                    // hands the prescription and its contacts to
                                    // ValidateAllPrescriptions.
                                    Log.e("DEBUG-PRESCRIPTION", tempPrescription.toString());
                                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                        offlineHappened = false;
                                        timeoutHappened = false;
                                        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                                        // Marks the user's data as changed and records the initial
                                        // instant as the last local update, before the request is
                                        // sent.
                                        edits.putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),true);
                                        edits.putLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(),tempPrescription.getInitialDate());
                                        edits.commit();
                                        PillTakerManager.setOnlineCreate(1);
                                        ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_NEW,
                                                new NewPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                                        tempPrescription.getInitialDate(),
                                                        tempPrescription.getEndDate(),
                                                        tempPrescription.getName(),
                                                        tempPrescription.getDescription(),
                                                        tempPrescription.getColour(),
                                                        tempPrescription.getRepetition(),
                                                        tempPrescription.getContactsForApi(myContacts)),
                                                getActivity());
                                    } else {
                                        offlineHappened = true;
                                        timeoutHappened = false;
                                        PillTakerManager.setOnlineCreate(0);
                                        PillTakerManager.ValidateAllPrescriptions(tempPrescription, myContacts);
                                    }

                                }
                                // A new progress dialog is shown after dispatch on every path,
                                // offline included. It stays up until a result or timeout handler
                                // dismisses it, or until the OK of a result dialog.
                                progress = new ProgressDialog(getActivity());
                                progress.setTitle(getString(R.string.app_name_short));
                                progress.setMessage(getString(R.string.loading_data));
                                progress.setCanceledOnTouchOutside(false);
                                progress.setCancelable(false);
                                progress.show();
                            } else {
                                // Reached when isUnique reports a clash; only an informational
                                // dialog is shown, and nothing is saved.
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.app_name_short))
                                        .setMessage(getResources().getString(R.string.alarm_exists))
                                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                    }else{
                        android.widget.Toast.makeText(getActivity(), getString(R.string.fill_all_fields), Toast.LENGTH_LONG).show();
                    }
                }

                // Save always consumes the click here. The only exception is the five-minute
                // refusal above, which returns early.
                return true;
            case R.id.choose_device:
                // Hides the keyboard in the same way as the save branch, again absorbing a null
                // focus.
                inputManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);

                inputManager.toggleSoftInput(1, 0);
                try {
                    inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }catch(Exception e){

                }
                // Outside info mode, unsaved changes recorded in the shared extras lead to a
                // confirmation. "Yes" first navigates back, then opens device selection. Info
                // mode, or a screen with no changes, opens device selection directly.
                if(!getArguments().getBoolean("info",false)) {
                    //Are you sure you want to quit, you haven't saved data
                    if(FragmentStateManager.getExtras().getBoolean("modified",false)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.app_name_short))
                                .setMessage(getString(R.string.lose_data_back))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mPillNavigation.OnPillNavigation(2);
                                        Intent intent = new Intent(activity, DeviceSelectionActivity.class);
                                        // The request is started on the activity, so its result
                                        // goes to the activity's onActivityResult and not to this
                                        // fragment's.
                                        activity.startActivityForResult(intent,AppConstants.DEVICE_SELECTION_REQUEST_CODE);

                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create()
                                .show();
                    }else{
                        Intent intent = new Intent(activity, DeviceSelectionActivity.class);
                        activity.startActivityForResult(intent,AppConstants.DEVICE_SELECTION_REQUEST_CODE);

                    }
                }else{
                    Intent intent = new Intent(activity, DeviceSelectionActivity.class);
                    activity.startActivityForResult(intent,AppConstants.DEVICE_SELECTION_REQUEST_CODE);

                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /*
    Called after a request to subactivity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only passes the call on. This fragment does not act on any request code itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves which date picker was open, so that a picker restored after recreation still
        // writes to the right date.
        outState.putBoolean("startDateDialog", startDateDialog);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * The picked time is always combined with today's date for the label. An initial date of 0
     * takes today at that time; otherwise the stored day is kept and only the hour and minute
     * change, with seconds and milliseconds set to zero.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        setModified(true);
        modified_fields[3]=1;
        DateTime date = new DateTime().withHourOfDay(hourOfDay).withMinuteOfHour(minute).withSecondOfMinute(0).withMillisOfSecond(0);
        timePicked.setText(date.toString("HH:mm"));
        if(tempPrescription.getInitialDate()==0){
            //First time picked, no date picked first
            tempPrescription.setInitialDate(new DateTime().withHourOfDay(hourOfDay).withMinuteOfHour(minute).withSecondOfMinute(0).withMillisOfSecond(0).getMillis());
        }else{
            //Time changed, keep date
            tempPrescription.setInitialDate(new DateTime(tempPrescription.getInitialDate()).withHourOfDay(hourOfDay).withMinuteOfHour(minute).withSecondOfMinute(0).withMillisOfSecond(0).getMillis());
        }
        // Without a repetition, the end becomes 23:59 of the current day and the label shows
        // today's date. Save recomputes the end from the initial date in this case anyway.
        if(tempPrescription.getRepetition()==0){
            //If there is no repetition set, change the end date
            tempPrescription.setEndDate(new DateTime().withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0).getMillis());
            endDatePicked.setText(date.toString("dd/MM/yyyy"));
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        setModified(true);

        //The picker's month is zero based
        DateTime date = new DateTime().withYear(year).withMonthOfYear((monthOfYear + 1)).withDayOfMonth(dayOfMonth);
        // Start date: an empty initial date becomes the start of the picked day; otherwise the
        // stored time of day is kept. For example, 08:30 moved to another day stays 08:30.
        if(startDateDialog) {
            modified_fields[4]=1;
            startDatePicked.setText(date.toString("dd/MM/yyyy"));
            if(tempPrescription.getInitialDate()==0){
                //First time picked, no date picked first
                tempPrescription.setInitialDate(new DateTime().withYear(year).withMonthOfYear((monthOfYear + 1)).withDayOfMonth(dayOfMonth).withTimeAtStartOfDay().getMillis());
            }else{

                tempPrescription.setInitialDate(new DateTime(tempPrescription.getInitialDate()).withYear(year).withMonthOfYear((monthOfYear + 1)).withDayOfMonth(dayOfMonth).getMillis());
            }
            // Without a repetition, the end follows the picked day at 23:59:59.
            if(tempPrescription.getRepetition()==0){
                //If there is no repetition set, change the end date
                tempPrescription.setEndDate(new DateTime(date.getMillis()).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis());
                endDatePicked.setText(date.toString("dd/MM/yyyy"));
            }
            //If the new initial date is after the set end date
            if(tempPrescription.getEndDate()!=0) {
                DateTime i = new DateTime(tempPrescription.getInitialDate());
                DateTime e = new DateTime(tempPrescription.getEndDate());

                if (i.isAfter(e)) {
                    //Move the end date to the end of the picked day
                    tempPrescription.setEndDate(new DateTime(date).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(59).withMillisOfSecond(0).getMillis());
                    endDatePicked.setText(date.toString("dd/MM/yyyy"));
                }
            }
        }else{
            // End date: the end is placed at 23:59:00 of the picked day, and it is refused if that
            // is earlier than the initial instant. With a start today at 08:00, picking yesterday
            // is refused with a toast, while picking today gives an end today at 23:59.
            modified_fields[5]=1;
            if(tempPrescription.getEndDate()==0){
                //First time picked, no date picked first
                DateTime end = new DateTime().withYear(year).withMonthOfYear((monthOfYear + 1)).withDayOfMonth(dayOfMonth).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                //Check if the new end date is less than the initial date
                DateTime limitD = new DateTime(tempPrescription.getInitialDate());
                if(end.isBefore(limitD)){
                    Log.e("DATE",end.toString()+" is before "+limitD.toString());
                    android.widget.Toast.makeText(getActivity(),getString(R.string.ending_cant_be_lower), Toast.LENGTH_LONG).show();
                }else {
                    Log.e("DATE",end.toString()+" is not before "+limitD.toString());
                    tempPrescription.setEndDate(end.getMillis());
                    endDatePicked.setText(date.toString("dd/MM/yyyy"));
                }
            }else{
                // Starting from the stored end rather than from now gives the same instant for the
                // picked day; only the time zone data of the base value could differ.
                DateTime end = new DateTime(tempPrescription.getEndDate()).withYear(year).withMonthOfYear((monthOfYear+1)).withDayOfMonth(dayOfMonth).withHourOfDay(23).withMinuteOfHour(59).withSecondOfMinute(0).withMillisOfSecond(0);
                DateTime limitD = new DateTime(tempPrescription.getInitialDate());
                if(end.isBefore(limitD)){
                    Log.e("DATE",end.toString()+" is  before "+limitD.toString());
                    android.widget.Toast.makeText(getActivity(),getString(R.string.ending_cant_be_lower), Toast.LENGTH_LONG).show();
                }else {
                    Log.e("DATE",end.toString()+" is not before "+limitD.toString());
                    tempPrescription.setEndDate(end.getMillis());
                    endDatePicked.setText(date.toString("dd/MM/yyyy"));
                }
            }


        }
        // Cleared after every pick, so the next call counts as an end-date pick unless the start
        // picker sets the flag again.
        startDateDialog = false;
    }

    //Called when user clicks on a color button

    /**
     * Listener when selecting a new color for the prescription.
     *
     * @param v - View pressed
     */
    public void clickColor(View v){
        setModified(true);
        modified_fields[2]=1;
        //What color did the user pick?
        switch (v.getId()) {
            case R.id.btn_indigo:
                btnIndigo.setScaleX((float) 1.3);
                btnIndigo.setScaleY((float) 1.3);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.INDIGO.getTag());
                break;
            case R.id.btn_cyan:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.3);
                btnCyan.setScaleY((float) 1.3);
                tempPrescription.setColour(Prescription.Color.BLUE.getTag());
                break;
            case R.id.btn_red:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.3);
                btnRed.setScaleY((float) 1.3);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.RED.getTag());
                break;
            case R.id.btn_yellow:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.3);
                btnYellow.setScaleY((float) 1.3);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.YELLOW.getTag());
                break;
            case R.id.btn_green:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.3);
                btnGreen.setScaleY((float) 1.3);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.GREEN.getTag());
                break;
        }
    }
    /**
     * Highlights the color button of a loaded prescription without marking it as modified.
     *
     * @param v - View of the color to select
     */
    public void clickColorLoad(View v){
        //Which color does the prescription have?
        switch (v.getId()) {
            case R.id.btn_indigo:
                btnIndigo.setScaleX((float) 1.3);
                btnIndigo.setScaleY((float) 1.3);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.INDIGO.getTag());
                break;
            case R.id.btn_cyan:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.3);
                btnCyan.setScaleY((float) 1.3);
                tempPrescription.setColour(Prescription.Color.BLUE.getTag());
                break;
            case R.id.btn_red:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.3);
                btnRed.setScaleY((float) 1.3);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.RED.getTag());
                break;
            case R.id.btn_yellow:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.3);
                btnYellow.setScaleY((float) 1.3);
                btnGreen.setScaleX((float) 1.0);
                btnGreen.setScaleY((float) 1.0);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.YELLOW.getTag());
                break;
            case R.id.btn_green:
                btnIndigo.setScaleX((float) 1.0);
                btnIndigo.setScaleY((float) 1.0);
                btnRed.setScaleX((float) 1.0);
                btnRed.setScaleY((float) 1.0);
                btnYellow.setScaleX((float) 1.0);
                btnYellow.setScaleY((float) 1.0);
                btnGreen.setScaleX((float) 1.3);
                btnGreen.setScaleY((float) 1.3);
                btnCyan.setScaleX((float) 1.0);
                btnCyan.setScaleY((float) 1.0);
                tempPrescription.setColour(Prescription.Color.GREEN.getTag());
                break;
        }
    }

    /**
     * A creation that timed out is saved locally instead, with onlineCreate set to 0, and the
     * "created after timeout" wording is chosen. The progress dialog is dismissed and shown again
     * around the local save, so it stays up until the result dialog's OK.
     */
    @Subscribe
    public void onEvent(PrescriptionCreateTimeoutEvent e){
        timeoutHappened = true;
        offlineHappened = false;
        if(progress!=null)
            progress.dismiss();
        PillTakerManager.setOnlineCreate(0);
        PillTakerManager.ValidateAllPrescriptions(tempPrescription, myContacts);
        if(progress!=null){
            progress.show();
        }else{
            progress = new ProgressDialog(getActivity());
            progress.setTitle(getString(R.string.app_name_short));
            progress.setMessage(getString(R.string.loading_data));
            progress.setCanceledOnTouchOutside(false);
            progress.setCancelable(false);
            progress.show();
        }
    }

    /**
     * Handles a general connection timeout by mode. An edit is applied locally with the normal or
     * past-reminder variant, chosen by whether any of its reminders is already behind now. A
     * creation falls back to ValidateAllPrescriptions, as on a creation timeout.
     */
    @Subscribe
    private void onEvent(ConnectionTimeoutEvent e){
        if(isEditing) {
            PillTakerManager.setOnlineCreate(0);
            timeoutHappened = true;
            offlineHappened = false;
            if(progress!=null)
                progress.dismiss();
            final DateTime currentNow = new DateTime();
            SQLite.select().from(DBReminder.class)
                    .where(DBReminder_Table.prescriptionId.is(tempPrescription.getIdPrescripion()))
                    .and(DBReminder_Table.reminderTime.lessThan(currentNow.getMillis()))
                    .async()
                    .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                        @Override
                        public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {
                            // No reminder is before now, so the normal local update is used;
                            // otherwise the past variant is used. The progress dialog is shown
                            // again afterwards, inside the callback.
                            if(tResult.isEmpty()){
                                PillTakerManager.updateOfflinePrescription(tempPrescription, myContacts);

                            }else{
                                PillTakerManager.updateOfflinePrescriptionPast(tempPrescription, myContacts);

                            }
                            if(progress!=null){
                                progress.show();
                            }else{
                                progress = new ProgressDialog(getActivity());
                                progress.setTitle(getString(R.string.app_name_short));
                                progress.setMessage(getString(R.string.loading_data));
                                progress.setCanceledOnTouchOutside(false);
                                progress.setCancelable(false);
                                progress.show();
                            }
                        }
                    }).execute();
        }else{
            timeoutHappened = true;
            offlineHappened = false;
            if(progress!=null)
                progress.dismiss();
            PillTakerManager.setOnlineCreate(0);
            PillTakerManager.ValidateAllPrescriptions(tempPrescription, myContacts);
            if(progress!=null){
                progress.show();
            }else{
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getString(R.string.app_name_short));
                progress.setMessage(getString(R.string.loading_data));
                progress.setCanceledOnTouchOutside(false);
                progress.setCancelable(false);
                progress.show();
            }
        }
    }


    /**
     * An edit that timed out is applied locally. onlineCreate is reset to 0 and the timeout
     * wording is flagged. As in the offline save, the variant depends on whether any reminder of
     * this prescription is before now.
     */
    @Subscribe
    public void onEvent(PrescriptionEditTimeoutEvent e){
        PillTakerManager.setOnlineCreate(0);
        timeoutHappened = true;
        offlineHappened = false;
        if(progress!=null)
            progress.dismiss();
        final DateTime currentNow = new DateTime();
        SQLite.select().from(DBReminder.class)
                .where(DBReminder_Table.prescriptionId.is(tempPrescription.getIdPrescripion()))
                .and(DBReminder_Table.reminderTime.lessThan(currentNow.getMillis()))
                .async()
                .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                    @Override
                    public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {
                        if(tResult.isEmpty()){
                            PillTakerManager.updateOfflinePrescription(tempPrescription, myContacts);

                        }else{
                            PillTakerManager.updateOfflinePrescriptionPast(tempPrescription, myContacts);

                        }
                        if(progress!=null){
                            progress.show();
                        }else{
                            progress = new ProgressDialog(getActivity());
                            progress.setTitle(getString(R.string.app_name_short));
                            progress.setMessage(getString(R.string.loading_data));
                            progress.setCanceledOnTouchOutside(false);
                            progress.setCancelable(false);
                            progress.show();
                        }
                    }
                }).execute();
    }

    /**
     * Code 0 means success: it shows the offline, timeout or plain message and stamps four
     * per-user preferences. A positive code with onlineCreate 1 is taken as the new server id and
     * stored, then CreateOnlinePrescription is called and the handler returns without a dialog.
     * Other positive codes show the plain success message. -6, -7 and -8 have their own messages,
     * and other negative codes share one.
     */
    @Subscribe
    public void onEvent(PrescriptionCreatedEvent e){
        // The progress dialog is closed only when no online request is still pending. With
        // onlineCreate 1 it stays up, because a positive code leads to a further local step.
        if(progress!=null && PillTakerManager.getOnlineCreate()==0)
            progress.dismiss();
        final AlertDialog.Builder  alertDialog =  new AlertDialog.Builder(this.getActivity());
        alertDialog.setTitle(getResources().getString(R.string.app_name_short));
        if(e.getErrorCode()==0){
            if(offlineHappened){
                offlineHappened = false;
                alertDialog.setMessage(getResources().getString(R.string.prescription_created_offline));
            }else{
                if(timeoutHappened){
                    timeoutHappened = false;
                    alertDialog.setMessage(getResources().getString(R.string.prescription_created_timeout));
                }else{
                    alertDialog.setMessage(getResources().getString(R.string.prescription_created));
                }

            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // last_prescription_modified is set one second after now, while the other three stamps
            // use the current instant. Each write is committed on its own.
            DateTime dt = (new DateTime()).plusSeconds(1);
            pref.edit().putLong("entered_app" + DagaApplication.getInstance().getActualUser().getToken(), (new DateTime()).getMillis()).commit();
            pref.edit().putLong("last_prescription_modified" + DagaApplication.getInstance().getActualUser().getToken(), dt.getMillis()).commit();
            pref.edit().putLong("LastChange"+ DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis()).commit();
            pref.edit().putLong("LastLocalUpdateFromApi"+ DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis()).commit();
        }else{
            if(e.getErrorCode()>0) {
                alertDialog.setMessage(getResources().getString(R.string.prescription_created));
                if(PillTakerManager.getOnlineCreate()==1){
                    PillTakerManager.setOnlineCreate(0);
                    // The positive code becomes the prescription's id before
                    // CreateOnlinePrescription runs, so the local copy carries the server's id.
                    // onlineCreate is reset first, so a repeated event takes the dialog path
                    // instead.
                    tempPrescription.setIdPrescripion(e.getErrorCode());
                    PillTakerManager.CreateOnlinePrescription(tempPrescription, myContacts);
                    return;
                }
            }else{
                if(e.getErrorCode()==-6){
                    alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_10));
                }else{
                    if(e.getErrorCode()==-7){
                        alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_duplicate));
                    }else{
                        if(e.getErrorCode()==-8){
                            alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_range));
                        }else {
                            alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_unkown));
                        }
                    }

                }

            }
        }
        alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                if(progress!=null)
                    progress.dismiss();
                // Navigates back only for zero or positive codes. After an error, the form stays
                // open, so the user can correct it and save again.
                if(e.getErrorCode()>=0)
                    mPillNavigation.OnPillNavigation(2);
            }
        });
        final AlertDialog answerDialog = alertDialog.create();
        answerDialog.show();
    }

    @Subscribe
    public void onEvent(PrescriptionEditedEvent e){

        final AlertDialog.Builder  alertDialog =  new AlertDialog.Builder(this.getActivity());
        alertDialog.setTitle(getResources().getString(R.string.app_name_short));

        // Codes 11, -11, 12 and -12 resend the edit as a new prescription, after
        // cleanupForNewPrescription on the current id. Nothing is resent without network; the
        // progress dialog is then dismissed and a failure message shown. With network no dialog is
        // shown and the progress dialog is left as it is.
        if(e.getErrorCode() == -11 || e.getErrorCode() == 11 || e.getErrorCode()== -12 || e.getErrorCode() == 12){
            if(!NetworkUtils.isNetworkAvailable(getActivity())){
                if(progress!=null)
                    progress.dismiss();
                android.widget.Toast.makeText(getActivity(), getString(R.string.prescription_edited_failure_unkown), Toast.LENGTH_LONG).show();
            }
            // Both pairs resend the current prescription as new after cleanupForNewPrescription on
            // its id, and both stamp MustChange, LastLocalUpdateFromApi and LastChange. Only the
            // 12 pair also stamps entered_app.
            if(e.getErrorCode()== -12 || e.getErrorCode() == 12){
                if(NetworkUtils.isNetworkAvailable(getActivity()) ){
                    SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edits.putLong("entered_app" + DagaApplication.getInstance().getActualUser().getToken(), (new DateTime()).getMillis());
                    edits.putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),true);
                    edits.putLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis());
                    edits.putLong("LastChange"+DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis());
                    edits.commit();
                    PillTakerManager.cleanupForNewPrescription(tempPrescription.getIdPrescripion());
                    ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_NEW,
                            new NewPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                    tempPrescription.getInitialDate(),
                                    tempPrescription.getEndDate(),
                                    tempPrescription.getName(),
                                    tempPrescription.getDescription(),
                                    tempPrescription.getColour(),
                                    tempPrescription.getRepetition(),
                                    tempPrescription.getContactsForApi(myContacts)),
                            getActivity());
                }
            }else{
                if(e.getErrorCode() == 11 || e.getErrorCode()==-11){
                    if(NetworkUtils.isNetworkAvailable(getActivity()) ){

                        SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        edits.putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),true);
                        edits.putLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis());
                        edits.putLong("LastChange"+DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis());
                        edits.commit();
                        PillTakerManager.cleanupForNewPrescription(tempPrescription.getIdPrescripion());
                        ApiManager.post(ApiManager.ApiTag.POST_PRESCRIPTION_NEW,
                                new NewPrescriptionPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                        tempPrescription.getInitialDate(),
                                        tempPrescription.getEndDate(),
                                        tempPrescription.getName(),
                                        tempPrescription.getDescription(),
                                        tempPrescription.getColour(),
                                        tempPrescription.getRepetition(),
                                        tempPrescription.getContactsForApi(myContacts)),
                                getActivity());
                    }
                }
            }
        }else{
            // For every other code, the progress dialog is closed only when no online step is
            // still pending.
            if(progress!=null && PillTakerManager.getOnlineCreate()==0)
                progress.dismiss();
            if(e.getErrorCode()>=0 && e.getErrorCode()!=12 && e.getErrorCode()!=11){
                SharedPreferences.Editor edits = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                edits.putBoolean("MustChange-"+DagaApplication.getInstance().getActualUser().getToken(),true);
                edits.putLong("LastLocalUpdateFromApi"+DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis());
                edits.putLong("LastChange"+DagaApplication.getInstance().getActualUser().getToken(),(new DateTime()).getMillis());
                edits.commit();
                // An online edit that succeeded is applied locally, with the normal or past
                // variant chosen by whether any reminder is before now. onlineCreate is reset
                // right away, before that query's callback runs, and no dialog is shown.
                if(PillTakerManager.getOnlineCreate()==1){
                    final DateTime currentNow = new DateTime();
                    SQLite.select().from(DBReminder.class)
                            .where(DBReminder_Table.prescriptionId.is(tempPrescription.getIdPrescripion()))
                            .and(DBReminder_Table.reminderTime.lessThan(currentNow.getMillis()))
                            .async()
                            .queryListResultCallback(new QueryTransaction.QueryResultListCallback<DBReminder>() {
                                @Override
                                public void onListQueryResult(QueryTransaction transaction, @NonNull List<DBReminder> tResult) {
                                    if(tResult.isEmpty()){
                                        PillTakerManager.updateOnlinePrescription(tempPrescription, myContacts);

                                    }else{
                                        PillTakerManager.updateOnlinePrescriptionPast(tempPrescription, myContacts);

                                    }
                                }
                            }).execute();
                    PillTakerManager.setOnlineCreate(0);
                    return; //DO NOT SHOW DIALOG MESSAGE
                }else{
                    // A success that did not go online records the modification time, then picks
                    // the offline, timeout or plain "edited" message. The flag it used is cleared.
                    SharedPreferences.Editor edits1 = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    edits1.putLong("last_prescription_modified" + DagaApplication.getInstance().getActualUser().getToken(), (new DateTime()).getMillis()).commit();

                    if(offlineHappened){
                        offlineHappened = false;
                        alertDialog.setMessage(getResources().getString(R.string.prescription_edited_offline));
                    }
                    else {
                        if(timeoutHappened){
                            timeoutHappened = false;
                            alertDialog.setMessage(getResources().getString(R.string.prescription_edited_timeout));
                        }else {
                            alertDialog.setMessage(getResources().getString(R.string.prescription_edited));

                        }

                    }
                }
            }else{
                // Error codes share their messages with the create handler: -6, -7 and -8 each
                // have their own text, and other negative codes get the generic failure message.
                if(e.getErrorCode()==-6){
                    alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_10));
                }else{
                    if(e.getErrorCode()==-7){
                        alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_duplicate));
                    }else{
                        if(e.getErrorCode()==-8){
                            alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_range));
                        }else {
                            alertDialog.setMessage(getResources().getString(R.string.prescription_edited_failure_unkown));
                        }
                    }

                }

            }

            alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    if(progress!=null)
                        progress.dismiss();
                    if(e.getErrorCode()>=0)
                        mPillNavigation.OnPillNavigation(2);
                }
            });
            // Both the builder and the dialog are made non-cancellable, and touches outside do not
            // close it. The user must press OK, which dismisses the progress dialog and, for
            // non-negative codes, navigates back.
            alertDialog.setCancelable(false);
            final AlertDialog answerDialog = alertDialog.create();
            answerDialog.setCanceledOnTouchOutside(false);
            answerDialog.setCancelable(false);
            answerDialog.show();
        }
    }

    /**
     * Returns true for every prescription. Save treats a false result as an existing alarm and
     * shows the alarm_exists dialog instead of saving.
     */
    private boolean isUnique(Prescription prescription){
        return true;
    }

}
