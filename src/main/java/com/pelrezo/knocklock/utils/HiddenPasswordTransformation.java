/*
 * Wraps the typed text in a CharSequence of the same length in which every character is the bullet
 * U+2022, so the TextView lays out and draws only dots. Nothing is copied: length is read from the
 * live source each time. subSequence wraps the matching slice of the source in the same way.
 */
package com.pelrezo.knocklock.utils;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * Shows every character of a password as a dot, including the one just typed.
 */
public class HiddenPasswordTransformation implements TransformationMethod {

    @Override
    public CharSequence getTransformation(final CharSequence source, View view) {
        return new CharSequence() {
            @Override
            public int length() {
                return source.length();
            }

            @Override
            public char charAt(int index) {
                return '\u2022';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // Passing a null view is harmless here, because getTransformation never reads its
                // view argument.
                return getTransformation(source.subSequence(start, end), null);
            }

            @Override
            public String toString() {
                // new char[n] holds n NUL characters, and replacing each one gives n bullets;
                // "abc" becomes three dots.
                return new String(new char[length()]).replace('\0', '\u2022');
            }
        };
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
    }
}
