/*
 * Binds a list of weight scale records to an animated expandable list where each record is one
 * group row with exactly one child row of body-composition details. Group and child views read the
 * same record from the shared list, and removePosition and addToTheList change that list and then
 * call notifyDataSetChanged so the list redraws. Weights and bone mass are shown in kilograms
 * unless the current user's config_scale_unit setting is 2, in which case they are converted to
 * pounds before formatting. The child row's save area sends its record by email through
 * TaskSendEmail.
 */
package es.zenravia.daga.adapter.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import es.zenravia.daga.DagaApplication;
import es.zenravia.daga.R;
import es.zenravia.daga.adapter.AnimatedExpandableListView;
import es.zenravia.daga.constants.AppConstants;
import es.zenravia.daga.model.DGUser;
import es.zenravia.daga.model.records.DGWeightScaleRecord;
import es.zenravia.daga.task.base.TaskSendEmail;
import es.zenravia.daga.utils.Utils;
import es.zenravia.daga.utils.WeightUtils;

import java.util.List;
import java.util.Locale;

/**
 * Clase de personalizacion del expandable list
 * para los registros de la balanza
 */

public class BaseWeightScaleExpandableListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    private Context context;
    /**
     * Held by reference: the constructor stores the caller's list, so removals and additions here
     * also change that list.
     */
    private List<DGWeightScaleRecord> weights;

    public BaseWeightScaleExpandableListAdapter(Context c, List<DGWeightScaleRecord> weights) {
        context = c;
        this.weights = weights;
    }

    @Override
    public int getGroupCount() {
        int size;
        // A null list makes size() throw; the exception is caught so the list simply shows zero
        // groups.
        try{
            size = this.weights.size();
        }catch (Exception e){
            size = 0;
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.weights.get(groupPosition);
    }

    /**
     * Each group has a single child, so the child is the group's own record.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.weights.get(groupPosition);
    }

    /**
     * Removes from the backing list and redraws; position must be a valid index or List.remove
     * throws.
     */
    public void removePosition(int position) {
        this.weights.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DGWeightScaleRecord weight = (DGWeightScaleRecord) getGroup(groupPosition);
        View rowView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_record_weight_scale_title, parent, false);
            // The arrow tint is applied only when a row is inflated; recycled rows keep the tint
            // they already carry.
            if(Utils.isPronokal()) {
                ((ImageView) rowView.findViewById(R.id.weightRecordItem_imgArrow))
                        .setColorFilter(ContextCompat.getColor(context, R.color.chart_secondary), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            rowView = convertView;
        }
        // Background and arrow are set on every bind because a recycled row may still show the
        // other expansion state.
        if(isExpanded){
            rowView.setBackgroundColor(rowView.getResources().getColor(R.color.text_blue_or_white));
            ((ImageView) rowView.findViewById(R.id.weightRecordItem_imgArrow)).setImageDrawable(rowView.getResources().getDrawable(R.drawable.ic_history_arrow_up));
        }else {
            rowView.setBackgroundColor(rowView.getResources().getColor(R.color.records_title_background));
            ((ImageView) rowView.findViewById(R.id.weightRecordItem_imgArrow)).setImageDrawable(rowView.getResources().getDrawable(R.drawable.ic_history_arrow_down));
        }

        TextView dateTextView = (TextView) rowView.findViewById(R.id.weightRecordItem_date);
        TextView timeTextView = (TextView) rowView.findViewById(R.id.weightRecordItem_time);
        TextView weightTextView = (TextView) rowView.findViewById(R.id.weightRecordItem_weight);
        TextView weightUnitTextView = (TextView) rowView.findViewById(R.id.weightRecordItem_weightUnit);
        TextView imcTextView = (TextView) rowView.findViewById(R.id.weightRecordItem_imc);

        String formattedDate = AppConstants.formatter.format(weight.getDate());
        dateTextView.setText(formattedDate);

        String formattedTime = AppConstants.timeFormatter.format(weight.getDate());
        timeTextView.setText(formattedTime);

        double weightInKg = weight.getWeightKg();
        DGUser user = DagaApplication.getInstance().getActualUser();

        // Kilograms are the default, so with no current user the weight stays unconverted.
        String unit = context.getResources().getString(R.string.kg_unit);
        // 2 = libras
        if(user != null && user.getSettingList().getIntSetting("config_scale_unit").intValue() == 2) {
            unit = context.getResources().getString(R.string.lb_unit);
            weightInKg = WeightUtils.kgToLb(weightInKg);
        }
        // Locale.ENGLISH keeps the decimal separator a dot on any device locale; one decimal, e.g.
        // 80.04 becomes "80.0".
        String weightString = String.format(Locale.ENGLISH, "%.1f", weightInKg);
        weightTextView.setText(weightString);

        weightUnitTextView.setText(unit);

        // IMC is never converted and uses the same one-decimal format.
        String imcString = String.format(Locale.ENGLISH, "%.1f", weight.getImc());
        imcTextView.setText(imcString);

        return rowView;
    }

    @Override
    public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The record is final so the click listener below can capture it.
        final DGWeightScaleRecord weight = (DGWeightScaleRecord) getGroup(groupPosition);
        View rowView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_record_weight_scale_child, parent, false);
        } else {
            rowView = convertView;
        }

        TextView imcTextView = (TextView) rowView.findViewById(R.id.recordItem_scale_imc);
        TextView fatTextView = (TextView) rowView.findViewById(R.id.recordItem_scale_gc);
        TextView waterTextView = (TextView) rowView.findViewById(R.id.recordItem_scale_water);
        TextView muscleTextView = (TextView) rowView.findViewById(R.id.recordItem_scale_muscular);
        TextView boneTextView = (TextView) rowView.findViewById(R.id.recordItem_scale_bones);
        TextView caloriesTextView = (TextView) rowView.findViewById(R.id.recordItem_scale_calories);

        String imcString = String.format(Locale.ENGLISH, "%.1f", weight.getImc());
        imcTextView.setText(imcString);

        // A value of -1 marks a measurement that is absent from the record; such fields show "---"
        // instead of a number, and the same rule applies to water, muscle, bone and calories
        // below.
        if (weight.getFatPercentage() != -1) {
            String fatString = String.format(Locale.ENGLISH, "%.1f", weight.getFatPercentage());
            fatTextView.setText(fatString + " %");
        }else{
            fatTextView.setText("---");
        }

        if (weight.getWaterPercentage() != -1) {
            String waterString = String.format(Locale.ENGLISH, "%.1f", weight.getWaterPercentage());
            waterTextView.setText(waterString + " %");
        }else{
            waterTextView.setText("---");
        }

        if (weight.getMusclePercentage() != -1) {
            String muscleString = String.format(Locale.ENGLISH, "%.1f", weight.getMusclePercentage());
            muscleTextView.setText(muscleString + " %");
        }else{
            muscleTextView.setText("---");
        }

        // Bone mass follows the same unit rule as the group weight, so it is converted to pounds
        // when config_scale_unit is 2.
        if (weight.getBoneKg() != -1) {
            String unit = context.getResources().getString(R.string.kg_unit);
            double boneInKg = weight.getBoneKg();
            DGUser user = DagaApplication.getInstance().getActualUser();
            if(user != null && user.getSettingList().getIntSetting("config_scale_unit").intValue() == 2) {
                unit = context.getResources().getString(R.string.lb_unit);
                boneInKg = WeightUtils.kgToLb(boneInKg);
            }
            String boneString = String.format(Locale.ENGLISH, "%.1f", boneInKg);
            boneTextView.setText(boneString + " " + unit);
        }else{
            boneTextView.setText("---");
        }

        if (weight.getBmrKcal() != -1) {
            // The cast truncates, e.g. 1534.9 shows as 1534 followed by the kcal string.
            caloriesTextView.setText(String.valueOf((int)weight.getBmrKcal()) + " " + context.getResources().getString(R.string.kcal_string));
        }else{
            caloriesTextView.setText("---");
        }

        LinearLayout saveLL = (LinearLayout) rowView.findViewById(R.id.recordItem_scale_llSave);
        // The listener is replaced on every bind so a recycled row always emails the record it
        // currently shows.
        saveLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TaskSendEmail(v.getContext()).sendWeightScaleEmail(weight);
            }
        });

        return rowView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // Always one detail row per record, matching getChild returning the group's record.
        return 1;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds reports false: a removal shifts the
        // ids of every later row.
        return (long) groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Aqui si es true, se le puede dar click a los child items de la lista y las acciones enviarlas al grupo padre.
        return false;
    }


    public boolean onLongClick(AdapterView<?> parent, View view,
                               int position, long id) {
        return false;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    public void addToTheList(Object objToAdd) {
        // Objects of any other type are ignored without error and without a redraw.
        if (objToAdd instanceof DGWeightScaleRecord) {
            this.weights.add((DGWeightScaleRecord) objToAdd);
            this.notifyDataSetChanged();
        }
    }
}
