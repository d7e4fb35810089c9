/*
 * Sends one HTTP request and hands the outcome to a RequestListener from an AsyncTask. The setters
 * build up shared state: the target host, a request object chosen by method, headers, URI, body,
 * an optional download target, and queued upload files and form values. execute starts a
 * ReportTask, whose doInBackground takes one of two paths. If files or form values are queued, it
 * writes a multipart body over HttpURLConnection; otherwise it sends the Apache request through
 * DefaultHttpClient, optionally streaming the response into a file. setRequestMethod must run
 * before the header, URI and body setters, because they write into the request object it creates.
 */
package com.wellevel.mxp.module.comm.http;

import android.os.AsyncTask;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.cookie.CookieManager2;
import com.wellevel.mxp.module.comm.callback.RequestListener;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 리포트용 클래스
 */
public final class MHttpManagerReport implements HttpManager {

	private static final String TAG = "MHttpManagerReport";

	private static final String UTF8_CHARSET = "UTF-8";
	private static final String HTTPS_SCHEME = "https";
	private static final String HTTPS_PREFIX = "https://";
	/**
	 * Failure codes written under RESPONSE_CODE_KEY; onPostExecute treats the presence of that key
	 * as failure, whatever the HTTP status.
	 */
	private static int CODE_UNKNOWN_ERROR = 3;
	private static int CODE_FILE_ERROR = 1;
	private static int CODE_SOCKET_ERROR = 4;
	private static int CODE_TIMEOUT = 2;
	private static int CODE_CANCELLED = 5;
	private static int CODE_DOWNLOAD_CANCELLED = 6;
	/**
	 * Keys in the result map handed to the listener, alongside "status", "header", "body" and
	 * "targetFileName".
	 */
	private static String UNIQUE_ID_KEY = "uniqueId";
	private static String RESPONSE_KEY = "response";
	private static String RESPONSE_CODE_KEY = "responseCode";

	/**
	 * Serves as the execute target for the Apache client, and is also used to rebuild the absolute
	 * URL for the HttpURLConnection path and for cookie lookup.
	 */
	private HttpHost requestHost;
	/**
	 * Null until setRequestMethod creates it; in the upload path its headers are copied onto the
	 * HttpURLConnection.
	 */
	private HttpRequest request;
	private CallBackManager callBackManager = null;
	/**
	 * Defaults to -1 until a download or upload setter overwrites it, and is passed back in every
	 * listener callback.
	 */
	private int uniqueId = -1;
	/**
	 * The download path runs only when saveDirectory is non-blank and saveFileName is non-null;
	 * both are reset to null after each download.
	 */
	private String saveDirectory;
	private String saveFileName;
	/**
	 * Parallel lists where index i of each list describes one file; setUploadFiles replaces all
	 * four references at once.
	 */
	private List<String> uploadFileDirectories = new ArrayList<String>();
	private List<String> uploadFileNames = new ArrayList<String>();
	private List<String> uploadFieldNames = new ArrayList<String>();
	private List<String> uploadContentTypes = new ArrayList<String>();
	
	// 멀티파트 업로드 관련 멤버
	private List<UploadValue> uploadValues = new ArrayList<UploadValue>();
	/**
	 * Kept as a string because setRequestBody dispatches on it and the upload path passes it to
	 * HttpURLConnection.setRequestMethod.
	 */
	private String requestMethod;

	/**
	 * Set by cancel() and polled between chunks in the read and write loops; every return from
	 * doInBackground resets it to false.
	 */
	public boolean cancelled = false;

	/**
	 * Used as both the connect and the read timeout, so the default is 10 s for each.
	 */
	private int timeoutMillis = 10000;
	/**
	 * Created lazily in the non-upload path; it is shut down and nulled after a completed response
	 * so that the next request builds a new client.
	 */
	private DefaultHttpClient httpClient = null;
	/**
	 * Passed to SSLContext.init; while it is null, the context falls back to the platform's
	 * default trust managers.
	 */
	private TrustManager[] trustManagers = null;
	
	/**
	 * Https 요청시 플랫폼 기본 HostnameVerifier로 호스트명을 검사하는 HostnameVerifier
	 */
	final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	@Override
	public void setCallbackManager(CallBackManager callbackManager) {
		callBackManager = callbackManager;
	}

	@Override
	public void setRequestHost(String schemeName, String port) {

		if (schemeName.startsWith(HTTPS_PREFIX)) {
			requestHost = new HttpHost(schemeName.replace(HTTPS_PREFIX, ""), Integer.parseInt(port), HTTPS_SCHEME);
		} else {
			requestHost = new HttpHost(schemeName.replace("http://", ""), Integer.parseInt(port));
		}

	}

	@Override
	public void setRequestMethod(String requestMethod) {

		this.requestMethod = requestMethod;

		// An unrecognised method string still updates requestMethod but leaves request as it was.
		if ("GET".equals(requestMethod)) {
			request = new HttpGet();
		} else if ("POST".equals(requestMethod)) {
			request = new HttpPost();
		} else if ("PUT".equals(requestMethod)) {
			request = new HttpPut();
		} else if ("DELETE".equals(requestMethod)) {
			request = new HttpDelete();
		}

	}

	@Override
	public void setRequestHeader(String key, String value) {
		// Precondition: setRequestMethod has already run, otherwise request is null.
		request.setHeader(key, value);
	}

	@Override
	public void setRequestHeaders(JSONObject header) {

		Iterator<String> keys;
		String strKey;
		String strValue;

		keys = header.keys();

		while (keys.hasNext()) {

			try {
				strKey = keys.next();
				// Values pass through toString, so numbers and booleans become header text; a key
				// that throws is logged and skipped.
				strValue = header.get(strKey).toString();

				request.setHeader(strKey, strValue);

			} catch (JSONException e) {
				LogUtil.log(TAG, e);
			}

		}
	}

	/**
	 * 요청 URL을 설정한다. 여기서는 도메인과 포트번호를 구하여 requestHost 변수에 세팅하고 URI 설정 메소드를 호출한다.
	 * 
	 * @param theURL
	 *            요청 URL
	 */
	@Override
	public void setRequestURL(String theURL) {
		try {
			URL url = new URL(theURL);

			setRequestHost(new HttpHost(url.getHost(),
					(url.getPort() == -1) ? url.getDefaultPort() : url.getPort(), url.getProtocol()));

			String uri = url.getPath();

			if (url.getQuery() != null) {
				uri = uri + "?" + url.getQuery();
			}

			setRequestURI(uri);

		} catch (Exception ex) {
			LogUtil.log(TAG, ex);
		}
	}

	@Override
	public void setRequestURI(String theURI) {
		try {
			((HttpRequestBase) request).setURI(new URI(theURI));
		} catch (URISyntaxException ex) {
			LogUtil.log(TAG, ex);
		}
	}

	private HttpHost getRequestHost() {
		return requestHost;
	}

	private void setRequestHost(HttpHost requestHost) {
		this.requestHost = requestHost;
	}

	@Override
	public void setRequestBody(String requestBody) {
		// 요청 Method별로 처리해준다. 현재는 POST와 PUT의 경우에만 Body를 세팅한다.
		try {
			// The body is attached only for POST and PUT; for other methods the entity is built
			// and then discarded. A null requestMethod throws here.
			StringEntity entity = new StringEntity(requestBody, UTF8_CHARSET);
			if (requestMethod.equals("POST")) {
				((HttpPost) request).setEntity(entity);
			} else if (requestMethod.equals("PUT")) {
				((HttpPut) request).setEntity(entity);
			}
		} catch (UnsupportedCharsetException e) {
			LogUtil.log(TAG, e);
		}
	}

	/**
	 * Uses the same POST/PUT dispatch as setRequestBody, but for an entity that is already built.
	 */
	private void setRequestEntity(HttpEntity requestEntity) {
		// 요청 Method별로 처리해준다. 현재는 POST와 PUT의 경우에만 Body를 세팅한다.

		if (requestMethod.equals("POST")) {
			((HttpPost) request).setEntity(requestEntity);
		} else if (requestMethod.equals("PUT")) {
			((HttpPut) request).setEntity(requestEntity);
		}

	}

	@Override
	public void setDefaultTimeOutSeconds(int defaultTimeOutSeconds) {
		// Converts seconds to milliseconds, for example 30 to 30000.
		timeoutMillis = defaultTimeOutSeconds * 1000;
	}

	@Override
	public void setDownloadTarget(String saveDirectory, String saveFileName) {
		// Keeps the current uniqueId.
		setDownloadTarget(uniqueId, saveDirectory, saveFileName);
	}

	@Override
	public void setDownloadTarget(int uniqueId, String saveDirectory, String saveFileName) {

		this.uniqueId = uniqueId;
		this.saveDirectory = saveDirectory;
		this.saveFileName = saveFileName;
	}

	@Override
	public void setUploadFile(String filePath, String fileName, String fieldName) {
		setUploadFile(uniqueId, filePath, fileName, fieldName, null);
	}

	@Override
	public void setUploadFile(String filePath, String fileName, String fieldName, String contentType) {
		setUploadFile(uniqueId, filePath, fileName, fieldName, contentType);
	}

	@Override
	public void setUploadFile(int uniqueId, String filePath, String fileName, String fieldName, String contentType) {

		// A null or empty type is guessed from the joined path by FileUtils.getMimeType, falling
		// back to application/octet-stream when no guess is found.
		if (contentType == null || "".equals(contentType)) {

			contentType = FileUtils.getMimeType(filePath + File.separator + fileName);

			if (contentType == null) {
				contentType = "application/octet-stream";
			}
		}

		// Appends to the queue rather than replacing it, and overwrites uniqueId for the whole
		// manager.
		this.uniqueId = uniqueId;
		uploadFileDirectories.add(filePath);
		uploadFileNames.add(fileName);
		uploadFieldNames.add(fieldName);
		uploadContentTypes.add(contentType);
	}

	@Override
	public void setUploadFiles(ArrayList<String> filePaths, ArrayList<String> fileNames, ArrayList<String> fieldNames,
			ArrayList<String> contentTypes) {
		setUploadFiles(uniqueId, filePaths, fileNames, fieldNames, contentTypes);
	}

	@Override
	public void setUploadFiles(int uniqueId, ArrayList<String> filePaths, ArrayList<String> fileNames,
			ArrayList<String> fieldNames, ArrayList<String> contentTypes) {

		// Stores the caller's list objects themselves, so clearing them after a finished upload
		// also empties the caller's lists.
		this.uniqueId = uniqueId;
		this.uploadFileDirectories = filePaths;
		this.uploadFileNames = fileNames;
		this.uploadFieldNames = fieldNames;
		this.uploadContentTypes = contentTypes;
	}
	
	@Override
	public void setUploadValue(String name, String value) {
		
		// Form values are written before any file part in the multipart body.
		uploadValues.add(new UploadValue(name, value));
		
	}
	
	@Override
	public void cancel() {

		// Only raises the flag; a connect or read already blocking is not interrupted, and the
		// loops see the flag at their next chunk.
		cancelled = true;
	}

	@Override
	public HashMap<String, Object> requestSynchronous() {
		return new HashMap<String, Object>();
	}
	
	@Override
	public void execute(RequestListener requestListener) {
		requestAsynchronous(requestListener);
	}

	public void requestAsynchronous(RequestListener requestListener) {
		// Each call creates a new task, but all tasks read and clear this manager's fields.
		new ReportTask().execute(requestListener);
	}

	/**
	 * An inner task that runs the exchange off the main thread and reports progress and results on
	 * it.
	 */
	public final class ReportTask extends AsyncTask<RequestListener, Object, Object> {

		/**
		 * Holds callBackManager from construction, so it is never empty when returned.
		 */
		private HashMap<String, Object> resultMap = new HashMap<String, Object>();
		private RequestListener requestListener;

		/**
		 * Constructor
		 */
		public ReportTask() {
			super();
			// Captured when the task is created, so calling setCallbackManager after execute does
			// not reach this task.
			resultMap.put("callBackManager", callBackManager);
		}

		/**
		 * Task 작업 진행
		 */
		@Override
		protected Object doInBackground(RequestListener... callback) {

			// Only the first listener passed to execute is used.
			requestListener = callback[0];

			// && binds tighter than ||, so the multipart path runs when all four file lists are
			// non-empty or when any form value is queued.
			if (uploadFileDirectories.size() > 0 && uploadFileNames.size() > 0
					&& uploadFieldNames.size() > 0 && uploadContentTypes.size() > 0 || uploadValues.size() > 0) {

				// 업로드 관련 처리가 있는 경우에만 발송 처리를 한다.

				try {
					URL url = new URL(getRequestHost().getSchemeName() + "://"
							+ getRequestHost().getHostName() + ":" + getRequestHost().getPort()
							+ String.valueOf(((HttpRequestBase) request).getURI()));

					HttpURLConnection connection;

					if (url.getProtocol().equalsIgnoreCase(HTTPS_SCHEME)) {

						// Replaces the process-wide default SSLSocketFactory for
						// HttpsURLConnection before this connection is opened.
						installTrustManager();

						connection = (HttpsURLConnection) url.openConnection();
						((HttpsURLConnection) connection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);

					} else {

						connection = (HttpURLConnection) url.openConnection();
					}

					// This local shadows the request field, which is why the header loop below
					// names MHttpManagerReport.this.request.
					DataOutputStream request;

					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(false);

                    // 요청 헤더 세팅
					for(Header header : MHttpManagerReport.this.request.getAllHeaders()) {
                        String key = header.getName();
                        // Both headers are set below to keep-alive and the multipart type, so
                        // caller values for them are skipped.
                        if("Connection".equals(key) || "Content-Type".equals(key)) {
                            continue;
                        }

                        connection.setRequestProperty(key, header.getValue());
                    }

                    // 쿠키 세팅
                    String cookie = CookieManager2.getCookie(url.toString());
                    // The cookie is looked up by the full URL string built above.
                    if(cookie != null) {
                        connection.setRequestProperty("Cookie", cookie);
                    }

					connection.setRequestMethod(requestMethod);
					connection.setRequestProperty("Connection", "Keep-Alive");
					// The boundary must equal boundaryStr in writeMultipartBody, whose part lines
					// are that string prefixed with "--".
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "-----MxpFormBoundary");
					connection.setConnectTimeout(timeoutMillis);
					connection.setReadTimeout(timeoutMillis);

					// 데이터를 전송한다.
					request = new DataOutputStream(connection.getOutputStream());
					// Writes and closes the body; it throws FileNotFoundException for a missing
					// file or a cancel, and returns null after logging other IO errors.
					writeMultipartBody(this.resultMap, request, requestListener);

					// 결과를 파싱한다.
					HashMap<String, String> headerMap = new HashMap<String, String>();

					// HttpURLConnection reports the status line under a null key, which is
					// skipped; when a header repeats, the last value wins in the map.
					for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {

						for(String keyValue : entry.getValue()) {

							if(entry.getKey() == null || keyValue == null) {
								continue;
							}

							headerMap.put(entry.getKey(), keyValue);
						}
					}

					resultMap.put("header", headerMap);
					// getResponseCode is read before getInputStream, so the status is recorded
					// even when the stream then throws for an error status.
					resultMap.put("status", connection.getResponseCode());
					
					String charset;
					
					InputStream input = null;
					ByteArrayOutputStream byteArrayOutput = null;
					
					try {
						// HttpURLConnection throws here for error statuses, for example
						// FileNotFoundException for 404, which lands in the file-error branch
						// below.
						input = connection.getInputStream();
						byteArrayOutput = new ByteArrayOutputStream();
						
						byte[] bytes = new byte[1024];
						int bytesRead = 0;
						
						// A cancel stops reading early, and the partial bytes are then not stored
						// as body.
						while((bytesRead = input.read(bytes)) != -1 && !cancelled) {
							byteArrayOutput.write(bytes, 0, bytesRead);
							byteArrayOutput.flush();
						}
						
						if(!cancelled && byteArrayOutput.size() > 0) {
							
							// Takes the charset from Content-Type and falls back to UTF-8 when it
							// is absent.
							charset = parseCharset(connection.getContentType());
							
							if(charset == null || "".equals(charset)) {
								charset = UTF8_CHARSET;
							}
							
							resultMap.put("body", byteArrayOutput.toString(charset));
						}
						
					} finally {
						
						if(input != null) {
							input.close();
						}
						
						if(byteArrayOutput != null) {
							byteArrayOutput.close();
						}
					}
					
					connection.disconnect();
					
					// The queue is cleared only after a completed exchange; after any exception
					// the files and values stay queued for a later execute.
					uploadFileDirectories.clear();
					uploadFileNames.clear();
					uploadFieldNames.clear();
					uploadContentTypes.clear();

					uploadValues.clear();

				} catch (FileNotFoundException e) {

					LogUtil.log(TAG, e);

					// Missing files, a cancel during the write, and error statuses all surface as
					// FileNotFoundException; the cancelled flag decides between code 5 and code 1.
					if (cancelled) {
						resultMap.put(RESPONSE_CODE_KEY, CODE_CANCELLED);
					} else {
						resultMap.put(RESPONSE_CODE_KEY, CODE_FILE_ERROR);
					}

					cancelled = false;

					return resultMap;

				} catch (SocketTimeoutException e) {

					LogUtil.log(TAG, e);

					cancelled = false;

					resultMap.put(RESPONSE_CODE_KEY, CODE_TIMEOUT);
					return resultMap;

				} catch (ConnectTimeoutException e) {

					LogUtil.log(TAG, e);

					cancelled = false;
					resultMap.put(RESPONSE_CODE_KEY, CODE_TIMEOUT);
					return resultMap;

				} catch (SocketException e) {

					LogUtil.log(TAG, e);

					cancelled = false;
					resultMap.put(RESPONSE_CODE_KEY, CODE_SOCKET_ERROR);
					return resultMap;

				} catch (Exception e) {

					LogUtil.log(TAG, e);

					cancelled = false;
					resultMap.put(RESPONSE_CODE_KEY, CODE_UNKNOWN_ERROR);
					return resultMap;
				}

				// Resets the flag so the next request on this manager starts uncancelled.
				cancelled = false;
				return resultMap;

			} else {

				try {
					// Reuses a client left over from an earlier request that ended in an
					// exception, since only a completed run nulls it.
					if (httpClient == null) {
						httpClient = createSslHttpClient();
					}

                    URL url;
                    String cookie;

                    // 쿠키 세팅
					url = new URL(getRequestHost().getSchemeName() + "://"
							+ getRequestHost().getHostName() + ":" + getRequestHost().getPort()
							+ String.valueOf(((HttpRequestBase) request).getURI()));

					cookie = CookieManager2.getCookie(url.toString());

                    if(cookie != null) {
                        request.setHeader("Cookie", cookie);
                    }

					// The request carries only a relative URI, so the target host is passed
					// explicitly.
					HttpResponse response = httpClient.execute(getRequestHost(), request);

					HashMap<String, String> headerMap = new HashMap<String, String>();

					// When a header name repeats, the last value replaces earlier ones in the map.
					for (Header header : response.getAllHeaders()) {
						headerMap.put(header.getName(), header.getValue());
					}

					resultMap.put("status", response.getStatusLine().getStatusCode());
					resultMap.put("header", headerMap);
					
					// Cookie 저장
					Header[] receivedCookies = response.getHeaders("Set-Cookie");
					ArrayList<String> cookies = new ArrayList<String>();
					
					for(Header receivedCookie : receivedCookies) {
						cookies.add(receivedCookie.getValue());
					}
					
					CookieManager2.setCookies(getRequestHost().toString(), cookies);

					InputStream input = null;
					FileOutputStream fos = null;
					ByteArrayOutputStream byteArrayOutput = null;

					try {

						input = response.getEntity().getContent();

						byte[] bytes = new byte[1024];
						int numRead;
						String targetName;
						// The length is -1 when the server sends none, and is forwarded as is to
						// progress reports.
						long contentLength = response.getEntity().getContentLength();
						long currentRead = 0;

						// The download branch runs only with a non-blank directory and a non-null
						// file name; an empty file name means the server-supplied name is used.
						if (saveDirectory != null && !saveDirectory.trim().equals("") && saveFileName != null) {

							if (response.containsHeader("Content-Disposition")) {
								Header headerValue = response.getFirstHeader("Content-Disposition");
								String header = headerValue.getValue();

								targetName = parseFileName(header);

								// Both no match and no header lead to "unknown".
								if ("".equals(targetName) || targetName == null) {
									targetName = "unknown";
								}

							} else {
								targetName = "unknown";
							}

							// The server's name is reported even when the caller fixed
							// saveFileName.
							resultMap.put("targetFileName", targetName);

							// getName drops directories, for example "../x/report.pdf" becomes
							// "report.pdf".
							if (saveFileName.equals("")) {
								// 서버가 준 파일명의 경로 부분은 버린다.
								saveFileName = new File(targetName).getName();
							}

							// FileOutputStream replaces any existing file at this path.
							String filePath = saveDirectory + "/" + saveFileName;
							fos = new FileOutputStream(filePath);

							while ((numRead = input.read(bytes)) != -1 && !cancelled) {
								currentRead += numRead;
								fos.write(bytes, 0, numRead);
								fos.flush();

								// The progress values arrive in onProgressUpdate as values[1] and
								// values[2].
								publishProgress(requestListener, currentRead, contentLength);
							}

							try {
								fos.close();
							} catch (Exception ex) {
								LogUtil.log(TAG, ex);
							}

							Thread.sleep(100);

							if (!cancelled) {
								resultMap.put("body", filePath);
							} else {

								// On cancel, code 6 is set and the partial file is removed.
								resultMap.put(RESPONSE_CODE_KEY, CODE_DOWNLOAD_CANCELLED);

								File file = new File(filePath);

								if (file.exists()) {
									file.delete();
								}
							}

							// Clears the target so the next request returns text unless a target
							// is set again.
							saveDirectory = null;
							saveFileName = null;
						} else {

							// available() only sizes the initial buffer, which grows as bytes
							// arrive.
							byteArrayOutput = new ByteArrayOutputStream(input.available());

							int bytesRead = 0;
							String charset;

							while((bytesRead = input.read(bytes)) != -1 && !cancelled) {
								byteArrayOutput.write(bytes, 0, bytesRead);
								byteArrayOutput.flush();
							}
							
							// Reads the charset parameter of the entity's Content-Type; UTF-8 is
							// used when there is none.
							charset = EntityUtils.getContentCharSet(response.getEntity());
							
							if(charset == null || "".equals(charset)) {
								charset = UTF8_CHARSET;
							}
							
							if (!cancelled) {
								resultMap.put("body", byteArrayOutput.toString(charset));
							} else {
								resultMap.put(RESPONSE_CODE_KEY, CODE_CANCELLED);
							}
						}
					} finally {

						if (input != null) {
							input.close();
						}

						if (fos != null) {
							fos.close();
						}

						if (byteArrayOutput != null) {
							byteArrayOutput.close();
						}
					}

					// Consuming the entity releases the connection before the manager shuts down.
					if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}

					// Shuts the client down and nulls it, forcing the next request to build a new
					// client.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
						httpClient = null;
					}
				} catch (FileNotFoundException e) {

					LogUtil.log(TAG, e);

					if (cancelled) {
						resultMap.put(RESPONSE_CODE_KEY, CODE_CANCELLED);
					} else {
						resultMap.put(RESPONSE_CODE_KEY, CODE_FILE_ERROR);
					}

					cancelled = false;

					return resultMap;

				} catch (SocketTimeoutException e) {

					LogUtil.log(TAG, e);

					cancelled = false;

					resultMap.put(RESPONSE_CODE_KEY, CODE_TIMEOUT);
					return resultMap;

				} catch (ConnectTimeoutException e) {

					LogUtil.log(TAG, e);

					cancelled = false;
					resultMap.put(RESPONSE_CODE_KEY, CODE_TIMEOUT);
					return resultMap;

				} catch (SocketException e) {

					LogUtil.log(TAG, e);

					cancelled = false;
					resultMap.put(RESPONSE_CODE_KEY, CODE_SOCKET_ERROR);
					return resultMap;

				} catch (Exception e) {

					LogUtil.log(TAG, e);

					cancelled = false;
					resultMap.put(RESPONSE_CODE_KEY, CODE_UNKNOWN_ERROR);
					return resultMap;
				}

				cancelled = false;

				return resultMap;
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// Both values are Longs converted through strings, so each must fit in an int; a -1
			// length passes through as -1.
			requestListener.requestReceiveDataSize(resultMap, uniqueId, Integer.parseInt(values[1] + ""),
					Integer.parseInt(values[2] + ""));
		}

		/**
		 * 작업 완료 HashMap을 받아 결과에 따라 requestListener를 호출한다.
		 */
		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);

			// uniqueId is read when the task finishes, so a setter called meanwhile changes the
			// reported id.
			HashMap<String, Object> resultHash = (HashMap<String, Object>) object;

			resultHash.put(UNIQUE_ID_KEY, uniqueId);

			// Any HTTP status counts as success here; only a responseCode entry routes the result
			// to requestFailed.
			if (resultHash.size() > 0 && !resultHash.containsKey(RESPONSE_CODE_KEY)) {
				requestListener.requestSuccessed(resultHash);
			} else {
				requestListener.requestFailed(resultHash);
			}

		}
	}

	/**
	 * 업로드 파일과 Form Data 값을 멀티파트 형식으로 전송한다.
	 */
	private DataOutputStream writeMultipartBody(HashMap<?, ?> body, DataOutputStream request,
			RequestListener requestListener) throws FileNotFoundException {

		// Validates that every file exists, totals the payload size, writes the value parts, then
		// the file parts, and finally the closing boundary.
		try {

			// 파일 업로드시 파일들의 존재 유무 여부를 체크하여
			// 업로드할 파일 중 하나라도 없으면 FileNotFoundException 발생시키서
			// 업로드를 실패시킨다.
			boolean refreshFlag = true;

			int i = 0;
			for (String fileName : uploadFileNames) {

				String filePath = uploadFileDirectories.get(i++);
				File file = new File(filePath, fileName);

				// The flag can only move from true to false, so a single missing or non-regular
				// file fails the whole upload.
				refreshFlag = (file.exists() && file.isFile()) ? refreshFlag : false;

			}

			if (!refreshFlag) {// 파일 하나만 lost 되어도 upload를 하지 않는게 좋을듯...
				throw new FileNotFoundException();
			}
			
			// The total counts value bytes in the platform charset plus file lengths, leaving out
			// part headers and boundaries; for example, the value "ab" plus a 3000-byte file gives
			// 3002.
			int totalSize = 0;
			
			for(UploadValue uploadValue : uploadValues) {
				totalSize += uploadValue.getValue().getBytes().length;
			}

			i = 0;
			for (String fileName : uploadFileNames) {
				File file = new File(uploadFileDirectories.get(i++), fileName);
				totalSize += file.length();
			}
			
			final String NEWLINE = "\r\n";
			final String PREFIX = "--";

			StringBuilder buffer = new StringBuilder();
			byte[] buff;
			String boundaryStr = "-----MxpFormBoundary";
			
			int currentRead = 0;
			// Counts 1 KB steps so that value progress is reported about once per kilobyte.
			int count = 1;
			
			// Text 타입 값들을 설정한다.
			for(UploadValue uploadValue : uploadValues) {
				
				if(!cancelled) {
					
					String value = uploadValue.getValue();
					
					buffer.setLength(0);
					buffer.append(PREFIX).append(boundaryStr).append(NEWLINE)
						.append("Content-Disposition: form-data; name=\"").append(uploadValue.getName()).append("\"")
						.append(NEWLINE).append(NEWLINE)
						.append(value).append(NEWLINE);
					
					buff = buffer.toString().getBytes(UTF8_CHARSET);
					
					request.write(buff);
					
					// Progress counts only the value bytes, not the part header written with them.
					currentRead += value.getBytes().length;
					
					if (requestListener != null) {
						
						// For example, with two values of 600 bytes and no files: after the first
						// value, 600 matches no test; after the second, 1200 > 1024 gives a report
						// and count becomes 2.
						if(currentRead % 1024 == 0) {
							requestListener.requestSendDataSize(body, uniqueId, currentRead, totalSize);
							count++;
							
						} else if(currentRead > 1024 * count) {
							requestListener.requestSendDataSize(body, uniqueId, currentRead, totalSize);
							count++;
							
						} else if(currentRead == totalSize) {
							requestListener.requestSendDataSize(body, uniqueId, currentRead, totalSize);
						}
						
					}
					
				}
			}

			i = 0;
			// Files go through the same index in all four lists.
			for (int index = 0; index < uploadFileNames.size(); index++) {

				if(cancelled) break;
				
				String fileName = uploadFileNames.get(index);
				String filePath = uploadFileDirectories.get(index);
				
				// Content 미리 저장하기
				buffer.setLength(0);
				buffer.append(PREFIX).append(boundaryStr).append(NEWLINE)
					.append("Content-Disposition: form-data; name=\"").append(uploadFieldNames.get(i++))
					.append("\"; filename=\"").append(fileName).append("\"").append(NEWLINE)
					.append("Content-Type: ").append(uploadContentTypes.get(index))
					.append(NEWLINE).append(NEWLINE);
				
				buff = buffer.toString().getBytes(UTF8_CHARSET);
				
				request.write(buff);

				final File file = new File(filePath, fileName);
				final InputStream input = new FileInputStream(file);

				// An empty file gives a buffer size of 0; the read then returns 0, so the loop is
				// skipped and the part carries no content.
				int bufferSize = Math.min(input.available(), 1024);
				final byte[] fileBuffer = new byte[bufferSize];

				int read = input.read(fileBuffer, 0, bufferSize);

				while (read > 0 && !cancelled) {

					currentRead += read;

					request.write(fileBuffer, 0, read);
					// The loop ends when read returns -1, or 0 once available() reports nothing
					// left.
					bufferSize = Math.min(input.available(), 1024);
					read = input.read(fileBuffer, 0, bufferSize);

					if (requestListener != null) {
						// Reports after each chunk, counting file bytes on top of earlier value
						// bytes.
						requestListener.requestSendDataSize(body, uniqueId, currentRead, totalSize);
					}
				}

				try {
					input.close();
				} catch (Exception e) {
					LogUtil.log(TAG, e);
				}

				// CRLF ends the file content before the next boundary line.
				request.write(NEWLINE.getBytes(UTF8_CHARSET));
			}

			if (!cancelled) {

				// The closing delimiter is "--", the boundary, then "--".
				final byte[] endData = (PREFIX + boundaryStr + PREFIX + NEWLINE).getBytes(UTF8_CHARSET);

				request.write(endData);
				request.flush();

				try {
					// Closing the DataOutputStream also closes the connection's output stream.
					request.close();
				} catch (Exception e) {
					LogUtil.log(TAG, e);
				}

			} else {
				// A cancel is signalled as FileNotFoundException so that the caller maps it to
				// CODE_CANCELLED.
				throw new FileNotFoundException();
			}

		} catch (FileNotFoundException e) {
			// Rethrows the exception; other IO errors are logged and give null instead.
			throw new FileNotFoundException();
		} catch (IOException e) {
			LogUtil.log(TAG, e);
			return null;
		}

		return request;
	}

	/**
	 * 
	 * @return 업로드 리스트에 들어 있는 모든 파일이 존재하는지 여부를 리턴한다.
	 */
	@SuppressWarnings("unused")
	private boolean allUploadFilesExist() {

		// 파일 업로드시 파일들의 존재 유무 여부를 체크하여
		// 업로드할 파일 중 하나라도 없으면 FileNotFoundException 발생시키서
		// 업로드를 실패시킨다.

		boolean refreshFlag = true;

		int i = 0;
		for (String fileName : uploadFileNames) {

			String filePath = uploadFileDirectories.get(i++);
			File file = new File(filePath, fileName);

			refreshFlag = (file.exists() && file.isFile()) ? refreshFlag : false;

		}

		// True for an empty queue; false as soon as any listed path is missing or is not a regular
		// file.
		return refreshFlag;
	}

	// SSL 설정 부분
	private void installTrustManager() {

		// Builds a TLS context from trustManagers and installs it as the default for every
		// HttpsURLConnection in the process; on failure it logs and keeps the previous default.
		SSLContext sslContext = null;

		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, trustManagers, new SecureRandom());

			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

		} catch (Exception e) {
			LogUtil.log(TAG, e);
		}
	}

	/**
	 * Chooses between a single-connection manager and a thread-safe pooled manager in
	 * createHttpClient.
	 */
	public static enum ClientType {
		Single, ThreadSafe
	};

	/**
	 * Registers https on 443 and http on 80 with the shared timeouts; the connection manager comes
	 * from clientType.
	 */
	private DefaultHttpClient createHttpClient(ClientType clientType) {

		HttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

		final SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme(HTTPS_SCHEME, SSLSocketFactory.getSocketFactory(), 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		ClientConnectionManager clientConnectionManager = null;

		// The valueOf/toString round trip yields the same constant as clientType.
		switch (ClientType.valueOf(clientType.toString())) {

		case Single:
			clientConnectionManager = new SingleClientConnManager(httpParams, registry);
			break;

		case ThreadSafe:
			clientConnectionManager = new ThreadSafeClientConnManager(httpParams, registry);
			break;

		default:
			break;
		}

		return new DefaultHttpClient(clientConnectionManager, httpParams);
	}

	/**
	 * The client uses a TLS context from trustManagers with Apache's browser-compatible hostname
	 * rules and one connection. Its checked exceptions reach doInBackground, which maps them to
	 * CODE_UNKNOWN_ERROR.
	 */
	public DefaultHttpClient createSslHttpClient() throws NoSuchAlgorithmException, KeyManagementException {

		HttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutMillis);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutMillis);

		final SchemeRegistry registry = new SchemeRegistry();

		SSLContext sslContext = SSLContext.getInstance("TLS");

		sslContext.init(null, trustManagers, null);

		final SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext.getSocketFactory());

		sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		registry.register(new Scheme(HTTPS_SCHEME, sslSocketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SingleClientConnManager connectionManager = new SingleClientConnManager(httpParams, registry);

		return new DefaultHttpClient(connectionManager, httpParams);

	}

	private static String parseFileName(String contentDisposition) {

		try {
			// Matches only a quoted attachment filename, for example 'attachment; filename="a
			// b.pdf"' gives "a b.pdf"; inline or unquoted forms give null.
			Pattern patternFileName = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");
			Matcher matcherFileName = patternFileName.matcher(contentDisposition);

			if (matcherFileName.find()) {
				return matcherFileName.group(1);
			}
		} catch (IllegalStateException e) {
			LogUtil.log(TAG, e);
		}

		return null;
	}
	
	private static String parseCharset(String contentType) {
		
		String charset = null;
		
		// indexOf > 0 skips a match at position 0; everything after "charset=" is taken, for
		// example "text/html; charset=EUC-KR" gives "EUC-KR".
		if(contentType != null && contentType.indexOf("charset=") > 0) {
			charset = contentType.substring(contentType.indexOf("charset=") + "charset=".length());
		}
		
		return charset;
	}
	
	/**
	 * A name and value pair for one text form field, fixed at construction.
	 */
	final class UploadValue {
		
		private String name;
		private String value;
		
		public UploadValue(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public final String getName() {
			return name;
		}
		
		public final String getValue() {
			return value;
		}
	}
}
