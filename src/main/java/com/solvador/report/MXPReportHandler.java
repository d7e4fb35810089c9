package com.solvador.report;

import android.content.Context;
import android.util.Log;

import com.wellevel.mxp.module.comm.callback.KeyValuePair.RequestListener;
import com.wellevel.mxp.module.comm.http.MHttpManagerReport;
import com.solvador.MXPApplication;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.util.HttpUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report관련한 기능을 수행할 때 사용되는 클래스
 */
public class MXPReportHandler {

	/**
	 * 생성자
	 */
	private MXPReportHandler(){}

	/**
	 * 본인 클래스의 instance를 반환함.
	 */
	public static MXPReportHandler getInstance() {
		// The single instance is created when the class loads; all reporting state lives in static
		// fields.
		return instance;
	}

	/**
	 * Report 기능이 활성화 되고, destination이 설정되어있는지 확인
	 */
	private static boolean isReportingEnabled() {
		// Reporting needs either runtime or exception reporting switched on and a non-empty
		// destination base URL.
		return (MxpBaseProperties.runtimeReport || MxpBaseProperties.exceptionReport) && !"".equals(MxpBaseProperties.destination);
	}

	/**
	 * Report 기능을 사용 가능하게 시작하는 함수
	 * @param context Application의 Context
	 */
	public final void sendReportable(Context context) {
		// Report를 보낼 수 있는 조건을 확인함.
		if (MXPReportHandler.isReportingEnabled()) {
			// This only asks the server. The reply arrives asynchronously in responseListener,
			// which sets reportEnabled and logLevel; until then reportEnabled keeps its previous
			// value, false at start, and sendReport sends nothing.
			try {
				// consturct a http request managet for report
				MHttpManagerReport httpManagerReport = new MHttpManagerReport();
				httpManagerReport.setRequestMethod("POST");
				httpManagerReport.setRequestURL(MxpBaseProperties.destination +  "/reportable.rest");
				httpManagerReport.setRequestHeader("Content-Type", "application/json");
				httpManagerReport.setRequestHeader("Accept-Charset", "utf-8");
				JSONObject json = new JSONObject();
				json.put(reportableBodyKey.appName.name(), DeviceUtil.getAppName(context));
				json.put(reportableBodyKey.appId.name(), context.getPackageName());
				json.put(reportableBodyKey.model.name(), DeviceUtil.getModel());
				json.put(reportableBodyKey.uniqueId.name(), DeviceUtil.getUniqueId(context));
				json.put(reportableBodyKey.MXPVersion.name(), getEngineVersion());
				json.put(reportableBodyKey.version.name(), DeviceUtil.getOsVersion());
				json.put(reportableBodyKey.alias.name(), DeviceUtil.getAndroidId(context));
				httpManagerReport.setRequestBody(json.toString());
				httpManagerReport.requestAsynchronous(responseListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 서버의 응답을 처리하기 위한 리스너
	 */
	private RequestListener responseListener = new RequestListener() {

		@Override
		public void requestSuccessed(HashMap<?, ?> response) {
			// The response map must carry a numeric "status" and a "body"; a missing or
			// non-numeric status throws here.
			int status = Integer.parseInt(response.get("status").toString());
			if (HttpUtil.isSuccessHttpCode(status)) {
				String body = response.get("body").toString();
				// Only the exact body "false" turns reporting off. Any other body is read as a log
				// level name, and unknown names fall back to SYSTEM.
				if (!body.equals("false")) {
					/* reportEnabled 설정 */
					reportEnabled = true;
					MXPReportHandler.logLevel = parseLogLevel(body);
				} else {
					reportEnabled = false;
				}
			} else {
				/* status 예외처리 */
				reportEnabled = false;
				// A non-success status also resets the level to SYSTEM, while a failed request
				// below only clears reportEnabled and leaves the level as it was.
				MXPReportHandler.logLevel =  MXPReportLogLevel.SYSTEM;
			}
		}

		@Override
		public void requestFailed(HashMap<?, ?> response) {
			/* requestFail 에외처리 */
			reportEnabled = false;
		}

		@Override
		public void requestSendDataSize(HashMap<?, ?> response, int transferSize, int totalSize, int remainderSize) {

		}

		@Override
		public void requestReceiveDataSize(HashMap<?, ?> response, int transferSize, int totalSize, int remainderSize) {

		}
	};

	/**
	 * sendReportble로 사용가능한 Report인지 확인.<br/>
	 * 결과 값이 저장되는 변수
	 */
	public static boolean reportEnabled = false;
	/**
	 * sendReportble로 사용가능한 Report일 때, 사용가능한 Report Level<br/>
	 * 결과 값이 저장되는 변수
	 */
	public static MXPReportLogLevel logLevel = MXPReportLogLevel.SYSTEM;

	/**
	 * Report 내부에서 사용되는 Log의 level
	 */
	public enum MXPReportLogLevel {
		/** ERROR, WARN, INFO, DEBUG의 모든 로그를 포함 */
		DEBUG,
		/** ERROR, WARN, INFO 로그 */
		INFO,
		/** ERROR, WARN 로그 */
		WARN,
		/** ERROR 로그 */
		ERROR,
		/**
		 * Declaration order matters: ReportLogger sends a message only when its level's ordinal is
		 * at least logLevel's, so SYSTEM, being last, is the strictest threshold.
		 */
		FATAL,
		/** 기본설정 로그 */
		SYSTEM
	};

	/**
	 * Engine의 버전을 반환하는 함수
	 */
	private static String getEngineVersion() {
		// The version is read from EngineVersion.properties on the classpath. If the file or its
		// "version" key is missing, the field stays empty, the load is retried on every call, and
		// an empty version is sent.
		if ("".equals(engineVersion)) {
			Properties p = new Properties();
			try {
				p.load(MXPReportHandler.class.getResourceAsStream("/com/solvador/EngineVersion.properties"));


			} catch (Exception e) {
				e.printStackTrace();
			}

			if (p.containsKey("version")) {
				engineVersion = p.getProperty("version");
			}
		}

		return engineVersion;
	}

	/** 엔진 버전 */
	private static String engineVersion = "";

	/** Report에서 사용될 URL String */
	private String reportUrl;
	/** Report에서 사용될 Label String */
	private String reportLabel;

	/** 본 클래스 내부에 유일하게 존재할 Instance 변수 */
	private static MXPReportHandler instance = new MXPReportHandler();

	/**
	 * 단말에서 사용능한 Report Message Key<br/>
	 *
	 */
	enum reportBodyKey {
		/** 어플리케이션 명 */
		appName,
		/** 어플리케이션 아이디 */
		appId,
		/** 단말 모델명 */
		model,
		/** 단말 고유번호 */
		uniqueId,
		/** 어플리케이션 엔진 버전 */
		MXPVersion,
		/** OS version */
		version,
		/** 단말의 Alias */
		alias,
		/** ISO 데이트타임 정보 */
		occuredDateTime,
		/** 로그 엔트리 */
		message,
	};

	/**
	 * Report Messages
	 *
	 */
	enum reportableBodyKey {
		/** 어플리케이션 명 */
		appName,
		/** 어플리케이션 아이디 */
		appId,
		/** 단말 모델명 */
		model,
		/** 단말 고유번호 */
		uniqueId,
		/** 어플리케이션 엔진 버전 */
		MXPVersion,
		/** OS version */
		version,
		/** 단말의 Alias */
		alias
	};

	/**
	 * 장치로부터 Report를 전송하는 함수
	 * @param context Android Application Context 인스턴스
	 */
	private void reportExceptionMessage(Context context, String message) {
		if (MxpBaseProperties.exceptionReport) {
			StringBuffer sb = new StringBuffer();
			sb.append("[Exception] ");
			sb.append(message);
			sendReport(context, sb.toString());
		}
	}

	/** 현재 Timestamp 정보를 반환함.
	 * @return ISO 포멧의 타임스탬프 String
	 */
	private static String currentTimestamp() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date date = new Date(System.currentTimeMillis());
		return simpleDateFormat.format(date);
	}

	/**
	 * Runs only when exceptionReport is on and still goes through sendReport, so nothing is sent
	 * unless the server has enabled reporting. It always uses the application context.
	 */
	public final void reportException(Throwable e) {
		if (MxpBaseProperties.exceptionReport) {
			StringBuffer sb = new StringBuffer();
			sb.append("[Exception] ");
			sb.append(stackTraceToString(e));
			sendReport(MXPApplication.getContext(), sb.toString());
		}
	}

	/**
	 * reportException의 다른 이름.
	 */
	public final void report(Throwable e) {
		reportException(e);
	}

	/**
	 * Android Runtime 로그메시지를 장치로부터 Report를 전송하는 함수<br/>
	 * @param context Android Application Context 인스턴스
	 */
	public final void reportRuntime(Context context, String message) {
		if (MxpBaseProperties.runtimeReport) {
			sendReport(context, message);
		}
	}

	/**
	 * Prints the trace of e and then of each cause in turn into one string.
	 */
	private static String stackTraceToString(Throwable e) {
		StringWriter errors = new StringWriter();
		PrintWriter pw = new PrintWriter(errors);

		Throwable cause = e;
		while (cause != null) {
			cause.printStackTrace(pw);
			
			cause = cause.getCause();
		}

		String stackTrace = errors.toString();
		pw.close();

		return stackTrace;
	}

	/** Report를 보내는 함수
	 * @param context Application의 Context
	 * @param message 보낼 메시지 문자열
	 */
	private void sendReport(Context context, String message) {
		try {
			// A null context drops the report silently.
			if (context == null) return;
			// Report를 보낼 수 있는 조건을 확인함.
			if (reportEnabled) {
				// report message를 구성함.
				MHttpManagerReport httpManagerReport = new MHttpManagerReport();
				httpManagerReport.setRequestMethod("POST");
				httpManagerReport.setRequestURL(MxpBaseProperties.destination + "/report.rest");
				httpManagerReport.setRequestHeader("Content-Type", "application/json");
				httpManagerReport.setRequestHeader("Accept-Charset", "utf-8");
				JSONObject json = new JSONObject();
				// Enum constant names are used verbatim as JSON keys, so renaming a constant
				// changes what the server receives.
				json.put(reportBodyKey.appName.name(), DeviceUtil.getAppName(context));
				json.put(reportBodyKey.appId.name(), context.getPackageName());
				json.put(reportBodyKey.model.name(), DeviceUtil.getModel());
				json.put(reportBodyKey.uniqueId.name(), DeviceUtil.getUniqueId(context));
				json.put(reportBodyKey.MXPVersion.name(), getEngineVersion());
				json.put(reportBodyKey.version.name(), DeviceUtil.getOsVersion());
				json.put(reportBodyKey.alias.name(), DeviceUtil.getAndroidId(context));
				json.put(reportBodyKey.message.name(), message);
				json.put(reportBodyKey.occuredDateTime.name(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())));
				// toString(5) pretty-prints the JSON with five-space indentation.
				httpManagerReport.setRequestBody(json.toString(5));
				// The reply is ignored; defaultListener does nothing.
				httpManagerReport.requestAsynchronous(defaultListener);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Report를 요청한 후 응답을 받지 않기 때문에 아무 일도 하지 않는 Listener. <br/>
	 */
	private RequestListener defaultListener = new RequestListener() {
		@Override
		public void requestSuccessed(HashMap<?, ?> response) {
		}
		@Override
		public void requestFailed(HashMap<?, ?> response) {
		}

		@Override
		public void requestSendDataSize(HashMap<?, ?> response, int transferSize, int totalSize, int remainderSize) {

		}

		@Override
		public void requestReceiveDataSize(HashMap<?, ?> response, int transferSize, int totalSize, int remainderSize) {

		}
	};

	/**
	 * HashMap을 dump해주는 함수
	 * @param map 출력할 HashMap
	 */
	@SuppressWarnings("unused")
	private static void dumpMap(HashMap<?, ?> map) {
		Iterator<String> iter = (Iterator<String>) map.keySet().iterator();
		String key = null;
		Object value = null;
		while (iter.hasNext()) {
			key = iter.next();
			value = map.get(key);
			if (value != null) {
				Log.i("reportTest", "key = " + key + ", value = " + value.toString());
			} else {
				Log.i("reportTest", "key = " + key + ", value = null");
			}
		}
	}

	/**
	 * 로그 레벨 문자열을 MXPReportLogLevel로 변환해주는 함수
	 */
	public static MXPReportLogLevel parseLogLevel(String str) {
		// Matching is case-insensitive, and a null string throws. Upper-casing with Locale.ENGLISH
		// keeps it stable under locales such as Turkish, where "info" would otherwise not become
		// "INFO".
		if ("DEBUG".equals(str.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.DEBUG;
		} else if ("INFO".equals(str.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.INFO;
		} else if ("WARN".equals(str.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.WARN;
		} else if ("ERROR".equals(str.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.ERROR;
		} else if ("FATAL".equals(str.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.FATAL;
		} else if ("SYSTEM".equals(str.toUpperCase(Locale.ENGLISH))) {
			return MXPReportLogLevel.SYSTEM;
		}

		return MXPReportLogLevel.SYSTEM;
	}
}
