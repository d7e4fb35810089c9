/*
 * Reads and writes the license format. It starts with 3 filler bytes, a 16-byte AES key and 1
 * filler byte. Then comes an AES/ECB/PKCS5Padding ciphertext whose plaintext is a flag byte (1
 * means perpetual) followed by the expiry in epoch milliseconds as UTF-8 decimal text. readLicense
 * is the decoder used at runtime. writeLicense builds the same layout with a key and filler bytes
 * from a time-seeded Random, and readLicenseFile opens a path for readLicense.
 */
package com.solvador.license;

import com.solvador.report.MXPReportHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class LicenseFileCodec {
	
	private static String transformation = "AES/ECB/PKCS5Padding";
	
	/**
	 * java.util.Random is seeded with the current millisecond, so two keys made in the same
	 * millisecond are identical.
	 */
	private static SecretKeySpec randomKey() {	
		Date now = new Date();
		Random rnd = new Random(now.getTime());

		byte[] rndBytes = new byte[16];
		rnd.nextBytes(rndBytes);
		
		return new SecretKeySpec(rndBytes, "AES");
	}
	
	private static byte[] encrypt(byte[] input, SecretKey key) throws NoSuchAlgorithmException, 
	NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		// Each call creates and initializes a new Cipher, so no cipher state is shared between
		// calls.
		Cipher encrypt = Cipher.getInstance(transformation);
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		
		return encrypt.doFinal(input);
	}
	
	private static byte[] decrypt(byte[] input, SecretKey key) throws NoSuchAlgorithmException, 
	NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher decrypt = Cipher.getInstance(transformation);
		decrypt.init(Cipher.DECRYPT_MODE, key);
		
		return decrypt.doFinal(input);
	}
	
	/**
	 * 3바이트 패딩, 16바이트 AES 키, 1바이트 패딩, 암호화된 본문 순서로 된 라이선스를 읽는다.
	 */
	public static LicenseInfo readLicense(InputStream licenseStream) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		
		LicenseInfo license = null;
		try {	
			// Key bytes sit at offsets 3 to 18 and the ciphertext starts at offset 20.
			licenseStream.skip(3);
			
			byte[] keyBytes = new byte[16];
			licenseStream.read(keyBytes);
			
			licenseStream.skip(1);
			
			ByteArrayOutputStream encryptedTxtBaos = new ByteArrayOutputStream();
			// Copies everything after the header one byte at a time until end of stream, so the
			// ciphertext length is whatever remains.
			int b = licenseStream.read();
			while(b != -1) {
				encryptedTxtBaos.write(b);
				b = licenseStream.read();
			}
			
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			byte[] encryptedTxtBytes = encryptedTxtBaos.toByteArray();
			
			Cipher decrypt = Cipher.getInstance(transformation);
			decrypt.init(Cipher.DECRYPT_MODE, key);
			
			// doFinal throws IllegalBlockSizeException or BadPaddingException when the body is not
			// a whole number of 16-byte blocks or does not decrypt to valid padding.
			byte[] decryptedTxtBytes = decrypt.doFinal(encryptedTxtBytes);
			// Any first byte other than 1 means not perpetual; plaintext 0x00 followed by the text
			// "1000" gives perpetual false and an expiry 1000 ms after the epoch.
			boolean perpetual = decryptedTxtBytes[0] == 1 ? true: false;
			String expiry = new String(decryptedTxtBytes, 1, decryptedTxtBytes.length-1, "utf-8");
			long expiryTime = Long.parseLong(expiry);
			Date expiryDate = new Date(expiryTime);
			
			license = new LicenseInfo(perpetual, expiryDate);
		}finally {
			// The stream is always closed here, including when decoding fails, so callers must not
			// use it afterwards.
			if(licenseStream != null) {
				try { licenseStream.close(); } catch(Exception eIgnore) { }
			}
		}
		
		return license;
	}
	
    private static LicenseInfo readLicenseFile(String licenseFilePath) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		
		File licenseFileObj = new File(licenseFilePath);
		
		InputStream licenseStream = new FileInputStream(licenseFileObj);
		
		return readLicense(licenseStream);
	}
	
	private static void writeLicense(String licenseFilePath, LicenseInfo license) throws UnsupportedEncodingException, IOException
	, InvalidKeyException, NoSuchAlgorithmException
	, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		
		SecretKeySpec encryptKey = randomKey();
		byte perpetual = license.getPerpetual() ? (byte)1 : (byte)0;
		
		// The expiry is stored as decimal text, for example 1000 becomes the four bytes "1000".
		byte[] expiry = Long.toString(license.getExpiry().getTime()).getBytes("utf-8");
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(perpetual);
		baos.write(expiry);
		
		try {
			baos.flush();
			baos.close();
		}catch(Exception e) {
			MXPReportHandler.getInstance().reportException(e);
		}
		
		byte[] licBytes = baos.toByteArray();
		byte[] encryptedLicBytes = encrypt(licBytes, encryptKey);
		byte[] rndBytes = new byte[4];
		Random rnd = new Random(new Date().getTime());
		rnd.nextBytes(rndBytes);
		
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(new File(licenseFilePath));
			
			// rndBytes[0..2] go before the key and rndBytes[3] after it, matching readLicense's
			// skip(3) and skip(1).
			fos.write(rndBytes, 0, 3);
			fos.write(encryptKey.getEncoded());
			fos.write(rndBytes, 3, 1);
			fos.write(encryptedLicBytes);
			
			fos.flush();
		}catch(IOException e) {
			MXPReportHandler.getInstance().reportException(e);
			throw e;
		}finally {
			try {fos.close();} catch(Exception ex) {}
		}
	}
}
