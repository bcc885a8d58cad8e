/*
 * Shows blood-pressure trends for the current user as a systolic and diastolic line chart over the
 * last 7 days, 30 days or 12 months, chosen with a segmented radio group. Each selection cancels
 * the running load and starts a TaskGetRecords. On a background thread it reads the user's
 * readings since the window start, groups them by day or by month in averageDays, and averages
 * each group in doAverage. Days or months without readings get -1 placeholder entries, so the
 * chart has one point for each. The shared records and averageRecords lists are refilled under
 * recordsLock, and onPostExecute draws the chart or the no-data text if the fragment is still
 * added.
 */
package es.zenravia.daga.fragments.trends;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.controls.SegmentedRadioGroup;
import es.zenravia.daga.database.DBManager;
import es.zenravia.daga.fragments.base.BaseFragment;
import es.zenravia.daga.model.records.DGTensiometerRecord;
import es.zenravia.daga.task.base.FewlapsAsyncTask;
import es.zenravia.daga.utils.ChartUtils;
import es.zenravia.daga.utils.FontCache;
import es.zenravia.daga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class FragmentTrends extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Raw readings of the current window in ascending date order; getLastDays replaces this list
	 * with the database result.
	 */
	private List<DGTensiometerRecord> records = new ArrayList<DGTensiometerRecord>();
	/**
	 * One entry per day or month of the window, built by averageDays and read on the UI thread to
	 * draw the chart.
	 */
	private ArrayList<DGTensiometerRecord> averageRecords = new ArrayList<DGTensiometerRecord>();
	/**
	 * The last started load, kept so that a new selection can cancel it.
	 */
	private TaskGetRecords task;
	/**
	 * Guards the clear-and-refill of both lists, since a cancelled task may still be running on
	 * the thread pool next to the new one.
	 */
	private final Object recordsLock = new Object();
	private LineChart mChart;
	protected SegmentedRadioGroup segmentTrends;
	private TextView txtNoDataAvailable;
	private TextView tensiometerTrends_chartTitle;
	private LinearLayout tensiometerTrends_legendContainer;

	public static FragmentTrends newInstance() {
		FragmentTrends fragment = new FragmentTrends();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_trends, container,
				false);
		initComponents(view);
		// Listeners are installed before the week button is checked below, so checking it fires
		// onCheckedChanged and starts the first 7-day load.
		initListeners();

		setHasOptionsMenu(true);

		super.setUpToolbar(getString(R.string.title_tensiometer_stats));

		((RadioButton) view.findViewById(R.id.rbTrendWeek)).setChecked(true);
		
		return view;
	}
    
	private void initComponents(View view) {
		segmentTrends = (SegmentedRadioGroup) view.findViewById(R.id.proposal_segment_radiobutton);
		mChart = (LineChart) view.findViewById(R.id.chartSystolic);
		txtNoDataAvailable = (TextView)view.findViewById(R.id.txtNoDataAvailable);
		tensiometerTrends_chartTitle = (TextView)view.findViewById(R.id.tensiometerTrends_chartTitle);
		tensiometerTrends_legendContainer = (LinearLayout)view.findViewById(R.id.tensiometerTrends_legendContainer);
		
		Typeface typeface = FontCache.get("fonts/MyriadPro-Regular.otf", activity);
		((RadioButton) view.findViewById(R.id.rbTrendWeek)).setTypeface(typeface);
		((RadioButton) view.findViewById(R.id.rbTrendMonth)).setTypeface(typeface);
		((RadioButton) view.findViewById(R.id.rbTrendYear)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.txtNoDataAvailable)).setTypeface(typeface);
		
		if (Utils.isDkvUser()) {
			View systolicLegend = view.findViewById(R.id.systolic_legend);
			View diastolicLegend = view.findViewById(R.id.diastolic_legend);
			systolicLegend.setBackgroundColor(getResources().getColor(R.color.legend_systolic_dkv));
			diastolicLegend.setBackgroundColor(getResources().getColor(R.color.legend_diastolic_dkv));
		}

		if (Utils.isDoctivi()) {
			View diastolicLegend = view.findViewById(R.id.diastolic_legend);
			diastolicLegend.setBackgroundTintList(
					ColorStateList.valueOf(getContext().getResources().getColor(R.color.chart_secondary))
			);
		}
	}

	private void initListeners() {
		segmentTrends.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    inflater.inflate(R.menu.fragment_devices, menu);
	    // The device chooser item is hidden when Utils.isDkvUser() is true.
	    if(Utils.isDkvUser()){
	    	menu.findItem(R.id.choose_device).setVisible(false);
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmentTrends) {
			// cancel(true) is only requested on the previous load; its background work may still
			// run, which is why doInBackground takes recordsLock.
			if (this.task != null) {
				this.task.cancel(true);
			}
			
			if (checkedId == R.id.rbTrendWeek) {
				// 7, 30 and 365 are the window sizes that getLastDays and averageDays branch on;
				// 365 switches grouping from days to months.
				task = new TaskGetRecords(7);

				// From Honeycomb on, the task runs on FewlapsAsyncTask.THREAD_POOL_EXECUTOR, so
				// loads can overlap and rely on recordsLock; older versions call execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute((Void) null);
				}
			} else if (checkedId == R.id.rbTrendMonth) {
				this.task = new TaskGetRecords(30);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute((Void) null);
				}
			} else if (checkedId == R.id.rbTrendYear) {
				this.task = new TaskGetRecords(365);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(FewlapsAsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute((Void) null);
				}
			}
		}
	}
	
	/**
	 * Computes the window start and loads the user's readings from then on into records. For 365
	 * on 15 March: add a month to get 15 April, move to the 1st at midnight, then go back a year,
	 * giving 1 April of the previous year, so twelve whole months end with the current one. For 7
	 * the start is midnight six days before today, so today counts as the seventh day. On an
	 * exception the stack trace is printed and records keeps its cleared contents.
	 */
	private void getLastDays(int amountDays){
		DagaApplication app = DagaApplication.getInstance();
		DBManager dbManager = app.getDbManager();
		try {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			//ACTUAL AÑO
			if(amountDays == 365){
				c.add(Calendar.MONTH, 1);
				c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
				c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
				c.add(Calendar.YEAR, -1);
			}else{
				c.set(Calendar.HOUR_OF_DAY, 0);
				c.add(Calendar.DAY_OF_YEAR, -(amountDays - 1));
			}
			records = (ArrayList) dbManager.readRecordsFromUserOrderByDateAsc(app.getActualUser().getToken(), c.getTimeInMillis(), 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns records into averageRecords with one entry per day (7 or 30) or per month (365), from
	 * the window start up to today. currentRecord dates the first reading of the group being
	 * collected, cursor the reading being looked at, and fromDateRecord the next day or month
	 * still lacking an entry. Requires records to be non-empty and in ascending date order.
	 */
	private void averageDays(int amountDays){

		averageRecords.clear();
		Calendar currentRecord = Calendar.getInstance();
		currentRecord.setTimeInMillis(records.get(0).getDate());
		Calendar cursor = Calendar.getInstance();
		// Same start as getLastDays but keeps the current time of day; only day, month and year
		// are compared against it.
		Calendar fromDateRecord = Calendar.getInstance();
		//ACTUAL AÑO
		if(amountDays == 365){
			fromDateRecord.add(Calendar.MONTH, 1);
			fromDateRecord.set(Calendar.DAY_OF_MONTH, fromDateRecord.getActualMinimum(Calendar.DAY_OF_MONTH));
			fromDateRecord.add(Calendar.YEAR, -1);
		}else{
			fromDateRecord.add(Calendar.DAY_OF_YEAR, -(amountDays - 1));
		}

		ArrayList<DGTensiometerRecord> listToAverage = new ArrayList<DGTensiometerRecord>();

		for(int i = 0 ; i < records.size() ; i++){

			cursor.setTimeInMillis(records.get(i).getDate());
			//AÑO ACTUAL
			if(amountDays == 365){
				// Each month before the current record's month gets an entry of -1 values before the
				// fromDateRecord cursor moves on; it goes straight to the averages, since
				// listToAverage may hold the next month's first reading.
				while(fromDateRecord.get(Calendar.MONTH) != currentRecord.get(Calendar.MONTH) || fromDateRecord.get(Calendar.YEAR) != currentRecord.get(Calendar.YEAR)){
					DGTensiometerRecord emptyRecord = new DGTensiometerRecord(null,null,"",fromDateRecord.getTimeInMillis(),-1,-1, -1, false, 0);
					averageRecords.add(emptyRecord);

					fromDateRecord.add(Calendar.MONTH,1);
				}

				//Comparamos 2 registros y comprobamos si pertenecen al mismo mes
				if(currentRecord.get(Calendar.MONTH) == cursor.get(Calendar.MONTH)){
					// Only the month number is compared, without the year; within the twelve-month
					// window each month number occurs once.
					listToAverage.add(records.get(i));
					//SI ES EL ULTIMO ELEMENTO Y COINCIDEN LOS MESES, ENTONCES HACEMOS LA MEDIA
					if(i+1 >= records.size()){
						// The last reading closes its group here; doAverage then empties the list,
						// so the block after the loop is skipped.
						doAverage(currentRecord, listToAverage);
					}
				}else{
					//Si no pertenecen al mismo mes se calcula la media y se añade a la lista
					//MEDIA DEL CONJUNTO DE RECORDS CORRESPONDIENTES DE UNA MISMA Mes EN CURSO
					doAverage(currentRecord, listToAverage);
					// doAverage has already emptied listToAverage, so the new month starts with
					// just this reading. fromDateRecord moves one month past the month just
					// averaged, and on the next pass the while loop above fills any months between
					// it and the new one.
					listToAverage.add(records.get(i));
					currentRecord.setTimeInMillis(records.get(i).getDate());
					fromDateRecord.add(Calendar.MONTH, 1);
				}
			}else{
				//SEMANA O MES
				while(fromDateRecord.get(Calendar.DAY_OF_YEAR) != currentRecord.get(Calendar.DAY_OF_YEAR)){
					// Each day without readings before the current group gets a -1 entry dated by
					// fromDateRecord.
					DGTensiometerRecord emptyRecord = new DGTensiometerRecord(null,null,"",fromDateRecord.getTimeInMillis(),-1,-1,-1, false, 0);
					averageRecords.add(emptyRecord);
					fromDateRecord.add(Calendar.DAY_OF_YEAR, 1);
				}
				//Comparamos 2 registros y comprobamos si pertenecen al mismo día
				if(currentRecord.get(Calendar.DAY_OF_YEAR) == cursor.get(Calendar.DAY_OF_YEAR)){
					// Readings at 08:00 and 20:00 on the same day both land here and become one
					// averaged entry dated 08:00, the time of currentRecord.
					listToAverage.add(records.get(i));
					//SI ES EL ULTIMO ELEMENTO Y COINCIDEN LOS DÍAS, ENTONCES HACEMOS LA MEDIA
					if(i+1 >= records.size()){
						doAverage(currentRecord, listToAverage);
					}
				}else{
					//Si no pertenecen al mismo día se calcula la media y se añade a la lista
					//MEDIA DEL CONJUNTO DE RECORDS CORRESPONDIENTES DE UN MISMO DÍA EN CURSO
					doAverage(currentRecord, listToAverage);
					//VACIAMOS LA LISTA
					listToAverage.clear();
					// The reading from a different day starts the new group, and currentRecord now
					// dates it.
					listToAverage.add(records.get(i));
					currentRecord.setTimeInMillis(records.get(i).getDate());
					fromDateRecord.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
		}

		//COMPROBAMOS SI QUEDAN RECORDS SUELTOS, SI ES ASI, HACEMOS LA MEDIA MANUALMENTE
		if(listToAverage.size() != 0){
			// In the year view the months without readings before this last one get their entries too.
			while(amountDays == 365 && (fromDateRecord.get(Calendar.MONTH) != currentRecord.get(Calendar.MONTH) || fromDateRecord.get(Calendar.YEAR) != currentRecord.get(Calendar.YEAR))){
				averageRecords.add(new DGTensiometerRecord(null,null,"",fromDateRecord.getTimeInMillis(),-1,-1, -1, false, 0));
				fromDateRecord.add(Calendar.MONTH,1);
			}
			// The list is non-empty only when the last reading began a group of its own, since a
			// last reading that joins its group is averaged inside the loop.
			doAverage(currentRecord, listToAverage);
		}

		//COMPLETAMOS LA LISTA DE MEDIAS CON RECORDS NULOS POR SI FALTAN POR AÑADIR
		Calendar calendar = Calendar.getInstance();
		// calendar walks the window day by day, from its first day to today.
		calendar.add(Calendar.DAY_OF_YEAR,-(amountDays - 1));
		if(averageRecords.size() > 0){
			if(amountDays != 365){
				for(int i = 0 ; i< amountDays; i++){
					// Past the end of averageRecords, cursor keeps the date of the last entry,
					// which never matches the later days, so each remaining day up to today is
					// appended as a -1 entry. A 7-day window whose last reading falls on day 5
					// gives 5 entries; i = 5 and 6 each add one, ending with 7.
					if(i < averageRecords.size()){
						cursor.setTimeInMillis(averageRecords.get(i).getDate());
					}

					// A mismatch inserts a placeholder at i, which shifts the real entry to i+1
					// for the next comparison.
					if(!(calendar.get(Calendar.DAY_OF_YEAR) == cursor.get(Calendar.DAY_OF_YEAR))){
						//RELLENAMOS LA LISTA POR LOS QUE FALTAN
						averageRecords.add(i, new DGTensiometerRecord(null,null,"",calendar.getTimeInMillis(),-1,-1,-1, false, 0));
					}
					calendar.add(Calendar.DAY_OF_YEAR,1);
				}
			}else{
				// fromDateRecord sits on the last averaged month, so each step first moves one
				// month on and then appends; the loop stops at 12 entries, one per month of the
				// window.
				while(averageRecords.size() < 12){
					fromDateRecord.add(Calendar.MONTH, 1);
					averageRecords.add(new DGTensiometerRecord(null,null,"",fromDateRecord.getTimeInMillis(),-1,-1,-1, false, 0));
				}
			}
		}
	}

	/**
	 * Appends one entry dated by calendar with the integer means of systolic, diastolic and pulse,
	 * then empties listToAverage; both grouping branches rely on this clearing. Division
	 * truncates: systolic 120 and 125 give 245 / 2 = 122. An empty list yields an entry of zeros
	 * rather than -1.
	 */
	private void doAverage(Calendar calendar, ArrayList<DGTensiometerRecord> listToAverage){
		int pulse = 0, systolic = 0, diastolic = 0;

		if(!listToAverage.isEmpty()){
			for(int i = 0; i < listToAverage.size(); i++){
				systolic += listToAverage.get(i).getSystolic();
				diastolic += listToAverage.get(i).getDiastolic();
				pulse += listToAverage.get(i).getPulse();
			}

			systolic = systolic / listToAverage.size();
			diastolic = diastolic / listToAverage.size();
			pulse = pulse / listToAverage.size();
		}


		DGTensiometerRecord r = new DGTensiometerRecord();
		r.setDate(calendar.getTimeInMillis());
		r.setSystolic(systolic);
		r.setDiastolic(diastolic);
		r.setPulse(pulse);

		averageRecords.add(r);
		listToAverage.clear();
	}

	/**
	 * Shows progress and disables the segmented group while a load runs; onPreExecute locks the
	 * view and onPostExecute unlocks it.
	 */
	public void lockView(boolean isLocked) {
		this.showProgress(isLocked);
		this.segmentTrends.setEnabled(!isLocked);
	}

	private class TaskGetRecords extends FewlapsAsyncTask<Void, Void, Void> {

		/**
		 * Window size in days: 7, 30 or 365.
		 */
		private int days;

		public TaskGetRecords(int days) {
			this.days = days;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockView(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The shared lists are cleared under the lock before the background work refills
			// them, so a cancelled load still running never mixes in.
			synchronized (recordsLock) {
				records.clear();
				averageRecords.clear();
				getLastDays(days);
				// averageDays reads records.get(0), so it runs only when the query returned
				// readings. Otherwise averageRecords stays empty and the no-data text is shown.
				if(records.size() > 0){
					averageDays(days);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The fragment may have been detached while the load ran, and getString and getContext
			// would then fail.
			if(!isAdded()){
				return;
			}
			if(averageRecords.size() > 0){
				txtNoDataAvailable.setVisibility(View.GONE);
				mChart.setVisibility(View.VISIBLE);
				tensiometerTrends_chartTitle.setVisibility(View.VISIBLE);
				tensiometerTrends_legendContainer.setVisibility(View.VISIBLE);

				SimpleDateFormat sdf;
				// The label format follows the entry count: 12 or 13 entries are shown as month
				// names, while 7 and any other count, such as the 30-day view, are shown as dd/MM
				// days.
				switch(averageRecords.size()){
					case 7:
						sdf = new SimpleDateFormat("dd/MM");
						break;
					case 13:
						sdf = new SimpleDateFormat("MMM");
						break;
					case 12:
						sdf = new SimpleDateFormat("MMM");
						break;
					default:
						sdf = new SimpleDateFormat("dd/MM");
				}

				//Rellenado de los charts systolic y diastolic
				LinkedHashMap<String, Double> systolicChart = new LinkedHashMap<String, Double>();
				// LinkedHashMap keeps the window order for the x axis; entries with the same label
				// share one key, and the later value replaces the earlier.
				LinkedHashMap<String, Double> diastolicChart = new LinkedHashMap<String, Double>();

				for(int i = 0 ; i < averageRecords.size() ; i++){
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(averageRecords.get(i).getDate());
					String id = sdf.format(cal.getTime());
					// Placeholder entries pass -1 as their value.
					systolicChart.put(id, new Double(averageRecords.get(i).getSystolic()));
					diastolicChart.put(id, new Double(averageRecords.get(i).getDiastolic()));
				}

				List<LinkedHashMap<String, Double>> chartAdapters = new ArrayList<LinkedHashMap<String, Double>>();
				chartAdapters.add(systolicChart);
				chartAdapters.add(diastolicChart);

				List<String> chartLabels = new ArrayList<>();
				chartLabels.add(getString(R.string.systolic));
				chartLabels.add(getString(R.string.diastolic));
				// Both maps hold the same keys in the same order and are matched to the systolic
				// and diastolic labels by position.
				ChartUtils.createTrendsChart(getContext(), mChart, chartAdapters, chartLabels, getString(R.string.mmhg), true);
			}else{

				txtNoDataAvailable.setVisibility(View.VISIBLE);
				mChart.setVisibility(View.GONE);
				tensiometerTrends_chartTitle.setVisibility(View.GONE);
				tensiometerTrends_legendContainer.setVisibility(View.GONE);

			}

			// The segmented group is re-enabled only after the chart or the no-data view has been
			// set up.
			lockView(false);
		}
	}

}
