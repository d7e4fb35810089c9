package com.solvador.report;

import android.app.Application;

import com.solvador.command.MxpBaseProperties;

/**
 * Android Application에서 발생하는 Exception을 자동으로 Report 서버로 전송
 */
public final class ExceptionReportingHandler implements
		Thread.UncaughtExceptionHandler {
	
	/** handler that are previously set. null when not set */
	private Thread.UncaughtExceptionHandler previousHandler = null;
	
	private Application application;

	/**
	 * constructor
	 * @param previousHandler handler that are previously set
	 */
	public ExceptionReportingHandler(Thread.UncaughtExceptionHandler previousHandler, Application application) {
		this.previousHandler = previousHandler;
	}
	
	/**
	 * uncaughtException() implementation. Report the stacktrace to MXP server.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// When exceptionReport is on, the report is started first; the previous handler, if any,
		// then takes over either way.
		if(MxpBaseProperties.exceptionReport){
			MXPReportHandler.getInstance().reportException(ex);
		}
		if(previousHandler != null){
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
