/*
 * Shows one blood pressure reading (systolic, diastolic and pulse, taken from the launching
 * Intent) and tints the status images by a threshold ladder. The user can then store the reading
 * in the local database or email it. onCreate copies the extras into fields before the init
 * methods run, because initGUI reads sys, dia, pul, date and saved. Saving keeps the built record
 * in the field record, and the send button reuses it so the email carries the stored id. If
 * nothing was saved, send builds its own record. Back and home both call sendReturn on a connected
 * bracelet, then finish with RESULT_OK.
 */
package es.zenravia.daga.activities;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.activities.base.BaseAppCompatActivity;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.model.BluetoothLeDevices.DGBleDeviceTensiometerBracelet;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.service.BluetoothLeService;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.FitUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.PreferenceUtil;
import es.zenravia.daga.utils.Utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ResultsActivity
        extends BaseAppCompatActivity {

    private TextView txtDate, txtName, txtUserData, txtSys, txtDia, txtPulse;
    private LinearLayout llSaveData, llSendData;
    private View rLayoutImage;

    /**
     * Stay 0 unless all three extras are present, and 0/0 falls in the lowest (optimal) band of
     * both status ladders.
     */
    private int sys, dia, pul;
    /**
     * -1 when the Intent has no deviceId. It is copied only into records built by the save button,
     * not into those built by send.
     */
    private int deviceId = -1;

    /**
     * True when the caller marks the reading as already stored. initGUI then hides the save
     * button.
     */
    private boolean saved = false;

    /**
     * Null until save or send is clicked. Shared by both click listeners, so sending after a
     * successful save emails the stored record, including its database id.
     */
    private DGTensiometerRecord record;
    private String receiver;

    /**
     * 0 means a reading taken now. Any other value is a timestamp in milliseconds, shown as the
     * date and used for the emailed record.
     */
    private long date = 0;

    /**
     * Captured once when the activity is created. It serves as the displayed time and as the saved
     * record's date, so a reading saved minutes later still carries the time the screen opened.
     */
    private Calendar cal = Calendar.getInstance();

    /**
     * Must be set before initComponents, which passes it to setUpToolbar.
     */
    private CharSequence mTitle;

    /*************************************************************************/
    /********************************* LIFE **********************************/
    /*************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        mTitle = getString(R.string.results);

        // The extras are read only as a set. If any one is missing, all three values stay 0.
        if (getIntent().hasExtra("sys") && getIntent().hasExtra("dia") && getIntent().hasExtra("pulse")) {
            sys = getIntent().getIntExtra("sys", 0);
            dia = getIntent().getIntExtra("dia", 0);
            pul = getIntent().getIntExtra("pulse", 0);
        }

        // Defaults to -1 when the extra is absent, matching the field's initial value.
        deviceId = getIntent().getIntExtra("deviceId", -1);

        if (getIntent().hasExtra("saved")) {
            saved = getIntent().getBooleanExtra("saved", false);
        }

        if (getIntent().hasExtra("date")) {
            date = getIntent().getLongExtra("date", 0);
        }

        // initComponents must run first, because initListeners and initGUI use the views it looks
        // up. initFonts is empty here, since initComponents already applies the typefaces.
        initComponents();
        initFonts();
        initListeners();
        initGUI();

        if (DagaApplication.getInstance().getActualUser() != null) {
            DecimalFormat df = new DecimalFormat("#.#");
            txtName.setText(DagaApplication.getInstance().getActualUser().getName());
            // The format receives age, weight formatted with "#.#" and height in meters. A weight
            // of 70.0 shows as "70", because the pattern drops a zero fraction.
            txtUserData.setText(String.format(getResources().getString(R.string.profile_data), Utils.getAge(DagaApplication.getInstance().getActualUser().getBirthDate()), df.format(DagaApplication.getInstance().getActualUser().getKg()), Utils.getMeters(DagaApplication.getInstance().getActualUser().getCms())));
        } else {
            txtName.setText(getString(R.string.profile_anonymous));
            txtUserData.setText("");
        }
    }

    @Override
    protected void initComponents() {
        super.setUpToolbar(mTitle.toString());

        txtDate = (TextView) findViewById(R.id.txtDate);
        txtName = (TextView) findViewById(R.id.txtName);
        txtUserData = (TextView) findViewById(R.id.txtUserData);
        txtSys = (TextView) findViewById(R.id.txtSys);
        txtDia = (TextView) findViewById(R.id.txtDia);
        txtPulse = (TextView) findViewById(R.id.txtPulse);

        llSaveData = (LinearLayout) findViewById(R.id.llSaveData);
        llSendData = (LinearLayout) findViewById(R.id.llSendData);
        rLayoutImage = findViewById(R.id.rLayoutImage);

        Typeface myriadPro = FontCache.get("fonts/MyriadPro-Regular.otf", getApplicationContext());

        txtDate.setTypeface(myriadPro);
        txtName.setTypeface(myriadPro);
        txtUserData.setTypeface(myriadPro);
        txtSys.setTypeface(myriadPro);
        txtDia.setTypeface(myriadPro);
        txtPulse.setTypeface(myriadPro);

        TextView txtSysTitle = (TextView) findViewById(R.id.txtSysTitle);
        txtSysTitle.setTypeface(myriadPro);
        TextView txtSysValue = (TextView) findViewById(R.id.txtSysValue);
        txtSysValue.setTypeface(myriadPro);
        TextView txtDiaTitle = (TextView) findViewById(R.id.txtDiaTitle);
        txtDiaTitle.setTypeface(myriadPro);
        TextView txtDiaValue = (TextView) findViewById(R.id.txtDiaValue);
        txtDiaValue.setTypeface(myriadPro);
        TextView txtPulseTitle = (TextView) findViewById(R.id.txtPulseTitle);
        txtPulseTitle.setTypeface(myriadPro);
        TextView txtPulseValue = (TextView) findViewById(R.id.txtPulseValue);
        txtPulseValue.setTypeface(myriadPro);

        TextView txtSaveData = (TextView) findViewById(R.id.txtSaveData);
        txtSaveData.setTypeface(myriadPro);
        TextView txtSendData = (TextView) findViewById(R.id.txtSendData);
        txtSendData.setTypeface(myriadPro);
    }

    @Override
    protected void initFonts() {
    }

    @Override
    protected void initGUI() {
        // A reading that has a date or a saved flag is already stored, so the save button is
        // swapped for send and it cannot be stored twice.
        if (date != 0 || saved) {
            llSaveData.setVisibility(View.GONE);
            llSendData.setVisibility(View.VISIBLE);
        }

        txtSys.setText(sys + "");
        txtDia.setText(dia + "");
        txtPulse.setText(pul + "");

        // Day/month/year with 24-hour hours and minutes. A fresh reading shows cal, the creation
        // time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        if (date == 0) {
            txtDate.setText(sdf.format(cal.getTime()));
        } else {
            // DateFormat.format(Object) accepts the boxed long as milliseconds since the epoch.
            txtDate.setText(sdf.format(date));
        }

        // Each of the three images is tinted by refreshStatusColor with the colour of the current
        // reading's band.
        Drawable drawable = getResources().getDrawable(R.drawable.profile_image_result_heart);
        ImageView imgHeart = (ImageView) findViewById(R.id.imgHeart);
        imgHeart.setImageDrawable(refreshStatusColor(drawable));

        Drawable drawableBasic = getResources().getDrawable(R.drawable.profile_image_result_basic);
        ImageView imgBasic = (ImageView) findViewById(R.id.imgBasic);
        imgBasic.setImageDrawable(refreshStatusColor(drawableBasic));

        Drawable drawableProfile = getResources().getDrawable(R.drawable.profile_image_default);
        ImageView imgProfileBasic = (ImageView) findViewById(R.id.imgProfileBasic);
        imgProfileBasic.setImageDrawable(refreshStatusColor(drawableProfile));
    }

    @Override
    protected void initListeners() {
        llSaveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Anonymous users cannot store readings. They get the same error toast as a failed
                // insert.
                if (DagaApplication.getInstance().getActualUser() == null) {
                    Toast.makeText(getApplicationContext(), R.string.error_saving_results, Toast.LENGTH_SHORT).show();
                    return;
                }

                DBManager manager = DagaApplication.getInstance().getDbManager();

                // Id -1 and a null server id mark a record not yet stored locally or remotely.
                // Status starts at 0.
                record = new DGTensiometerRecord();
                record.setId(-1);
                record.setIdServer(null);
                record.setUser(DagaApplication.getInstance().getActualUser().getToken());
                record.setSystolic(sys);
                record.setDiastolic(dia);
                record.setPulse(pul);
                record.setStatus(0);
                record.setDate(cal.getTimeInMillis());
                record.setDeviceId(deviceId);

                // addRecord returns the new row id. Only a positive id counts as stored, and it is
                // written back so sendRecord and later emails carry it.
                int id = manager.addRecord(record);
                if (id > 0) {
                    record.setId(id);

                    DagaApplication.getInstance().sendRecord(record);

                    // Update user alarm
                    try {
                        // Any exception here is swallowed, so an alarm update failure does not
                        // undo the saved confirmation or the button swap below.
                        manager.updateAlarm(DagaApplication.getInstance().getActualUser().getToken(), 0, cal);
                    } catch (Exception e) {
                    }

                    int days = DagaApplication.getInstance().getActualUser().getSettingList().getIntSetting("maxDays");

                    Calendar receivedDate = Calendar.getInstance();
                    receivedDate.add(Calendar.DAY_OF_YEAR, days);

                    Toast.makeText(getApplicationContext(), R.string.results_saved, Toast.LENGTH_SHORT).show();

                    // Swapping buttons keeps the same reading from being stored twice from this
                    // screen.
                    llSaveData.setVisibility(View.GONE);
                    llSendData.setVisibility(View.VISIBLE);

                    // Reached only after a successful local insert.
                    FitUtils.sendHeartRate(record);
                    FitUtils.sendBloodPressure(record);

                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_saving_results, Toast.LENGTH_SHORT).show();
                }
            }
        });

        llSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskSendEmail email = new TaskSendEmail(v.getContext());
                // Reached when nothing was saved in this session. The built record keeps id -1,
                // has no deviceId, may have a null user for anonymous users, and prefers the
                // passed date over cal.
                if (record == null) {
                    record = new DGTensiometerRecord();
                    record.setId(-1);
                    record.setIdServer(null);
                    record.setUser(DagaApplication.getInstance().getActualUser() != null ? DagaApplication.getInstance().getActualUser().getToken() : null);
                    record.setSystolic(sys);
                    record.setDiastolic(dia);
                    record.setPulse(pul);
                    record.setStatus(0);
                    record.setDate(date != 0 ? date : cal.getTimeInMillis());
                }

                email.sendTensiometerEmail(record);
            }
        });

        /** Set the Image listener */
        rLayoutImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strStatus = "";
                // Checks run from the widest band to the narrowest, and a value needs both sys and
                // dia under a limit to move down. For example, sys 135 and dia 82 pass the
                // 180/110, 160/100 and 140/90 checks, fail 130/85 and show prehypertension. Sys
                // 185 with any dia shows hypertensive crisis.
                if (sys <= 180 && dia <= 110) {
                    if (sys < 160 && dia < 100) {
                        if (sys < 140 && dia < 90) {
                            if (sys < 130 && dia < 85) {
                                if (sys < 120 && dia < 80) {
                                    if (sys < 120 && dia < 80) {
                                        strStatus = getString(R.string.pressure_optimal);
                                    }
                                } else {
                                    strStatus = getString(R.string.pressure_normal);
                                }
                            } else {
                                strStatus = getString(R.string.pressure_prehyper);
                            }
                        } else {
                            strStatus = getString(R.string.pressure_hyper1);
                        }
                    } else {
                        strStatus = getString(R.string.pressure_hyper2);
                    }
                } else {
                    strStatus = getString(R.string.pressure_hyper_crisis);
                }

                Toast toast = Toast.makeText(getApplicationContext(),
                        strStatus,
                        Toast.LENGTH_SHORT);
                // From Android 11 (target 30) a text toast has no view.
                TextView textView = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                // On the newer platforms noted above the view is null, so the toast keeps default
                // alignment.
                if (textView != null) {
                    textView.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        });
    }

    /**
     * Tints the drawable with the same band ladder the image click uses: optimal, normal,
     * prehyper, hyper1, hyper2 or crisis colour, combined by MULTIPLY. It returns the same
     * drawable it was given.
     */
    private Drawable refreshStatusColor(Drawable d) {
        if (sys <= 180 && dia <= 110) {
            if (sys < 160 && dia < 100) {
                if (sys < 140 && dia < 90) {
                    if (sys < 130 && dia < 85) {
                        if (sys < 120 && dia < 80) {
                            if (sys < 120 && dia < 80) {
                                // mutate() gives this drawable its own state, so the filter does
                                // not tint other drawables loaded from the same resource.
                                d.mutate().setColorFilter(getResources().getColor(R.color.status_optimal), PorterDuff.Mode.MULTIPLY);
                            } else {
                                d.mutate().setColorFilter(getResources().getColor(R.color.status_default), PorterDuff.Mode.MULTIPLY);
                            }
                        } else {
                            d.mutate().setColorFilter(getResources().getColor(R.color.status_normal), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        d.mutate().setColorFilter(getResources().getColor(R.color.status_prehyper), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    d.mutate().setColorFilter(getResources().getColor(R.color.status_hyper1), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                d.mutate().setColorFilter(getResources().getColor(R.color.status_hyper2), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            d.mutate().setColorFilter(getResources().getColor(R.color.status_hyperCrisis), PorterDuff.Mode.MULTIPLY);
        }

        return d;
    }

    /**
     * The toolbar home arrow goes through onBackPressed, so it gets the same bracelet notification
     * and RESULT_OK. Other items are reported as unhandled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The lookup happens only when a bracelet address is stored, and sendReturn only when a
        // device is connected at that address. The cast assumes that device is a bracelet.
        if (PreferenceUtil.getTensiobraceletAddress(this) != null) {
            DGBleDeviceTensiometerBracelet device = (DGBleDeviceTensiometerBracelet) BluetoothLeService.getInstance().getConnectedDeviceByAddr(PreferenceUtil.getTensiobraceletAddress(this));
            if (device != null) {
                device.sendReturn();
            }
        }
        // RESULT_OK is returned whether or not the reading was saved.
        setResult(RESULT_OK);
        finish();
    }
}
