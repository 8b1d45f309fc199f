package com.amazon.bueller.launcher.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.amazon.bueller.launcher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The typefaces that the views' font attribute names, loaded from raw resources and kept.
 */
final class Fonts {
    /** Raw font resources, in the order of the font attribute's values. */
    private static final int[] RAW_FONTS = {
        R.raw.helvetica_neue,
        R.raw.helvetica_neue_medium,
        R.raw.helvetica_neue_bold,
        R.raw.helvetica_neue_light,
        R.raw.helvetica_neue_ultra_light,
        R.raw.helvetica_neue_light_italic,
        R.raw.helvetica_neue_bold_italic,
    };

    private static final SparseArray<Typeface> sTypefaces = new SparseArray<Typeface>();

    private Fonts() {
    }

    /** The typeface for a value of the font attribute; -1 (not set) gives null. */
    static synchronized Typeface get(Context context, int font) {
        if (font < 0) {
            return null;
        }
        Typeface typeface = sTypefaces.get(font);
        if (typeface == null) {
            // A Typeface is made from a file, so the raw resource is copied to the cache once.
            File file = new File(context.getCacheDir(), context.getResources().getResourceEntryName(RAW_FONTS[font]) + ".ttf");
            try {
                if (!file.isFile()) {
                    InputStream in = context.getResources().openRawResource(RAW_FONTS[font]);
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0;) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                        out.close();
                    }
                }
                typeface = Typeface.createFromFile(file);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load font " + file, e);
            }
            sTypefaces.put(font, typeface);
        }
        return typeface;
    }
}
