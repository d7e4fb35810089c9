/*
 * Turns JSON operation descriptions into a pair of records and applies them to a byte payload.
 * parseOperation parses the "command" object into a key record and the "condition" object into a
 * data record, and wraps both in a CryptoHelper. apply, and applyWithFallback, test the condition
 * through the shared ConditionEvaluator and then run the command through evaluate. evaluate
 * dispatches on the command's key to one of four paths: decompression, save/fetch buffering,
 * reflective plugin calls, or arithmetic and bitwise operators on operands looked up in the
 * ResourceRegistry. The registry is state shared across calls, so a "save" has to come before a
 * "fetch" for the fetch to return the combined bytes.
 */
package com.wellevel.mxp.module.comm.engine.operation.eval;

import com.wellevel.mxp.module.comm.engine.Plugin;
import com.wellevel.mxp.module.comm.engine.operation.CryptoHelper;
import com.wellevel.mxp.module.comm.engine.operation.Record;
import com.wellevel.mxp.module.comm.engine.operation.Request;
import com.wellevel.mxp.module.comm.engine.store.Payload;
import com.wellevel.mxp.module.comm.engine.store.ResourceRegistry;
import com.wellevel.mxp.module.comm.engine.util.ByteCodec;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class OperationEntityHandler {

	private String pluginName;
	private String tag;
	private String version;
	/**
	 * Obtained once in the constructor and used only to test condition records against a payload.
	 */
	private ConditionEvaluator parser;
	/**
	 * Created eagerly; the constructor is private, so getInstance hands every caller this one
	 * object and its evaluator.
	 */
	private static OperationEntityHandler INSTANCE = new OperationEntityHandler();

	private OperationEntityHandler() {
		parser = ConditionEvaluator.getInstance();
	}

	public static OperationEntityHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * JSON형태로 되어있는 command, condition을 CryptoHelper에 저장된다.
	 * @param operation
	 * @return 
	 * @throws JSONException
	 */
	public final CryptoHelper parseOperation (JSONObject operation) throws JSONException {
		// A null operation yields null, not a helper with two null records.
		if (operation == null) return null;
		Record keyRecord, dataRecord;
		keyRecord = dataRecord = null;
		// A missing "command" or "condition" key leaves that record null, and apply and
		// applyWithFallback choose their branch from which of the two records are null.
		if (operation.has("command")){
			JSONObject command = operation.getJSONObject("command");
			keyRecord = ConditionEvaluator.parse(command);
		}
		if (operation.has("condition")){
			JSONObject condition = operation.getJSONObject("condition");
			dataRecord = ConditionEvaluator.parse(condition);
		}
		return new CryptoHelper.CryptoBuilder()  
				.keyRecord(keyRecord)
				.dataRecord(dataRecord)
				.build();
	}

	/**
	 * 
	 * 데이터 읽기/쓰기 동작을 수행한다.
	 * @param operationDecorator
	 * @param payload
	 * @return byte[]
	 * @throws DataFormatException
	 * @throws IOException
	 * @throws JSONException
	 */
	public final byte[] apply (CryptoHelper operationDecorator, byte[] payload) throws DataFormatException, IOException, JSONException {
		// The key record carries the command to run and the data record carries the condition that
		// gates it.
		Record keyRecord = operationDecorator.getKeyRecord();//command.. data
		Record dataRecord = operationDecorator.getDataRecord();//condition..
		
		// With both records present, the condition is tested against the incoming payload, and the
		// command runs only if that test is true.
		if (keyRecord != null && dataRecord != null) {	
			boolean result = parser.evaluate(dataRecord, payload);
			if (result) {
				Object buffer = evaluate(keyRecord, payload);
				// Each result type is turned into bytes: Integer and Boolean go through intToBytes
				// (true becomes 1, false becomes 0), Long through longToBytes, Float and Double as
				// their raw IEEE-754 bits (1.0f becomes the int bits 0x3F800000), and String
				// through the platform default charset. A null result, or any other type, leaves
				// the payload unchanged.
				if (buffer != null && buffer instanceof byte[]) {
					payload = (byte[]) buffer;
				} else if(buffer != null && buffer instanceof Integer){
					payload = ByteCodec.intToBytes((Integer)buffer);
				} else if(buffer != null && buffer instanceof Float){
					payload = ByteCodec.intToBytes( Float.floatToIntBits( (Float)buffer ) );
				} else if(buffer != null && buffer instanceof String){
					payload = ((String)buffer).getBytes();
				} else if(buffer != null && buffer instanceof Long){
					payload = ByteCodec.longToBytes((Long)buffer);
				} else if(buffer != null && buffer instanceof Boolean){
					if ((Boolean) buffer) {
						payload = ByteCodec.intToBytes(1);
					}else {
						payload = ByteCodec.intToBytes(0);
					}
				} else if(buffer != null && buffer instanceof Double){
					payload = ByteCodec.longToBytes( Double.doubleToLongBits((Double)buffer) );
				}		
			}
		} else if( keyRecord != null && dataRecord == null) {
			Object buffer = evaluate(keyRecord, payload);
			if (buffer != null && buffer instanceof byte[]) {
				payload = (byte[]) buffer;
			} else if (buffer != null && buffer instanceof Integer) {
				payload = ByteCodec.intToBytes((Integer)buffer);
			} else if (buffer != null && buffer instanceof Float) {
				payload = ByteCodec.intToBytes( Float.floatToIntBits( (Float)buffer ) );
			} else if(buffer != null && buffer instanceof String){
				payload = ((String)buffer).getBytes();
			} else if(buffer != null && buffer instanceof Long){
				payload = ByteCodec.longToBytes((Long)buffer);
			} else if(buffer != null && buffer instanceof Boolean){
				if ((Boolean) buffer) {
					payload = ByteCodec.intToBytes(1);
				}else {
					payload = ByteCodec.intToBytes(0);
				}
			} else if(buffer != null && buffer instanceof Double){
				payload = ByteCodec.longToBytes( Double.doubleToLongBits((Double)buffer) );
			}		
		}

		return payload;
	}
	
	
	/**
	 * 
	 * 데이터 읽기(fetch)/쓰기(save) 동작을 수행한다.
	 * @param operationDecorator
	 * @param payload
	 * @param fetchPayload
	 * @return byte[]
	 * @throws DataFormatException
	 * @throws IOException
	 * @throws JSONException
	 */
	public final byte[] applyWithFallback (CryptoHelper operationDecorator, byte[] payload, byte[] fetchPayload) throws DataFormatException, IOException, JSONException {
		Record keyRecord = operationDecorator.getKeyRecord();//command.. data
		Record dataRecord = operationDecorator.getDataRecord();//condition..
		if (keyRecord != null && dataRecord != null) {	
			// The condition is tested against fetchPayload, not payload, while the command below
			// still works on payload.
			boolean result = parser.evaluate(dataRecord, fetchPayload);			
			if(result){				
				Object buffer = evaluate(keyRecord, payload);
				// Any result that is not a byte array, including null, replaces the payload with
				// fetchPayload.
				if (buffer != null && buffer instanceof byte[]) {
					payload = (byte[]) buffer;
				} else {			
					payload = fetchPayload;
				}	
			}
		} else if( keyRecord == null && dataRecord != null) {
		
		} else if( keyRecord != null && dataRecord == null) {
			Object buffer = evaluate(keyRecord, payload);
			if (buffer != null && buffer instanceof byte[]) {
				payload = (byte[]) buffer;
			} else {			
				payload = fetchPayload;
			}	
		}
		
		return payload;
	}

	/**
	 * 
	 * 연산동작 수행
	 * @param keyRecord
	 * @param payload
	 * @return Object
	 * @throws DataFormatException
	 * @throws IOException
	 * @throws JSONException
	 */
	private Object evaluate (Record keyRecord, byte[] payload) throws DataFormatException, IOException, JSONException {
		// Starts as the raw payload; only the plugin path may override it with the record's value.
		Object leftOperand = payload;
		Object rightOperand = null;
		byte[] result = null;	

		// The record's key names the operator, its value is the left operand and its meta is the
		// right operand.
		String operator = keyRecord.getKey();
		Object operandLeft = keyRecord.getValue();
		Object operandRight = keyRecord.getMeta();
		ResourceRegistry service = ResourceRegistry.getInstance();
		if (operator.equals("unzip")) {
			// A payload that ends in a zero byte yields null, so apply keeps the compressed bytes;
			// an empty payload throws ArrayIndexOutOfBoundsException here.
			if(payload[payload.length - 1] == 0) {
				return null;	
			} else {
				return inflate(payload);
			}
		} else if(operator.equals("save")){
			// The first save stores the payload under "mxpSocketSave". Each later save appends to
			// it, so stored [1,2] plus payload [3] becomes [1,2,3]. The payload itself is returned
			// unchanged.
			Payload fetchObject = (Payload) service.get("mxpSocketSave");
			if(fetchObject == null){
				Payload value = new Payload();
				value.setData(payload);
				service.put("mxpSocketSave", value);
			}else{
				byte[] previousPayload = fetchObject.getData();
				byte[] mergedBuffers = 	new byte[previousPayload.length + payload.length];
				
				System.arraycopy(previousPayload, 0, mergedBuffers, 0, previousPayload.length);
				System.arraycopy(payload, 0, mergedBuffers, previousPayload.length, payload.length);
				
				fetchObject.setData(mergedBuffers);
				service.put("mxpSocketSave", fetchObject);
			}
			return payload;			
		}else if(operator.equals("fetch")){		
			// With nothing saved, fetch returns the payload as is. Otherwise it returns the saved
			// bytes followed by the payload and removes the entry, so a second fetch starts empty:
			// saved [1,2] with payload [3] gives [1,2,3].
			Payload fetchObject = (Payload) service.get("mxpSocketSave");
			if(fetchObject == null){
				return payload;
			}else{
				byte[] previousPayload = fetchObject.getData();
				byte[] mergedBuffers = 	new byte[previousPayload.length + payload.length];
				
				System.arraycopy(previousPayload, 0, mergedBuffers, 0, previousPayload.length);
				System.arraycopy(payload, 0, mergedBuffers, previousPayload.length, payload.length);
				service.remove("mxpSocketSave");
				return mergedBuffers;				
			}
		} else if(operator.equals("plugin")){
			HashMap params = new HashMap();
			// The record's label is used as the class name to load; without a label the plugin
			// path returns null.
			String name = keyRecord.getLabel();
			if (name == null) return null; 
			//가장 왼쪽 operand 적용
			if(operandLeft != null){
				 leftOperand = operandLeft;
			}
			//리소스 처리
			if( leftOperand instanceof String ){
				String leftOperand2 = (String) (operandLeft != null ? operandLeft : payload);
				Payload fetchedObject = (Payload) service.get(leftOperand2);
				if(fetchedObject != null){
					leftOperand = fetchedObject.getData();
				}else{
					leftOperand = operandLeft;
				}
				
			}else if(leftOperand instanceof Request){
				Request rq = (Request) leftOperand;
				Object fetchedObject = service.get( rq.getScheme() );
				if( fetchedObject != null){
					if( fetchedObject instanceof Payload){
						leftOperand = ((Payload)fetchedObject).getData();
					}else if( fetchedObject instanceof ArrayList){
						ArrayList buffer = (ArrayList) fetchedObject;
						leftOperand = buffer.get(buffer.size()-1);
						if( leftOperand instanceof Payload ){
							leftOperand = ((Payload)leftOperand).getData();
						}
					}
				}
			}else if(leftOperand instanceof Integer){
				leftOperand = (Integer) leftOperand;
			}
			
			//리소스 처리
			if( operandRight instanceof String ){
				String rightOperand2 = (String) operandRight;
				Payload fetchedObject = (Payload) service.get(rightOperand2);
				if(fetchedObject != null){
					operandRight = fetchedObject.getData();
				}	
			}else if(operandRight instanceof Request){
				Request rq = (Request) operandRight;
				Object fetchedObject = service.get( rq.getScheme() );
				if( fetchedObject != null && fetchedObject instanceof Payload){
					operandRight = ((Payload)fetchedObject).getData();
				}
			}else if(operandRight instanceof Integer){
				operandRight = (Integer) operandRight;
			}
			// Null operands are left out of the map rather than stored as null values.
			if(leftOperand != null)	params.put("leftOperand", leftOperand);
			if(operandRight != null)	params.put("rightOperand", operandRight);
			Object extraObj = keyRecord.getExtra();
			// Each entry of the extra JSON object is copied into the parameters. A string that
			// names a stored Payload is replaced by ResourceRegistry.resolve of it; other strings
			// and non-string values are copied as they are.
			if( extraObj != null && ( extraObj instanceof JSONObject ) ){
				Iterator<String> it = ((JSONObject) extraObj).keys();
				while(it.hasNext()){
					String key = it.next();
					Object value = ((JSONObject)extraObj).get(key);
					if(value instanceof String){
						String valueString = (String) value;
						Object fetchedObject = service.get( valueString );
						if(fetchedObject == null){
							params.put(key, valueString);
						}else{
							if( fetchedObject instanceof Payload){
								params.put(key, ResourceRegistry.resolve((Payload) fetchedObject));
							}else{
								params.put(key, valueString);
							}
						}						
					}else{
						params.put(key, value);	
					}					
				}
			}
			
			// Whatever the plugin returns is passed back unconverted; apply does the conversion to
			// bytes.
			return invokePlugin(params, name);
		}

		// For operators other than the ones above, a missing left value defaults to the payload
		// decoded with the platform charset.
		if(operandLeft == null){
			operandLeft = new String(payload);
		}
		// A missing right operand ends evaluation with a null result.
		if( operandLeft == null || operandRight == null || operator == null ) return result;
		
		// UTF-8 is the charset used for string concatenation unless the left operand is a Request,
		// whose mime type then replaces it.
		String charset = "UTF-8";
		//리소스 처리
		if( operandLeft instanceof String ){
			String leftOperand2 = (String) (operandLeft != null ? operandLeft : payload);
			Object fetchedObject = (Payload) service.get(leftOperand2);
			if(fetchedObject != null){
				leftOperand = fetchedObject;
			}else{
				leftOperand = operandLeft;
			}
			
		}else if(operandLeft instanceof Request){
			Request rq = (Request) operandLeft;
			charset = rq.getMimeType();
			Object fetchedObject = service.get( rq.getScheme() );
			if( fetchedObject != null){
				if( fetchedObject instanceof Payload){
					leftOperand = (Payload)fetchedObject;
				}else{
					if( fetchedObject instanceof ArrayList){
						ArrayList buffer = (ArrayList) fetchedObject;
						operandLeft = buffer.get(buffer.size()-1);
					}
					leftOperand = operandLeft;
				}
			}else{
				leftOperand = operandLeft;
			}
		}else if(operandLeft instanceof Integer){
			leftOperand = (Integer) operandLeft;
		}else{
			return result;
		}
		
		//서비스 처리
		if( operandRight instanceof String ){
			String rightOperand2 = (String) operandRight;
			Object fetchedObject = (Payload) service.get(rightOperand2);
			if(fetchedObject != null){
				rightOperand = fetchedObject;
			}else{
				rightOperand = operandRight;
			}	
		}else if(operandRight instanceof Request){
			Request rq = (Request) operandRight;
			Object fetchedObject = service.get( rq.getScheme() );
			if( fetchedObject != null){
				if( fetchedObject instanceof Payload){
					rightOperand = (Payload)fetchedObject;
				}else{
					if( fetchedObject instanceof ArrayList){
						ArrayList buffer = (ArrayList) fetchedObject;
						operandRight = buffer.get(buffer.size()-1);
					}
					rightOperand = operandRight;
				}
			}else{
				rightOperand = operandRight;
			}
		}else if(operandRight instanceof Integer){
			rightOperand = (Integer) operandRight;
		}else{
			// Right operands follow the same rules, and an unsupported type also gives null.
			return result;		
		}
		
		ResourceRegistry.getInstance();
		// The arithmetic operators first resolve Payloads into values and compute only when both
		// sides are Integers, so 3 + 4 gives intToBytes(7). "+" also joins two Strings and encodes
		// them in the charset. Mismatched types leave the result null.
		if (operator.equals("+")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				result = add((Integer) leftOperand, (Integer) rightOperand);
			} else if (leftOperand instanceof String && rightOperand instanceof String) {
				result = concat((String) leftOperand, (String) rightOperand, charset);
			}
		}else if (operator.equals("-")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				result = subtract((Integer) leftOperand, (Integer) rightOperand);
			} 
		}else if (operator.equals("*")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				result = multiply((Integer) leftOperand, (Integer) rightOperand);
			}
		}else if (operator.equals("/")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				result = divide((Integer) leftOperand, (Integer) rightOperand);
			} 
		}else if (operator.equals("&")) {
			if( leftOperand instanceof Payload ){
				 leftOperand = ((Payload)leftOperand).getData();
			}
			if( rightOperand instanceof Payload){
				rightOperand = ((Payload)rightOperand).getData();
			}
			result = bitwiseAnd( (byte[]) leftOperand, (byte[]) rightOperand);
		} else if (operator.equals("|")) {
			if( leftOperand instanceof Payload ){
				 leftOperand = ((Payload)leftOperand).getData();
			}
			if( rightOperand instanceof Payload){
				rightOperand = ((Payload)rightOperand).getData();
			}
			result = bitwiseOr( (byte[]) leftOperand, (byte[]) rightOperand);
		} else if (operator.equals("<<")) {
			if(leftOperand instanceof Payload){
				leftOperand = ((Payload)leftOperand).getData();
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve(((Payload)rightOperand));
			}
			if ( (rightOperand instanceof Integer) && (leftOperand!=null) ){
				result = shiftLeft((byte[])leftOperand, (Integer) rightOperand);
			}
		} else if (operator.equals(">>")) {
			if(leftOperand instanceof Payload){
				leftOperand = ((Payload)leftOperand).getData();
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve(((Payload)rightOperand));
			}
			if ( (rightOperand instanceof Integer) && (leftOperand!=null) ){
				result = shiftRight( (byte[])leftOperand, (Integer) rightOperand);
			}
		}
		return result;
	}
	
	private byte[] calculate(String op, Object leftOperand, Object rightOperand, String charset ) throws UnsupportedEncodingException{
		if (op.equals("+")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				return add((Integer) leftOperand, (Integer) rightOperand);
			} else if (leftOperand instanceof String && rightOperand instanceof String) {
				return concat((String) leftOperand, (String) rightOperand, charset);
			}
		}else if (op.equals("-")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				return subtract((Integer) leftOperand, (Integer) rightOperand);
			} 
		}else if (op.equals("*")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				return multiply((Integer) leftOperand, (Integer) rightOperand);
			}
		}else if (op.equals("/")) {
			if(leftOperand instanceof Payload){
				leftOperand = ResourceRegistry.resolve((Payload)leftOperand);		
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve((Payload)rightOperand);
			}
			if (leftOperand instanceof Integer && rightOperand instanceof Integer) {
				return divide((Integer) leftOperand, (Integer) rightOperand);
			} 
		}else if (op.equals("&")) {
			if( leftOperand instanceof Payload ){
				 leftOperand = ((Payload)leftOperand).getData();
			}
			if( rightOperand instanceof Payload){
				rightOperand = ((Payload)rightOperand).getData();
			}
			return bitwiseAnd( (byte[]) leftOperand, (byte[]) rightOperand);
		} else if (op.equals("|")) {
			if( leftOperand instanceof Payload ){
				 leftOperand = ((Payload)leftOperand).getData();
			}
			if( rightOperand instanceof Payload){
				rightOperand = ((Payload)rightOperand).getData();
			}
			return bitwiseOr( (byte[]) leftOperand, (byte[]) rightOperand);
		} else if (op.equals("<<")) {
			if(leftOperand instanceof Payload){
				leftOperand = ((Payload)leftOperand).getData();
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve(((Payload)rightOperand));
			}
			if ( (rightOperand instanceof Integer) && (leftOperand!=null) ){
				return shiftLeft((byte[])leftOperand, (Integer) rightOperand);
			}
		} else if (op.equals(">>")) {
			if(leftOperand instanceof Payload){
				leftOperand = ((Payload)leftOperand).getData();
			}
			if(rightOperand instanceof Payload){
				rightOperand = ResourceRegistry.resolve(((Payload)rightOperand));
			}
			if ( (rightOperand instanceof Integer) && (leftOperand!=null) ){
				return shiftRight( (byte[])leftOperand, (Integer) rightOperand);
			}
		}
		return null;
	}
	

	/////////////////////Evaluator//////////////
	
	
	private static byte[] add(int operand1, int operand2) {
		// Integer overflow wraps, so Integer.MAX_VALUE + 1 encodes Integer.MIN_VALUE.
		return ByteCodec.intToBytes(operand1+operand2);
	}

	private static byte[] concat (String operand1, String operand2, String charset) throws UnsupportedEncodingException {
		return (operand1+operand2).getBytes(charset);
	}
  
	/**
	 * A null on either side yields null. Otherwise the shorter array is left-padded with zeros so
	 * the two operands line up at their last byte: [0x0F,0xFF] & [0xF0] becomes [0x0F,0xFF] &
	 * [0x00,0xF0], which gives [0x00,0xF0].
	 */
	private static byte[] bitwiseAnd(byte[] operand1, byte[] operand2) {
		if (operand1 == null || operand2 == null) {
			return null;
		}

		int operand1Length = operand1.length;
		int operand2Length = operand2.length;
		if (operand1Length > operand2Length) {
			byte[] resizeOperand = new byte[operand1Length];
			System.arraycopy(operand2, 0, resizeOperand, operand1Length-operand2Length, operand2Length);
			operand2 = resizeOperand;
		} else if (operand1Length < operand2Length) {
			byte[] resizeOperand = new byte[operand2Length];
			System.arraycopy(operand1, 0, resizeOperand, operand2Length-operand1Length, operand1Length);
			operand1 = resizeOperand;
		}
		byte[] returnArray = new byte[operand1.length];
		for (int index=0; index<returnArray.length; index++){
			returnArray[index]= (byte)(operand1[index] & operand2[index]);
	    }
		return returnArray;
	}

	/**
	 * Uses the same right-aligned zero padding as bitwiseAnd, so [0x0F,0xFF] | [0xF0] gives
	 * [0x0F,0xFF].
	 */
	private static byte[] bitwiseOr(byte[] operand1, byte[] operand2) {
		if (operand1 == null || operand2 == null) {
			return null;
		}

		int operand1Length = operand1.length;
		int operand2Length = operand2.length;
		if (operand1Length > operand2Length) {
			byte[] resizeOperand = new byte[operand1Length];
			System.arraycopy(operand2, 0, resizeOperand, operand1Length-operand2Length, operand2Length);
			operand2 = resizeOperand;
		} else if (operand1Length < operand2Length) {
			byte[] resizeOperand = new byte[operand2Length];
			System.arraycopy(operand1, 0, resizeOperand, operand2Length-operand1Length, operand1Length);
			operand1 = resizeOperand;
		}
		byte[] returnArray = new byte[operand1.length];
		for (int index=0; index<returnArray.length; index++){
			returnArray[index]= (byte)(operand1[index] | operand2[index]);
	    }
		return returnArray;
	}

	/**
	 * Shifts the whole array right as one big-endian number, in place and keeping its length. The
	 * assert on a count from 1 to 7 only runs when assertions are enabled, and an empty array
	 * throws at index 0.
	 */
	private static byte[] shiftRight(byte[] operand1, int operand2) {
		assert ( (0<operand2) && (operand2<=7) );
		// Each byte's new high bits are the low bits of the byte before it, moved up by 8 minus
		// the count. The mask with 255 stops a negative byte from sign-extending ones into the
		// result.
		int shift2 = 8-operand2;
		byte prevByte = operand1[0];
		operand1[0] = (byte) (((int)operand1[0] & 255) >> operand2);// byte → int 형변환
		for (int index=1; index<operand1.length; index++){
			byte tempByte = operand1[index];
			operand1[index] = (byte) ( ( ((int)prevByte & 255) << shift2 ) 
					| ((int)operand1[index] & 255) >> operand2 );// byte → int 형변환
			// The original value of the previous byte is kept because that array slot has already
			// been overwritten. For example, [0x01,0x00] >> 1 gives [0x00,0x80].
			prevByte = tempByte;
		}
		return operand1;
	}

	/**
	 * Mirrors shiftRight, working from the last byte toward the first and carrying each byte's
	 * high bits into its left neighbour. For example, [0x00,0x80] << 1 gives [0x01,0x00], and bits
	 * shifted out of the first byte are lost.
	 */
	private static byte[] shiftLeft( byte[] operand1, int operand2) {
		assert ( (0<operand2) && (operand2<=7) );
		int shift2 = 8-operand2;
		byte prevByte = operand1[operand1.length-1];
		operand1[operand1.length-1] = (byte)( ( (int) operand1[operand1.length-1] & 255) << operand2);// byte → int 형변환
		
	    for (int index=operand1.length-2; index>=0; index--){
			byte tempByte = operand1[index];
			operand1[index] = (byte) ( ( ((int)prevByte & 255) >> shift2 ) 
					| (((int)operand1[index] & 255) << operand2) );// byte → int 형변환
			prevByte = tempByte;
	    }
		return operand1;
	}

	private static byte[] subtract(int operand1, int operand2) {
		// Wraps on overflow, like add.
		return ByteCodec.intToBytes(operand1 - operand2);
	}

	private static byte[] multiply(int operand1, int operand2) {
		return ByteCodec.intToBytes(operand1 * operand2);
	}

	/**
	 * Integer division truncates toward zero, so -7 / 2 gives -3; a zero divisor throws
	 * ArithmeticException.
	 */
	private static byte[] divide(int operand1, int operand2) {
		return ByteCodec.intToBytes(operand1 / operand2);
	}
	
	/**
	 * Repeats the trailing-zero check so a direct caller gets null for such input too.
	 */
	private static byte[] inflate (byte[] payload) throws DataFormatException, IOException {	
		if(payload[payload.length - 1] == 0) {
			return null;	
		} 

		Inflater decompressor = new Inflater();
		decompressor.setInput(payload);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		// Output is drained in 1024-byte chunks until the stream is finished. Input that never
		// finishes, for example a truncated stream, would otherwise loop forever, so the count
		// caps the loop.
		while (!decompressor.finished()) {
			int count2 = decompressor.inflate(buffer);
			bos.write(buffer, 0, count2);
			count++;
			//unzip가 비정상적으로 실행될 경우 메모리 누수를 방지하기 위해 10000번이 넘어가면 종료.
			if(count > 10000){
				break;
			}
		}
		// Going past 10000 chunks discards the partial output and returns null.
		if (count > 10000){
			return null;
		}
		bos.close();
		
		// Frees the Inflater's native memory once decompression has succeeded.
		decompressor.end();
		
		return bos.toByteArray();
	}
	
	private static Object invokePlugin(HashMap params, String name){
		Class clazz = null;
		Object result = null;
		try {
			// The name must be a fully qualified class with a public no-argument constructor. A
			// class that does not implement Plugin throws ClassCastException, which these catches
			// do not handle.
			clazz = Class.forName(name);
			if (clazz == null) return null;
			Plugin instance = (Plugin) clazz.getConstructor().newInstance();
			result = instance.execute(params);
		} catch (NoSuchMethodException e) {
			// Each reflection failure is reported and logged, and the method then returns null
			// instead of throwing.
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("OperationEntityHandler", e);
		} catch (ClassNotFoundException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("OperationEntityHandler", e);
		} catch (IllegalArgumentException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("OperationEntityHandler", e);
		} catch (InstantiationException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("OperationEntityHandler", e);
		} catch (IllegalAccessException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("OperationEntityHandler", e);
		} catch (InvocationTargetException e) {
			MXPReportHandler.getInstance().reportException(e);
			LogUtil.log("OperationEntityHandler", e);
		}
		return result;
	}	
}
