/*
 * Checks the bundled runtime license asset when an MxpActivity starts and blocks the app if the
 * check fails. checkLicense opens the asset and decodes it with LicenseFileCodec. It rejects a
 * missing, unreadable or expired license by throwing MXPCreCommonException with a localized
 * message looked up by resource name. check turns that into a false return and an error dialog
 * whose only button finishes the activity.
 */
package com.solvador.license;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;

import com.solvador.api.MxpActivity;
import com.solvador.exception.MXPCreCommonException;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.InputStream;
import java.util.Date;

public final class LicenseChecker {
	private static final LicenseChecker  instance = new LicenseChecker();
	private String pendingMessage;

	private LicenseChecker()
	{
	}
	
	private static LicenseChecker getInstance()
	{
		return LicenseChecker.instance;
	}
	
	private static void checkLicense(Context context) throws MXPCreCommonException{
		AssetManager am = context.getAssets();
		InputStream stream = null;
		
		String message = null;
		
		try {
			stream = am.open("com.wellevel.mxp.runtime.license");
		}catch(Exception e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("MXPLicenseChecker", e);
			// String ids are resolved by name at runtime, so the app must define these string
			// resources; getIdentifier returns 0 for an unknown name and getString then throws
			// Resources.NotFoundException.
			message = context.getString(context.getResources().getIdentifier("mxp_license_msg_notExist", "string", context.getPackageName()));
			throw new MXPCreCommonException(message);
		}
		
		// AssetManager.open throws instead of returning null, so this is a second guard.
		if(stream == null) {
			message = context.getString(context.getResources().getIdentifier("mxp_license_msg_notExist", "string", context.getPackageName()));
			throw new MXPCreCommonException(message);
		}
		
		LicenseInfo license = null;
		
		try {
		  // Catches Throwable so that unchecked failures, such as NumberFormatException from bad
		  // expiry text, are also reported as an abnormal license.
		  license = LicenseFileCodec.readLicense(stream);
		}catch(Throwable t) {
			MXPReportHandler.getInstance().reportException(t);
			message = context.getString(context.getResources().getIdentifier("mxp_license_msg_abnormal", "string", context.getPackageName()));
			throw new MXPCreCommonException(message);
		}
		
		// Perpetual licenses skip the date test. Otherwise the license fails once the current time
		// is strictly after the expiry, so a check at the exact expiry millisecond still passes.
		if(!license.getPerpetual()) {
		
			Date now = new Date();
			Date expiryDate = license.getExpiry();
			
			if(now.after(expiryDate)) {
				message = context.getString(context.getResources().getIdentifier("mxp_license_msg_expired", "string", context.getPackageName()));
				throw new MXPCreCommonException(message);
			}
		}
	}
	
	/**
	 * 라이선스를 확인한다. 유효하지 않으면 "License Error" 대화상자를 띄우고 false를 반환한다.
	 */
	public static boolean check(MxpActivity activity) {
		// Returns true only when checkLicense finishes without throwing; the dialog does not
		// block, so callers should stop their setup on false.
		try {
			checkLicense(activity);
			return true;
		} catch (MXPCreCommonException e) {
			getInstance().showErrorDialog(activity, e);
			return false;
		}
	}
	
	private void showErrorDialog(final MxpActivity activity, Exception e) {
		String button_message = activity.getString(activity.getResources().getIdentifier("mxp_license_alertBtn_ok", "string", activity.getPackageName()));

		new AlertDialog.Builder(activity)
		.setTitle("License Error")
		.setMessage(e.getMessage())
		.setPositiveButton(button_message, new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// The only button closes the activity, so an invalid license ends that screen.
				activity.finish();
			}
		}).show();
	}
}
