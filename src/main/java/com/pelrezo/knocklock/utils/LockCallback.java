package com.pelrezo.knocklock.utils;

/**
 * Marks the classes that take part in locking.
 */
public interface LockCallback {
}
