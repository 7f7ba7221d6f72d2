/*
 * Undoes a byte-wise XOR. The Base64-decoded input is XORed with a one-byte key and with the bytes
 * of the app's signing-certificate signature, which is read once into the static signature field.
 * The class also reports whether the device runs an evaluation version, asking the remote service
 * when one is bound and a system setting otherwise.
 */
package com.elvator.rmbread.ocr.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.provider.Settings;

import service.remote.api.IRemoteService;

import com.elvator.common.MessageHelper;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.support.Base64;
import com.elvator.support.Fusion;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/*
 * Decrypts strings with the signature of the app's signing certificate.
 */
public class SignatureCrypto {
	/**
	 * Cached certificate signature bytes, shared by every decrypt call; null until readSignature
	 * succeeds.
	 */
	public static byte[] signature = null;

	/**
	 * XORs 0x58 with the four big-endian bytes of value. For example, value 0 gives 0x58, and
	 * value 1 (bytes 0,0,0,1) gives 0x59.
	 */
	public static byte computeChecksum(int value) {
		byte checksum = (byte) 0x58;
		byte[] data = new byte[] { (byte) (value >> 24),
		(byte) (value >> 16), (byte) (value >> 8), (byte) value };

		for (byte b : data) {
			checksum ^= b;
		}

		return checksum;
	}

	public static String decrypt(String data, byte checksum) {
		if (Fusion.isEmpty(data))
			return null;

		if (signature == null){
			readSignature(DMRMBApplication.getInstance());
		}

		byte[] encrypted = Base64.decode(data);
		byte[] decrypted = new byte[encrypted.length];

		// Byte i is XORed with the key and with signature[i]; positions past the signature's end
		// reuse its last byte. For example, a 40-byte input with a 32-byte signature uses
		// signature[31] for bytes 32–39.
		for (int i = 0; i < decrypted.length; i++) {
			decrypted[i] = (byte) (encrypted[i] ^ (checksum)
					^ ((i > signature.length - 1) ? signature[signature.length - 1]
							: signature[i]));
		}

		return new String(decrypted);
	}

	/**
	 * When the package has several signers, the last one's signature is kept. Any exception is
	 * ignored, and the method returns whatever is cached, which may still be null.
	 */
	public static byte[] readSignature(Context context) {
		try {
			Signature[] sigs = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			for (int index = 0; index < sigs.length; index++) {
				Signature signature = sigs[index];
				InputStream input = new ByteArrayInputStream(
						signature.toByteArray());
				X509Certificate cert = (X509Certificate) certFactory
						.generateCertificate(input);
				SignatureCrypto.signature = cert.getSignature();
			}
		} catch (Exception ex) {
		}

		return signature;
	}

	/**
	 * Starts at true and keeps that value if the lookup fails. When the remote service is bound,
	 * its answer is used; otherwise the system setting must equal 1.
	 */
	public static boolean isEvaluationMode(Context context){
		boolean isEvaluationMode = true;
		IRemoteService mService = MessageHelper.getInstance().getService();
		if(mService != null) {
			try {
				isEvaluationMode = MessageHelper.getInstance().getService().isEvaluationVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			try {
				isEvaluationMode = Settings.System.getInt(
						context.getContentResolver(), "com.elvator.setting.EvaluationVersion") == 1;
			} catch (Settings.SettingNotFoundException e1) {
				e1.printStackTrace();
			}
		}

		return isEvaluationMode;
	}
}
