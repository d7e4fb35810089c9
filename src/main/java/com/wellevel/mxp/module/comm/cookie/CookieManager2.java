/*
 * Keeps one static map from lowercased host to that host's cookies in insertion order, guarded by
 * the class lock. setCookies strips attributes and hands name=value pairs to addValues, getCookie
 * joins them into one header, and getValues hands out a copy.
 */
package com.wellevel.mxp.module.comm.cookie;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cookies of the native HTTP clients, kept per host for the life of the process. A host is
 * given as a domain or as any URL on it.
 */
public final class CookieManager2 {
	private static final Map<String, LinkedHashMap<String, String>> jar = new HashMap<String, LinkedHashMap<String, String>>();

	private CookieManager2() {
	}

	private static String host(String hostOrUrl) {
		if (hostOrUrl.contains("://")) {
			String host = URI.create(hostOrUrl.trim()).getHost();
			if (host != null) {
				return host.toLowerCase();
			}
		}
		return hostOrUrl.trim().toLowerCase();
	}

	/** The Cookie header for a request to this URL, or null when the host has no cookies. */
	public static synchronized String getCookie(String url) {
		LinkedHashMap<String, String> cookies = jar.get(host(url));
		// An empty map, left by addValues when no pair was usable, also answers null.
		if (cookies == null || cookies.isEmpty()) {
			return null;
		}
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (header.length() > 0) {
				header.append("; ");
			}
			// Joins in first-seen order, e.g. "a=1; b=2"; a replaced value keeps its place.
			header.append(cookie.getKey()).append('=').append(cookie.getValue());
		}
		return header.toString();
	}

	/** Keeps the name=value of each Set-Cookie header a host sent; its attributes are dropped. */
	public static void setCookies(String host, ArrayList<String> setCookieHeaders) {
		ArrayList<String> pairs = new ArrayList<String>();
		for (String header : setCookieHeaders) {
			// Keeps the text before the first semicolon: "sid=abc; Path=/" gives "sid=abc".
			pairs.add(header.split(";", 2)[0]);
		}
		addValues(host, pairs);
	}

	/** The cookies of a host, by name. */
	public static synchronized HashMap<String, String> getValues(String domain) {
		LinkedHashMap<String, String> cookies = jar.get(host(domain));
		// A copy, so changes made by the caller never reach the jar.
		return cookies == null ? new HashMap<String, String>() : new HashMap<String, String>(cookies);
	}

	/** Adds "name=value" cookies to a host. */
	public static synchronized void addValues(String domain, List<String> cookies) {
		String key = host(domain);
		LinkedHashMap<String, String> values = jar.get(key);
		if (values == null) {
			values = new LinkedHashMap<String, String>();
			jar.put(key, values);
		}
		for (String cookie : cookies) {
			int eq = cookie.indexOf('=');
			// Pairs without '=' or with an empty name are skipped. Splitting at the first '='
			// turns "t=x=y" into t and "x=y", and a repeated name replaces its value.
			if (eq > 0) {
				values.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
			}
		}
	}

	/** Forgets the cookies of a host. */
	public static synchronized void clearValues(String domain) {
		jar.remove(host(domain));
	}
}
