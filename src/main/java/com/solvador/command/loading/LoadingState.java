/*
 * Holds the loading screen's status as static flags that any caller can set and read; the values
 * are shared across the whole process.
 */
package com.solvador.command.loading;

/**
 * State of the loading screen shared by the loading plugins and the web view.
 */
public final class LoadingState {
    /** When set, the loading properties set by the page survive the app's lifecycle events. */
    public static boolean keepProperties;

    /**
     * Whether the loading screen is on screen; isLoading reports this same flag.
     */
    private static boolean showing;
    private static boolean active;
    private static boolean textChanged;

    private LoadingState() {
    }

    public static boolean isShowing() {
        return showing;
    }

    public static void setShowing(boolean showing) {
        LoadingState.showing = showing;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        LoadingState.active = active;
    }

    /** Whether the loading screen is up: the web view holds back keys meanwhile. */
    public static boolean isLoading() {
        // Returns the same flag as isShowing, so the two getters always agree.
        return showing;
    }

    public static boolean isTextChanged() {
        return textChanged;
    }

    public static void setTextChanged(boolean textChanged) {
        LoadingState.textChanged = textChanged;
    }
}
