/*
 * Holds resource id tables for labelling features. featureNames is indexed by the feature id used
 * in FeatureExpiryScheduler, with index 0 as the no-feature entry. The other tables hold ten
 * purchase titles, ten descriptions and ten icons. Interface fields are implicitly public static
 * final, so implementing classes see them unqualified, though the array elements themselves stay
 * writable.
 */
package com.pelrezo.knocklock.feature;

import com.pelrezo.knocklock.R;

/**
 * Shared feature name/description/icon resources.
 */
public interface FeatureResources {
    /**
     * Eleven entries cover ids 0 to 10, so featureNames[id] exists for every id the scheduler's
     * switches handle.
     */
    int[] featureNames = {
            R.string.feature_none,
            R.string.feature_pattern_lock,
            R.string.feature_time_lock,
            R.string.feature_shutter_lock,
            R.string.feature_security_cover,
            R.string.feature_knock_pos,
            R.string.feature_intruder,
            R.string.feature_emergency,
            R.string.feature_quick_launch,
            R.string.feature_double_tap_lock,
            R.string.feature_quote
    };

    /**
     * Ten entries, one fewer than featureNames, so the valid indexes are 0 to 9.
     */
    int[] purchaseTitles = {
            R.string.purchase_title_1,
            R.string.purchase_title_2,
            R.string.purchase_title_3,
            R.string.purchase_title_4,
            R.string.purchase_title_5,
            R.string.purchase_title_6,
            R.string.purchase_title_7,
            R.string.purchase_title_8,
            R.string.purchase_title_9,
            R.string.purchase_title_10
    };

    int[] purchaseDescriptions = {
            R.string.purchase_desc_1,
            R.string.purchase_desc_2,
            R.string.purchase_desc_3,
            R.string.purchase_desc_4,
            R.string.purchase_desc_5,
            R.string.purchase_desc_6,
            R.string.purchase_desc_7,
            R.string.purchase_desc_8,
            R.string.purchase_desc_9,
            R.string.purchase_desc_10
    };

    /**
     * Same length as purchaseTitles and purchaseDescriptions. displayOrder below lists each id
     * from 1 to 10 exactly once and leaves out 0.
     */
    int[] proFeatureIcons = {
            R.drawable.pro_feature_1,
            R.drawable.pro_feature_2,
            R.drawable.pro_feature_3,
            R.drawable.pro_feature_4,
            R.drawable.pro_feature_5,
            R.drawable.pro_feature_6,
            R.drawable.pro_feature_7,
            R.drawable.pro_feature_8,
            R.drawable.pro_feature_9,
            R.drawable.pro_feature_10
    };

    /** Feature ids in display order. */
    int[] displayOrder = {6, 5, 9, 3, 2, 1, 4, 8, 7, 10};
}
