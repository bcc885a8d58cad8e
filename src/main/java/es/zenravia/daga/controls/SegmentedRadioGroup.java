/*
 * Gives each child of a RadioGroup a segmented-control background, picking the first, middle or
 * last segment shape by position and a drawable set by the current color. The backgrounds are
 * applied once after XML inflation and again whenever setColor changes the color. The BLUE set
 * also switches between two drawable variants depending on Utils.isDkvUser().
 */
package es.zenravia.daga.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import es.zenravia.daga.R;
import es.zenravia.daga.utils.Utils;

public class SegmentedRadioGroup extends RadioGroup {

    /**
     * Values accepted by setColor; any other value makes getDrawable return 0 for every position.
     */
    public static final int BLUE = 0;
    public static final int GREY = 1;

    private int color = BLUE;
    /**
     * Segment positions passed to getDrawable to pick the left, middle or right shape.
     */
    private final int LEFT = 0;
    private final int MIDDLE = 1;
    private final int RIGHT = 2;

    public SegmentedRadioGroup(Context context){
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        changeButtonsImages();
    }

    private void changeButtonsImages(){

        int count = super.getChildCount();

        // With zero or one child no background is set; two children get left and right only; four
        // get left, middle, middle, right.
        if(count>1) {
            super.getChildAt(0).setBackgroundResource(getDrawable(color, LEFT));
            for (int i = 1; i < count - 1; i++) {
                View current = super.getChildAt(i);
                current.setBackgroundResource(getDrawable(color, MIDDLE));
            }
            super.getChildAt(count - 1).setBackgroundResource(getDrawable(color, RIGHT));
        }
    }

    private int getDrawable(int color, int column) {

        int drawable = 0;

        boolean isDkv = false;
        // If Utils.isDkvUser() throws, isDkv stays false and the BLUE case falls back to the
        // non-dkv drawables.
        try{
            isDkv = Utils.isDkvUser();
        }catch (Exception ignored){ }

        // An unmatched color leaves drawable at 0, and setBackgroundResource(0) clears the child's
        // background.
        switch (color) {
            case BLUE:
                if (column==LEFT)
                    drawable = (isDkv ? R.drawable.segment_radio_left_dkv : R.drawable.segment_radio_left);
                else if(column==MIDDLE)
                    drawable = (isDkv ? R.drawable.segment_radio_middle_dkv : R.drawable.segment_radio_middle);
                else if(column==RIGHT)
                    drawable = (isDkv ? R.drawable.segment_radio_right_dkv : R.drawable.segment_radio_right);
                break;
            case GREY:
                if (column==LEFT)
                    drawable = R.drawable.segment_radio_left_grey;
                else if(column==MIDDLE)
                    drawable = R.drawable.segment_radio_middle_grey;
                else if(column==RIGHT)
                    drawable = R.drawable.segment_radio_right_grey;
                break;
        }
        return drawable;
    }

    /**
     * Set the color of the radiogroup to be one of the given constants
     * @param color Color of the selection radio group
     */
    public void setColor(int color){
        // Restyles the children present at call time, so a color change shows at once.
        this.color = color;
        changeButtonsImages();
    }
}
