package com.solvador.r2client.engine;

import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.command.MXPBaseActivity;
import com.solvador.command.nfc.util.ByteConverter;
import com.solvador.configuration.ResourceLookup;

/**
 * One class serves two roles: static members keep a single loading popup for the whole process,
 * and each instance holds one message decoded from a byte array.
 */
public class LoadingOverlay {
	
	private static PopupWindow popup;
	private static TextView loadingText;
	private static MXPBaseActivity activity;
	private static boolean dismissed;
		
	/**
	 * Builds the popup and starts the spinner but does not display it; call showOnUiThread
	 * afterwards. This must run before showOnUiThread or setLoadingText, which read the stored
	 * activity, popup and text view.
	 */
	public static void show(MXPBaseActivity _activity) {
		activity = _activity;
		LinearLayout content = new LinearLayout(activity.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		content.setGravity(Gravity.CENTER);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setLayoutParams(params);

		// From here params means wrap-content and is applied only to the text view; the icon keeps
		// the layout's default params.
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		ImageView icon = new ImageView(activity.getContext());
		icon.setImageDrawable(activity.getResources().getDrawable(ResourceLookup.getDrawableId("refresh.png", activity.getContext())));
		// Turns from 360 to 0 degrees, so counter-clockwise, about the icon's own centre. The
		// linear interpolator gives a steady full turn every 800 ms, repeating without end.
		RotateAnimation rotateAnim= new RotateAnimation(360.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration( 800 );
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());
        icon.setDrawingCacheEnabled( true );
        icon.startAnimation( rotateAnim );
		content.addView(icon);
		
		loadingText = new TextView(activity.getContext());
		loadingText.setGravity(Gravity.CENTER);
		loadingText.setLayoutParams(params);
		loadingText.setText("Loading...");
		content.addView(loadingText);

		popup = new PopupWindow(content, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Requires show to have run first, or activity is null. The extra hop through the app view's
	 * post puts the call behind pending work on that view, so showAtLocation runs once the view is
	 * attached and can anchor a window.
	 */
	public static void showOnUiThread() {
		dismissed = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getAppView().post(new Runnable() {
					public void run() {
						if (!dismissed) {
							popup.showAtLocation(activity.getAppView(), Gravity.CENTER, 0, 0);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Calls off a show that showOnUiThread has not run yet. Otherwise does nothing if show was
	 * never called or the popup is already hidden; any exception from dismiss is swallowed.
	 */
	public static void dismiss() {
		dismissed = true;
		if (popup != null && popup.isShowing()) {
			try {
				popup.dismiss();
			} catch (Exception e) {
			}
		}
	}
	
	public static PopupWindow getPopup() {
		return popup;
	}
	
	/**
	 * Text views may only be changed on the UI thread, hence the hop; show must have created the
	 * text view first.
	 */
	public static void setLoadingText(final String loadingText) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				LoadingOverlay.loadingText.setText(loadingText);
			}
		});
	}

	/**
	 * Decoded message fields, filled only by the byte-array constructor in the order they appear
	 * in the buffer.
	 */
	private byte protocolVersion;
	private byte messageType;
	private byte flags;
	private short dataCode;
	private short dataCount;
	private byte checkDigit;
	private short textLength;
	private String text;
	private short nameLength;
	private String name;
	private short valueLength;
	private String value;
	private long timestamp;
	private int nextOffset;

	private byte keyA;
	private byte keyB;
	private byte keyC;
	private byte keyD;
	private byte keyE;

	/**
	 * 생성자
	 */
	public LoadingOverlay() {
	}

	/**
	 * 생성자
	 */
	public LoadingOverlay(byte[] msgData) {
		this.protocolVersion = 0;
		this.messageType = 0;
		this.flags = 0;
		this.dataCode = 0;
		this.dataCount = 0;
		this.checkDigit = 0;
		this.textLength = 0;
		this.text = "";
		this.nameLength = 0;
		this.name = null;
		this.valueLength = 0;
		this.value = null;
		this.timestamp = 0;
		this.nextOffset = 0;
		keyA = 0;
		keyB = 0;
		keyC = 0;
		keyD = 0;
		keyE = 0;

		// Layout by offset: 0 version, 1 type, 2 flags, 3-4 dataCode, 5-6 dataCount, 7 checkDigit,
		// 8-9 textLength, then the text, a 2-byte name length and name, a 2-byte value length and
		// value, and an 8-byte timestamp. These three reads sit outside the try, so a null or
		// under-3-byte array throws out of the constructor.
		this.protocolVersion = msgData[0];
		this.messageType = msgData[1];
		this.flags = msgData[2];
		// The flags byte is also kept as keyD; the other keys stay 0.
		setKeyD(this.flags);

		// header fields, three length-prefixed strings, then an 8-byte timestamp
		try {
			byte[] temp = new byte[2];
			int idx = 3;
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.dataCode = ByteConverter.bytesToShort(temp);

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.dataCount = ByteConverter.bytesToShort(temp);

			this.checkDigit = msgData[idx++];

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.textLength = ByteConverter.bytesToShort(temp);

			// Lengths are signed shorts, so a string holds at most 32767 bytes. A negative length,
			// or a buffer shorter than the lengths claim, throws and lands in the catch below.
			byte[] temp2 = new byte[this.textLength];
			for (int i = 0; i < this.textLength; i++) {
				temp2[i] = msgData[idx++];
			}
			this.text = ByteConverter.bytesToString(temp2);

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.nameLength = ByteConverter.bytesToShort(temp);

			temp2 = new byte[this.nameLength];
			for (int i = 0; i < this.nameLength; i++) {
				temp2[i] = msgData[idx++];
			}
			this.name = ByteConverter.bytesToString(temp2);

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.valueLength = ByteConverter.bytesToShort(temp);

			temp2 = new byte[this.valueLength];
			for (int i = 0; i < this.valueLength; i++) {
				temp2[i] = msgData[idx++];
			}
			this.value = ByteConverter.bytesToString(temp2);

			temp = new byte[8];
			for (int i = 0; i < 8; i++) {
				temp[i] = msgData[idx++];
			}
			this.timestamp = ByteConverter.bytesToLong(temp);

			// With all three lengths 0, reading ends at offset 22: 8 header bytes, three 2-byte
			// lengths and 8 timestamp bytes.
			this.nextOffset = idx;
		} catch (Exception e) {
			// On any failure the body fields are cleared and text becomes null. Version, type,
			// flags and keyD keep their values, and nextOffset stays 0.
			this.dataCode = 0;
			this.dataCount = 0;
			this.checkDigit = 0;
			this.textLength = 0;
			this.text = null;
			this.nameLength = 0;
			this.name = null;
			this.valueLength = 0;
			this.value = null;
			this.timestamp = 0;
		}
	}

	/**
	 * 데이터를 리셋함.
	 */
	private void reset() {
		this.dataCode = 0;
		this.dataCount = 0;
		this.checkDigit = 0;
		this.textLength = 0;
		this.text = null;
		this.nameLength = 0;
		this.name = null;
		this.valueLength = 0;
		this.value = null;
		this.timestamp = 0;
	}

	/**
	 * @return protocolVersion
	 */
	public byte getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * @param protocolVersion 설정할 protocolVersion
	 */
	public void setProtocolVersion(byte protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * @return messageType
	 */
	public byte getMessageType() {
		return messageType;
	}

	/**
	 * @param messageType 설정할 messageType
	 */
	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return flags
	 */
	public byte getFlags() {
		return flags;
	}

	/**
	 * @param flags 설정할 flags
	 */
	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/**
	 * 데이터 코드를 반환
	 */
	public short getDataCode() {
		return dataCode;
	}

	/**
	 * 데이터 코드를 설정
	 */
	public void setDataCode(short dataCode) {
		this.dataCode = dataCode;
	}

	/**
	 * @return dataCount
	 */
	public short getDataCount() {
		return dataCount;
	}

	/**
	 * @param dataCount 설정할 dataCount
	 */
	public void setDataCount(short dataCount) {
		this.dataCount = dataCount;
	}

	/**
	 * @return checkDigit
	 */
	public byte getCheckDigit() {
		return checkDigit;
	}

	/**
	 * @param checkDigit 설정할 checkDigit
	 */
	public void setCheckDigit(byte checkDigit) {
		this.checkDigit = checkDigit;
	}

	/**
	 * @return textLength
	 */
	public short getTextLength() {
		return textLength;
	}

	/**
	 * @param textLength 설정할 textLength
	 */
	public void setTextLength(short textLength) {
		this.textLength = textLength;
	}

	/**
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text 설정할 text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return nameLength
	 */
	public short getNameLength() {
		return nameLength;
	}

	/**
	 * @param nameLength 설정할 nameLength
	 */
	public void setNameLength(short nameLength) {
		this.nameLength = nameLength;
	}

	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name 설정할 name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return valueLength
	 */
	public short getValueLength() {
		return valueLength;
	}

	/**
	 * @param valueLength 설정할 valueLength
	 */
	public void setValueLength(short valueLength) {
		this.valueLength = valueLength;
	}

	/**
	 * @return value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value 설정할 value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp 설정할 timestamp
	 */
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return keyA
	 */
	public byte getKeyA() {
		return keyA;
	}

	/**
	 * @param keyA 설정할 keyA
	 */
	public void setKeyA(byte keyA) {
		this.keyA = keyA;
	}

	/**
	 * @return keyB
	 */
	public byte getKeyB() {
		return keyB;
	}

	/**
	 * @param keyB 설정할 keyB
	 */
	public void setKeyB(byte keyB) {
		this.keyB = keyB;
	}

	/**
	 * @return keyC
	 */
	public byte getKeyC() {
		return keyC;
	}

	/**
	 * @param keyC 설정할 keyC
	 */
	public void setKeyC(byte keyC) {
		this.keyC = keyC;
	}

	/**
	 * @return keyD
	 */
	public byte getKeyD() {
		return keyD;
	}

	/**
	 * @param keyD 설정할 keyD
	 */
	public void setKeyD(byte keyD) {
		this.keyD = keyD;
	}

	/**
	 * @return keyE
	 */
	public byte getKeyE() {
		return keyE;
	}

	/**
	 * @param keyE 설정할 keyE
	 */
	public void setKeyE(byte keyE) {
		this.keyE = keyE;
	}

	/**
	 * keys를 반환함.
	 */
	public byte[] getKeys() {
		// Builds a new array in order A to E on each call; writing to it does not change the
		// fields.
		return new byte[]{keyA, keyB, keyC, keyD, keyE};
	}

	/**
	 * @return nextOffset
	 */
	public int getNextOffset() {
		// Index of the first byte after the timestamp, or 0 when decoding failed.
		return nextOffset;
	}
}
