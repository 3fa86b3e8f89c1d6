package common.ui.display.util.metrics;

import android.content.Context;
import android.util.TypedValue;

/**
 * Small replacement for an outside display helper that no registry serves: converts dp to pixels
 * with the context's display metrics.
 */
public class DisplayMetricsUtil {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
