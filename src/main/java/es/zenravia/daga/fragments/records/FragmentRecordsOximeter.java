/*
 * Shows the current user's oximeter measurement history and lets them email it. On view creation a
 * shared progress dialog is shown. Online, the history is requested from the server using the last
 * sync time saved in default preferences; offline, it is read from the local DBMeasurement table
 * and announced with a GetOximeterRegistryEvent. That event's handler re-reads the local table,
 * fills the list and, when online, starts checkAndSendPending, which uploads pending measurements
 * one by one through PendingMeasurementsService, driven by OximeterRegistryCreatedEvent replies.
 * All results arrive through EventBus handlers, which receive events only between onStart and
 * onStop, and the static dialog links them with openDialog.
 */
package es.zenravia.daga.fragments.records;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.OximeterRecordListAdapter;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.service.ApiManager;
import es.zenravia.daga.utils.NetworkUtils;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.models.ApiPetitions.GetOximeterRegistryPetition;
import es.zenravia.daga.utils.models.ApiPetitions.SendOximeterMailsPetition;
import es.zenravia.daga.utils.models.EventBusEvents.GetOximeterRegistryEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterMailSentEvent;
import es.zenravia.daga.utils.models.EventBusEvents.OximeterRegistryCreatedEvent;
import es.zenravia.daga.utils.models.OximeterSendRecord;
import es.zenravia.daga.utils.models.Services.PendingMeasurementsService;
import es.zenravia.daga.utils.models.db.DBMeasurement;
import es.zenravia.daga.utils.models.db.DBMeasurement_Table;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FragmentRecordsOximeter extends BaseFragment {

    /**
     * Bound to a new OximeterRecordListAdapter each time a GetOximeterRegistryEvent is handled.
     */
    ListView records;
    private RelativeLayout sendButton;
    /**
     * Last email address typed in the send prompt, read when the mail request is built.
     */
    private String m_Text = "";
    /**
     * This is static, so it is shared by every instance and by openDialog. It is dismissed and
     * released when the fragment view is destroyed.
     */
    private static ProgressDialog dialog;
    /**
     * True while a batch of pending measurements is being uploaded; it decides whether an
     * OximeterRegistryCreatedEvent advances the upload or only closes the dialog.
     */
    private boolean sendingPending = false;
    /**
     * Allows one resend per batch after a failed upload; only checkAndSendPending resets it.
     */
    private boolean alreadyTried = false;

    /**
     * Set true in newInstance and onStart, and false in onStop. openDialog shows nothing while it is false.
     */
    private static boolean stillOnScreen = false;

    /**
     * Marks the screen as shown already here, before onStart, so openDialog can act as soon as the
     * fragment exists.
     */
    public static FragmentRecordsOximeter newInstance() {
        FragmentRecordsOximeter fragment = new FragmentRecordsOximeter();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        stillOnScreen = true;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_records_oximeter, container, false);

        initComponents(rootView);

        setHasOptionsMenu(true);

        super.setUpToolbar(getString(R.string.title_oximeter_history));

        // Both branches first make sure a loading dialog is showing: a missing or hidden dialog is
        // replaced by a new one, while one already showing is kept.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {

            if (dialog == null) {
                dialog = new ProgressDialog(getContext());
                dialog.setTitle(getResources().getString(R.string.app_name_short));
                dialog.setMessage(getResources().getString(R.string.loading_records));
                dialog.show();
            } else if (!dialog.isShowing()) {
                dialog = new ProgressDialog(getContext());
                dialog.setTitle(getResources().getString(R.string.app_name_short));
                dialog.setMessage(getResources().getString(R.string.loading_records));
                dialog.show();
            }

            // The second value is the last sync time stored under lastOxiDate_ plus the user
            // token, or 0 when none is stored, so a user with no saved time asks from time 0.
            ApiManager.post(ApiManager.ApiTag.GET_OXIMETER_REGISTRY,
                    new GetOximeterRegistryPetition(DagaApplication.getInstance().getActualUser().getToken(),
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(
                                    "lastOxiDate_" + DagaApplication.getInstance().getActualUser().getToken(), 0), 12469180586121L, 0), getActivity());

        } else {

            if (dialog == null) {
                dialog = new ProgressDialog(getContext());
                dialog.setTitle(getResources().getString(R.string.app_name_short));
                dialog.setMessage(getResources().getString(R.string.loading_records));
                dialog.show();
            } else if (!dialog.isShowing()) {
                dialog = new ProgressDialog(getContext());
                dialog.setTitle(getResources().getString(R.string.app_name_short));
                dialog.setMessage(getResources().getString(R.string.loading_records));
                dialog.show();
            }
            // Offline path: every stored measurement of this user is converted and posted; the
            // GetOximeterRegistryEvent handler does not read the event's list, so the post mainly
            // triggers the local reload.
            SQLite.select().from(DBMeasurement.class).where(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken()))
                    .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
                @Override
                public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> tResult) {
                    List <DBMeasurement> result = tResult.toListClose();
                    if (result != null) {
                        List<OximeterSendRecord> records = new ArrayList<>();
                        for (DBMeasurement record : result) {
                            records.add(new OximeterSendRecord(record.getUserToken(), record.getType(), record.getValue(), record.getMesaurementDate()
                                    , record.getDeviceName(), record.getDeviceAddress()));
                        }
                        EventBus.getDefault().post(new GetOximeterRegistryEvent(records));
                    } else {
                        // A null result still posts an event with an empty list, so the handler
                        // runs and can close the dialog.
                        EventBus.getDefault().post(new GetOximeterRegistryEvent(new ArrayList<>()));
                    }
                }
            }).execute();
        }


        return rootView;
    }

    /**
     * Uploads the user's pending measurements one at a time. It empties the service's queue and
     * resets the retry flag first, so nothing from an earlier batch carries over; the first send
     * starts from the query callback and each later one from
     * onEvent(OximeterRegistryCreatedEvent).
     */
    public void checkAndSendPending() {
        PendingMeasurementsService.setMeasurements(new ArrayList<>());
        alreadyTried = false;
        sendingPending = true;
        // Check if there are pending measurements and send them if necessary
        SQLite.select().from(DBMeasurement.class).where(DBMeasurement_Table.isPending.eq(true))
                .and(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
            @Override
            public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> tResult) {
                List <DBMeasurement> measurements = tResult.toListClose();
                // The query finishes asynchronously; if the view is gone by then, it returns
                // before touching the dialog or the service.
                if (getView() == null) {
                    return;
                }
                if (measurements != null) {
                    // No pending rows means no upload starts, so the loading dialog is closed
                    // here.
                    if (measurements.size() > 0) {
                        dialog.show();
                        PendingMeasurementsService.setMeasurements(measurements);
                        PendingMeasurementsService.sendNext(getActivity());
                    } else {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                }
            }
        }).execute();
    }

    /**
     * Handles each upload reply. Success with measurements still queued prepares and sends the
     * next one; success with none queued closes the dialog and ends the batch. A failure is
     * retried once by resending, and a second failure in the same batch ends it. Replies outside a
     * batch only close the dialog.
     */
    @Subscribe
    public void onEvent(OximeterRegistryCreatedEvent event) {
        if (sendingPending) {
            if (event.isCreated()) {
                if (PendingMeasurementsService.measurementsPending() > 0) {
                    PendingMeasurementsService.prepareNext();
                    PendingMeasurementsService.sendNext(getActivity());
                    // When this count minus one is zero or less, the send just started is treated
                    // as the last and the dialog closes without waiting for its reply; for example
                    // a count of 1 gives 0.
                    if (PendingMeasurementsService.measurementsPending() - 1 <= 0) {
                        dialog.dismiss();
                    }
                } else {
                    dialog.dismiss();
                    sendingPending = false;
                }
            } else {
                if (alreadyTried) {
                    dialog.dismiss();
                    sendingPending = false;
                } else {
                    PendingMeasurementsService.sendNext(getActivity());
                    alreadyTried = true;
                }
            }
        } else {
            dialog.dismiss();
        }
    }


    private void initComponents(View rootView) {

        records = (ListView) rootView.findViewById(R.id.recordsList);
        sendButton = (RelativeLayout) rootView.findViewById(R.id.sendButton);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setStackFromEnd(false);
        layoutManager.setReverseLayout(false);


        // Opens an email prompt; the history is sent only after the address passes validation.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.app_name_short));

                builder.setMessage(getResources().getString(R.string.email_enter));

                // Set up the input
                final EditText input = new EditText(getActivity());
                // Specify the type of input expected
                input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(input);

                // The positive button does nothing here (so it doesn't close the dialog on clicking ok and lets us deal with validation); its listener is replaced after showing the dialog
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

                // Create the AlertDialog object and show it
                final AlertDialog d = builder.create();
                d.show();

                // Attaching this listener directly to the button replaces the dialog's own click
                // handling, so a tap no longer closes the prompt; d.dismiss() below closes it only
                // after a valid address.
                final Button OkButton = (d).getButton(DialogInterface.BUTTON_POSITIVE);
                OkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        m_Text = input.getText().toString();
                        // An empty or malformed address sets an error on the field and keeps the
                        // prompt open.
                        if (!input.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(input.getText().toString())) {
                            final int[] types = new int[]{7};

                            // Reuses the shared static dialog with the sending message;
                            // onEvent(OximeterMailSentEvent) closes it.
                            dialog.setTitle(getResources().getString(R.string.app_name_short));
                            dialog.setMessage(getString(R.string.sending_registries));
                            dialog.show();
                            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                                ApiManager.post(ApiManager.ApiTag.POST_OXIMETER_RECORDS_MAIL, new SendOximeterMailsPetition(DagaApplication.getInstance().getActualUser().getToken(),
                                        m_Text, types), getActivity());
                            } else {
                                // Offline, a result of -1 is posted locally so the same handler
                                // closes the dialog and shows the failure toast.
                                EventBus.getDefault().post(new OximeterMailSentEvent(-1));
                            }
                            d.dismiss();
                        } else {
                            input.setError(getString(R.string.error_invalid_email));
                        }

                    }
                });
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();

        // EventBus delivers to the three handlers only while registered, that is from here until
        // onStop.
        EventBus.getDefault().register(this);
        stillOnScreen = true;
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops replies arriving once the screen is stopped;
        // stillOnScreen false makes openDialog do nothing from now on.
        EventBus.getDefault().unregister(this);
        stillOnScreen = false;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The dialog is static and may hold this fragment's context, so it is dismissed and
        // dropped here; callbacks that finish later find getView() null and return early.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(OximeterMailSentEvent event) {
        // Result 0 means success; any other value, including the -1 posted when offline, shows the
        // failure message.
        dialog.dismiss();
        if (event.getResult() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.registries_sent), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.registry_sending_failed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a fresh loading dialog for the given context whenever the fragment is marked on
     * screen; each branch ends with a new dialog showing, an old visible one being dismissed
     * first.
     */
    public static void openDialog(Context context) {
        Log.e("CDBG", "attempting to launch dialog");

        // Any exception while building or showing the dialog is swallowed, and the current dialog,
        // if any, is dismissed.
        try {
            if (stillOnScreen) {
                if (dialog == null) {
                    dialog = new ProgressDialog(context);
                    dialog.setTitle(context.getResources().getString(R.string.app_name_short));
                    dialog.setMessage(context.getResources().getString(R.string.loading_records));
                    dialog.show();
                } else if (!dialog.isShowing()) {
                    dialog = new ProgressDialog(context);
                    dialog.setTitle(context.getResources().getString(R.string.app_name_short));
                    dialog.setMessage(context.getResources().getString(R.string.loading_records));
                    dialog.show();
                } else {
                    dialog.dismiss();
                    dialog = new ProgressDialog(context);
                    dialog.setTitle(context.getResources().getString(R.string.app_name_short));
                    dialog.setMessage(context.getResources().getString(R.string.loading_records));
                    dialog.show();
                }
            }
        } catch (Exception e) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Subscribe
    public void onEvent(GetOximeterRegistryEvent event) {
        // Reloads the list from the local table, newest measurement first (orderBy with false
        // sorts descending), whatever list the event carries.
        SQLite.select().from(DBMeasurement.class).where(DBMeasurement_Table.userToken.eq(DagaApplication.getInstance().getActualUser().getToken()))
                .orderBy(DBMeasurement_Table.mesaurementDate, false).async().queryResultCallback(new QueryTransaction.QueryResultCallback<DBMeasurement>() {
            @Override
            public void onQueryResult(QueryTransaction<DBMeasurement> transaction, CursorResult<DBMeasurement> tResult) {
                List <DBMeasurement> result = tResult.toListClose();
                if (getView() == null) {
                    return;
                }
                if (result != null) {

                    List<OximeterSendRecord> records = new ArrayList<>();
                    if (result.size() > 0) {
                        for (DBMeasurement record : result) {
                            records.add(new OximeterSendRecord(record.getUserToken(), record.getType(), record.getValue(), record.getMesaurementDate()
                                    , record.getDeviceName(), record.getDeviceAddress()));
                        }
                    } else {
                        // With no stored measurements the saved sync time is reset to 0, so the
                        // next online load requests the history from the start.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putLong("lastOxiDate_" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                        editor.commit();
                        editor.apply();
                    }
                    OximeterRecordListAdapter mAdapter = new OximeterRecordListAdapter(getActivity(), records);

                    FragmentRecordsOximeter.this.records.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    dialog.dismiss();
                } else {
                    // A null result also resets the sync time but leaves the list and the dialog
                    // as they are; when online, checkAndSendPending below closes the dialog if
                    // nothing is pending.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putLong("lastOxiDate_" + DagaApplication.getInstance().getActualUser().getToken(), 0);
                    editor.commit();
                    editor.apply();
                }
                // Pending uploads are only attempted with a network; offline, the dialog has
                // already been closed above whenever a result was read.
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    checkAndSendPending();
                }
            }
        }).execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_devices, menu);

        // Hides the choose_device entry of the shared menu when Utils.isDkvUser() is true.
        if (Utils.isDkvUser()) {
            MenuItem selectItem = menu.findItem(R.id.choose_device);
            selectItem.setVisible(false);
        }
    }
}
