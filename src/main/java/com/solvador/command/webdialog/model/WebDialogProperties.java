/*
 * Serializable holder of a web dialog's texts and options; custom starts as an empty
 * WebDialogCustomProperties, so callers can fill its fields without a null check.
 */
package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * The header, footer and argument of a web dialog, handed to its activity.
 */
public class WebDialogProperties implements Serializable {
    public String headerTitleText;
    public String headerBackButtonText;
    public String headerCloseButtonText;
    public String footerBackButtonText;
    public String footerForwardButtonText;
    public String headerTextAlign;
    public String argument;
    public String autoScrollDirection;
    public boolean useOldTheme;
    public WebDialogCustomProperties custom = new WebDialogCustomProperties();
}
