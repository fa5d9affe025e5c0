/*
 * Text view that loads its typeface from an asset file named by a layout attribute. Each
 * constructor passes its attributes to one helper, which reads the font path, creates the typeface
 * from the app assets and applies it. Views created in code get null attributes and keep the
 * default typeface.
 */
package com.pelrezo.knocklock.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

public class TTFTextview extends TextView {
    public TTFTextview(Context context) {
        super(context);
        applyFontFromAttributes(null);
    }

    public TTFTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontFromAttributes(attrs);
    }

    public TTFTextview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFontFromAttributes(attrs);
    }

    /**
     * The font asset path comes from the ttf_name attribute of the TTFView styleable. With no
     * attributes, or with that attribute unset, the default typeface stays.
     */
    private void applyFontFromAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled below once the attribute is read, whether or not a font
            // name was found.
            TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.TTFView);
            String fontName = attributeArray.getString(R.styleable.TTFView_ttf_name);
            if (fontName != null) {
                // createFromAsset throws if the path names no usable font file, and nothing here
                // catches it, so the constructor fails.
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                setTypeface(myTypeface);
            }
            attributeArray.recycle();
        }
    }
}
