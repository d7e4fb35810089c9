package com.solvador.plugins;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;

public final class MimeTypes {
	/**
     * Looks up the mime type for a given file name based on the extension.
     * @param fileName the simple file name.
     * @return the mime type or null in case none could be resolved.
     */
    static String mimeTypeFromPath(String fileName) {
        // see if we can infer the mime type based on the file extension
        int lastDotIndex = fileName.lastIndexOf('.');

        // cut off everything but the extension part
        String extension = lastDotIndex != -1 ? fileName.substring(lastDotIndex + 1) : fileName;
        // Lowercasing lets "PHOTO.JPG" and "photo.jpg" resolve the same way. With no dot, the
        // whole name is treated as the extension.
        extension = extension.toLowerCase(Locale.getDefault());

        // "3ga" is answered here before the platform table is consulted.
        if(extension.equals("3ga")) {
            return "audio/3gpp";
        }
        else {
        	return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }
	
	/**
     * Resolves the mime type of the data specified by the given URI.
     * Uses the content resolver for content URIs, otherwise the file extension.
     * @param uri the URI to examine.
     * @return the resolved mime type or null if it could not be resolved.
     */
    public static String resolveMimeType(Uri uri, CordovaInterface cordova) {
        String mimeType;

        // Content URIs are typed by their provider, and cr.getType may return null. Other schemes
        // fall back to the path's extension.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = cordova.getActivity().getContentResolver();
            mimeType = cr.getType(uri);
        }
        else {
            String fileName = uri.getPath();
            mimeType = mimeTypeFromPath(fileName);
        }
        return mimeType;
    }
}
