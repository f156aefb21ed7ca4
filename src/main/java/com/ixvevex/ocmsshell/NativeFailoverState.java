package com.ixvevex.ocmsshell;

/**
 * The native failover screen: hidden, then FIND_CONNECTION once automatic failover is
 * exhausted, FINDING while a manual pairing runs, and CONTACT_SUPPORT when it finds nothing.
 */
final class NativeFailoverState {
    enum Screen { HIDDEN, FIND_CONNECTION, FINDING, CONTACT_SUPPORT }

    private Screen screen = Screen.HIDDEN;

    void reset() { screen = Screen.HIDDEN; }

    void automaticFailoverExhausted() { screen = Screen.FIND_CONNECTION; }

    /** Moves FIND_CONNECTION to FINDING; false from any other screen. */
    boolean beginManualPairing() {
        if (screen != Screen.FIND_CONNECTION) return false;
        screen = Screen.FINDING;
        return true;
    }

    void manualPairingExhausted() {
        if (screen == Screen.FINDING) screen = Screen.CONTACT_SUPPORT;
    }

    void manualPairingSucceeded() {
        if (screen == Screen.FINDING) screen = Screen.HIDDEN;
    }

    Screen screen() { return screen; }

    boolean actionButtonVisible() { return screen != Screen.HIDDEN; }
}
