package es.zenravia.daga.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Loads each asset font once and hands out the same Typeface afterwards.
 */
public class FontCache {

    private static final String TAG = FontCache.class.getSimpleName();
    private static final HashMap<String, Typeface> fontCache = new HashMap<>();

    /**
     * Returns null when the asset cannot be read, which leaves the view's own typeface.
     */
    public static synchronized Typeface get(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
                fontCache.put(fontName, typeface);
            } catch (Exception e) {
                Log.e(TAG, "Error loading font " + fontName + ": " + e.getMessage());
            }
        }
        return typeface;
    }
}
