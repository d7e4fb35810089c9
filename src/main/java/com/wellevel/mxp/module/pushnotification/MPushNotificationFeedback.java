/*
 * Queues push feedback entries as JSON text in the feedback preference file, keyed by tracking id,
 * and posts them in batches of at most MAX_VAL. The target URL is stored under FEEDBACK_URL_KEY in
 * that same file. sendPushFeedbackData builds an envelope of device and app fields, and
 * getFeedbackDatas fills the batch and records its keys in feedbackKey. After a success status
 * those keys are deleted, so the next batch starts with whatever remains. Received push payloads
 * live apart, in the receive preference file.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;

import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.MxpBaseProperties;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;

import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushNotificationFeedback {
    
    private final String PROJECT_NAME = "MPushNotificationFeedback";
    private final String PROTOCOL_VER = "1.1";
    /**
     * At most this many entries go into one request, and a batch of exactly this size triggers
     * another round.
     */
    private final int MAX_VAL = 10;

    public final int OPEN_TYPE_NORMAL_OPEN = 0;
    public final int OPEN_TYPE_PUSH_OPEN = 1;
    public final int OPEN_TYPE_PUSH_OPEN_BACK_FORE = 2;

    public static final String FEEDBACK_URL_KEY = "feedback-url";
    
    private MPushFeedbackPrefManager mPushPref = null;
    private MPushReceivePrefManager mPushReceivedPref = null;
    Context context;
    
    /**
     * Filled by getFeedbackDatas during a send, then read by the same send after the response to
     * delete exactly those keys, and cleared to null afterwards.
     */
    private String[] feedbackKey;
    
    public enum pushFeedbackKey{
        version,
        deviceId,
        appId,
        platformName,
        platformType,
        appOpenDateTime,
        appOpenType,
        trackingId,
        remainingNotificationCount,
        feedback
    }
    
    public MPushNotificationFeedback(Context context){
        this.context = context;
        mPushPref = MPushFeedbackPrefManager.getInstance(this.context);
        mPushReceivedPref = MPushReceivePrefManager.getInstance(this.context);
    }
    
    /**
     * Returns false on every path, even after a successful post, so the only visible effect is
     * which entries remain stored. Being synchronized, the nested call for the next batch
     * re-enters the lock it already holds.
     */
    public synchronized boolean sendPushFeedbackData(){

        String url = getFeedbackUrl();
        //피드백 URL이 없으면 피드백을 보낼수없음.
        if ( url == null || "".equals(url) ) {
            return false;
        }

        try {
            MHttpManager httpMgr = new MHttpManager();
            httpMgr.setRequestMethod("POST");
            httpMgr.setRequestURL(url);
            httpMgr.setRequestHeader( "Content-Type", "application/json");
            
            // ":"과 "-" char가 제거된 deviceId
            String deviceId = DeviceUtil.getUniqueId(context);
            if( deviceId != null ) {
            	// An id such as 12:ab-34 is sent as 12ab34.
            	deviceId = deviceId.replaceAll(":", "");
            	deviceId = deviceId.replaceAll("-", "");
            }
            
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(pushFeedbackKey.version.name(), PROTOCOL_VER);
            jsonObject.put(pushFeedbackKey.deviceId.name(), deviceId);
            jsonObject.put(pushFeedbackKey.appId.name(), MxpBaseProperties.appId);
            jsonObject.put(pushFeedbackKey.platformType.name(), DeviceUtil.getDeviceType());
            
            jsonObject.put(pushFeedbackKey.platformName.name(), DeviceUtil.getPlatformName());
            
            // Built before the request and checked for emptiness, so nothing is posted when only
            // the URL is stored.
            JSONArray feedbackJsonArray = getFeedbackDatas();
            LogUtil.log(PROJECT_NAME, "feedback count = "+ feedbackJsonArray.length());
            LogUtil.log(PROJECT_NAME, "feedback Request = "+ feedbackJsonArray.toString());
            
            // 보낼 피드백이 없으면 종료
            if( feedbackJsonArray.length() == 0 ) {
                return false;
            }
            
            jsonObject.put(pushFeedbackKey.feedback.name(), feedbackJsonArray);

            LogUtil.log(PROJECT_NAME, "Push feedback Request = "+ jsonObject.toString());
            
            httpMgr.setPostData( new StringEntity(jsonObject.toString(), "utf-8") );
            
            HashMap<String, Object> resultMap = httpMgr.requestSynchronous();

            // Only the HTTP status decides success here, and the response body is not inspected.
            if ( HttpUtil.isSuccessHttpCode( (Integer) resultMap.get("responseCode") ) ) {
            	for (int i = 0; i < feedbackKey.length; i++) {
            		removeSavedFeedbackData(feedbackKey[i]);
				}
            	feedbackKey = null;
            	
            	//더 보낼 푸시가 남아있다면 재귀 호출을한다.
            	if(feedbackJsonArray.length() == MAX_VAL) { 
            		// A full batch may mean more entries wait. With 23 stored, rounds carry 10, 10
            		// and 3, and the short last round ends the chain.
            		sendPushFeedbackData();
            	}
            	
            	LogUtil.log(PROJECT_NAME, "send success, 남은 데이터 = "+mPushPref.getAll().toString());
            } else {
            	LogUtil.log(PROJECT_NAME, "send fail, 남은 데이터 = "+mPushPref.getAll().toString());
            }

        } catch (UnsupportedCharsetException e) {
            // Encoding and JSON failures are reported and logged. Entries are only removed after a
            // success, so they stay queued for a later call.
            MXPReportHandler.getInstance().report(e);
            LogUtil.log(PROJECT_NAME, e);
        } catch (JSONException e) {
        	MXPReportHandler.getInstance().report(e);
            LogUtil.log(PROJECT_NAME, e);
        } 
        return false;
    }
    
   
    
    /**
     * Collects every stored value except the feedback URL and parses each one as a JSON object, in
     * the iteration order of the map getAll returns.
     */
    private synchronized JSONArray getFeedbackDatas(){
    	JSONArray fbJSONArray = new JSONArray();
    	Map<String, ?> fb = mPushPref.getAll();
    	fb.remove(FEEDBACK_URL_KEY); //피드백 URL 제외
    	if (fb != null) {
    		try {
        		Set<String> set = fb.keySet();
    			Iterator<String> iter = set.iterator();
    			
    			// The key array holds the smaller of the entry count and MAX_VAL: 4 entries give 4
    			// slots, 15 give 10.
    			if(set.size() > MAX_VAL){
    				feedbackKey = new String[MAX_VAL];
    			}else{
    				feedbackKey = new String[set.size()];
    			}
    			
    			int idx = 0;
    			while (iter.hasNext() && idx < MAX_VAL) {
    				String key = iter.next();
    				feedbackKey[idx] = key;
    				// A value that is not JSON object text throws and ends the loop. Entries
    				// already added stay both in the array and in feedbackKey.
    				fbJSONArray.put(new JSONObject(fb.get(key).toString()));
    				idx++;
    			}
    			
    		} catch (JSONException e) {
    		    MXPReportHandler.getInstance().report(e);
    			LogUtil.log(PROJECT_NAME, e);
    		}
    	}
    	
    	return fbJSONArray;
    }
    
    /**
     * Writing the same tracking id again replaces the earlier payload.
     */
    public synchronized boolean receivedPushDataSaveToFile(String trackingId, JSONObject jsonData){
    	return mPushReceivedPref.setAttribute(trackingId, jsonData.toString());
    }
    
    public synchronized JSONObject getReceivedPushData(String trackingId){
    	JSONObject jsonData = null;
    	try {
    		// Returns null when nothing is stored or the stored text is not a JSON object.
    		String stored = mPushReceivedPref.getAttribute(trackingId);
    		// A stored text that is not a JSON object is reported and logged, and null is
    		// returned.
    		jsonData = stored == null ? null : new JSONObject(stored);
		} catch (JSONException e) {
		    MXPReportHandler.getInstance().report(e);
			LogUtil.log(PROJECT_NAME, e);
		}
    	return jsonData;
    }
    
    public boolean setFeedbackUrl(String url){
		return mPushPref.setAttribute(FEEDBACK_URL_KEY, url);
	}
	
	public String getFeedbackUrl(){
        return mPushPref.getAttribute(FEEDBACK_URL_KEY);
    }
	
	/* 사용자가 수신했으나 아직 파일로 저장되어 있는 수신 푸시의 개수를 리턴한다. */
	public int getRemainingNotificationCount(){
		return mPushReceivedPref.getAll().size();
	}
    
    /**
     * Queues one entry for the next send, and it is deleted only after a success status. The same
     * tracking id overwrites the queued entry.
     */
    public boolean makeFeedbackDataSaveToFile(String trackingId, JSONObject jsonData){
        return mPushPref.setAttribute(trackingId, jsonData.toString());
    }
    
    public boolean removeSavedFeedbackData(String trackingId){
        return mPushPref.removeAttribute(trackingId);
    }
    
    public boolean removeSavedPushData(String trackingId){
        return mPushReceivedPref.removeAttribute(trackingId);
    }

    /**
     * Empties only the received-push file. Queued feedback and the feedback URL are left alone.
     */
    public boolean clearAll(){
        return mPushReceivedPref.clearAll();
    }
    
}
