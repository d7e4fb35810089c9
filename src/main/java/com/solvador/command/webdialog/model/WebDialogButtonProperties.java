/*
 * Serializable value holder with public fields; visible is kept as text rather than a boolean, and
 * text fields start as null.
 */
package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * A header button of a web dialog; a fontSize of -1 is not set.
 */
public class WebDialogButtonProperties implements Serializable {
    public String text;
    public String image;
    public String font;
    public String textColor;
    public String highlightedImage;
    public String textAlign;
    public String visible;
    public int fontSize = -1;
    public boolean useCustomClickEvent;
}
