/*
 * Copies a fixed set of nineteen EXIF tags from one image file to another through androidx
 * ExifInterface, holding each tag's raw string value in a field between reading and writing. The
 * expected order is openSource, then readAttributes to fill the fields, then openTarget and
 * writeAttributes to apply them and save the target. Between those steps getRotationDegrees turns
 * the cached orientation into degrees, and resetOrientation replaces it so the target is written
 * with the normal orientation.
 */
package com.solvador.plugins;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public final class ExifEditor {
	
	/**
	 * Raw EXIF string values as read from the source; null means the source lacked the tag or
	 * readAttributes has not run yet.
	 */
	private String fNumber;
	private String dateTime;
	private String exposureTime;
	private String flash;
	private String focalLength;
	private String gpsAltitude;
	private String gpsAltitudeRef;
	private String gpsDateStamp;
	private String gpsLatitude;
	private String gpsLatitudeRef;
	private String gpsLongitude;
	private String gpsLongitudeRef;
	private String gpsProcessingMethod;
	private String gpsTimeStamp;
	private String photographicSensitivity;
	private String make;
	private String model;
	private String orientation;
	private String whiteBalance;
	
	/**
	 * Set by openSource and read only by readAttributes; it stays null until openSource succeeds,
	 * and readAttributes needs it set.
	 */
	private ExifInterface sourceExif = null;
	/**
	 * Set by openTarget; while it is null, writeAttributes does nothing.
	 */
	private ExifInterface targetExif = null;
	
	public ExifEditor() {
		
		fNumber = null;
		dateTime = null;
		exposureTime = null;
		flash = null;
		focalLength = null;
		gpsAltitude = null;
		gpsAltitudeRef = null;
		gpsDateStamp = null;
		gpsLatitude = null;
		gpsLatitudeRef = null;
		gpsLongitude = null;
		gpsLongitudeRef = null;
		gpsProcessingMethod = null;
		gpsTimeStamp = null;
		photographicSensitivity = null;
		make = null;
		model = null;
		orientation = null;
		whiteBalance = null;
	}
	
	/**
	 * Each call replaces the previous source; an unreadable file throws IOException before the
	 * assignment, leaving the old source in place.
	 */
	public final void openSource(String path) throws IOException {
		sourceExif  = new ExifInterface(path);
	}
	
	/**
	 * Works like openSource, but for the file that writeAttributes will modify and save.
	 */
	public final void openTarget(String path) throws IOException {
		targetExif = new ExifInterface(path);
	}
	
	/**
	 * Overwrites every cached field, with null for tags the source lacks, so values from an
	 * earlier read never carry over.
	 */
	public final void readAttributes() {
		fNumber = sourceExif.getAttribute(ExifInterface.TAG_F_NUMBER);
		photographicSensitivity = sourceExif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY);
		dateTime = sourceExif.getAttribute(ExifInterface.TAG_DATETIME);
		exposureTime = sourceExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
		flash = sourceExif.getAttribute(ExifInterface.TAG_FLASH);
		focalLength = sourceExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
		gpsAltitude = sourceExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
		gpsAltitudeRef = sourceExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
		gpsDateStamp = sourceExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
		gpsLatitude = sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		gpsLatitudeRef = sourceExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		gpsLongitude = sourceExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		gpsLongitudeRef = sourceExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		gpsProcessingMethod = sourceExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
		gpsTimeStamp = sourceExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
		make = sourceExif.getAttribute(ExifInterface.TAG_MAKE);
		model = sourceExif.getAttribute(ExifInterface.TAG_MODEL);
		orientation = sourceExif.getAttribute(ExifInterface.TAG_ORIENTATION);
		whiteBalance = sourceExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
	}
	
	public final void writeAttributes() throws IOException {
		// write the attributes only if a target file has been opened
		if(targetExif == null) {
			// Returns without saving, so the cached values stay available for a later call after
			// openTarget.
			return;
		}
		
		// Each tag is written only when the source had it, so the target keeps its own value for
		// any tag the source lacked.
		if(fNumber != null) {
			targetExif.setAttribute(ExifInterface.TAG_F_NUMBER, fNumber);
		}
		
		if(photographicSensitivity != null) {
			targetExif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, photographicSensitivity);
		}
		
		if(dateTime != null) {
			targetExif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
		}
		
		if(exposureTime != null) {
			targetExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposureTime);
		}
		
		if(flash != null) {
			targetExif.setAttribute(ExifInterface.TAG_FLASH, flash);
		}
		
		if(focalLength != null) {
			targetExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength);
		}
		
		if(gpsAltitude != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, gpsAltitude);
		}
		
		if(gpsAltitudeRef != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, gpsAltitudeRef);
		}
		
		if(gpsDateStamp != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, gpsDateStamp);
		}
		
		if(gpsLatitude != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, gpsLatitude);
		}
		
		if(gpsLatitudeRef != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, gpsLatitudeRef);
		}
		
		if(gpsLongitude != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, gpsLongitude);
		}
		
		if(gpsLongitudeRef != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, gpsLongitudeRef);
		}
		
		if(gpsProcessingMethod != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, gpsProcessingMethod);
		}
		
		if(gpsTimeStamp != null) {
			targetExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, gpsTimeStamp);
		}
		
		if(make != null) {
			targetExif.setAttribute(ExifInterface.TAG_MAKE, make);
		}
		
		if(model != null) {
			targetExif.setAttribute(ExifInterface.TAG_MODEL, model);
		}
		
		if(orientation != null) {
			targetExif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		}
		
		if(whiteBalance != null) {
			targetExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, whiteBalance);
		}
		
		// Rewrites the target file with the changed tags; a failed write surfaces as IOException.
		targetExif.saveAttributes();
	}
	
	/**
	 * Needs readAttributes to have found an orientation tag or resetOrientation to have run, since
	 * Integer.parseInt throws NumberFormatException on null or non-numeric text.
	 */
	public final int getRotationDegrees() {
		int rotate = 0;
		int ord = Integer.parseInt(orientation);
		// For example orientation "6" equals ORIENTATION_ROTATE_90 and gives 90; every other code,
		// including the mirrored ones, falls through and returns 0.
		switch (ord) {
    		case ExifInterface.ORIENTATION_ROTATE_90:
    			rotate = 90;
    			break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	rotate = 180;
            	break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	rotate = 270;
            	break;
        }
		
		return rotate;
	}
	
	/**
	 * Sets the cached orientation to "1" (ORIENTATION_NORMAL), so getRotationDegrees then returns
	 * 0 and writeAttributes stamps the target as unrotated.
	 */
	public final void resetOrientation() {
		orientation = String.valueOf(ExifInterface.ORIENTATION_NORMAL);
	}
}
