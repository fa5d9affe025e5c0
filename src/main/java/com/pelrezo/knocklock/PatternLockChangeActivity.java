package com.pelrezo.knocklock;

/**
 * The pattern lock has no view of its own and gets the knock lock, so it takes knocks.
 */
public class PatternLockChangeActivity extends KnockLockChangeActivity {
}
