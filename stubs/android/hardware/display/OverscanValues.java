/*
 * Stand-in for the device platform's overscan store (absent from this host's Android): the share
 * of the screen left out at each edge, kept in the global settings, and the values last applied to
 * a display.
 */
package android.hardware.display;

import android.content.Context;
import android.provider.Settings;
import android.util.SparseArray;

public class OverscanValues {
    /** The most that may be left out at an edge. */
    private static final float MAX = 0.1f;
    private static final String SETTING = "display_overscan";
    private static final SparseArray<OverscanValues> sApplied = new SparseArray<OverscanValues>();

    public float mLeft;
    public float mTop;
    public float mRight;
    public float mBottom;

    /**
     * Brings each edge back within 0 to the maximum.
     *
     * @return whether every edge was already within it
     */
    public boolean validate() {
        float[] edges = { mLeft, mTop, mRight, mBottom };
        boolean valid = true;
        for (int i = 0; i < edges.length; i++) {
            float edge = Math.max(0f, Math.min(MAX, edges[i]));
            valid &= edge == edges[i];
            edges[i] = edge;
        }
        mLeft = edges[0];
        mTop = edges[1];
        mRight = edges[2];
        mBottom = edges[3];
        return valid;
    }

    public void resetToDefaults() {
        mLeft = 0f;
        mTop = 0f;
        mRight = 0f;
        mBottom = 0f;
    }

    /** The stored values; the defaults when none are stored. */
    public static OverscanValues readOverscanFromSettings(Context context) {
        OverscanValues values = new OverscanValues();
        String stored = Settings.Global.getString(context.getContentResolver(), SETTING);
        if (stored != null) {
            String[] edges = stored.split(",");
            values.mLeft = Float.parseFloat(edges[0]);
            values.mTop = Float.parseFloat(edges[1]);
            values.mRight = Float.parseFloat(edges[2]);
            values.mBottom = Float.parseFloat(edges[3]);
        }
        return values;
    }

    public static void storeOverscanToSettings(Context context, OverscanValues values) {
        Settings.Global.putString(context.getContentResolver(), SETTING,
                values.mLeft + "," + values.mTop + "," + values.mRight + "," + values.mBottom);
    }

    /** Applies a copy of values to the display. */
    public static synchronized void setOverscan(int displayId, OverscanValues values) {
        OverscanValues applied = new OverscanValues();
        applied.mLeft = values.mLeft;
        applied.mTop = values.mTop;
        applied.mRight = values.mRight;
        applied.mBottom = values.mBottom;
        sApplied.put(displayId, applied);
    }
}
