// Stand-in for the SwipeRevealLayout library's ViewBinderHelper: keeps each row's open state by id across view recycling.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Map<String, Boolean> mOpenStates = new HashMap<>();
    private final Set<SwipeRevealLayout> mLayouts = new HashSet<>();
    private boolean mOpenOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        mOpenOnlyOne = openOnlyOne;
    }

    /** Shows the layout in the state last seen for id, and records its later changes under id. */
    public void bind(SwipeRevealLayout layout, final String id) {
        mLayouts.add(layout);
        layout.setStateListener(null);
        if (Boolean.TRUE.equals(mOpenStates.get(id)))
            layout.open();
        else
            layout.close();
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onStateChanged(SwipeRevealLayout changed, boolean open) {
                if (open && mOpenOnlyOne) {
                    mOpenStates.clear();
                    for (SwipeRevealLayout other : mLayouts) {
                        if (other != changed && other.isOpened())
                            other.close();
                    }
                }
                mOpenStates.put(id, open);
            }
        });
    }
}
