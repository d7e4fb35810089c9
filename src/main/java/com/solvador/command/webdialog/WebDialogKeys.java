/*
 * Names the JSON property keys and fixed string values used to configure a web dialog and to
 * describe its events. The public fields are static but not final, so an assignment anywhere
 * changes the name for every reader.
 */
package com.solvador.command.webdialog;

public final class WebDialogKeys {
	/**
	 * It has no initializer, so it holds null.
	 */
	private static String unsetKey;
	/**
	 * These private key and value names are visible only inside this class.
	 */
	private static String eventSourceTypeKey = "eventSourceType";
	private static String eventTypeKey = "eventType";
	/**
	 * These hold values rather than keys: an event type and the two header buttons that can be an
	 * event's source.
	 */
	private static String clickedValue = "Clicked";
	private static String headerRightButtonValue = "HeaderRButton";
	private static String headerLeftButtonValue = "HeaderLButton";
	
	/**
	 * Top-level keys for opening a dialog and invoking its close callback.
	 */
	public static String urlKey = "url";
	public static String closeCBKey = "closeCB";
	public static String isInvokeKey = "isInvoke";
	public static String webDialogCallKey = "webDialogCall";
	public static String propertiesKey = "properties";
	public static String headerTitleTextKey = "headerTitleText";
	public static String headerBackButtonTextKey = "headerBackButtonText";
	public static String headerCloseButtonTextKey = "headerCloseButtonText";
	
	/**
	 * Keys for footer button labels and for the header text alignment and auto-scroll options.
	 */
	public static String footerBackButtonTextKey = "footerBackButtonText";
	public static String footerForwardButtonTextKey = "footerForwardButtonText";
	public static String headerTextAlignKey = "headerTextAlign";
	public static String argumentKey = "argument";
	public static String autoScrollDirectionKey = "autoScrollDirection";
	public static String useOldThemeKey = "useOldTheme";
	public static String customKey = "custom";
	
	
	/**
	 * Per-element keys for header parts and their text, image, font, colour and visibility.
	 */
	public static String headerTitleKey = "headerTitle";
	public static String headerLeftButtonKey = "headerLeftButton";
	public static String headerRightButtonKey = "headerRightButton";
	public static String headerColorKey = "headerColor";
	public static String textAlignKey = "textAlign";
	public static String textKey = "text";
	public static String imageKey = "image";
	public static String highlightedImageKey = "highlightedImage";
	public static String fontKey = "font";
	public static String fontSizeKey = "fontSize";
	public static String textColorKey = "textColor";
	public static String backgroundColorKey = "backgroundColor";
	public static String visibleKey = "visible";
	
	/**
	 * This key names the option for handling clicks with a custom event.
	 */
	public static String useCustomClickEventKey = "useCustomClickEvent";
	
	
	
}
