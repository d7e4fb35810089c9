/*
 * Serializable value holder for the title; like the buttons, it keeps visible as text rather than
 * a boolean.
 */
package com.solvador.command.webdialog.model;

import java.io.Serializable;

/**
 * The header title of a web dialog; a fontSize of -1 is not set.
 */
public class WebDialogTitleProperties implements Serializable {
    public String text;
    public String image;
    public String font;
    public String textColor;
    public String backgroundColor;
    public String textAlign;
    public String autoScrollDirection;
    public String visible;
    public int fontSize = -1;
}
