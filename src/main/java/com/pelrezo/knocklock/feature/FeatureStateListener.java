package com.pelrezo.knocklock.feature;

/**
 * Callback for feature state changes and selection.
 */
public interface FeatureStateListener {
    /**
     * isEnable carries the feature's state after the change.
     */
    void onFeatureStateChanged(int featureType, boolean isEnable);
    void onFeatureSelected(int featureType);
}
