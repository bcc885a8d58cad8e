// Stand-in for the SwipeRevealLayout library view: the main view (last child) is dragged left to reveal the view under it (first child, held at the right edge).
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    /** Told by the layout when it opens or closes; used by ViewBinderHelper. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    private final int mTouchSlop;
    private StateListener mStateListener;
    private boolean mLockDrag, mOpen, mDragging;
    private float mDownX, mDownY, mDownOffset;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * Attributes are not read: the first child always sits at the right and is revealed by
     * dragging left, whereas the library lets the XML pick the drag edge and mode.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1)
            ((LayoutParams) getChildAt(0).getLayoutParams()).gravity = Gravity.END | Gravity.TOP;
    }

    public void setLockDrag(boolean lock) {
        mLockDrag = lock;
    }

    public boolean isOpened() {
        return mOpen;
    }

    public void open() {
        setState(true);
    }

    public void close() {
        setState(false);
    }

    void setStateListener(StateListener listener) {
        mStateListener = listener;
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private float revealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    /**
     * The main view jumps to its end position at once; unlike the library's open and close,
     * nothing here animates.
     */
    private void setState(boolean open) {
        mOpen = open;
        if (getChildCount() > 0)
            mainView().setTranslationX(open ? -revealWidth() : 0);
        if (mStateListener != null)
            mStateListener.onStateChanged(this, open);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 0)
            mainView().setTranslationX(mOpen ? -revealWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mLockDrag || getChildCount() < 2)
            return super.onTouchEvent(ev);
        handleDrag(ev);
        return true;
    }

    /** Follows a horizontal drag; returns true once the drag has started. */
    private boolean handleDrag(MotionEvent ev) {
        if (mLockDrag || getChildCount() < 2)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = -mainView().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging)
                    mainView().setTranslationX(-Math.max(0, Math.min(revealWidth(), mDownOffset - dx)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging)
                    setState(-mainView().getTranslationX() > revealWidth() / 2);
                mDragging = false;
                break;
        }
        return mDragging;
    }
}
