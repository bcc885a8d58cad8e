/*
 * A ViewPager whose swipes can be switched off, or stopped at a last allowed page. Each touch
 * event goes through isSwipeAllowed before the ViewPager's own handling, and a blocked event is
 * not passed on. A DOWN event always passes and records the start x. A MOVE event is blocked when
 * paging is disabled, or when the finger has moved left while the current item equals maxPage.
 * maxPage starts at 0, so left swipes on page 0 are blocked until setMaxPage is called.
 */
package es.zenravia.daga.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Clase que hereda de ViewPager donde se permite definir el swipe entre viewpager
 *
 */
public class CustomViewPager extends ViewPager {

	private boolean changePageEnabled = true;
	private float initialXValue;
	private int maxPage;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isSwipeAllowed(event) && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
	}

	private boolean isSwipeAllowed(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The start x is saved so that later MOVE events can tell leftward from rightward
			// drags.
			initialXValue = event.getX();
			return true;
		}

		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			try {
				if (!changePageEnabled)
					return false;

				float diffX = event.getX() - initialXValue;
				// A negative difference means a leftward drag, toward the following page.
				if (diffX < 0) {
					if (getCurrentItem() == maxPage)
						return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}
	
	public void setMaxPage(int page) {
		maxPage = page;
	}

	// Enables or disables changing the page by swiping
	public void setChangePageEnabled(boolean enabled) {
		changePageEnabled = enabled;
	}
}
