/*
 * Configures one HTTP request at a time through setters, then runs it either on the calling thread
 * with requestSynchronous or on an AsyncTask with execute, and returns a map keyed "responseCode"
 * and "response". When upload files or form values are queued, the request goes out as a multipart
 * body over HttpURLConnection; otherwise an Apache DefaultHttpClient sends it and can stream the
 * reply into a download file. Cookies are read from CookieManager2 before sending and stored from
 * Set-Cookie headers afterwards. setRequestMethod must run before the header, URI and body
 * setters, because they all act on the request object it creates.
 */
package com.wellevel.mxp.module.comm.http;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.wellevel.mxp.module.comm.bridge.CallBackManager;
import com.wellevel.mxp.module.comm.callback.RequestListener;
import com.wellevel.mxp.module.comm.cookie.CookieManager2;
import com.solvador.MXPApplication;
import com.solvador.command.file.FileUtils;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance keeps per-request state: method, host, URI, upload queues, download target and the
 * cancel flag. One instance therefore carries one request at a time, and running requests in
 * parallel on the same instance would share that state.
 */
public class MHttpManager implements HttpManager{

	private static final String TAG = "MHttpManager";
	
	private static final String CHARSET_UTF8 = "UTF-8";

    private static final String HTTPS_PROTOCOL = "https";
    private static final String HTTPS_PREFIX = "https://";
    
	/**
	 * Starts at -1 and is only replaced by the uniqueId overloads. Every progress and result
	 * callback reports it as the request's identifier.
	 */
	private int requestId = -1;
	
	// Upload Object Lists
    private List<UploadValue> uploadValues = new ArrayList<UploadValue>();
	/**
	 * These four lists are parallel: index i across paths, file names, field names and MIME types
	 * describes one file part. Appends and reads must keep them the same length, because
	 * writeMultipartBody reads each list by the index of uploadFileNames.
	 */
	private List<String> uploadPaths = new ArrayList<String>();
	private List<String> uploadFileNames = new ArrayList<String>();
	private List<String> uploadFieldNames = new ArrayList<String>();
	private List<String> uploadMimeTypes = new ArrayList<String>();

    /**
     * A non-blank directory plus a non-null file name switches an Apache-path success into a
     * download to disk. An empty file name means the name is taken from Content-Disposition. Both
     * fields are reset to null after a download.
     */
    private String fileDirectory;
    private String fileName;
    private CallBackManager callBackManager = null;
    private HttpHost requestHost;
    private HttpRequest request;
    private String requestMethod;
    /**
     * Public and polled by the read and write loops, so cancel() from another thread stops them at
     * the next chunk. Every exit of requestSynchronous and doRequest sets it back to false, so the
     * instance can be reused.
     */
    public boolean cancelled = false;
    private String pendingText;
    /**
     * Used both as the connect timeout and as the read or socket timeout, on both transports.
     * setDefaultTimeOutSeconds(30), for example, sets 30000.
     */
    private int timeoutMillis = 10000;
    /**
     * Created lazily on the first non-multipart request. requestSynchronous keeps it for reuse,
     * while doRequest shuts it down and nulls it after every response.
     */
    private DefaultHttpClient httpClient = null;
    /**
     * Passed to SSLContext.init in both TLS setups. When it is null, JSSE uses the platform's
     * default trust managers.
     */
    private TrustManager[] trustManagers = null;
	
    /**
     * Delegates each check to whatever HttpsURLConnection's default verifier is at the moment
     * verify runs. It is set on every multipart HTTPS connection.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String s, SSLSession sslsession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslsession);
        }
    };

    /**
     * The CallBackManager is copied into every result map under "callBackManager", so whoever
     * receives a result can reach it.
     */
    public MHttpManager(CallBackManager callBackManager)
    {
        this.callBackManager = callBackManager;
    }

    public MHttpManager()
    {
    }

    private HttpHost getRequestHost()
    {
        return requestHost;
    }

    private void setRequestHost(HttpHost requestHost)
    {
        this.requestHost = requestHost;
    }

    @Override
    public void setCallbackManager(CallBackManager callBackManager)
    {
        this.callBackManager = callBackManager;
    }

    @Override
    public void setRequestHost(String host, String port)
    {
    	
        if(host.startsWith(HTTPS_PREFIX))
        {
            requestHost = new HttpHost(host.replace(HTTPS_PREFIX, ""), Integer.parseInt(port), HTTPS_PROTOCOL);
        } else
        {
            requestHost = new HttpHost(host.replace("http://", ""), Integer.parseInt(port));
        }
    }

    /**
     * Replaces the request object, so any headers, URI or body set before this call are lost. A
     * method other than GET, POST, PUT or DELETE leaves the previous request object in place, but
     * still stores the new method name.
     */
    @Override
    public void setRequestMethod(String method)
    {
        requestMethod = method;
        if("GET".equals(method))
        {
            request = new HttpGet();
        } else
        if("POST".equals(method))
        {
            request = new HttpPost();
        } else
        if("PUT".equals(method))
        {
            request = new HttpPut();
        } else
        if("DELETE".equals(method))
        {
            request = new HttpDelete();
        }
    }

    /**
     * Needs setRequestMethod first. setHeader replaces an existing header of the same name instead
     * of adding a second one.
     */
    @Override
    public void setRequestHeader(String name, String value)
    {
        request.setHeader(name, value);
    }

    @Override
    public void setRequestHeaders(JSONObject headers)
    {
        // Every JSON value is turned into text with toString, so a number 5 becomes the header
        // value "5". A failing key is reported and skipped, and the loop goes on with the rest.
        for(Iterator iterator = headers.keys(); iterator.hasNext();)
        {
            try
            {
                String name = (String)iterator.next();
                String value = headers.get(name).toString();
                request.setHeader(name, value);
            }
            catch(JSONException e)
            {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
            }
        }

    }

    /**
     * Derives both the host and the URI from one absolute URL, replacing any earlier
     * setRequestHost. A malformed URL is reported and logged, and both fields keep their previous
     * values.
     */
    @Override
    public void setRequestURL(String inUrlStr)
    {
        try
        {
            URL url = new URL(inUrlStr);
            int port = url.getPort();
            // URL.getPort returns -1 when the URL names no port. The protocol default fills it in,
            // for example 443 for https or 80 for http, so HttpHost always gets an explicit port.
            if(port == -1)
                port = url.getDefaultPort();
            requestHost = new HttpHost(url.getHost(), port, url.getProtocol());
            String path = url.getPath();
            String queryStr = url.getQuery();
            // The query is joined back onto the path, because setRequestURI receives a path rather
            // than the full URL. Path /a with query b=1 becomes /a?b=1.
            if(queryStr != null)
                path = path + "?" + queryStr;
            setRequestURI(path);
        }
        catch(Exception exception)
        {
            MXPReportHandler.getInstance().reportException(exception);
			LogUtil.log(TAG, exception);
        }
    }

    /**
     * The URI is normally a path relative to requestHost. Both transports later combine it with
     * the host, and a string that is not a valid URI is reported and leaves the old URI in place.
     */
    @Override
    public void setRequestURI(String uri)
    {
        try
        {
            ((HttpRequestBase)request).setURI(new URI(uri));
        }
        catch(URISyntaxException e)
        {
            MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
        }
    }

    /**
     * The text is encoded as a UTF-8 StringEntity. It is attached only for POST and PUT; for GET
     * and DELETE the body is dropped without notice.
     */
    @Override
    public final void setRequestBody(String text)
    {
    	try {
    		StringEntity se = new StringEntity(text, CHARSET_UTF8);
    		if(requestMethod.equals("POST")) {
    			HttpPost postRequest = (HttpPost) request;
    			postRequest.setEntity(se);
    		} else if(requestMethod.equals("PUT")) {
    			HttpPut postRequest = (HttpPut) request;
    			postRequest.setEntity(se);
    		} else {
    			//DO NOTHING;
    		}
		} catch (UnsupportedCharsetException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
		}
        
    }
    
    /**
     * Same rule as setRequestBody, but for a caller-built entity such as a form or binary body.
     * Only the Apache transport sends it; the multipart path writes its own body instead.
     */
    public void setPostData(HttpEntity entity) {
    	if(requestMethod.equals("POST")) {
			HttpPost postRequest = (HttpPost) request;
			postRequest.setEntity(entity);
		} else if(requestMethod.equals("PUT")) {
			HttpPut postRequest = (HttpPut) request;
			postRequest.setEntity(entity);
		} else {
			//DO NOTHING;
		}
    }

    /**
     * Affects only requests started after this call. An Apache client that already exists keeps
     * the timeouts it was built with until it is recreated.
     */
    @Override
    public void setDefaultTimeOutSeconds(int seconds)
    {
        timeoutMillis = seconds * 1000;
    }

    /**
     * Keeps the current requestId, which is -1 unless a uniqueId overload has already set it.
     */
    @Override
    public final void setDownloadTarget(String fileDirectory, String fileName)
    {
        setDownloadTarget(requestId, fileDirectory, fileName);
    }

    /**
     * Passing an empty fileName means "use the server's Content-Disposition name". If that header
     * has no name, the file is saved as "unknown".
     */
    @Override
    public final void setDownloadTarget(int uniqueId, String fileDirectory, String fileName)
    {
        requestId = uniqueId;
        this.fileDirectory = fileDirectory;
        this.fileName = fileName;
    }

    @Override
    public void setUploadFile(String path, String fileName, String fieldName)
    {
        setUploadFile(requestId, path, fileName, fieldName, null);
    }

    @Override
    public void setUploadFile(String path, String fileName, String fieldName, String mimeType)
    {
        setUploadFile(requestId, path, fileName, fieldName, mimeType);
    }

    /**
     * Appends one file to the parallel upload lists. Queuing any file switches the next request to
     * the multipart transport.
     */
    @Override
    public void setUploadFile(int uniqueId, String path, String fileName, String fieldName, String mimeType)
    {
		// A missing MIME type is guessed from path plus separator plus name. If FileUtils has no
		// guess either, the generic application/octet-stream is used.
		if(mimeType == null || "".equals(mimeType)) {
			mimeType = FileUtils.getMimeType(path + File.separator + fileName);
			if(mimeType == null) {
				mimeType = "application/octet-stream";
			}
		}
    	requestId = uniqueId;
        uploadPaths.add(path);
        uploadFileNames.add(fileName);
        uploadFieldNames.add(fieldName);
        uploadMimeTypes.add(mimeType);
    }

    @Override
    public void setUploadFiles(ArrayList<String> aPaths, ArrayList<String> aFileNames, ArrayList<String> aFieldNames, ArrayList<String> aMimeTypes)
    {
        setUploadFiles(requestId, aPaths, aFileNames, aFieldNames, aMimeTypes);
    }

    /**
     * Keeps the caller's four list objects rather than copies. The clear() calls after a multipart
     * request therefore empty those same caller lists, and a later setUploadFile appends to them.
     */
    @Override
    public void setUploadFiles(int uniqueId, ArrayList<String> aPaths, ArrayList<String> aFileNames, ArrayList<String> aFieldNames, ArrayList<String> aMimeTypes)
    {
    	requestId = uniqueId;
        uploadPaths = aPaths;
        uploadFileNames = aFileNames;
        uploadFieldNames = aFieldNames;
        uploadMimeTypes = aMimeTypes;
    }

    /**
     * Form fields are written before any file parts. Queuing even one value sends the request as
     * multipart, even when no files are queued.
     */
    @Override
    public void setUploadValue(String name, String value)
    {
        uploadValues.add(new UploadValue(name, value));
    }

    /**
     * Setting the flag stops the multipart and download loops at their next chunk. abort() also
     * interrupts a blocking Apache request; a multipart HttpURLConnection has nothing to abort and
     * relies on the flag alone.
     */
    @Override
    public final void cancel()
    {
        cancelled = true;
        if(request instanceof HttpRequestBase)
            ((HttpRequestBase)request).abort();
    }

    /**
     * Runs on the calling thread. Any failure is turned into an error code in the map rather than
     * thrown: 1 file not found or cancelled upload, 2 timeout, 4 socket, 3 anything else. On a
     * normal finish, "response" is always present, as an empty string when there is no body.
     */
    @Override
    public HashMap<String, Object> requestSynchronous()
    {
        InputStream body = null;
        OutputStream target = null;
        ByteArrayOutputStream baos = null;
        HashMap<String, Object> resultParam = new HashMap<String, Object>();
        resultParam.put("callBackManager", callBackManager);
        try
        {
            String cookie;
            // The multipart path needs either a complete file entry, meaning all four lists
            // non-empty, or at least one form value. Everything else, including plain POST bodies
            // set with setRequestBody, goes through the Apache client.
            if((uploadPaths.size() > 0 && uploadFileNames.size() > 0 && uploadFieldNames.size() > 0 && uploadMimeTypes.size() > 0) || uploadValues.size() > 0)
            {

                URL url = new URL(requestHost.getSchemeName() + "://" + requestHost.getHostName() + ":" + requestHost.getPort() + ((HttpRequestBase)request).getURI());
                
                HttpURLConnection httpUrlConnection = null;
                if(url.getProtocol().equalsIgnoreCase(HTTPS_PROTOCOL))
                {
                    // Replaces the process-wide default SSL socket factory before opening the
                    // connection, so the new connection picks it up. Every HttpsURLConnection
                    // opened later in the app is affected too.
                    installTlsSocketFactory();
                    httpUrlConnection = (HttpsURLConnection)url.openConnection();
                    ((HttpsURLConnection)httpUrlConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                } else
                {
                    httpUrlConnection = (HttpURLConnection)url.openConnection();
                }
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setUseCaches(false);
                
                // Connection and Content-Type are left out because both are set below with fixed
                // multipart values. Copying them here would be overwritten anyway.
                for(Header requestHeader : request.getAllHeaders())
                {
                    String name = requestHeader.getName();
                    if(!"Connection".equals(name) && !"Content-Type".equals(name))
                        httpUrlConnection.setRequestProperty(name, requestHeader.getValue());
                }

                // Cookies are looked up by the full URL string. On this path, Set-Cookie headers
                // in the response are not stored back.
                cookie = CookieManager2.getCookie(url.toString());
                if(cookie != null)
                {
                    httpUrlConnection.setRequestProperty("Cookie", cookie);
                }
                httpUrlConnection.setRequestMethod(requestMethod);
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                // The declared boundary is -----MxpFormBoundary. writeMultipartBody prefixes each
                // part with two more dashes and closes the body with the boundary wrapped in
                // dashes, as multipart framing requires.
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "-----MxpFormBoundary");
                httpUrlConnection.setConnectTimeout(timeoutMillis);
                httpUrlConnection.setReadTimeout(timeoutMillis);
                // Opening the output stream starts the connection, so connect failures and
                // timeouts surface here and reach the outer catch blocks.
                DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());
                // Throws FileNotFoundException when a queued file is missing or the upload was
                // cancelled, which the outer catch reports as code 1. The returned stream has
                // already been closed, and nothing uses it afterwards.
                dos = writeMultipartBody(resultParam, dos,  null);
                // Only exactly 200 has its body read. Any other status, including 201, stores just
                // the code, and "response" later defaults to an empty string.
                if(httpUrlConnection.getResponseCode() != 200)
                {
                    resultParam.put("responseCode", httpUrlConnection.getResponseCode());
                } else
                {
                	
                    try
                    {
                        body = httpUrlConnection.getInputStream();
                        baos = new ByteArrayOutputStream();
                        byte buffer[] = new byte[1024];
                        do
                        {
                            int bytesRead = body.read(buffer);
                            // On cancel the loop stops early, and the block below stores neither
                            // "response" nor "responseCode" for this upload.
                            if(bytesRead == -1 || cancelled)
                                break;
                            baos.write(buffer, 0, bytesRead);
                            baos.flush();
                        } while(true);
                        if(!cancelled)
                        {
                            // Uses the charset named in the response Content-Type when there is
                            // one. Otherwise the collected bytes are decoded as UTF-8.
                            String extractedCharset = extractCharset(httpUrlConnection.getContentType());
							
                            if(extractedCharset != null && !"".equals(extractedCharset))
                            {
                                resultParam.put("response", baos.toString(extractedCharset));
                            } else
                            {
                                resultParam.put("response", baos.toString(CHARSET_UTF8));
                            }
                            resultParam.put("responseCode", httpUrlConnection.getResponseCode());
                        }
                    }
                    catch(IOException e)
                    {
                        MXPReportHandler.getInstance().reportException(e);
						throw e;
                    }
                    finally
                    {
                        if(body != null)
                            body.close();
                        if(baos != null)
                            baos.close();
                    }
                }
                // The upload queues are cleared only on this normal exit. A thrown exception skips
                // this, so the same files and values are still queued for the next call.
                httpUrlConnection.disconnect();
                uploadPaths.clear();
                uploadFileNames.clear();
                uploadFieldNames.clear();
                uploadMimeTypes.clear();
                uploadValues.clear();
            } else
            {
                if(httpClient == null)
                {
                    httpClient = createHttpClient();
                }
                // The cookie is looked up with the same absolute URL the multipart path builds,
                // then sent as a single Cookie header on the Apache request.
                cookie = CookieManager2.getCookie(new URL(requestHost.getSchemeName() + "://" + requestHost.getHostName() + ":" + requestHost.getPort() + ((HttpRequestBase)request).getURI()).toString());
                if(cookie != null)
                {
                    request.setHeader("Cookie", cookie);
                }
                // The Apache client sends the request to requestHost, so the request's URI can
                // stay a relative path. Sending it also uses up the entity set by setRequestBody.
                HttpResponse httpResponse = httpClient.execute(requestHost, request);
                StatusLine statusLine = httpResponse.getStatusLine();
                int responseCode = statusLine.getStatusCode();
                // Every Set-Cookie value is collected and stored under requestHost.toString(). The
                // key used for storing is therefore the scheme-host-port form, not the full
                // request URL used for lookup.
                Header cookieHeader[] = httpResponse.getHeaders("Set-Cookie");
                ArrayList cookies = new ArrayList();
                for(int i = 0; i < cookieHeader.length; i++)
                    cookies.add(cookieHeader[i].getValue());

                CookieManager2.setCookies(requestHost.toString(), cookies);
                resultParam.put("responseCode", responseCode);
                // A non-success status only logs the reason phrase. The map keeps the status code,
                // and "response" later defaults to an empty string.
                if(!HttpUtil.isSuccessHttpCode(responseCode))
                {
					LogUtil.log(TAG, httpResponse.getStatusLine().getReasonPhrase());
                } else
                {
                	
                    try
                    {
                        // getEntity() is used without a null check here. A success status sent
                        // with no body therefore lands in the generic exception handler as code 3.
                        body = httpResponse.getEntity().getContent();

                        byte buffer[] = new byte[1024];
                        int bytesRead;
                        ByteArrayOutputStream outputStream = null;
                        OutputStream fileStream = null;
                        // A download needs a non-blank directory and a non-null file name. With no
                        // download target set, the body is returned as a string instead.
                        if(fileDirectory != null && !fileDirectory.trim().equals("") && fileName != null)
                        {
                            // The name is resolved only when the caller left it empty; an explicit
                            // name always wins over the header.
                            if(fileName.equals(""))
                            {
                                if(httpResponse.containsHeader("Content-Disposition"))
                                {
                                    String disposition = httpResponse.getFirstHeader("Content-Disposition").getValue();
                                    String fn = extractFileName(disposition);
                                    if("".equals(fn) || fn == null)
                                    {
                                        fileName = "unknown";
										LogUtil.log(TAG, "Does not exist value of 'filename'");
                                    } else
                                    {
                                        // File.getName keeps only the last path segment of the
                                        // header name. A header name of a/b/report.pdf, for
                                        // example, saves as report.pdf inside fileDirectory.
                                        fileName = new File(fn).getName();
                                    }
                                } else
                                {
                                    fileName = "unknown";
									LogUtil.log(TAG, "Does not exist 'Content-Disposition' of header groups");
                                }
                            }
                            
                            String filefullPath = fileDirectory + "/" + fileName;
                            
                            // Content URIs can only be written through the ContentResolver, on API
                            // 19 and above. Plain paths are opened with FileOutputStream, which
                            // fails with FileNotFoundException when the directory is missing.
                            if(android.os.Build.VERSION.SDK_INT >= 19 && filefullPath.startsWith("content")) {
                        		Uri contentUri = Uri.parse(Uri.decode(filefullPath));
                        		Context appContext = MXPApplication.getContext();
                        		// The decoded path is matched against each persisted permission's
                        		// decoded URI. On a match, the granted URI itself is used, keeping
                        		// its original encoding, so the write goes through the permission
                        		// the app already holds.
                        		for(UriPermission persistedUriPermission : appContext.getContentResolver().getPersistedUriPermissions()) {
									if(filefullPath.equals(Uri.decode(persistedUriPermission.getUri().toString()))) {
										contentUri = persistedUriPermission.getUri();
									}
                        		}
                        		fileStream = MXPApplication.getContext().getContentResolver().openOutputStream(contentUri);
                        	} else {
								fileStream = new FileOutputStream(filefullPath);
                        	}
                            target = fileStream;
							
                            // The whole body is copied to the target with no cancel check. In this
                            // synchronous path only abort() from cancel() can stop it early.
                            while((bytesRead = body.read(buffer)) != -1)
                            {
                                fileStream.write(buffer, 0, bytesRead);
                            }
                            
                            fileStream.flush();
                            
                            
                            try {
								fileStream.close();
							} catch (Exception e) {
								MXPReportHandler.getInstance().reportException(e);
								LogUtil.log(TAG, e);
							}
                            
                            resultParam.put("response", filefullPath);

                            // Clearing the target means the next request on this instance returns
                            // its body as text unless a new download target is set.
                            this.fileDirectory = null;
                            this.fileName = null;
                        } else
                        {
                            // available() only sizes the first buffer as a hint. The stream grows
                            // as needed, and an estimate of 0 still works.
                            outputStream = new ByteArrayOutputStream(body.available());
                            while((bytesRead = body.read(buffer)) != -1)
                            {
                                outputStream.write(buffer, 0, bytesRead);
                                outputStream.flush();
                            }
                            // EntityUtils reads the charset parameter from the entity's
                            // Content-Type. When it is absent or empty, UTF-8 is used.
                            String httpCharset = EntityUtils.getContentCharSet(httpResponse.getEntity());
                            if(httpCharset != null && !"".equals(httpCharset))
                            {
                                resultParam.put("response", outputStream.toString(httpCharset));
                            } else
                            {
                                resultParam.put("response", outputStream.toString(CHARSET_UTF8));
                            }
                        }
                    }
                    catch(IOException e)
                    {
						MXPReportHandler.getInstance().reportException(e);
						throw e;
                    }
                    finally
                    {
                        if(body != null)
                            body.close();
                        if(target != null)
                            target.close();
                        if(baos != null)
                            baos.close();
                    }
                }
            }

        }
        catch(FileNotFoundException e)
        {
            // The handlers run from most specific to least, so a timeout is not reported as a
            // plain socket error. Every handler clears the cancel flag before returning its
            // partial map.
            MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
            cancelled = false;
            resultParam.put("responseCode", ERROR_FILE_NOT_FOUND);
            return resultParam;
        }
        catch(SocketTimeoutException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
            cancelled = false;
            resultParam.put("responseCode", ERROR_TIMEOUT);
            return resultParam;
        }
        catch(ConnectTimeoutException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
        	cancelled = false;
            resultParam.put("responseCode", ERROR_TIMEOUT);
            return resultParam;
        }
        catch(SocketException e)
        {
            MXPReportHandler.getInstance().reportException(e);
            LogUtil.log(TAG, e);
        	cancelled = false;
        	resultParam.put("responseCode", ERROR_SOCKET);
            return resultParam;
        }
        catch(Exception exception)
        {
            MXPReportHandler.getInstance().reportException(exception);
			LogUtil.log(TAG, exception);
        	cancelled = false;
        	resultParam.put("responseCode", ERROR_EXCEPTION);
            return resultParam;
        }
        // A success path that produced no body, and a non-success status, both end up with an
        // empty-string "response", so callers can read the key without a null check.
        if(!resultParam.containsKey("response") || resultParam.get("response") == null)
        {
            resultParam.put("response", "");
        }
        cancelled = false;
        return resultParam;
    }

    /**
     * Runs doRequest on a background thread. The listener then gets progress callbacks and one
     * success or failure callback on the main thread.
     */
    @Override
	public final void execute(RequestListener listener) {
    	// From API 11 the pool executor is requested explicitly so that separate tasks run in
    	// parallel rather than one after another on the serial executor.
    	if(android.os.Build.VERSION.SDK_INT >= 11) {   
    		new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener);  
    	} else {  
    		new RequestTask().execute(listener);
    	}
	}
    
	/**
	 * Async wrapper around the same two transports as requestSynchronous. It adds progress
	 * reporting and the cancelled and download-aborted error codes, and it shuts down the Apache
	 * client after every request.
	 */
	public final class RequestTask extends AsyncTask<RequestListener, Object, HashMap<String, Object>> {
		
		/**
		 * Set at the start of doRequest on the worker thread, and read afterwards by
		 * onProgressUpdate and deliverResult on the main thread.
		 */
		private RequestListener callback;
		/**
		 * One map per task; it collects response fields and is the map passed to every progress
		 * callback of this request.
		 */
		private HashMap<String, Object> result = new HashMap<String, Object>();
		
		/**
		 * Constructor
		 */
		public RequestTask() {
			super();
			result.put("callBackManager", callBackManager);
		}
		
		@Override
		protected final HashMap<String, Object> doInBackground(RequestListener... params) {
			return doRequest(params);
		}

		/**
		 * publishProgress is called with the listener, the bytes read so far and the content
		 * length, so values[1] and values[2] are both Longs. Going through string and parseInt
		 * fails with NumberFormatException above Integer.MAX_VALUE, and an unknown length arrives
		 * as -1.
		 */
		@Override
		protected final void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			callback.requestReceiveDataSize(result, requestId, Integer.parseInt(""+(Long)values[1]), Integer.parseInt(""+(Long)values[2]));
		}

		/**
		 * Runs on the main thread with the map that doRequest returned, which is this task's own
		 * result map.
		 */
		@Override
		protected final void onPostExecute(HashMap<String, Object> result) {
			deliverResult(result);
		}
			
		/**
		 * Mirrors requestSynchronous with several differences: the download name is always
		 * resolved and reported as "targetFileName", download progress is published, a cancel
		 * deletes the partial file with code 6, and cancellation-related failures map to code 5.
		 */
		private HashMap<String, Object> doRequest(RequestListener... params) {
			InputStream body = null;
			OutputStream target = null;
			ByteArrayOutputStream baos = null;
			// Only the first listener is used, because execute always passes exactly one.
			callback = params[0];
	        try
	        {
                // The transport is chosen by the same rule as in requestSynchronous: a complete
                // file entry or any form value means multipart over HttpURLConnection.
                if((uploadPaths.size() > 0 && uploadFileNames.size() > 0 && uploadFieldNames.size() > 0 && uploadMimeTypes.size() > 0) || uploadValues.size() > 0)
                {
                    URL url = new URL(requestHost.getSchemeName() + "://" + requestHost.getHostName() + ":" + requestHost.getPort() + ((HttpRequestBase)request).getURI());
                    HttpURLConnection httpUrlConnection = null;
                    if(url.getProtocol().equalsIgnoreCase(HTTPS_PROTOCOL))
                    {
                        installTlsSocketFactory();
                        httpUrlConnection = (HttpsURLConnection)url.openConnection();
                        ((HttpsURLConnection)httpUrlConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                    } else
                    {
                        httpUrlConnection = (HttpURLConnection)url.openConnection();
                    }
                    httpUrlConnection.setDoInput(true);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setUseCaches(false);
                    for(Header requestHeader : request.getAllHeaders())
                    {
                        String name = requestHeader.getName();
                        if(!"Connection".equals(name) && !"Content-Type".equals(name))
                            httpUrlConnection.setRequestProperty(name, requestHeader.getValue());
                    }

                    String cookie = CookieManager2.getCookie(url.toString());
                    if(cookie != null)
                    {
                        httpUrlConnection.setRequestProperty("Cookie", cookie);
                    }
                    httpUrlConnection.setRequestMethod(requestMethod);
                    httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                    httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "-----MxpFormBoundary");
                    httpUrlConnection.setConnectTimeout(timeoutMillis);
                    httpUrlConnection.setReadTimeout(timeoutMillis);
                    DataOutputStream dos = new DataOutputStream(httpUrlConnection.getOutputStream());
                    // The listener is passed in so that upload progress is reported through
                    // requestSendDataSize while the body is written.
                    dos = writeMultipartBody(result, dos,  callback);
                    if(httpUrlConnection.getResponseCode() != 200)
                    {
                        result.put("responseCode", httpUrlConnection.getResponseCode());
                    } else
                    {
                        try
                        {
                            body = httpUrlConnection.getInputStream();
                            baos = new ByteArrayOutputStream();
                            byte buffer[] = new byte[1024];
                            do
                            {
                                int bytesRead = body.read(buffer);
                                if(bytesRead == -1 || cancelled)
                                    break;
                                baos.write(buffer, 0, bytesRead);
                                baos.flush();
                            } while(true);
                            if(!cancelled)
                            {
                                String extractedCharset = extractCharset(httpUrlConnection.getContentType());
                                if(extractedCharset != null && !"".equals(extractedCharset))
                                {
                                    result.put("response", baos.toString(extractedCharset));
                                } else
                                {
                                    result.put("response", baos.toString(CHARSET_UTF8));
                                }
                                result.put("responseCode", httpUrlConnection.getResponseCode());
                            }
                        }
                        catch(IOException e)
                        {
                            MXPReportHandler.getInstance().reportException(e);
							throw e;
                        }
                        finally
                        {
                            if(body != null)
                                body.close();
                            if(baos != null)
                                baos.close();
                        }
                    }
                    
                    httpUrlConnection.disconnect();
                    uploadPaths.clear();
                    uploadFileNames.clear();
                    uploadFieldNames.clear();
                    uploadMimeTypes.clear();
                    uploadValues.clear();
                } else
                {
                    // A new client is built whenever the previous task's shutdown left this field
                    // null, so each async request normally gets fresh timeouts and a fresh
                    // connection.
                    if(httpClient == null)
                    {
                    	httpClient = createHttpClient();
                    }
                    String cookie = CookieManager2.getCookie(new URL(requestHost.getSchemeName() + "://" + requestHost.getHostName() + ":" + requestHost.getPort() + ((HttpRequestBase)request).getURI()).toString());
                    if(cookie != null)
                    {
                        request.setHeader("Cookie", cookie);
                    }
                    HttpResponse httpResponse = httpClient.execute(requestHost, request);
                    StatusLine statusLine = httpResponse.getStatusLine();
                    int responseCode = statusLine.getStatusCode();
                    Header cookieHeader[] = httpResponse.getHeaders("Set-Cookie");
                    ArrayList cookies = new ArrayList();
                    for(int i = 0; i < cookieHeader.length; i++)
                        cookies.add(cookieHeader[i].getValue());

                    CookieManager2.setCookies(requestHost.toString(), cookies);
                    result.put("responseCode", responseCode);
                    // For a non-success status the error body is read only to log it. The map
                    // carries just the status code, and deliverResult sends it to requestFailed.
                    if(!HttpUtil.isSuccessHttpCode(responseCode))
                    {
                        HttpEntity entity = httpResponse.getEntity();
						if(entity != null) {
                        	String errorResponse = EntityUtils.toString(entity);
                        	if(errorResponse != null) {
                        		try {
									LogUtil.log(TAG, "httpCode not 2XX response code = " + responseCode);
	                        		LogUtil.log(TAG, "httpCode not 2XX response = " + errorResponse);
	                        	}catch(Exception e) {
	                        		LogUtil.log(TAG, e);
	                        	}
                        	}
                        }
                    } else
                    {
                        try
                        {
                            body = httpResponse.getEntity().getContent();
                            byte buffer[] = new byte[1024];
                            ByteArrayOutputStream outputStream = null;
                            OutputStream fileStream = null;
                            // The download rule is the same as the synchronous one, but the
                            // server's suggested name is worked out whether or not the caller gave
                            // a name.
                            if(fileDirectory != null && !fileDirectory.trim().equals("") && fileName != null)
                            {
                                String fn;
                                if(httpResponse.containsHeader("Content-Disposition"))
                                {
                                    String disposition = httpResponse.getFirstHeader("Content-Disposition").getValue();
                                    fn = extractFileName(disposition);
                                    if("".equals(fn) || fn == null)
                                    {
                                        fn = "unknown";
										LogUtil.log(TAG, "Does not exist value of 'filename'");
                                    }
                                } else
                                {
                                    fn = "unknown";
									LogUtil.log(TAG, "Does not exist 'Content-Disposition' of header groups");
                                }
                                // The listener always sees the name the server suggested, or
                                // "unknown", even when the file is saved under the caller's own
                                // name.
                                result.put("targetFileName", fn);
                                // new File(fn).getName() drops any directory segments from the
                                // header name before it is used as the saved file name.
                                if(fileName.equals(""))
                                {
                                    fileName = new File(fn).getName();
                                }
                                
                                // The decision between a content URI and a plain file below
                                // depends only on the "content" prefix and API level 19.
                                String targetPath = fileDirectory + "/" + fileName;
                                
                            	if(android.os.Build.VERSION.SDK_INT >= 19 && targetPath.startsWith("content")) {
	                        		Context appContext = MXPApplication.getContext();
	                        		Uri contentUri = Uri.parse(Uri.decode(targetPath));
	                        		for(UriPermission persistedUriPermission : appContext.getContentResolver().getPersistedUriPermissions()) {
	                        			if(targetPath.equals(Uri.decode(persistedUriPermission.getUri().toString()))) {
	                        				contentUri = persistedUriPermission.getUri();
	                        			}
	                        		}
	                        		fileStream = MXPApplication.getContext().getContentResolver().openOutputStream(contentUri);
	                        	} else {
	                        		fileStream = new FileOutputStream(targetPath);
	                        	}
                            	target = fileStream;
	                            
	                            // Progress counts the bytes written so far against the entity's
	                            // declared length, which is -1 when the server sends no
	                            // Content-Length.
	                            long totalRead = 0;
	                            long totalSize = httpResponse.getEntity().getContentLength();
	                            int numRead = 0;
	                            
	                            // Each pass reads up to 1024 bytes. The loop ends either at end of
	                            // stream or when the cancel flag is seen, and both exits close the
	                            // file first.
	                            while(true) {
									numRead = body.read(buffer);
									if (numRead == -1 || cancelled) {
										try {
                                            fileStream.close();
										} catch (Exception e) {
										    // close() may raise exceptions, be sure to handle
											MXPReportHandler.getInstance().reportException(e);
											LogUtil.log(TAG, e);
										}
										// Waits 100 ms after closing before the cancel flag
										// decides the outcome. A cancel that arrives during this
										// wait also discards a finished download.
										Thread.sleep(100);
										if(!cancelled) {
											result.put("response", targetPath);
										} else {
											// The status code already stored is overwritten with
											// 6, so deliverResult reports a failure. Only a file
											// at a plain filesystem path is removed by the delete
											// below.
											result.put("responseCode", ERROR_DOWNLOAD_ABORTED);
											File f = new File(targetPath);
											if (f.exists()) {
												f.delete();
											}
										}
										// Clearing the target here, on both exits, keeps the next
										// request on this instance from writing to the same file.
										fileDirectory = null;
										fileName = null;
										break;
									}
									fileStream.write(buffer, 0, numRead);
									fileStream.flush();
                                	
									totalRead += numRead;
									// Progress is published once per chunk, roughly every 1024
									// bytes, and ends up in onProgressUpdate on the main thread.
									publishProgress(callback, totalRead, totalSize);
	                            }
                            } else
                            {
                                outputStream = new ByteArrayOutputStream(body.available());
                                int bytesRead;
                                while((bytesRead = body.read(buffer)) != -1)
                                {
                                	// A cancel stops reading but still decodes whatever bytes
                                	// arrived, so "response" holds a partial body.
                                	if(cancelled) {
	                                	break;
	                                }
                                    outputStream.write(buffer, 0, bytesRead);
                                    outputStream.flush();
                                }
                                String httpCharset = EntityUtils.getContentCharSet(httpResponse.getEntity());
                                if(httpCharset != null && !"".equals(httpCharset))
                                {
                                    result.put("response", outputStream.toString(httpCharset));
                                } else
                                {
                                    result.put("response", outputStream.toString(CHARSET_UTF8));
                                }
                            }
                        }
                        catch(IOException e)
                        {
							MXPReportHandler.getInstance().reportException(e);
							throw e;
                        }
                        finally
                        {
                            if(body != null)
                            	try {
									body.close();
								} catch (IOException e) {
									MXPReportHandler.getInstance().reportException(e);
									LogUtil.log(TAG, e);
								}
                            if(target != null)
                            	try {
                            		target.close();
                            	} catch (IOException e) {
                            		MXPReportHandler.getInstance().reportException(e);
									LogUtil.log(TAG, e);
                            	}
                            if(baos != null)
                            	try {
                            		baos.close();
                            	} catch (IOException e) {
                            		MXPReportHandler.getInstance().reportException(e);
									LogUtil.log(TAG, e);
                            	}
                        }
                    }
                    // Consuming the entity frees its connection before the shutdown. After a
                    // download or text read it has already been read to the end.
                    if(httpResponse.getEntity() != null) {
                    	httpResponse.getEntity().consumeContent();
                    }
                    // The client is shut down and dropped after every async Apache request, so the
                    // next one builds a new client.
                    if(httpClient != null) {
                    	httpClient.getConnectionManager().shutdown();
                    	httpClient = null;
                    }
                }
                if(result != null) {
                	try {
                    	LogUtil.log(TAG, "success response code = " + result.get("responseCode"));
                    	LogUtil.log(TAG, "success response = " + result.get("response"));
					} catch (Exception e) {
						LogUtil.log(TAG, e);
					}
                }
            }
            catch(FileNotFoundException e)
            {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
                // writeMultipartBody throws FileNotFoundException on cancel as well, so the flag
                // is what tells a cancelled upload (5) apart from a missing file (1).
                if(cancelled) {
					result.put("responseCode", ERROR_CANCELLED);
                } else {
					result.put("responseCode", ERROR_FILE_NOT_FOUND);
                }
                cancelled = false;
                return result;
            }
            catch(SocketTimeoutException e)
            {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
            	cancelled = false;
                result.put("responseCode", ERROR_TIMEOUT);
                return result;
            }
            catch(ConnectTimeoutException e)
            {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
            	cancelled = false;
                result.put("responseCode", ERROR_TIMEOUT);
                return result;
            }
            catch(SocketException e)
            {
                MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
            	// An aborted Apache request or closed stream can surface as a SocketException. The
            	// flag is read before being cleared, so it reports cancelled (5) instead of socket
            	// error (4).
            	result.put("responseCode", cancelled ? ERROR_CANCELLED : ERROR_SOCKET);
            	cancelled = false;
                return result;
            }
            catch(Exception exception)
            {
                MXPReportHandler.getInstance().reportException(exception);
				LogUtil.log(TAG, exception);
            	result.put("responseCode", cancelled ? ERROR_CANCELLED : ERROR_EXCEPTION);
            	cancelled = false;
                return result;
            }
            cancelled = false;
            return result;
		}
		
		/**
		 * Adds the request's uniqueId to the map and routes it to one listener method. A map with
		 * no "responseCode", such as a multipart read stopped by cancel, reaches neither callback.
		 */
		private void deliverResult(HashMap<String, Object> result) {
			super.onPostExecute(result);
			
			result.put("uniqueId", requestId);
			if(result.containsKey("responseCode")) {
	            // Going through toString works for the Integer values both the HTTP status and the
	            // internal error codes are stored as.
	            int responseCode = Integer.parseInt(result.get("responseCode").toString());
				// Internal codes 1 to 6 are never valid HTTP statuses, so a success check cannot
				// mistake them for a successful reply.
				if(HttpUtil.isSuccessHttpCode(responseCode)) {
	            	callback.requestSuccessed(result);
				} else {
					// 1: file not found, 2: timeout, 3: exception, 4: socket, 5: cancelled, 6: download aborted
					switch(responseCode) {
						// Every case, including default, calls requestFailed; the listener has to
						// read "responseCode" to tell the failures apart.
						case 1 :
							callback.requestFailed(result);
							break;
						case 2 :
							callback.requestFailed(result);
							break;
						case 3 :
							callback.requestFailed(result);
							break;
						case 4 :
							callback.requestFailed(result);
							break;
						case 5 :
							callback.requestFailed(result);
							break;
						case 6 :
							callback.requestFailed(result);
							break;
						default :
							callback.requestFailed(result);
							break;
							
					}
				}
			}
		}
	}
	
	
	/**
	 * Writes the whole multipart body: it checks that every queued file exists, totals the upload
	 * size for progress, writes the form values, then one part per file, then the closing
	 * boundary. It returns the closed stream on success and null after any other IOException, and
	 * it throws FileNotFoundException for a missing file or a cancel.
	 */
	private DataOutputStream writeMultipartBody(HashMap<?,?> resultParam, DataOutputStream dos, RequestListener callback) throws FileNotFoundException {
		// The progress total counts only form value bytes and file contents. Part headers and
		// boundaries are left out, and a sum above Integer.MAX_VALUE wraps when cast to int.
		int uploadContentLength = 0;
		InputStream fis = null;
		int reqSize = 0;
		// The next 1024-byte step at which form-value progress is reported. It only moves forward
		// after a report.
		int reqSizeK = 1;
		try {
			// Every file is checked before anything is written, so a single missing file aborts
			// the upload without sending a partial body.
			for(int indx = 0; indx < uploadFileNames.size(); indx++)
			{
				boolean isFileExists = true;
				String fn = uploadFileNames.get(indx);
				String pn = uploadPaths.get(indx);
				
				if(pn!=null && !"".equals(pn) && fn!= null && !"".equals(fn)) {
					// A content URI counts as present when the resolver can name its MIME type. A
					// plain path must be an existing regular file, not a directory.
					if(android.os.Build.VERSION.SDK_INT >= 19 && pn.startsWith("content://")) {
						String path = pn + "/" + fn;
						// The path is decoded and parsed first. If a persisted permission's
						// decoded URI equals the same string, that granted URI replaces it, so the
						// resolver is queried with the URI the permission was issued for.
						Uri contentUri = Uri.parse(Uri.decode(path));
						Context appContext = MXPApplication.getContext();
						for(UriPermission persistedUriPermission : appContext.getContentResolver().getPersistedUriPermissions()) {
							if(path.equals(Uri.decode(persistedUriPermission.getUri().toString()))) {
								contentUri = persistedUriPermission.getUri();
							}
                    	}
						String type = MXPApplication.getContext().getContentResolver().getType(contentUri);
						if(type == null || "".equals(type)) {
							isFileExists = false;
							LogUtil.log(TAG, "Invalid upload content name (업로드할 다큐먼트가 없습니다)");
						} else {
							LogUtil.log(TAG, "content exists : " + contentUri.toString());
						}
					} else {
						File f = new File(pn, fn);
						if(f.exists() && f.isFile()) {
						} else{
							isFileExists = false;
							LogUtil.log(TAG, "Invalid upload file name (업로드할 파일이 없습니다)");
						}
					}
				} else {
					isFileExists = false;
					LogUtil.log(TAG, "Invalid upload file name (업로드할 파일이 없습니다)");
				}
				// The generic FileNotFoundException thrown here is caught below, reported, and
				// thrown again, so the caller reports code 1 or, in the async path if cancelled,
				// code 5.
				if(isFileExists == false)
				{
                    throw new FileNotFoundException();
				}
			}
			for(UploadValue uploadValue : uploadValues)
			{
				// getBytes() here uses the platform default charset, while the value is written
				// below as UTF-8. The two byte counts agree whenever the default charset is UTF-8.
				uploadContentLength += uploadValue.getValue().getBytes().length;
			}

			// indx pairs each name with its path in the parallel lists, so uploadPaths must be at
			// least as long as uploadFileNames.
			int indx = 0;
			for(String uploadFileName : uploadFileNames)
			{
				String filePath = uploadPaths.get(indx++);
				if(filePath!=null && filePath.startsWith("content://") && android.os.Build.VERSION.SDK_INT >= 19) {
					String contentPath = filePath + "/" + uploadFileName;
					Context appContext = MXPApplication.getContext();
					Uri contentUri = Uri.parse(Uri.decode(contentPath));
					for(UriPermission persistedUriPermission : appContext.getContentResolver().getPersistedUriPermissions()) {
						if(contentPath.equals(Uri.decode(persistedUriPermission.getUri().toString()))) {
							contentUri = persistedUriPermission.getUri();
						}
                	}
					DocumentFile uploadfile = DocumentFile.fromSingleUri(appContext, contentUri);
					// DocumentFile.length() returns the provider's reported size, which is 0 when
					// the provider does not report one.
					uploadContentLength = (int)(uploadContentLength + uploadfile.length());
					
				} else {
					File uploadfile = new File(filePath, uploadFileName);
					uploadContentLength = (int)(uploadContentLength + uploadfile.length());
				}
			}

			// The logged total is the same figure later passed as the total in
			// requestSendDataSize.
			LogUtil.log(TAG, "Total Upload File Size (byte) : " + uploadContentLength + " of " + uploadFileNames.size() + " file(s).");
			
            // Each form value is written as its own part with only a Content-Disposition header. A
            // value skipped because of cancel is simply not sent, and the check after the file
            // loop turns the cancel into FileNotFoundException.
            for(UploadValue uploadValueObj : uploadValues)
            {
                if(!cancelled)
                {
                    String value = uploadValueObj.getValue();
                    StringBuffer sb = new StringBuffer();
					// Each part starts with two dashes plus the declared boundary, followed by
					// CRLF. The blank line written after the headers separates them from the
					// value.
					sb.append("-------MxpFormBoundary").append("\r\n");
                    sb.append("Content-Disposition: form-data; name=\"" + uploadValueObj.getName() + "\"\r\n\r\n");
                    sb.append(value).append("\r\n");
                    dos.write(sb.toString().getBytes(CHARSET_UTF8));
                    reqSize += value.getBytes().length;
                    if(callback != null)
                    {
                        // Value progress is throttled. A total that is an exact multiple of 1024
                        // always reports; a total still inside the current 1024-byte step reports
                        // only if it equals the grand total; crossing past the step reports and
                        // advances it. Two 600-byte values, for example, report once at 1200. A
                        // total of 0 also reports, because 0 % 1024 is 0.
                        if(reqSize % 1024 == 0)
                        {
							callback.requestSendDataSize(resultParam, requestId, reqSize, uploadContentLength);
                        } else
                        if(reqSize <= 1024 * reqSizeK)
                        {
                            if(reqSize == uploadContentLength)
                            {
                                callback.requestSendDataSize(resultParam, requestId, reqSize, uploadContentLength);
                            }
                            continue;
                        } else
                        {
							callback.requestSendDataSize(resultParam, requestId, reqSize, uploadContentLength);
                        }
                        reqSizeK++;
                    }
                }
            }
            
            // Files are written in queue order, and the loop stops starting new files once
            // cancelled. A file part that has already begun still checks the flag per chunk.
            for(int ip = 0; ip < uploadFileNames.size() && !cancelled; ip++)
            {
                String path = uploadPaths.get(ip);
                String filename = uploadFileNames.get(ip);
                String fieldName = uploadFieldNames.get(ip);
                String mimetype = uploadMimeTypes.get(ip);

                // Content URI files use the provider's display name and MIME type in the part
                // header. The field name still comes from the queue, but the queued MIME type and
                // file name are not used.
                if(path != null && path.startsWith("content://") && android.os.Build.VERSION.SDK_INT >= 19) {
                	String contentPath = path + "/" + filename;
                	Context appContext = MXPApplication.getContext();
                	Uri contentUri = Uri.parse(Uri.decode(contentPath));
					for(UriPermission persistedUriPermission : appContext.getContentResolver().getPersistedUriPermissions()) {
						if(contentPath.equals(Uri.decode(persistedUriPermission.getUri().toString()))) {
							contentUri = persistedUriPermission.getUri();
						}
                	}
					
	                DocumentFile file = DocumentFile.fromSingleUri(appContext, contentUri);
					StringBuffer sb = new StringBuffer();
				
					sb.append("-------MxpFormBoundary").append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"\r\n");
	
					sb.append("Content-Type: ").append(file.getType());
					sb.append("\r\n\r\n");
					dos.write(sb.toString().getBytes(CHARSET_UTF8));
					
					// Both branches leave the stream in fis; it is closed after the copy, and
					// again in the finally block if an exception interrupts the copy.
					fis = appContext.getContentResolver().openInputStream(contentUri);
					
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("-------MxpFormBoundary").append("\r\n");
                    // Plain files use the queued name and MIME type, which setUploadFile filled in
                    // with a guess or application/octet-stream when none was given.
                    sb.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"\r\n");

					sb.append("Content-Type: ").append(mimetype);

                    sb.append("\r\n\r\n");
                    dos.write(sb.toString().getBytes(CHARSET_UTF8));

	                final File file = new File(path, filename);
	                fis = new FileInputStream(file);
                }
                
                // Reads at most 1024 bytes at a time, sized by available(). The loop stops on the
                // first read that yields zero or fewer bytes, or once cancelled.
                int bytesAvailable = Math.min(fis.available(), 1024);
				byte[] buff = new byte[bytesAvailable];
				int bytesRead = fis.read(buff, 0, bytesAvailable);
				do
	            {
					if (bytesRead <= 0 || cancelled) {
						break;
					}

					reqSize += bytesRead;
					
					dos.write(buff, 0, bytesRead);
					// The next chunk is read before the progress callback, so reqSize reported
					// here counts only the bytes already written.
					bytesAvailable = Math.min(fis.available(), 1024);
	                bytesRead = fis.read(buff, 0, bytesAvailable);
	                
	                if(callback != null)
	                {
						callback.requestSendDataSize(resultParam, requestId, reqSize, uploadContentLength);
	                    continue;
	                } 
	            } while(true);
				
				try {
					fis.close();
				} catch (Exception e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(TAG, e);
				}
				
				// A CRLF ends the file's data so that the next boundary line starts on its own
				// line.
				dos.write("\r\n".getBytes(CHARSET_UTF8));
			}
			
			// Turning a cancel into FileNotFoundException keeps a cancelled upload from ever
			// writing the closing boundary, and lets the async path report code 5.
			if(cancelled)
			{
                throw new FileNotFoundException();
			}
			// The closing delimiter is the part prefix plus two trailing dashes, which tells the
			// server no parts follow.
			String encodingBoundary = "--" + "-----MxpFormBoundary" + "--\r\n";
			dos.write(encodingBoundary.getBytes(CHARSET_UTF8));
			dos.flush();
			
			// Closing the stream ends the request body, so the caller's next step,
			// getResponseCode, receives the server's reply.
			try {
				dos.close();
			} catch (Exception e) {
				MXPReportHandler.getInstance().reportException(e);
				LogUtil.log(TAG, e);
			}
			
			return dos;
		} catch (FileNotFoundException e) {
			MXPReportHandler.getInstance().reportException(e);
			// Every FileNotFoundException is replaced by a new one without a message, so callers
			// cannot tell a missing file from a cancel by the exception alone.
			throw new FileNotFoundException();
		} catch (IOException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					MXPReportHandler.getInstance().reportException(e);
					LogUtil.log(TAG, e);
				}
			}
		}
		
		// Reached only after an IOException other than FileNotFoundException, which was reported
		// and logged. The caller then goes on to read the response code.
		return null;
	}
	
	/**
	 * Returns false at the first missing file or content URI, using the same existence rules as
	 * the pre-check inside writeMultipartBody, and true when the queue is empty.
	 */
	private boolean validateUploadFiles() {
		for(int indx = 0; indx < uploadFileNames.size(); indx++)
		{
			String fn = uploadFileNames.get(indx);
			String pn = uploadPaths.get(indx);
			
			if(pn!=null && !"".equals(pn) && fn!= null && !"".equals(fn)) {
				if(android.os.Build.VERSION.SDK_INT >= 19 && pn.startsWith("content://")) {
					String path = pn + "/" + fn;
					Uri contentUri = Uri.parse(Uri.decode(path));
					Context appContext = MXPApplication.getContext();
					for(UriPermission persistedUriPermission : appContext.getContentResolver().getPersistedUriPermissions()) {
						if(path.equals(Uri.decode(persistedUriPermission.getUri().toString()))) {
							contentUri = persistedUriPermission.getUri();
						}
                	}
					String type = MXPApplication.getContext().getContentResolver().getType(contentUri);
					if(type == null || "".equals(type)) {
						LogUtil.log(TAG, "Invalid upload content name (업로드할 다큐먼트가 없습니다)");
						return false;
					} else {
						LogUtil.log(TAG, "content exists : " + contentUri.toString());
					}
				} else {
					File f = new File(pn, fn);
					if(!f.exists() || !f.isFile()) {
						LogUtil.log(TAG, "Invalid upload file name (업로드할 파일이 없습니다)");
						return false;
					}
				}
			} else {
				LogUtil.log(TAG, "Invalid upload file name (업로드할 파일이 없습니다)");
				return false;
			}
		}
		return true;
	}
	
    /**
     * Builds a TLS context from the trustManagers field and installs its socket factory as the
     * JVM-wide default for HttpsURLConnection. A failure is reported and logged, and the previous
     * default stays in place.
     */
    private void installTlsSocketFactory()
    {
        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch(Exception e)
        {
            MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
        }
    }

    /**
     * Builds an Apache client with the current timeouts and schemes for https on 443 and http on
     * 80. SingleClientConnManager allows one connection at a time, so a single client instance
     * cannot serve overlapping requests.
     */
    public final DefaultHttpClient createHttpClient() throws NoSuchAlgorithmException, KeyManagementException {
    	BasicHttpParams params = new BasicHttpParams();

    	// The connect and socket timeouts are fixed when the client is built, which is why a later
    	// setDefaultTimeOutSeconds needs a new client to take effect.
    	HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
    	HttpConnectionParams.setSoTimeout(params, timeoutMillis);

    	SchemeRegistry registry = new SchemeRegistry();
    	SSLContext sslcontext = SSLContext.getInstance("TLS");
    	// Unlike installTlsSocketFactory, no SecureRandom is given, so SSLContext falls back to
    	// its default source of randomness.
    	sslcontext.init(null, trustManagers, null);
    	SSLSocketFactory sslsocketfactory = new SSLSocketFactory(sslcontext.getSocketFactory());
    	registry.register(new Scheme("https", sslsocketfactory, 443));
    	registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

    	SingleClientConnManager ccm = new SingleClientConnManager(params, registry);
    	return new DefaultHttpClient(ccm, params);
    }

    /**
     * Takes the quoted name from an attachment disposition, for example attachment;
     * filename="a.txt" gives a.txt. An inline disposition or an unquoted name returns null.
     */
    private static String extractFileName(String s)
    {
        try
        {
            Matcher matcher = Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"").matcher(s);
            if(matcher.find())
                return matcher.group(1);
        }
        catch(IllegalStateException e)
        {
            MXPReportHandler.getInstance().reportException(e);
			LogUtil.log(TAG, e);
        }
        return null;
    }

    /**
     * Returns everything after "charset=", the 8 characters skipped by the offset. "text/html;
     * charset=EUC-KR" gives "EUC-KR". Text that starts with charset=, or has none, returns null.
     */
    private static String extractCharset(String s)
    {
        if(s != null && s.indexOf("charset=") > 0)
            return s.substring(s.indexOf("charset=") + 8);
        else
            return null;
    }

    public enum ClientType
    {
        Single,
        ThreadSafe
    }

    /**
     * Name and value of one queued form field, written as its own multipart part before any files.
     */
    final class UploadValue
    {
        private String name;
        private String value;

        public UploadValue(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public final String getName()
        {
            return name;
        }

        public final String getValue()
        {
            return value;
        }
    }

    /**
     * These keys match the literal "responseCode" and "response" strings used in every result map,
     * so callers can read results through the constants.
     */
    public static final String HTTP_RESPONSE_CODE = "responseCode";
    public static final String HTTP_RESPONSE = "response";
    /**
     * Internal error codes stored under "responseCode" in place of an HTTP status when a request
     * fails before or outside a normal reply.
     */
    private static int ERROR_FILE_NOT_FOUND = 1;
    private static int ERROR_TIMEOUT = 2;
    /**
     * Matches the "uniqueId" key that deliverResult adds to every async result map.
     */
    private static String UNIQUE_ID_KEY = "uniqueId";
    private static int ERROR_EXCEPTION = 3;
    private static int ERROR_SOCKET = 4;
    private static int ERROR_CANCELLED = 5;
    private static int ERROR_DOWNLOAD_ABORTED = 6;
}
