/*
 * Wraps a ToneGenerator on the system stream. play maps an index to one of three tones, and
 * release frees the generator. If the generator cannot be made, the error is reported through
 * LockUtils.sendAnalytics and every later play does nothing.
 */
package com.pelrezo.knocklock.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the knock sound chosen by its index (0 to 2) as a short tone.
 */
public class KnockSoundPlayer {
    private static final int[] TONES = {ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_DTMF_0};
    private ToneGenerator toneGenerator;

    public KnockSoundPlayer(Context context) {
        try {
            // 80 is the volume on ToneGenerator's 0 to 100 scale.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 80);
        } catch (RuntimeException e) {
            LockUtils.sendAnalytics("KnockSoundPlayer", "no tone generator--" + e.getMessage());
        }
    }

    public void play(int index) {
        if (toneGenerator != null && index >= 0 && index < TONES.length) {
            // Each tone lasts 60 ms; an index outside 0 to 2 is ignored.
            toneGenerator.startTone(TONES[index], 60);
        }
    }

    public void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Setting the field to null turns later play and release calls into no-ops.
            toneGenerator = null;
        }
    }
}
