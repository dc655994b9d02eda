/*
 * Caches one Typeface per FontType, loaded from the app assets on first use. Fonts are applied
 * either to a TextView or, through a span, to a whole title string. Both setTypeface and applyFont
 * go through the synchronized getTypeface, so each font is created once per process.
 */
package com.ixterel.airtameapp.helper;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.widget.TextView;

import java.util.EnumMap;

/**
 * Loads the app fonts from the assets once and applies them to views and titles
 */
public class FontManager {

    public enum FontType {
        GOTHAM_ROUNDED_BOOK("fonts/GothamRounded-Book.otf"),
        GOTHAM_ROUNDED_MEDIUM("fonts/GothamRounded-Medium.otf");

        final String path;

        FontType(String path) {
            this.path = path;
        }
    }

    private static final EnumMap<FontType, Typeface> typefaces = new EnumMap<>(FontType.class);

    private FontManager() {
    }

    /**
     * Synchronized so that two threads asking for the same font both get the one cached instance.
     */
    public static synchronized Typeface getTypeface(Context context, FontType type) {
        Typeface typeface = typefaces.get(type);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), type.path);
            typefaces.put(type, typeface);
        }
        return typeface;
    }

    public static void setTypeface(Context context, TextView view, FontType type) {
        view.setTypeface(getTypeface(context, type));
    }

    /**
     * Title text in the book font, for the action bar
     */
    public static CharSequence applyFont(Context context, String text) {
        SpannableString title = new SpannableString(text);
        // The span covers the whole text, from index 0 to its length.
        title.setSpan(new FontSpan(getTypeface(context, FontType.GOTHAM_ROUNDED_BOOK)), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    private static class FontSpan extends TypefaceSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            // The family name is unused, because both update methods set the typeface directly.
            super("");
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            apply(paint);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            apply(paint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
        }
    }
}
