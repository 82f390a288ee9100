/*
 * Encrypts and decrypts strings with password-based encryption, carrying the ciphertext as Base64
 * text. Both public methods rebuild the same key from a fixed password, salt and iteration count,
 * and each call first picks a provider through getProvider. The key factory and cipher are then
 * requested by that provider's name. A main method decrypts an embedded Base64 text and prints the
 * result.
 */
package com.valmeto.ilm.jreport.security;

import java.security.Provider;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

public class StringEncryptor {

	/**
	 * Used together with the salt, password and iteration count, so decrypt can only reverse
	 * ciphertext made with the same four values.
	 */
	private static String algorithm = "PBEWithMD5AndDES";
	private static String CHARACTER_SET_UTF8 = "UTF8";
	private static int ENCRYPTING_ITERATION_COUNT = 10;
	private static String pbeKey = "PBE_KEY_PLACEHOLDER";

	private static byte[] getSalt() throws Exception {
		return "CHANGEME".getBytes(CHARACTER_SET_UTF8);
	}

	public static String encrypt(String dataString) throws Exception {

		assert dataString != null;

		Provider jceProvider = getProvider();
		Security.addProvider(jceProvider);

		PBEParameterSpec params = new PBEParameterSpec(getSalt(), ENCRYPTING_ITERATION_COUNT);
		KeySpec keySpec = new PBEKeySpec(pbeKey.toCharArray());
		SecretKey key = SecretKeyFactory.getInstance(algorithm, jceProvider.getName()).generateSecret(keySpec);
		Cipher encryptCipher = Cipher.getInstance(algorithm, jceProvider.getName());
		encryptCipher.init(Cipher.ENCRYPT_MODE, key, params);

		// Uses the platform default charset, as does the String built in decrypt, so a round trip
		// relies on both sides sharing that default.
		byte[] dataStringBytes = dataString.getBytes();
		encryptCipher.doFinal(dataStringBytes);

		byte[] encryptedDataStringBytes = encryptCipher.doFinal(dataStringBytes);
		
		// Each 3 bytes become 4 characters, so 16 bytes of ciphertext give 24 Base64 characters.
		byte[] encodedEncryptedDataString = Base64.encodeBase64(encryptedDataStringBytes);

		return new String(encodedEncryptedDataString);
	}

	public static String decrypt(String encodedEncryptedDataString) throws Exception {

		assert encodedEncryptedDataString != null;
		
		Provider jceProvider = getProvider();
		Security.addProvider(jceProvider);

		PBEParameterSpec params = new PBEParameterSpec(getSalt(), ENCRYPTING_ITERATION_COUNT);
		KeySpec keySpec = new PBEKeySpec(pbeKey.toCharArray());
		SecretKey key = SecretKeyFactory.getInstance(algorithm, jceProvider.getName()).generateSecret(keySpec);
		Cipher decryptCipher = Cipher.getInstance(algorithm, jceProvider.getName());
		decryptCipher.init(Cipher.DECRYPT_MODE, key, params);

		byte[] encryptedDataStringBytes = Base64.decodeBase64(encodedEncryptedDataString.getBytes()); 
				
		byte[] dataStringBytes = decryptCipher.doFinal(encryptedDataStringBytes);
		
		return new String(dataStringBytes);
	}
	
	// Finds the first installed provider offering the PBE algorithm
	private static Provider getProvider() throws Exception{

		Provider[] jceProviders = Security.getProviders();

		if (jceProviders != null && jceProviders.length > 0) {

			for (Provider provider : jceProviders) {

				Set<Provider.Service> services = provider.getServices();

				for (Provider.Service service : services) {
					// Matches any service type by algorithm name, ignoring case, and providers are
					// visited in preference order, so the highest-priority match wins.
					if (algorithm.equalsIgnoreCase(service.getAlgorithm())) {
						return provider;
					}
				}
			}
		}

		// With a null result, the callers fail with an exception before any key is built.
		return null;
	}
	
	public static void main(String[] args) {

		String encodedText = "qQGmZynmFG4QVvijZOBwoZU59lfk5L/K9IT/lo4hzTIqyLguelHRwcSG2Ck3WQvWDj3GLeexpNCW@O9ymKU00BgbvrPYFm3id3XPMlf1rV4VtaPZwiAWKS9aLe6wj2lAM7xFtnHXUPsFV8jl+K/6cxN7W@OfdhS7u7McTKKtzMwRbRdIuwiWTs7ed4rX0cCKQxbmtMn5FKPVrS+VV3LiqhQUedFZLDpOo70+x1@4mDYGICsFB/47WuiLxu4yzOxcRa3Rfm6AFUxTi47WNmjOedCvOOaRjLdTQ1gpSG9zVYCJ6Fd0A9z@bW8+MbPzSAfCH6yIx/frnT+74NgfwzQuuy/hPg==@";
		// '@' marks the line breaks of the Base64 text
		encodedText=encodedText.replaceAll("@", "\n");
		try {
			// Commons Codec decoding skips characters outside the Base64 alphabet, so the restored
			// line breaks never reach the cipher.
			System.out.println(StringEncryptor.decrypt(encodedText));
			
		} catch (Exception e) {
			// Failures are printed, not rethrown.
			e.printStackTrace();
		}
	}


}
