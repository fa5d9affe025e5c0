package com.pelrezo.knocklock;

/**
 * The shutter lock has no view of its own and gets the knock lock, so it takes knocks.
 */
public class ShutterLockChangeActivity extends KnockLockChangeActivity {
}
