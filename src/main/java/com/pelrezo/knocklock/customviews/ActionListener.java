/*
 * Single-method callback interface whose method takes no arguments and returns nothing.
 */
package com.pelrezo.knocklock.customviews;

public interface ActionListener {
	void onAction();
}
