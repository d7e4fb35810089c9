/*
 * Sends push feedback in the same batched way as MPushNotificationFeedback, but the envelope
 * carries only device id and app id, with the entries under feedbackList. The device id is read
 * from the feedback preference file itself. That file also holds the feedback URL, the
 * registration URL and the device attribute list, so getFeedbackDatas strips those keys before
 * batching. A batch counts as delivered only when the HTTP status is a success and the JSON body's
 * code field is the text 200. Only then are its keys, recorded in feedbackKey, deleted and a
 * further full batch sent.
 */
package com.wellevel.mxp.module.pushnotification;

import android.content.Context;

import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.MxpBaseProperties;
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

public class MPushNotificationFeedbackDMS {

    private final String PROJECT_NAME = "MPushNotificationFeedbackDMS";
    private final String PROTOCOL_VER = "1.1";
    private final String appPackageName ="";
    private final int MAX_VAL = 10;

    public static final String PUSH_REQ_ID_KEY = "pushReqId";
    public static final String FEEDBACK_URL_KEY = "feedbackUrl";
    
    /***
    1. 알림센터의 푸시 메시지를 클릭하여 앱이 백그라운드에 있을 때 전달받았을 경우
    2. 앱이 포그라운드에 있을 때 푸시 메시지를 전달받았을 경우
    3. 푸시 메시지를 클릭하여 앱의 아이콘으로 실행한 경우
    4. 푸시 메시지의 링크를 클릭해서 앱의 아이콘으로 실행한 경우
    5. 일반적으로 앱을 실행한 경우
      ***/
    public final int OPEN_TYPE_NOTIFICATION_RECEIVED_ON_BACKGROUND   = 1;
    /**
     * The values follow the numbered list above, not the order of declaration, so foreground
     * receipt is 2 and link open is 4. ACCESS_SERVICE is 6, beyond the list.
     */
    public final int OPEN_TYPE_NOTIFICATION_CLICK                    = 3;
    public final int OPEN_TYPE_NOTIFICATION_RECEIVED_ON_FOREGROUND   = 2;
    public final int OPEN_TYPE_NOTMAL_APP_OPEN                       = 5;
    public final int OPEN_TYPE_NOTIFICATION_LINK_OPEN                = 4;
    public final int OPEN_TYPE_ACCESS_SERVICE                				 = 6;
    
    private MPushFeedbackPrefManager mPushPref = null;
    private MPushReceivePrefManager mPushReceivedPref = null;
    private Context context;
    
    /**
     * Keys of the batch just built by getFeedbackDatas, deleted by sendPushFeedbackData once the
     * server accepts that batch.
     */
    private String[] feedbackKey;
    
    public enum pushFeedbackKey{
        deviceId,
        appId,  
        feedbackType, 
        actionDateTime,
        actionInfo,
        feedbackList
    }

    public MPushNotificationFeedbackDMS(Context context){
        this.context = context;
        mPushPref = MPushFeedbackPrefManager.getInstance(this.context);
        mPushReceivedPref = MPushReceivePrefManager.getInstance(this.context);
    }

    /**
     * Returns false on every path, so delivery shows only in which entries are removed. Nested
     * calls for later batches re-enter the lock this instance already holds.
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
            
            // Read under the key deviceId from the queue file. If it is absent, putting the
            // resulting null removes the key, so the envelope carries no deviceId field.
            String deviceId = mPushPref.getAttribute("deviceId");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(pushFeedbackKey.deviceId.name(), deviceId);
            jsonObject.put(pushFeedbackKey.appId.name(), MxpBaseProperties.appId);

            JSONArray feedback = getFeedbackDatas();
            LogUtil.log(PROJECT_NAME, "feedback count = "+ feedback.length());
            LogUtil.log(PROJECT_NAME, "feedback Request = "+ feedback.toString());
            // 보낼 피드백이 없으면 종료
            if( feedback.length() == 0 ) {
                return false;
            }
            jsonObject.put(pushFeedbackKey.feedbackList.name(), feedback);
            LogUtil.log(PROJECT_NAME, "Push feedback Request = "+ jsonObject.toString());
            httpMgr.setPostData( new StringEntity(jsonObject.toString(), "utf-8") );
            HashMap<String, Object> resultMap = httpMgr.requestSynchronous();

            // Success needs two checks, the HTTP status here and then the body's code field.
            if ( HttpUtil.isSuccessHttpCode( (Integer) resultMap.get("responseCode") ) ) {
            	
            	String rcvResult = (String) resultMap.get("response");
            	// A body that is not a JSON object, or one with no code field, throws
            	// JSONException and is handled like a failed send, so the batch stays stored.
            	JSONObject responseResult = new JSONObject(rcvResult);
            	String code = responseResult.getString("code");
            	// Any other code keeps the batch and logs the server's message. That message field
            	// must also be present, or the lookup throws.
            	if("200".equals(code)){
            		for (int i = 0; i < feedbackKey.length; i++) {
                		removeSavedFeedbackData(feedbackKey[i]);
    				}
                	feedbackKey = null;
                	
                	//더 보낼 푸시가 남아있다면 재귀 호출을한다.
                	if(feedback.length() == MAX_VAL) { 
                		// With 12 queued entries the first round sends 10. The second sends 2,
                		// which is short of MAX_VAL, so the chain stops.
                		sendPushFeedbackData();
                	}
                	LogUtil.log(PROJECT_NAME, "send success, 남은 데이터 = "+mPushPref.getAll().toString());
            	}else{
        		    LogUtil.log(PROJECT_NAME, "서버의 오류 응답 : "+code+", msg : "+responseResult.getString("message"));
                	LogUtil.log(PROJECT_NAME, "send fail, 남은 데이터 = "+mPushPref.getAll().toString());
            	}
            } else {
            	LogUtil.log(PROJECT_NAME, "send fail, 남은 데이터 = "+mPushPref.getAll().toString());
            }
        } catch (UnsupportedCharsetException e) {
            // Encoding and JSON failures are reported and logged, and the unsent batch remains
            // queued for a later call.
            MXPReportHandler.getInstance().report(e);
            LogUtil.log(PROJECT_NAME, e);
        } catch (JSONException e) {
            MXPReportHandler.getInstance().report(e);
            LogUtil.log(PROJECT_NAME, e);
        } 
        return false;
    }
    
    /**
     * Besides the feedback URL, the registration URL, the device id and the device attribute list
     * share this file. Every remaining key is read as one JSON object. At most MAX_VAL entries are
     * taken, and reading stops at the first value that is not a JSON object.
     */
    private synchronized JSONArray getFeedbackDatas(){
    	JSONArray fbJSONArray = new JSONArray();
    	Map<String, ?> fb = mPushPref.getAll();
    	// getAll returns every key in the file, so the settings kept there are dropped from this
    	// map before counting. Otherwise they would be counted and parsed as feedback entries.
    	fb.remove(FEEDBACK_URL_KEY); //피드백 URL 제외
    	fb.remove("registrationUrl"); //전문등록 URL 제외
    	fb.remove(pushFeedbackKey.deviceId.name()); //디바이스 아이디제외
    	fb.remove(MPushNotificationDMS.DEVICE_ATTR_LIST);
    	if (fb != null) {
    		try {
        		Set<String> set = fb.keySet();
    			Iterator<String> iter = set.iterator();
    			
    			// The key array holds the smaller of the remaining count and MAX_VAL: 3 entries
    			// give 3 slots, 14 give 10.
    			if(set.size() > MAX_VAL){
    				feedbackKey = new String[MAX_VAL];
    			}else{
    				feedbackKey = new String[set.size()];
    			}
    			
    			int idx = 0;
    			while (iter.hasNext() && idx < MAX_VAL) {
    				String key = iter.next();
    				feedbackKey[idx] = key;
    				// Keys recorded before a parse failure stay in feedbackKey and are deleted
    				// after a later accepted send.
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
     * Writing the same pushReqId again replaces the earlier payload.
     */
    public synchronized boolean receivedPushDataSaveToFile(String pushReqId, JSONObject jsonData){
    	return mPushReceivedPref.setAttribute(pushReqId, jsonData.toString());
    }
    
    public synchronized JSONObject getReceivedPushData(String pushReqId){
    	JSONObject jsonData = null;
    	try {
    		// Returns null when nothing is stored or the stored text is not a JSON object.
    		String stored = mPushReceivedPref.getAttribute(pushReqId);
    		// Text that is not a JSON object is reported and logged, leaving the result null.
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
     * pushReqId must differ from the setting keys removed in getFeedbackDatas. Otherwise this
     * write replaces that setting and the entry is never batched.
     */
    public boolean makeFeedbackDataSaveToFile(String pushReqId, JSONObject jsonData){
        return mPushPref.setAttribute(pushReqId, jsonData.toString());
    }
    
    public boolean removeSavedFeedbackData(String pushReqId){
        // Called for each key of an accepted batch. Removing a key that is not present just
        // commits an unchanged file.
        return mPushPref.removeAttribute(pushReqId);
    }
    
    /**
     * Removes from the received-push file only, never from queued feedback.
     */
    public boolean removeSavedPushData(String trackingId){
        return mPushReceivedPref.removeAttribute(trackingId);
    }

    public boolean clearAll(){
        // Clears only received push payloads. Queued feedback, the URLs and the device id remain.
        return mPushReceivedPref.clearAll();
    }
    
}
