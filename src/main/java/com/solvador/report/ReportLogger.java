package com.solvador.report;

import android.content.Context;

import com.solvador.log.LogUtil;

/**
 * 기기 로그 정보를 Report 서버로 전송하는 로거
 */
public final class ReportLogger {

	/** Instance Variable */
	private static ReportLogger instance = new ReportLogger();
	
	public static ReportLogger getInstance() {
		return instance;
	}
	
	/**
	 * Private constructor
	 */
	private ReportLogger() {}

	/**
	 * Android 디바이스 로그를 Report 서버로 전송
	 * @param context Application Context
	 * @param message 전송할 로그 메시지
	 * @param level 전송할 로그 메시지의 레벨
	 */
	public static void log(Context context, String message, String level) {
		// messages whose level maps to 6 are never reported
		if (LogUtil.getLogLevel(level) == 6) {
			return;
		}
		if (MXPReportHandler.reportEnabled) {
			// A message goes out when its level ranks at or above the server's threshold. With
			// WARN set, WARN, ERROR, FATAL, SYSTEM and unknown level names pass; INFO and DEBUG do
			// not.
			if (MXPReportHandler.logLevel.ordinal() <= MXPReportHandler.parseLogLevel(level).ordinal()) {
 				StringBuffer sb = new StringBuffer();
				sb.append("<");
				sb.append(level);
				sb.append("> ");
				sb.append(message);
				// Sent as "<level> message", for example "<ERROR> disk full".
				String msg = sb.toString();
				sb.setLength(0);
				MXPReportHandler.getInstance().reportRuntime(context, msg);
			}
		}
	}
}
