/*
 * Holds a decoded license: the perpetual flag and the expiry date, which LicenseChecker ignores
 * when the flag is true.
 */
package com.solvador.license;

import java.util.Date;

public final class LicenseInfo {
	
	private boolean perpetual;
	private Date expiry;
	
	public LicenseInfo(boolean perpetual, Date expiryDate) {
		this.perpetual = perpetual;
		this.expiry = expiryDate;
		
	}
	
	public final boolean getPerpetual() {
		return this.perpetual;
	}
	public final Date getExpiry() { 
		return this.expiry;
	}

}
