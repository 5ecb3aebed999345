/*
 * Stand-in for Qt's QtActivity (Qt for Android). Qt's host, which loads the native wallet library
 * and shows its window, is not rebuilt here: this plain Activity only lets LkctWalletActivity run.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Inherits every Activity lifecycle method unchanged, whereas Qt's QtActivity overrides onCreate
 * to start Qt.
 */
public class QtActivity extends Activity {}
