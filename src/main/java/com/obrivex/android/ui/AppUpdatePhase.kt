/*
 * Lists the phases of an app update check, download and install.
 */
package com.obrivex.android.ui

enum class AppUpdatePhase {
    IDLE,
    CHECKING,
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    DOWNLOADING,
    READY_TO_INSTALL,
    ERROR,
}
