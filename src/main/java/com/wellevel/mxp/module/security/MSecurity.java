/*
 * Wraps a native crypto library to derive keys, hash, and encrypt or decrypt strings, byte arrays
 * and files, and to send a session key to a server. The constructor copies the native library and
 * its data file from the app assets into the app data directory and loads them. It then reads the
 * pointer length that sizes every native context buffer, hashes the device id into hashedDeviceId,
 * and decrypts any stored device key with it. Every native operation runs the same order: allocate
 * a context, cryptoInitialize, optionally cryptoKeySet, the operation, then cryptoFinalize, and a
 * nonzero error code usually ends the method with null. Two keys are kept: deviceKeyData, stored
 * encrypted under hashedDeviceId and used for local data and files, and sessionKey, set by the
 * send methods and used by the session methods.
 */
package com.wellevel.mxp.module.security;

import android.content.Context;
import android.content.res.AssetManager;

import com.wellevel.mxp.module.bytes.ByteHexUtil;
import com.wellevel.mxp.module.comm.http.MHttpManager;
import com.solvador.command.device.DeviceUtil;
import com.solvador.log.LogUtil;
import com.solvador.report.MXPReportHandler;
import com.solvador.util.HttpUtil;
import com.solvador.util.PrefManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wellevel.crypto.MobileCryptoMJNI;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;

/**
 * Inherits bytesToHex and hexToBytes, through which every key, public key and ciphertext passes
 * between its String and byte[] forms.
 */
public class MSecurity extends ByteHexUtil
{
	private static final String LOG_TAG = "MSecurity";

	private static final String INITIALIZE_ERROR_PREFIX = "CRYPTO_Initialize Error encrytByPublicKey: ";

	private static final String KEY_SET_ERROR_PREFIX = "CRYPTO_KeySet Error encrytByPublicKey: ";

	/**
	 * Number of random bytes generateRandom asks the library for before hex-encoding them.
	 */
	private static final int RANDOM_BYTES_LENGTH = 20;

	/**
	 * Fixed output buffer for encryptKey; the whole buffer is hex-encoded whatever length the
	 * library writes into it.
	 */
	private static final int RSA_BUFFER_SIZE = 128; /* Set to max 1024 bits. */

	/**
	 * Digest buffer length used when the hash id value is 291 (HASH_ID_SHA1).
	 */
	private static final int SHA1_DIGEST_LENGTH = 20;

	/**
	 * Digest buffer length used when the hash id value is 292 (HASH_ID_SHA256).
	 */
	private static final int SHA256_DIGEST_LENGTH = 32;

	/**
	 * Static, so every instance shares it and each new constructor overwrites it; every native
	 * context buffer is allocated with this length, so it must be set before any crypto call.
	 */
	private static int pointerLength;

	private static final String ABI_ARMEABI = "armeabi";
	private static final String ABI_ARMEABI_V7A = "armeabi-v7a";
	private static final String ABI_X86 = "x86";
	private static final String ABI_MIPS = "mips";
	private static final String ABI_ARM64_V8A = "arm64-v8a";
	private static final String ABI_X86_64 = "x86_64";
	private static final String ABI_MIPS64 = "mips64";

	/**
	 * Hex device key for local data and files; null until a stored key decrypts or initLocalObject
	 * creates one.
	 */
	private String deviceKeyData = null;

	/**
	 * Set only by the two send methods, before the request is made, so it holds the new key even
	 * when the request later fails.
	 */
	private String sessionKey = null;

	private Context context = null;

	private MobileCryptoMJNI cryptoLib = null;

	/**
	 * Returned to callers of the single-value and file methods and reused, so each call overwrites
	 * the fields a caller may still hold.
	 */
	private MCryptoData localCryptoData = null;

	/**
	 * Reused holder for the array methods, with the same overwrite behaviour as localCryptoData.
	 */
	private MCryptoData multiCryptoData = null;

	private MHttpManager httpManager = null;

	/**
	 * Hex key under which deviceKeyData is encrypted in preferences; null if the hash id is
	 * unsupported or any hash step fails.
	 */
	private String hashedDeviceId;

	private String cipherId = null;
	private String modeId = null;
	private String hashId = null;
	private String rngId = null;
	private String asymId = null;

	private String publicKeyUrl = null;
	private String postUrl = null;

	/**
	 * Kept as a string and parsed where needed; the file methods use it as the chunk size in
	 * bytes.
	 */
	private String keySize = null;

	private PrefManager prefManager = null;

	public MSecurity(Context context, String cipherId, String modeId, String hashId, String rngId, String asymId, String keySize, String publicKeyUrl, String postUrl) {
		this.context = context;

		// Blank or null arguments fall back to defaults, so each id field holds a name the
		// matching get...IdValue method maps to a nonzero id.
		if (cipherId == null || "".equals(cipherId)) {
			cipherId = "CIPHER_ID_ARIA";
		}
		if (asymId == null || "".equals(asymId)) {
			asymId = "ASYM_ID_RSAES_OAEP";
		}
		if(keySize == null || "".equals(keySize)){
			keySize = "1024";
		}
		if (modeId == null || "".equals(modeId)) {
			modeId = "MODE_ID_ECB";
		}
		if (hashId == null || "".equals(hashId)) {
			hashId = "HASH_ID_SHA1";
		}
		if (rngId == null || "".equals(rngId)) {
			rngId = "RNG_ID";
		}

		this.cipherId = cipherId;
		this.asymId = asymId;
		this.keySize = keySize;
		this.modeId = modeId;
		this.hashId = hashId;
		this.rngId = rngId;

		this.publicKeyUrl = publicKeyUrl;
		this.postUrl = postUrl;

		this.cryptoLib = new MobileCryptoMJNI();
		this.localCryptoData = new MCryptoData();
		this.multiCryptoData = new MCryptoData();
		this.httpManager = new MHttpManager();
		this.prefManager = PrefManager.getInstance(context);


		// Call initialization routine.
		final String URL_DATAFILE_LIB = "/data/data/" + context.getPackageName() + "/lgcnssign/";
		// A failed copy is only reported; loading is still tried with whatever files already exist
		// in the directory.
		try {
			File directory = new File(URL_DATAFILE_LIB);
			// isDirectory comes first, so an existing directory counts as success and mkdirs runs
			// only when it is missing.
			boolean created = directory.isDirectory() || directory.mkdirs();
			if (created) {
				copyAssetToDir("libMobileCryptoX.so", URL_DATAFILE_LIB);
				copyAssetToDir("libMobileCryptoX.dat", URL_DATAFILE_LIB);
			} else {
				throw new IOException();
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		}

		final String LOCAL_PATH_SO = URL_DATAFILE_LIB + "libMobileCryptoX.so";
		final String LOCAL_PATH_DAT = URL_DATAFILE_LIB + "libMobileCryptoX.dat";

		// Must run before getCPUFamily and every other library call below.
		cryptoLib.cryptoLoadLibrary(
				LOCAL_PATH_SO.getBytes(),
				LOCAL_PATH_DAT.getBytes());

		// Assigned through this, but the field is static, so every instance's later buffers use
		// this value.
		this.pointerLength = cryptoLib.getCPUFamily();
		logInfo("MSecurity() : POINTER_LEN=" + this.pointerLength);

		String deviceId = "";
		// Colons and dashes are stripped from the unique id; if the result is empty, the Android
		// id is used instead.
		if(DeviceUtil.getUniqueId(context) != null){
			deviceId = DeviceUtil.getUniqueId(context).replaceAll(":", "").replaceAll("-", "");
		}

		if(deviceId == null || "".equals(deviceId)){
			deviceId = DeviceUtil.getAndroidId(context);
		}

		byte[] pContext = new byte[this.pointerLength];
		byte[] pData = deviceId.getBytes();
		byte[] pDigest = null;
		int hashType = getHashIdValue();

		// Digest length follows the configured hash id; any other id leaves pDigest null and skips
		// the hashing block.
		if (hashType == 291) {
			pDigest = new byte[SHA1_DIGEST_LENGTH];

		} else if (hashType == 292) {
			pDigest = new byte[SHA256_DIGEST_LENGTH];
		}

		// An unsupported hash id leaves the hashed device id unset.
		if (pDigest != null) {
			// The context is initialized with 291 in both slots whatever hashType is, while
			// cryptoHash below receives hashType itself.
			int errorCode = cryptoLib.cryptoInitialize(pContext, 291, 291);
			if (errorCode != 0) {
				logInfo("CRYPTO_InitializeHash Error : " + errorCode);
			} else {
				errorCode = cryptoLib.cryptoHash(hashType, pData, pDigest);
				if (errorCode != 0) {
					logInfo("CRYPTO_Hash Error : " + errorCode);
				} else {
					// A finalize error is only logged; the digest is still used.
					errorCode = cryptoLib.cryptoFinalize(pContext);
					if (errorCode != 0) {
						logInfo("CRYPTO_Finalize Hash Error : " + errorCode);
					}

					// The raw digest becomes a String in the platform charset and goes through
					// generateKey, so hashedDeviceId is a hex derived key, not the digest itself.
					deviceId = new String(pDigest);
					deviceId = generateKey(deviceId);
					this.hashedDeviceId = deviceId;
				}
			}
		}

		// Same lookup as loadLocalKey: a missing preference or a failed decryption leaves
		// deviceKeyData null.
		String encData = prefManager.getString(PrefManager.SecurityKey.deviceKey.toString());
		if(encData == null){
			this.deviceKeyData = null;
		}else{
			this.deviceKeyData = decryptString(encData, this.hashedDeviceId);
		}
	}

	private static void logInfo(String text){
		LogUtil.log(LOG_TAG, text);
	}

	private static void logException(Exception ex){
		LogUtil.log(LOG_TAG, ex);
	}

	/**
	 * Re-reads the stored encrypted device key and decrypts it with the current hashedDeviceId, so
	 * it must run after hashedDeviceId is set.
	 */
	private void loadLocalKey(){
		String securityKeyName = PrefManager.SecurityKey.deviceKey.toString();
		String encData = prefManager.getString(securityKeyName);

		if(encData == null){
			this.deviceKeyData = null;
		}else{
			this.deviceKeyData = decryptString(encData, this.hashedDeviceId);
		}
	}

	/**
	 * Recomputes hashedDeviceId like the constructor. Here an unsupported hash id or a failed hash
	 * step ends in generateKey(null), which sets the field to null instead of leaving it
	 * unchanged.
	 */
	private void refreshHashedDeviceId() {
		String deviceId = "";
		if(DeviceUtil.getUniqueId(context) != null){
			deviceId = DeviceUtil.getUniqueId(context).replaceAll(":", "").replaceAll("-", "");
		}

		if(deviceId == null || "".equals(deviceId)){
			deviceId = DeviceUtil.getAndroidId(context);
		}

		String hashedString = null;
		byte[] pContext = new byte[this.pointerLength];
		byte[] pData = deviceId.getBytes();
		byte[] pDigest = null;
		int hashId = getHashIdValue();

		if (hashId == 291) {
			pDigest = new byte[SHA1_DIGEST_LENGTH];

		} else if (hashId == 292) {
			pDigest = new byte[SHA256_DIGEST_LENGTH];
		}else{
			this.hashedDeviceId = generateKey(hashedString);
			return;
		}

		int errorCode = cryptoLib.cryptoInitialize(pContext, 291, 291);
		if (errorCode != 0) {
			logInfo("CRYPTO_InitializeHash Error : " + errorCode);
		} else {
			errorCode = cryptoLib.cryptoHash(hashId, pData, pDigest);
			if (errorCode != 0) {
				logInfo("CRYPTO_Hash Error : " + errorCode);
			} else {
				errorCode = cryptoLib.cryptoFinalize(pContext);
				if (errorCode != 0) {
					logInfo("CRYPTO_Finalize Hash Error : " + errorCode);
				}

				hashedString = new String(pDigest);
			}
		}

		this.hashedDeviceId = generateKey(hashedString);
	}

	private static void loadNativeLibraries() {
	}

	/**
	 * Repeats the constructor's copy and load steps but does not refresh pointerLength.
	 */
	private void initCryptoLibrary() {
		final String URL_DATAFILE_LIB = "/data/data/" + this.context.getPackageName() + "/lgcnssign/";
		try {
			File directory = new File(URL_DATAFILE_LIB);
			boolean created = directory.isDirectory() || directory.mkdirs();
			if (created) {
				copyAssetToDir("libMobileCryptoX.so", URL_DATAFILE_LIB);
				copyAssetToDir("libMobileCryptoX.dat", URL_DATAFILE_LIB);
			} else {
				throw new IOException();
			}
		} catch (IOException ex) {
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		}

		final String LOCAL_PATH_SO = URL_DATAFILE_LIB + "libMobileCryptoX.so";
		final String LOCAL_PATH_DAT = URL_DATAFILE_LIB + "libMobileCryptoX.dat";

		this.cryptoLib.cryptoLoadLibrary(
				LOCAL_PATH_SO.getBytes(),
				LOCAL_PATH_DAT.getBytes());
	}

	/**
	 * Copies an asset to destPath/fileName, overwriting an existing file. Failures during the copy
	 * are caught and reported here, so callers never see them.
	 */
	private void copyAssetToDir(String fileName, String destPath)
			throws IOException {
		AssetManager assetManager = this.context.getAssets();

		BufferedInputStream inputStream = null;
		BufferedOutputStream outputStream = null;

		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8 * 1024]; // 8k buffer
			in = assetManager.open(fileName);
			inputStream = new BufferedInputStream(in);
			out = new FileOutputStream(new File(destPath + "/" + fileName));
			outputStream = new BufferedOutputStream(out);

			int readed = 0;
			while ((readed = inputStream.read(buffer, 0, 1024)) != -1) {
				outputStream.write(buffer, 0, readed);
			}

			// Flushes the buffered bytes before the streams are closed in finally.
			outputStream.flush();
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (out != null) {
					out.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				MXPReportHandler.getInstance().reportException(ex);
				logException(ex);
			}
		}
	}

	/**
	 * GETs the public key with only the String-valued headers; other values are skipped. Returns
	 * null on a non-success code or any exception, including a result with no responseCode.
	 */
	private String fetchPublicKey(Map<String, Object> headers, String serviceUrl) {
		try {
			this.httpManager.setRequestMethod("GET");
			if(headers != null){
				Iterator iTor = headers.entrySet().iterator();
				while(iTor.hasNext()){
					Map.Entry<String, Object> m = (Map.Entry<String, Object>)iTor.next();
					String key = m.getKey();
					Object val = m.getValue();
					if(val instanceof String){
						this.httpManager.setRequestHeader(key, (String)val);
					}
				}
			}

			this.httpManager.setRequestURL(serviceUrl);

			HashMap<String, Object> requestPublicKeyResult = this.httpManager.requestSynchronous();

			// The manager's result map carries the status under "responseCode" and the body under
			// "response".
			int responseCode = Integer.parseInt(requestPublicKeyResult
					.get("responseCode").toString());
			if (HttpUtil.isSuccessHttpCode(responseCode) == false) {
				logInfo("Error : requestPublicKey response code = "
						+ requestPublicKeyResult.get("responseCode").toString());
				return null;
			}

			String publicKey = (String) requestPublicKeyResult.get("response");

			// result가 {"result" : "data"} 형태로 왔을 때
			if (publicKey != null && publicKey.startsWith("{\"result\":\""))
				publicKey = publicKey.replaceAll("\\{\"result\":\"", "")
						.replaceAll("\"\\}", "");
			else
				publicKey = requestPublicKeyResult.get("response").toString();

			// For example, a body {"result":"ABCD"} is reduced to ABCD, and any other body is
			// returned unchanged.
			return publicKey;
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
			return null;
		}
	}

	/**
	 * Derives a hex key from plain with cryptoKeyGeneration, using the hash id for both init
	 * slots. The output has the digest length, 20 or 32 bytes, so the hex string doubles that.
	 * Null input, an unsupported hash id or any native error gives null, and callers pass that
	 * null on.
	 */
	private String generateKey(String plain) {
		if (plain == null) {
			return null;
		}

		byte[] pContext = new byte[this.pointerLength];
		byte[] pData = plain.getBytes();
		byte[] pDigest = null;
		int hashId = getHashIdValue();

		if (hashId == 291) {
			pDigest = new byte[SHA1_DIGEST_LENGTH];

		} else if (hashId == 292) {
			pDigest = new byte[SHA256_DIGEST_LENGTH];
		}else{
			return null;
		}

		int errorCode = cryptoLib.cryptoInitialize(pContext,
				hashId, hashId);
		if (errorCode != 0) {
			logInfo("CRYPTO_Initialize Error generateKey: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoKeyGeneration(pContext, pData, pDigest);
		if (errorCode != 0) {
			logInfo("CRYPTO_KeyGeneration Error generateKey: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoFinalize(pContext);
		if (errorCode != 0) {
			logInfo("CRYPTO_Finalize Error generateKey: " + errorCode);
			return null;
		}

		return bytesToHex(pDigest);
	}

	/**
	 * rndId becomes 293 only when rngId is "RNG_ID", which the constructor default guarantees; any
	 * other name passes 0 to the library. Returns null on any native error.
	 */
	private String generateRandom() {
		byte[] pContext = new byte[this.pointerLength];
		byte[] pRandom = new byte[RANDOM_BYTES_LENGTH];
		int rndId = 0;

		if ("RNG_ID".equals(rngId)) {
			rndId = 293;
		}

		int errorCode = cryptoLib.cryptoInitialize(pContext,
				rndId, rndId);
		if (errorCode != 0) {
			logInfo("CRYPTO_Initialize Error generateRandom: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoGetRandom(pContext, pRandom,
				RANDOM_BYTES_LENGTH);
		if (errorCode != 0) {
			logInfo("CRYPTO_GetRandom Error generateRandom: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoFinalize(pContext);
		if (errorCode != 0) {
			logInfo("CRYPTO_Finalize Error generateRandom: " + errorCode);
			return null;
		}

		String encodedResult = bytesToHex(pRandom);

		return encodedResult;
	}

	/**
	 * Both arguments are hex; the decoded public key is given to KeySet and again to
	 * PublicEncrypt. A finalize error is only logged, and the 128-byte buffer is still returned as
	 * hex.
	 */
	private String encryptKey(String key, String publicKeyString) {
		byte[] pContext = new byte[this.pointerLength];

		byte[] pPublicKey = hexToBytes(publicKeyString);
		byte[] pPlain = hexToBytes(key);
		byte[] pEncryptedKey = new byte[RSA_BUFFER_SIZE];

		int asymId = getAsymIdValue();

		int errorCode = cryptoLib.cryptoInitialize(pContext, asymId, asymId);
		if (errorCode != 0) {
			logInfo("CRYPTO_Initialize Error encryptKey: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoKeySet(pContext, pPublicKey);
		if (errorCode != 0) {
			logInfo("CRYPTO_KeySet Error encryptKey: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoPublicEncrypt(pContext, pPublicKey,
				pPlain, pEncryptedKey);
		if (errorCode != 0) {
			logInfo("CRYPTO_RSA_Public_Encrypt Error encryptKey: " + errorCode);
			return null;
		}

		errorCode = cryptoLib.cryptoFinalize(pContext);
		if (errorCode != 0) {
			logInfo("CRYPTO_cryptoFinalize Error encryptKey: " + errorCode);
		}

		return ByteHexUtil.bytesToHex(pEncryptedKey);
	}

	/**
	 * Encrypts the plain bytes with the hex key and returns the ciphertext as hex.
	 */
	private String encryptString(String plain, String key) {
		byte[] encBytes = toHexSeparated(plain.getBytes(), key);
		return ByteHexUtil.bytesToHex(encBytes);
	}

	/**
	 * Reverses encryptString: hex to bytes, decrypt, then a String in the platform charset; null
	 * when decryption fails.
	 */
	private String decryptString(String encHex, String key){
		byte[] decrypted = decryptBytes(hexToBytes(encHex), key);

		if(decrypted != null){
			return new String(
					decrypted);
		}else{
			return null;
		}
	}

	/**
	 * Encrypts the bytes with the configured cipher and mode under the hex key and returns raw
	 * ciphertext, or null on an init, key or encrypt error.
	 */
	private byte[] toHexSeparated(byte[] plainBytes, String key) {
		byte[] pContext = new byte[this.pointerLength];
		byte[] pKey = hexToBytes(key);

		int cipherId = this.getCipherIdValue();
		int modeId = this.getModeIdValue();

		int errorCode = this.cryptoLib.cryptoInitialize(pContext, cipherId, modeId);
		if (errorCode != 0) {
			logInfo("CRYPTO_Initialize Error encrytByPublicKey: " + errorCode);
			return null;
		}

		errorCode = this.cryptoLib.cryptoKeySet(pContext, pKey);
		if (errorCode != 0) {
			logInfo("CRYPTO_KeySet Error encrytByPublicKey: " + errorCode);
			return null;
		}

		// The library reports the output length for this input, which can exceed the input length,
		// so the buffer is sized by the library.
		byte[] pEncryptedData = new byte[this.cryptoLib.cryptoGetExpectEncSize(pContext, plainBytes.length)];
		errorCode = this.cryptoLib.cryptoEncryptData(pContext, plainBytes,
				pEncryptedData);
		if (errorCode != 0) {
			logInfo("CRYPTO_EncryptData Error encryptByKey: " + errorCode);
			return null;
		}

		// A finalize error is only logged; the ciphertext is still returned.
		errorCode = this.cryptoLib.cryptoFinalize(pContext);
		if (errorCode != 0) {
			logInfo("CRYPTO_RSA_Public_Encrypt Error encrytByPublicKey: " + errorCode);
		}

		return pEncryptedData;
	}

	/**
	 * Decrypts ciphertext bytes with the configured cipher and mode. Unlike encryption, a finalize
	 * error here discards the result and returns null.
	 */
	private byte[] decryptBytes(byte[] plainBytes, String key) {
		byte[] pContext = new byte[this.pointerLength];
		byte[] pKey = hexToBytes(key);

		int cipherId = this.getCipherIdValue();
		int modeId = this.getModeIdValue();

		int errorCode = this.cryptoLib.cryptoInitialize(pContext, cipherId, modeId);
		if (errorCode != 0) {
			logInfo("CRYPTO_Initialize Error encrytByPublicKey: " + errorCode);
			return null;
		}

		errorCode = this.cryptoLib.cryptoKeySet(pContext, pKey);
		if (errorCode != 0) {
			logInfo("CRYPTO_KeySet Error encrytByPublicKey: " + errorCode);
			return null;
		}

		// The output buffer matches the ciphertext length; the true plaintext length is read
		// afterwards.
		byte[] pDecryptedData = new byte[plainBytes.length];
		errorCode = this.cryptoLib.cryptoDecryptData(pContext, plainBytes,
				pDecryptedData);
		if (errorCode != 0) {
			logInfo("CRYPTO_DecryptData Error decryptByKey: " + errorCode);
			return null;
		}

		// GetPlainDataLen takes no context, so it is read right after the decrypt call to trim the
		// buffer. For example, a 32-byte ciphertext with a 20-byte plaintext yields a 20-byte
		// array.
		int realPlainLen = this.cryptoLib.GetPlainDataLen();
		byte[] realPlain = new byte[realPlainLen];
		System.arraycopy(pDecryptedData, 0, realPlain, 0, realPlainLen);

		errorCode = this.cryptoLib.cryptoFinalize(pContext);
		if (errorCode != 0) {
			logInfo("CRYPTO_Finalize Error decryptByKey: " + errorCode);
			return null;
		}

		return realPlain;
	}

	/**
	 * Returns the raw digest as a platform-charset String, not hex, or null on an unsupported hash
	 * id or native error.
	 */
	private String hashString(String plain) {
		byte[] pContext = new byte[this.pointerLength];
		byte[] pData = plain.getBytes();
		byte[] pDigest = null;
		int hashId = this.getHashIdValue();

		if (hashId == 291) {
			pDigest = new byte[SHA1_DIGEST_LENGTH];

		} else if (hashId == 292) {
			pDigest = new byte[SHA256_DIGEST_LENGTH];
		}else{
			return null;
		}

		int errorCode = this.cryptoLib.cryptoInitialize(pContext, 291, 291);
		if (errorCode != 0) {
			logInfo("CRYPTO_InitializeHash Error : " + errorCode);
			return null;
		} else {
			errorCode = this.cryptoLib.cryptoHash(hashId, pData, pDigest);
			if (errorCode != 0) {
				logInfo("CRYPTO_Hash Error : " + errorCode);
				return null;
			} else {
				errorCode = this.cryptoLib.cryptoFinalize(pContext);
				if (errorCode != 0) {
					logInfo("CRYPTO_Finalize Hash Error : " + errorCode);
				}


				return new String(pDigest);
			}
		}
	}

	/**
	 * Maps the configured cipher name to the library id; an unknown name gives 0, which is passed
	 * to the library unchanged.
	 */
	private int getCipherIdValue() {
		if ("CIPHER_ID_AES".equals(this.cipherId)) {
			return 276;
		} else if ("CIPHER_ID_SEED".equals(this.cipherId)) {
			return 277;
		} else if ("CIPHER_ID_ARIA".equals(this.cipherId)) {
			return 278;
		}

		return 0;
	}

	/**
	 * ECB and CBC are the only mapped modes; anything else gives 0.
	 */
	private int getModeIdValue() {
		if ("MODE_ID_ECB".equals(this.modeId)) {
			return 306;
		} else if ("MODE_ID_CBC".equals(this.modeId)) {
			return 307;
		}

		return 0;
	}

	/**
	 * Only these two ids select a digest length in the hashing methods; 0 makes them skip or
	 * return null.
	 */
	private int getHashIdValue() {
		if ("HASH_ID_SHA1".equals(this.hashId)) {
			return 291;
		} else if ("HASH_ID_SHA256".equals(this.hashId)) {
			return 292;
		}

		return 0;
	}

	private int getRngIdValue() {
		if ("RNG_ID".equals(this.rngId)) {
			return 293;
		}

		return 0;
	}

	/**
	 * Only RSAES-OAEP is mapped; any other name passes 0 to encryptKey's init.
	 */
	private int getAsymIdValue() {
		if ("ASYM_ID_RSAES_OAEP".equals(this.asymId)) {
			return 296;
		}

		return 0;
	}

	private String getPublicKeyUrl() {
		return this.publicKeyUrl;
	}

	private String getPostUrl() {
		return this.postUrl;
	}

	/**
	 * Throws NumberFormatException if keySize is not numeric.
	 */
	private int getKeySize() {
		return Integer.parseInt(this.keySize);
	}

	/**
	 * Fetches a public key from publicKeyUrl, derives sessionKey from plain or from fresh random
	 * bytes, encrypts it with that public key, and POSTs the hex ciphertext to postUrl. Returns
	 * true only for a success status code.
	 */
	public final boolean sendSecureRequest(String plain, Map<String, Object> postHeaders){
		String publicKey = fetchPublicKey(postHeaders, this.publicKeyUrl);

		if (publicKey == null) {
			return false;
		}

		// Both branches derive sessionKey through generateKey; the null branch only fills plain
		// first. If generateRandom fails, sessionKey becomes null.
		if(plain == null){
			plain = generateRandom();
			this.sessionKey = generateKey(plain);
		}else{
			this.sessionKey = generateKey(plain);
		}

		String encryptedKey = encryptKey(this.sessionKey, publicKey);
		if (encryptedKey == null) {
			return false;
		}

		// The same headers used for the key fetch are sent again on the POST, String values only.
		this.httpManager.setRequestMethod("POST");
		if(postHeaders != null){
			Iterator iTor = postHeaders.entrySet().iterator();
			while(iTor.hasNext()){
				Map.Entry<String, Object> m = (Map.Entry<String, Object>)iTor.next();
				String key = m.getKey();
				Object val = m.getValue();
				if(val instanceof String){
					this.httpManager.setRequestHeader(key, (String)val);
				}
			}
		}

		// If the body cannot be set, the error is only reported and the request is still sent.
		try {
			StringEntity strEnt = new StringEntity(encryptedKey);
			this.httpManager.setPostData(strEnt);
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		}

		this.httpManager.setRequestURL(this.postUrl);

		HashMap<String, Object> requestSessionResult = this.httpManager
				.requestSynchronous();

		// Nothing here catches a result without responseCode, so that case throws out of the
		// method.
		int responseCode = Integer.parseInt(requestSessionResult.get("responseCode").toString());
		if (!HttpUtil.isSuccessHttpCode(responseCode)) {
			return false;
		}
		return true;
	}

	/**
	 * Same flow as sendSecureRequest, but the URLs come from the arguments and the configured URL
	 * fields are left unchanged.
	 */
	public final boolean sendSecureRequestToUrl(String plain, Map<String, Object> postHeaders, String publicKeyUrl, String postUrl){
		String publicKey = fetchPublicKey(postHeaders, publicKeyUrl);

		if (publicKey == null) {
			return false;
		}

		if(plain == null){
			plain = generateRandom();
			this.sessionKey = generateKey(plain);
		}else{
			this.sessionKey = generateKey(plain);
		}

		String encryptedKey = encryptKey(this.sessionKey, publicKey);
		if (encryptedKey == null) {
			return false;
		}

		this.httpManager.setRequestMethod("POST");
		if(postHeaders != null){
			Iterator iTor = postHeaders.entrySet().iterator();
			while(iTor.hasNext()){
				Map.Entry<String, Object> m = (Map.Entry<String, Object>)iTor.next();
				String key = m.getKey();
				Object val = m.getValue();
				if(val instanceof String){
					this.httpManager.setRequestHeader(key, (String)val);
				}
			}
		}

		try {
			StringEntity strEnt = new StringEntity(encryptedKey);
			this.httpManager.setPostData(strEnt);
		} catch (Exception ex) {
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		}

		this.httpManager.setRequestURL(postUrl);

		HashMap<String, Object> requestSessionResult = this.httpManager
				.requestSynchronous();

		int responseCode = Integer.parseInt(requestSessionResult.get("responseCode").toString());
		if (!HttpUtil.isSuccessHttpCode(responseCode)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a new device key and stores it encrypted under hashedDeviceId. It replaces any
	 * earlier key, so data encrypted with the old key will not decrypt with this one.
	 */
	public boolean initLocalObject(String plain){
		if(plain == null){
			plain = generateRandom();
			this.deviceKeyData = generateKey(plain);
		}else{
			this.deviceKeyData = generateKey(plain);
		}

		if(this.deviceKeyData == null){
			return false;
		}

		// The preference value is what the constructor and loadLocalKey decrypt on the next start.
		String securityKeyName = PrefManager.SecurityKey.deviceKey.toString();
		String encData = encryptString(this.deviceKeyData,  this.hashedDeviceId);
		prefManager.putString(securityKeyName, encData);

		return true;
	}

	/**
	 * Encrypts with deviceKeyData. The returned key is the stored encrypted device key, not the
	 * raw key. On failure only result is cleared, so data and key keep the values of an earlier
	 * call.
	 */
	public MCryptoData encryptLocalData(String plainString) {
		byte[] encBytes = toHexSeparated(plainString.getBytes(), this.deviceKeyData);

		String key = prefManager.getString(PrefManager.SecurityKey.deviceKey
				.toString());

		if (key != null && encBytes != null) {
			this.localCryptoData.data = encBytes;
			this.localCryptoData.key = key;
			this.localCryptoData.result = true;
		} else {
			this.localCryptoData.result = false;
		}

		return this.localCryptoData;
	}

	/**
	 * Each element is encrypted and hex-encoded into the array. result depends only on the stored
	 * key existing, not on each element's encryption. Null or empty input gives an empty array.
	 */
	public final MCryptoData encryptStrings(String[] plain)
	{
		JSONArray encryptedArray = new JSONArray();
		if(plain != null && plain.length > 0){
			for(int i = 0; i < plain.length; i++){
				encryptedArray.put(bytesToHex(toHexSeparated(plain[i].getBytes(), this.deviceKeyData)));
			}
		}

		String key = prefManager.getString(PrefManager.SecurityKey.deviceKey
				.toString());

		if(key != null){
			this.multiCryptoData.datas = encryptedArray;
			this.multiCryptoData.key = key;
			this.multiCryptoData.result = true;
		}else{
			this.multiCryptoData.result = false;
		}

		return this.multiCryptoData;
	}

	/**
	 * Encrypts bytes with deviceKeyData and returns hex.
	 */
	private String encryptBytesToString(byte[] plainBytes) {
		byte[] encBytes = toHexSeparated(plainBytes, this.deviceKeyData);
		return bytesToHex(encBytes);
	}

	/**
	 * Byte-array form of encryptLocalData, with the same reuse of localCryptoData.
	 */
	private MCryptoData encryptLocalBytes(byte[] plainBytes) {
		byte[] encBytes = toHexSeparated(plainBytes, this.deviceKeyData);

		String key = prefManager.getString(PrefManager.SecurityKey.deviceKey
				.toString());

		if (key != null && encBytes != null) {
			this.localCryptoData.data = encBytes;
			this.localCryptoData.key = key;
			this.localCryptoData.result = true;
		} else {
			this.localCryptoData.result = false;
		}

		return this.localCryptoData;
	}

	/**
	 * Decrypts the hex input with deviceKeyData and fills the shared holder, clearing data and key
	 * on failure.
	 */
	public final MCryptoData decryptLocalData(String encHex, String key){
		byte[] decrypted = decryptBytes(hexToBytes(encHex), this.deviceKeyData);

		if(decrypted != null){
			this.localCryptoData.data = decrypted;
			this.localCryptoData.key = null;
			this.localCryptoData.result = true;
		}else{
			this.localCryptoData.result = false;
			this.localCryptoData.data = null;
			this.localCryptoData.key = null;
		}

		return this.localCryptoData;
	}

	/**
	 * Stops at the first element that fails. On failure datas keeps its previous contents and only
	 * result is set false. Null or empty input succeeds with an empty array.
	 */
	public final MCryptoData decryptStrings(String[] encData, String key){
		boolean isValid = true;

		JSONArray decryptedArray = new JSONArray();
		if(encData != null && encData.length > 0){
			for(int i = 0; i < encData.length; i++){
				byte[] decrypted = decryptBytes(hexToBytes(encData[i]), this.deviceKeyData);
				String decryptedData = null;

				if(decrypted != null){
					decryptedData = new String(
							decrypted);
				}

				if(decryptedData != null){
					decryptedArray.put(decryptedData);
				}else{
					isValid = false;
					break;
				}
			}
		}

		if(isValid){
			this.multiCryptoData.datas = decryptedArray;
			this.multiCryptoData.key = null;
			this.multiCryptoData.result = true;
		}else{
			this.multiCryptoData.result = false;
		}

		return this.multiCryptoData;
	}

	/**
	 * Decrypts with deviceKeyData into a platform-charset String, or null on failure.
	 */
	private String decryptBytesToString(byte[] encBytes) {
		byte[] decrypted = decryptBytes(encBytes, this.deviceKeyData);

		if(decrypted != null){
			return new String(
					decrypted);
		}else{
			return null;
		}
	}

	/**
	 * Like decryptLocalData, but takes ciphertext bytes instead of hex.
	 */
	private MCryptoData decryptBytesToData(byte[] encBytes) {
		byte[] decrypted = decryptBytes(encBytes, this.deviceKeyData);

		if (decrypted != null) {
			this.localCryptoData.data = decrypted;
			this.localCryptoData.key = null;
			this.localCryptoData.result = true;
		} else {
			this.localCryptoData.result = false;
			this.localCryptoData.data = null;
			this.localCryptoData.key = null;
		}

		return this.localCryptoData;
	}

	/**
	 * Uses the key set by the last send call, so one of those must have run first.
	 */
	public final String encryptWithSessionKey(String plain)
	{
		return encryptString(plain, this.sessionKey);
	}

	/**
	 * Null or empty input gives null rather than an empty array; failed elements become null
	 * entries.
	 */
	public final String[] encryptAllWithSessionKey(String[] str)
	{
		String[] encrypted = null;
		if(str != null && str.length > 0){
			encrypted = new String[str.length];
			for(int i = 0; i < str.length; i++){
				encrypted[i] = encryptWithSessionKey(str[i]);
			}
		}

		return encrypted;
	}

	public final String decryptWithSessionKey(String encHex){
		return decryptString(encHex, this.sessionKey);
	}

	/**
	 * Mirrors encryptAllWithSessionKey: null for null or empty input, and null entries where an
	 * element fails to decrypt.
	 */
	public final String[] decryptAllWithSessionKey(String[] str){
		String[] decrypted = null;
		if(str != null && str.length > 0){
			decrypted = new String[str.length];
			for(int i = 0; i < str.length; i++){
				decrypted[i] = decryptWithSessionKey(str[i]);
			}
		}

		return decrypted;
	}

	/**
	 * Encrypts the input file in chunks of keySize bytes under deviceKeyData. It returns
	 * localCryptoData with the encrypted device key that decryptFile expects, or null on a native
	 * error or exception.
	 */
	public final MCryptoData encryptFile(String inputPath, String outputPath){
		int keySize = Integer.parseInt(this.keySize);

		File input = new File(inputPath);
		File output = new File(outputPath);

		InputStream is = null;
		OutputStream os = null;

		try {
			if(!output.exists()){
				output.createNewFile();
			}

			is = new FileInputStream(input);
			os = new FileOutputStream(output);

			byte[] inBuf = new byte[keySize];
			byte[] pContext = new byte[this.pointerLength];

			int cipherId = getCipherIdValue();
			int modeId = getModeIdValue();

			boolean isFileSmall = false;
			int readSize = keySize;

			// A file shorter than one chunk is read whole in a single buffer of its exact length.
			if(input.length() < keySize){
				inBuf = new byte[(int)input.length()];
				readSize = (int)input.length();
				isFileSmall = true;
			}

			int readLength = is.read(inBuf, 0, readSize);

			int errorCode = cryptoLib.cryptoInitialize(pContext, cipherId, modeId);
			if (errorCode != 0) {
				logInfo("CRYPTO_Initialize Error encrytByPublicKey: " + errorCode);
				return null;
			}

			errorCode = cryptoLib.cryptoKeySet(pContext, hexToBytes(this.deviceKeyData));
			if (errorCode != 0) {
				logInfo("CRYPTO_KeySet Error encrytByPublicKey: " + errorCode);
				return null;
			}

			byte[] outBuf;

			// Full middle chunks use mode 1 with output the same size as input; the last chunk
			// uses mode 2 with the library's expected size. For a 2048-byte file and keySize 1024:
			// chunk one sees 1024 bytes still available and uses mode 1, chunk two sees 0
			// available and uses mode 2. An empty file skips the loop and leaves the output empty.
			while(readLength > 0){
				outBuf = null;
				if (readSize < keySize || is.available() == 0) {
					outBuf = new byte[cryptoLib.cryptoGetExpectEncSize(pContext, inBuf.length)];
					errorCode = cryptoLib.cryptoEncryptDataforFile(pContext, inBuf, outBuf,
							2);
				} else {
					if(isFileSmall){
						outBuf = new byte[cryptoLib.cryptoGetExpectEncSize(pContext, inBuf.length)];
						errorCode = cryptoLib.cryptoEncryptDataforFile(pContext, inBuf, outBuf,
								2);
						isFileSmall = false;
					}else{
						outBuf = new byte[inBuf.length];
						errorCode = cryptoLib.cryptoEncryptDataforFile(pContext, inBuf, outBuf,
								1);
					}
				}

				if (errorCode != 0) {
					logInfo("CRYPTO_EncryptData Error encryptByKey: " + errorCode);
					return null;
				}

				os.write(outBuf, 0, outBuf.length);

				// The next chunk size is capped by what is still available, so a short remainder
				// sets readSize below keySize and takes the final-chunk branch.
				readSize = Math.min(is.available(), keySize);
				inBuf = new byte[readSize];
				readLength = is.read(inBuf, 0, readSize);
			}

			errorCode = cryptoLib.cryptoFinalize(pContext);
			if (errorCode != 0) {
				logInfo("CRYPTO_RSA_Public_Encrypt Error encrytByPublicKey: " + errorCode);
			}

			// The device key encrypted under hashedDeviceId is what decryptFile takes as its key
			// argument; data is not touched.
			String encKey = encryptString(this.deviceKeyData, this.hashedDeviceId);
			if(encKey != null){
				this.localCryptoData.key = encKey;
				this.localCryptoData.result = true;
			}else{
				this.localCryptoData.result = false;
			}

			// Any exception is reported, the streams are closed in finally, and the method returns
			// null.
			return this.localCryptoData;
		} catch (Exception ex){
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		}  finally {
			try {
				if (is != null) { is.close(); }
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportException(e);
				logException(e);
			}
			try {
				if (os != null) { os.close(); }
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportException(e);
				logException(e);
			}
		}

		return null;
	}

	/**
	 * Decrypts a file written by encryptFile, reading chunks of keySize bytes and choosing the
	 * final-chunk mode by the same tests. key is the encrypted device key that encryptFile
	 * returned.
	 */
	public final MCryptoData decryptFile(String inputPath, String outputPath, String key){
		int keySize = Integer.parseInt(this.keySize);

		File input = new File(inputPath);
		File output = new File(outputPath);

		InputStream is = null;
		OutputStream os = null;

		byte[] pContext = new byte[this.pointerLength];
		int cipherId = this.getCipherIdValue();
		int modeId = this.getModeIdValue();

		try {
			if(!output.exists()){
				output.createNewFile();
			}

			is = new FileInputStream(input);
			os = new FileOutputStream(output);

			// The key argument is decrypted under hashedDeviceId to recover the hex device key
			// used below.
			String aesKey = decryptString(key, this.hashedDeviceId);
			byte[] inBuf = new byte[keySize];
			boolean isFileSmall = false;
			int readSize = keySize;

			if(input.length() < keySize){
				inBuf = new byte[(int)input.length()];
				readSize = (int)input.length();
				isFileSmall = true;
			}

			int readLength = is.read(inBuf, 0, readSize);

			int errorCode = cryptoLib.cryptoInitialize(pContext, cipherId, modeId);
			if (errorCode != 0) {
				logInfo("CRYPTO_Initialize Error encrytByPublicKey: " + errorCode);
				return null;
			}

			errorCode = cryptoLib.cryptoKeySet(pContext, hexToBytes(aesKey));
			if (errorCode != 0) {
				logInfo("CRYPTO_KeySet Error encrytByPublicKey: " + errorCode);
				return null;
			}

			byte[] outBuf;

			while(readLength > 0){
				outBuf = new byte[inBuf.length];

				if (readSize < keySize || is.available() == 0) {
					errorCode = cryptoLib.cryptoDecryptDataforFile(pContext, inBuf, outBuf,
							2);
				} else {
					if(isFileSmall){
						errorCode = cryptoLib.cryptoDecryptDataforFile(pContext, inBuf, outBuf,
								2);
						isFileSmall = false;
					}else{
						errorCode = cryptoLib.cryptoDecryptDataforFile(pContext, inBuf, outBuf,
								1);
					}
				}

				if (errorCode != 0) {
					logInfo("CRYPTO_DecryptData Error decryptByKey: " + errorCode);
					return null;
				}

				// Each chunk's plaintext length comes from the library after the call, so padding
				// removed from the last chunk is not written.
				int realPlainLen = cryptoLib.GetPlainDataLen();
				byte[] pDecryptedData = new byte[realPlainLen];
				System.arraycopy(outBuf, 0, pDecryptedData, 0, realPlainLen);

				os.write(pDecryptedData, 0, pDecryptedData.length);

				readSize = Math.min(is.available(), keySize);
				inBuf = new byte[readSize];
				readLength = is.read(inBuf, 0, readSize);
			}

			errorCode = cryptoLib.cryptoFinalize(pContext);
			if (errorCode != 0) {
				logInfo("CRYPTO_Finalize Error decryptByKey: " + errorCode);
				return null;
			}

			// Only result is set; data and key keep whatever an earlier call left in the shared
			// holder.
			this.localCryptoData.result = true;

			return this.localCryptoData;
		} catch(Exception ex){
			MXPReportHandler.getInstance().reportException(ex);
			logException(ex);
		} finally {
			try {
				if(is != null){ is.close(); }
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportException(e);
				logException(e);
			}
			try {
				if(os != null){ os.close(); }
			} catch (IOException e) {
				MXPReportHandler.getInstance().reportException(e);
				logException(e);
			}
		}

		return null;
	}
}
