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
	public static void show(MXPBaseActivity activity) {
		LoadingOverlay.activity = activity;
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
	private byte sequence;
	private byte command;
	private short fileCount;
	private short fileIndex;
	private byte action;
	private short appDirLength;
	private String appDir;
	private short subDirLength;
	private String subDir;
	private short fileNameLength;
	private String fileName;
	private long fileSize;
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
		this.sequence = 0;
		this.command = 0;
		this.fileCount = 0;
		this.fileIndex = 0;
		this.action = 0;
		this.appDirLength = 0;
		this.appDir = "";
		this.subDirLength = 0;
		this.subDir = null;
		this.fileNameLength = 0;
		this.fileName = null;
		this.fileSize = 0;
		this.nextOffset = 0;
		keyA = 0;
		keyB = 0;
		keyC = 0;
		keyD = 0;
		keyE = 0;

		// Layout by offset: 0 version, 1 sequence, 2 command, 3-4 fileCount, 5-6 fileIndex, 7 action,
		// 8-9 appDirLength, then the appDir, a 2-byte subDir length and subDir, a 2-byte file name
		// length and file name, and an 8-byte file size. These three reads sit outside the try, so
		// a null or under-3-byte array throws out of the constructor.
		this.protocolVersion = msgData[0];
		this.sequence = msgData[1];
		this.command = msgData[2];
		// The command byte is also kept as keyD; the other keys stay 0.
		setKeyD(this.command);

		// header fields, three length-prefixed strings, then an 8-byte file size
		try {
			byte[] temp = new byte[2];
			int idx = 3;
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.fileCount = ByteConverter.bytesToShort(temp);

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.fileIndex = ByteConverter.bytesToShort(temp);

			this.action = msgData[idx++];

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.appDirLength = ByteConverter.bytesToShort(temp);

			// Lengths are signed shorts, so a string holds at most 32767 bytes. A negative length,
			// or a buffer shorter than the lengths claim, throws and lands in the catch below.
			byte[] temp2 = new byte[this.appDirLength];
			for (int i = 0; i < this.appDirLength; i++) {
				temp2[i] = msgData[idx++];
			}
			this.appDir = ByteConverter.bytesToString(temp2);

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.subDirLength = ByteConverter.bytesToShort(temp);

			temp2 = new byte[this.subDirLength];
			for (int i = 0; i < this.subDirLength; i++) {
				temp2[i] = msgData[idx++];
			}
			this.subDir = ByteConverter.bytesToString(temp2);

			temp = new byte[2];
			temp[0] = msgData[idx++];
			temp[1] = msgData[idx++];
			this.fileNameLength = ByteConverter.bytesToShort(temp);

			temp2 = new byte[this.fileNameLength];
			for (int i = 0; i < this.fileNameLength; i++) {
				temp2[i] = msgData[idx++];
			}
			this.fileName = ByteConverter.bytesToString(temp2);

			temp = new byte[8];
			for (int i = 0; i < 8; i++) {
				temp[i] = msgData[idx++];
			}
			this.fileSize = ByteConverter.bytesToLong(temp);

			// With all three lengths 0, reading ends at offset 22: 8 header bytes, three 2-byte
			// lengths and 8 file size bytes.
			this.nextOffset = idx;
		} catch (Exception e) {
			// On any failure the body fields are cleared and appDir becomes null. Version, sequence,
			// command and keyD keep their values, and nextOffset stays 0.
			this.fileCount = 0;
			this.fileIndex = 0;
			this.action = 0;
			this.appDirLength = 0;
			this.appDir = null;
			this.subDirLength = 0;
			this.subDir = null;
			this.fileNameLength = 0;
			this.fileName = null;
			this.fileSize = 0;
		}
	}

	/**
	 * 데이터를 리셋함.
	 */
	private void reset() {
		this.fileCount = 0;
		this.fileIndex = 0;
		this.action = 0;
		this.appDirLength = 0;
		this.appDir = null;
		this.subDirLength = 0;
		this.subDir = null;
		this.fileNameLength = 0;
		this.fileName = null;
		this.fileSize = 0;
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
	 * @return sequence
	 */
	public byte getSequence() {
		return sequence;
	}

	/**
	 * @param sequence 설정할 sequence
	 */
	public void setSequence(byte sequence) {
		this.sequence = sequence;
	}

	/**
	 * @return command
	 */
	public byte getCommand() {
		return command;
	}

	/**
	 * @param command 설정할 command
	 */
	public void setCommand(byte command) {
		this.command = command;
	}

	/**
	 * 데이터 코드를 반환
	 */
	public short getFileCount() {
		return fileCount;
	}

	/**
	 * 데이터 코드를 설정
	 */
	public void setFileCount(short fileCount) {
		this.fileCount = fileCount;
	}

	/**
	 * @return fileIndex
	 */
	public short getFileIndex() {
		return fileIndex;
	}

	/**
	 * @param fileIndex 설정할 fileIndex
	 */
	public void setFileIndex(short fileIndex) {
		this.fileIndex = fileIndex;
	}

	/**
	 * @return action
	 */
	public byte getAction() {
		return action;
	}

	/**
	 * @param action 설정할 action
	 */
	public void setAction(byte action) {
		this.action = action;
	}

	/**
	 * @return appDirLength
	 */
	public short getAppDirLength() {
		return appDirLength;
	}

	/**
	 * @param appDirLength 설정할 appDirLength
	 */
	public void setAppDirLength(short appDirLength) {
		this.appDirLength = appDirLength;
	}

	/**
	 * @return appDir
	 */
	public String getAppDir() {
		return appDir;
	}

	/**
	 * @param appDir 설정할 appDir
	 */
	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	/**
	 * @return subDirLength
	 */
	public short getSubDirLength() {
		return subDirLength;
	}

	/**
	 * @param subDirLength 설정할 subDirLength
	 */
	public void setSubDirLength(short subDirLength) {
		this.subDirLength = subDirLength;
	}

	/**
	 * @return subDir
	 */
	public String getSubDir() {
		return subDir;
	}

	/**
	 * @param subDir 설정할 subDir
	 */
	public void setSubDir(String subDir) {
		this.subDir = subDir;
	}

	/**
	 * @return fileNameLength
	 */
	public short getFileNameLength() {
		return fileNameLength;
	}

	/**
	 * @param fileNameLength 설정할 fileNameLength
	 */
	public void setFileNameLength(short fileNameLength) {
		this.fileNameLength = fileNameLength;
	}

	/**
	 * @return fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName 설정할 fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return fileSize
	 */
	public long getFileSize() {
		return fileSize;
	}

	/**
	 * @param fileSize 설정할 fileSize
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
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
		// Index of the first byte after the fileSize, or 0 when decoding failed.
		return nextOffset;
	}
}
