/*
 * Serializable holder grouping the title, two button setups and a header color; each part stays
 * null until set.
 */
package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * The page's own look of a web dialog's header.
 */
public class WebDialogCustomProperties implements Serializable {
    public WebDialogTitleProperties headerTitle;
    public WebDialogButtonProperties headerLeftButton;
    public WebDialogButtonProperties headerRightButton;
    public String headerColor;
}
