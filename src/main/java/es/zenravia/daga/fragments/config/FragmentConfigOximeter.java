/*
 * Lets the user edit the oximeter alarm settings and alert contacts that belong to device id 7,
 * working on a settings subset and a contacts list taken from the current user of DagaApplication.
 * onCreateView wires things in a fixed order: it finds the views and loads the data, zeroes the
 * cached values, attaches listeners, then copies the loaded settings into the cached fields and
 * views. Every switch toggle and picker change writes straight into userSettingsCopy, and the
 * contact dialogs edit the shared contacts list in place. Nothing is persisted until the save menu
 * item runs TaskSaveData, which writes to the local database, updates the in-memory user and then
 * sends the settings over REST.
 */
package es.zenravia.daga.fragments.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.DGContact;
import es.zenravia.daga.model.DGObjectResponse;
import es.zenravia.daga.model.DGSettingList;
import es.zenravia.daga.service.RESTManager;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FragmentConfigOximeter extends BaseFragment {

    /**
     * Type codes passed to generateNumberPickerDialog; each one chooses the picker range, the
     * field it starts from, the label it updates and the setting key it writes.
     */
    private static final int DIALOG_CONFIG_MAX_ALARMS = 0;
    private static final int DIALOG_CONFIG_MAX_DAYS = 1;
    private static final int DIALOG_CONFIG_INFERIOR_SPO = 2;
    private static final int DIALOG_CONFIG_SUPERIOR_PULSE = 3;
    private static final int DIALOG_CONFIG_INFERIOR_PULSE = 4;

    /**
     * Labels "0" to "299", so the label at index i is the text of i; they are given to every
     * picker as its displayed values.
     */
    private ArrayList<String> values;
    /**
     * Cached setting values; initGUI fills them from userSettingsCopy, and the pickers both start
     * from them and overwrite them on each change.
     */
    private int maxAlarmsDay;
    private int days;
    private int spi;
    private int pulseUp;
    private int pulseDown;
    private boolean allMeasures;
    private boolean enableAlerts;

    private SwitchCompat alerts;
    private TextView btnAddContact;
    private TextView maxAlarms;
    private TextView maxDays;
    private SwitchCompat sendAll;
    private TextView spoInferior;
    private TextView pulseSuperior;
    private TextView pulseInferior;

    private LinearLayout contactsContainer;
    /**
     * Shared list edited in place by the add, edit and delete handlers and handed whole to the
     * database and user on save.
     */
    private ArrayList<DGContact> contacts;
    /**
     * Settings subset for device 7 that every listener writes into immediately; initGUI tolerates
     * it being null, but the listeners call it without a check.
     */
    private DGSettingList userSettingsCopy;

    private ProgressDialog dialog;

    private View mProgressView;

    /**
     * Creates the fragment with an empty arguments bundle; it reads nothing from the bundle.
     */
    public static FragmentConfigOximeter newInstance() {
        FragmentConfigOximeter fragment  = new FragmentConfigOximeter();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_config_oximeter, container, false);

        setHasOptionsMenu(true);
        super.setUpToolbar(getString(R.string.title_oximeter_config));

        // Must run first: the later steps use the views it looks up and the settings copy it
        // loads, and it also draws the initial contact rows.
        initComponents(view);
        // Zeroes the cached values before initGUI, so any setting that initGUI fails to read shows
        // as 0.
        initializePickerValues();
        initListeners();
        initGUI();

        return view;
    }

    /**
     * Fills the 300 shared picker labels and resets every cached field to 0 or false.
     */
    private void initializePickerValues() {
        values = new ArrayList<String>();
        for (int i = 0; i < 300; i++)
            values.add(String.valueOf(i));

        maxAlarmsDay  = 0;
        days = 0;
        spi = 0;
        pulseUp = 0;
        pulseDown = 0;
        allMeasures = false;
        enableAlerts = false;
    }

    private void initComponents(View view) {

        mProgressView = view.findViewById(R.id.progressBar);
        // Both the settings subset and the contacts are taken for device id 7, the same id every
        // later write uses.
        userSettingsCopy = DagaApplication.getInstance().getActualUser().getSettingList().getSubsetForDevice(7);
        contacts = DagaApplication.getInstance().getActualUser().getContactsForDevice(7);
        dialog = new ProgressDialog(getActivity());

        alerts = (SwitchCompat) view.findViewById(R.id.alerts);
        btnAddContact = (TextView) view.findViewById(R.id.btnAddContact);
        maxAlarms = (TextView) view.findViewById(R.id.maxAlarms);
        maxDays = (TextView) view.findViewById(R.id.maxDays);
        sendAll = (SwitchCompat) view.findViewById(R.id.sendAll);
        spoInferior = (TextView) view.findViewById(R.id.spoInferior);
        pulseSuperior = (TextView) view.findViewById(R.id.pulseSuperior);
        pulseInferior = (TextView) view.findViewById(R.id.pulseInferior);
        contactsContainer = (LinearLayout) view.findViewById(R.id.contacts_container);

        // Draws the contact rows as soon as the container is found, before any listener exists.
        generateContacts(contacts);
    }

    private void initListeners() {
        // On each click the switch's new checked state is written as the string "true" or "false"
        // under alertsEnabled_oximeter in the copy, together with the user token and device 7; a
        // toast confirms the change, but nothing is saved until the save menu item is used.
        alerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alerts.isChecked()) {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.label_oxi_config_enable_notis), Toast.LENGTH_SHORT).show();
                    enableAlerts = true;
                    userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "alertsEnabled_oximeter", "true");
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.label_oxi_config_disable_notis), Toast.LENGTH_SHORT).show();
                    enableAlerts = false;
                    userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "alertsEnabled_oximeter", "false");
                }
            }
        });

        // Each numeric label opens the picker dialog for its own type code; the dialog updates the
        // label itself.
        maxAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_MAX_ALARMS);
            }
        });

        maxDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_MAX_DAYS);
            }
        });

        // Same pattern as the alerts switch, but it writes the allMeasures key and keeps
        // allMeasures in step.
        sendAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (sendAll.isChecked()) {

                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.label_oxi_config_enable_send), Toast.LENGTH_SHORT).show();
                    allMeasures = true;
                    userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "allMeasures", "true");
                } else {

                    Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.label_oxi_config_disable_send), Toast.LENGTH_SHORT).show();
                    allMeasures = false;
                    userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "allMeasures", "false");
                }
            }
        });

        spoInferior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_INFERIOR_SPO);
            }
        });

        pulseSuperior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_SUPERIOR_PULSE);
            }
        });

        pulseInferior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateNumberPickerDialog(DIALOG_CONFIG_INFERIOR_PULSE);
            }
        });

        btnAddContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {

				// Builds the add-contact dialog in code: a vertical layout holding a name box and
				// an email box.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getResources().getString(R.string.label_add_contact));

				final Context context = getContext();
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);

				final EditText titleBox = new EditText(context);
				titleBox.setHint(getResources().getString(R.string.label_oxi_config_name));
				layout.addView(titleBox);

				final EditText descriptionBox = new EditText(context);
				descriptionBox.setHint(getResources().getString(R.string.label_oxi_config_mail));
				descriptionBox.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
				layout.addView(descriptionBox);

				builder.setView(layout);
				// The positive button's real handler is set after show() so the dialog stays open on invalid input
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
                });
				// Cancel leaves the list unchanged, redraws it and closes the dialog.
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						generateContacts(contacts);
						dialog.dismiss();
					}
				});

				final AlertDialog dial = builder.create();
				dial.show();
				// getButton returns the button only once the dialog has been shown, so the
				// replacing listener has to be set after show().
				dial.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Three outcomes: name and email both non-empty and the email accepted by
						// Utils.isEmailValid adds the contact; a valid email with an empty name
						// puts the error on the name box; anything else puts the error on the
						// email box. For example, an empty name with an accepted email marks the
						// name box and the dialog stays open.
						if (!titleBox.getText().toString().equalsIgnoreCase("") && !descriptionBox.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(descriptionBox.getText().toString())) {

                            DGContact contact = new DGContact(titleBox.getText().toString(),
                                    descriptionBox.getText().toString(),
                                    DagaApplication.getInstance().getActualUser().getToken(),
                                    7);
							// No duplicate check, so adding the same name and email twice gives
							// two entries.
							contacts.add(contact);
							generateContacts(contacts);
							dial.dismiss();
						} else if (!descriptionBox.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(descriptionBox.getText().toString())) {
							titleBox.setError(getString(R.string.error_field_required));
						} else {
							descriptionBox.setError(getString(R.string.error_invalid_email));
						}
					}
				});
			}
		});
    }

	/**
	 * Clears the container and rebuilds one row per contact, each with edit and delete icons, or a
	 * single placeholder row when the list is empty. Every caller passes the fragment's own
	 * contacts list, so the handlers here change the same list that is saved.
	 */
	private void generateContacts(final List<DGContact> contacts) {
		contactsContainer.removeAllViews();
		
		for (final DGContact original : contacts) {
			
			View mView = getLayoutInflater(null).inflate(R.layout.item_contact, null);
			TextView nameText = (TextView) mView.findViewById(R.id.txtName);
			TextView emailText = (TextView) mView.findViewById(R.id.txtEmail);
			final ImageView editIcon = (ImageView) mView.findViewById(R.id.icEdit);
			final ImageView deleteIcon = (ImageView) mView.findViewById(R.id.icDelete);
			// Each row's handlers close over this row view and their own contact, original.
			final View row = mView;
			editIcon.setVisibility(View.VISIBLE);
			deleteIcon.setVisibility(View.VISIBLE);
			
			nameText.setText(original.getName());
			emailText.setText(original.getEmail());
			
			editIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(getResources().getString(R.string.label_edit_contact));

					final Context context = getContext();
					LinearLayout lay = new LinearLayout(context);
					lay.setOrientation(LinearLayout.VERTICAL);
					
					final EditText titleBox = new EditText(context);
					titleBox.setHint(getResources().getString(R.string.label_oxi_config_name));
					lay.addView(titleBox);
					
					final EditText descriptionBox = new EditText(context);
					descriptionBox.setHint(getResources().getString(R.string.label_oxi_config_mail));
					descriptionBox.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
					lay.addView(descriptionBox);
					
					builder.setView(lay);
					
					// Prefills the boxes so the user edits the current name and email.
					titleBox.setText(original.getName());
					descriptionBox.setText(original.getEmail());
					
					builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					// Cancel discards the typed text and redraws the unchanged list.
					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							generateContacts(contacts);
							dialog.dismiss();
						}
					});
					
					
					final AlertDialog dial = builder.create();
					dial.show();
					dial.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					    @Override
					    public void onClick(View v) {
						
						    // Same validation as the add dialog: both fields non-empty and the
						    // email accepted, otherwise an error on the name or the email box.
						    if (!titleBox.getText().toString().equalsIgnoreCase("") && !descriptionBox.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(descriptionBox.getText().toString())) {

							    DGContact contact = new DGContact(titleBox.getText().toString(),
                                        descriptionBox.getText().toString(),
                                        DagaApplication.getInstance().getActualUser().getToken(),
                                        7);
							
							    // Hiding the row gives immediate feedback; the full redraw just
							    // after it replaces the row anyway.
							    row.setVisibility(View.GONE);
							    // The edit removes the original and appends the new contact, so
							    // the edited entry moves to the end: with [A, B, C], editing A
							    // gives [B, C, A']. List.remove(Object) drops the first element
							    // equal to original.
							    contacts.remove(original);
							    contacts.add(contact);
							    generateContacts(contacts);
                                dial.dismiss();
						    } else if (!descriptionBox.getText().toString().equalsIgnoreCase("") && Utils.isEmailValid(descriptionBox.getText().toString())) {
							    titleBox.setError(getString(R.string.error_field_required));
						    } else {
							    descriptionBox.setError(getString(R.string.error_invalid_email));
						    }
					    }
				    });
				}
			});
			
			deleteIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					// Removes the contact from the shared list and redraws; the change reaches
					// storage only through the save task.
					row.setVisibility(View.GONE);
					contacts.remove(original);
					generateContacts(contacts);
				}
			});

			contactsContainer.addView(mView);
		}
		
		// The placeholder reuses the contact row layout with the icons and email hidden, so it has
		// no handlers.
		if (contacts.isEmpty()) {
			
			View mView = getLayoutInflater(null).inflate(R.layout.item_contact, null);
			TextView nameText = (TextView) mView.findViewById(R.id.txtName);
			TextView emailText = (TextView) mView.findViewById(R.id.txtEmail);
			ImageView editIcon = (ImageView) mView.findViewById(R.id.icEdit);
			ImageView deleteIcon = (ImageView) mView.findViewById(R.id.icDelete);
			editIcon.setVisibility(View.INVISIBLE);
			deleteIcon.setVisibility(View.INVISIBLE);
			emailText.setVisibility(View.INVISIBLE);
			nameText.setText(getResources().getString(R.string.no_contacts));
			contactsContainer.addView(mView);
		}
	}

    /**
     * Copies the loaded settings into the cached fields, then shows them; the SpO2 label gets a
     * "%" suffix. When the copy is null, the views keep their layout defaults.
     */
    @SuppressWarnings("deprecation")
	private void initGUI() {

        if (userSettingsCopy != null) {

            // A single try covers all seven reads, so an exception on one read skips the rest. If
            // reading paramSpO2 fails, maxAlarms and daysAlarm keep their loaded values, and the
            // remaining four stay at the zero or false set by initializePickerValues.
            try {
                maxAlarmsDay = userSettingsCopy.getIntSetting("maxAlarms");
                days = userSettingsCopy.getIntSetting("daysAlarm");
                spi = userSettingsCopy.getIntSetting("paramSpO2");
                pulseUp = userSettingsCopy.getIntSetting("paramPulseSUP");
                pulseDown = userSettingsCopy.getIntSetting("paramPulseINF");
                allMeasures = userSettingsCopy.getBooleanSetting("allMeasures");
                enableAlerts = userSettingsCopy.getBooleanSetting("alertsEnabled_oximeter");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            maxDays.setText(days + "");
            maxAlarms.setText(maxAlarmsDay + "");
            spoInferior.setText(spi + "%");
            pulseInferior.setText(pulseDown + "");
            pulseSuperior.setText(pulseUp + "");

            // setChecked does not fire the switches' OnClickListener, so loading the state neither
            // writes into the copy nor shows toasts.
            if (allMeasures)
                sendAll.setChecked(true);
            else
                sendAll.setChecked(false);

            if (enableAlerts)
                alerts.setChecked(true);
            else
                alerts.setChecked(false);
        }
    }
    /**
     * Inflates the save menu and swaps in alternate save and devices icons when Utils.isDkvUser
     * returns true.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.action_bar_save_button, menu);

        if (Utils.isDkvUser()) {
            menu.findItem(R.id.menu_item_save).setIcon(getResources().getDrawable(R.drawable.ic_save_menu_dkv));
            menu.findItem(R.id.menu_item_devices).setIcon(getResources().getDrawable(R.drawable.ic_menu_devices_dkv));
        }
    }
	 
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {

            // Saving is the only path that persists the edits; it runs TaskSaveData on the thread
            // pool executor from Honeycomb on, and with plain execute before that.
            case R.id.menu_item_save:

                TaskSaveData data = new TaskSaveData();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    data.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
                else
                    data.execute((Void) null);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    /**
     * Builds a NumberPicker dialog for the given type code. Ranges are 0-10 for max alarms, 0-31
     * for days, 0-100 for SpO2, 0-270 for the upper pulse and 0-200 for the lower pulse. Each
     * value change is written at once to the field, the label and userSettingsCopy, so closing the
     * dialog with Cancel does not undo it. A code outside the five cases gets a picker with no
     * range, listener or title.
     */
    public void generateNumberPickerDialog (final int type) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        final int[] textViews = {0};

        final NumberPicker picker = new NumberPicker(getActivity());
        switch (type) {
            case DIALOG_CONFIG_MAX_ALARMS:
                picker.setMinValue(0);
                picker.setMaxValue(10);
                picker.setValue(maxAlarmsDay);
                // toArray gets an array one element short, so it allocates a new array holding all
                // 300 labels. NumberPicker needs at least max - min + 1 displayed values, and 300
                // covers every range here, the largest being 0-270, which needs 271.
                picker.setDisplayedValues(values.toArray(new String[values.size() - 1]));
                picker.setWrapSelectorWheel(true);

                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        maxAlarmsDay = newVal;
                        maxAlarms.setText(maxAlarmsDay + "");
                        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "maxAlarms", maxAlarms.getText().toString());
                    }
                });

                builder.setMessage(getResources().getString(R.string.label_max_alarms_title));
                builder.setTitle(getResources().getString(R.string.label_max_alarms));

                break;
            case DIALOG_CONFIG_MAX_DAYS:
                picker.setMinValue(0);
                picker.setMaxValue(31);
                picker.setValue(days);
                picker.setDisplayedValues(values.toArray(new String[values.size() - 1]));
                picker.setWrapSelectorWheel(true);

                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        days = newVal;
                        maxDays.setText(days + "");
                        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "daysAlarm", maxDays.getText().toString());
                    }
                });

                builder.setMessage(getResources().getString(R.string.label_alarm_x_days));
                builder.setTitle(getResources().getString(R.string.label_alarm_days_no_tests));

                break;
            case DIALOG_CONFIG_INFERIOR_SPO:
                picker.setMinValue(0);
                picker.setMaxValue(100);
                picker.setValue(spi);
                picker.setDisplayedValues(values.toArray(new String[values.size() - 1]));
                picker.setWrapSelectorWheel(true);

                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        spi = newVal;
                        spoInferior.setText(spi + "%");
                        // The setting is written from spi rather than from the label, because the
                        // label carries the "%" suffix.
                        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "paramSpO2", String.valueOf(spi));
                    }
                });

                builder.setMessage(getResources().getString(R.string.label_alarm_spo_inf));
                builder.setTitle(getResources().getString(R.string.label_alarm_spo_inf_descr));

                break;
            case DIALOG_CONFIG_SUPERIOR_PULSE:
                picker.setMinValue(0);
                picker.setMaxValue(270);
                picker.setValue(pulseUp);
                picker.setDisplayedValues(values.toArray(new String[values.size() - 1]));
                picker.setWrapSelectorWheel(true);

                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        pulseUp = newVal;
                        pulseSuperior.setText(pulseUp + "");
                        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "paramPulseSUP", pulseSuperior.getText().toString());
                    }
                });

                builder.setMessage(getResources().getString(R.string.label_alarm_pulse_superior));
                builder.setTitle(getResources().getString(R.string.label_alarm_pulse_superior_descr));

                break;
            case DIALOG_CONFIG_INFERIOR_PULSE:
                picker.setMinValue(0);
                picker.setMaxValue(200);
                picker.setValue(pulseDown);
                picker.setDisplayedValues(values.toArray(new String[values.size() - 1]));
                picker.setWrapSelectorWheel(true);

                picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        pulseDown = newVal;
                        pulseInferior.setText(pulseDown + "");
                        userSettingsCopy.setSettingValue(DagaApplication.getInstance().getActualUser().getToken(), 7, "paramPulseINF", pulseInferior.getText().toString());
                    }
                });

                builder.setMessage(getResources().getString(R.string.label_alarm_pulse_inferior));
                builder.setTitle(getResources().getString(R.string.label_alarm_pulse_inferior_descr));

                break;
        }

        // The picker is the dialog's only content view; the message and title were chosen in the
        // switch above.
        builder.setView(picker);
        builder.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Cancel only closes the dialog; the values already written by the change listener stay in
        // place.
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        final android.app.AlertDialog dialog = builder.create();
        dialog.show();
        // Replaced after show() as in the contact dialogs; Accept just dismisses, since the
        // listener has already stored the value.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
    }

    /**
     * Shows the progress indicator while saving and hides it afterwards, through showProgress.
     */
    public void lockView (boolean mode) {
        showProgress(mode);
    }

    /**
     * Saves the edited settings and contacts off the UI thread, with the view locked from
     * onPreExecute until onPostExecute.
     */
    private class TaskSaveData extends FewlapsAsyncTask<Void, Void, DGObjectResponse> {
        @Override
        protected void onPreExecute () {

            super.onPreExecute();
            lockView(true);
        }

        @Override
        protected DGObjectResponse doInBackground (Void... params) {

            // Default result with error -1 and no object; it is returned unchanged when the
            // database update fails or anything throws.
            DGObjectResponse response = new DGObjectResponse(-1, null);

            try {

                // The database update comes first; the in-memory user is updated and the REST call
                // made only when it reports success, so a failed local write sends nothing to the
                // server.
                boolean result = DagaApplication.getInstance().getDbManager().updateUserSettingsAndContacts(userSettingsCopy, contacts, 7, DagaApplication.getInstance().getActualUser().getToken());

                if (result) {

                    DagaApplication.getInstance().getActualUser().addOrUpdateSettings(userSettingsCopy);
                    DagaApplication.getInstance().getActualUser().replaceContactsForDevice(contacts, 7);

                    response = RESTManager.sendUserSettings(DagaApplication.getInstance().getActualUser());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute (DGObjectResponse response) {

            // A non-negative error code counts as success; otherwise the response object is shown
            // as the toast message.
            if (response.getError() >= 0) {
                try {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.configuration_saved, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else
                Toast.makeText(getActivity(), (String)response.getObject(), Toast.LENGTH_SHORT).show();

            // Runs on both outcomes, so the view is always unlocked after a save attempt.
            lockView(false);
        }
    }
}
