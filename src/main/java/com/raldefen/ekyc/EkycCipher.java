/*
 * Encrypts and decrypts UTF-8 text with AES in GCM mode and carries the result as Base64 text.
 * main reads five arguments and, when the key argument is "default", swaps in the built-in key. It
 * sends text or file input through the private encrypt or decrypt pair, then prints the result or
 * writes it to a fixed file. encryptText and decryptText repeat that pair with the built-in key
 * only. Each ciphertext carries its own IV at the front, so calls share no state.
 */
package com.raldefen.ekyc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EkycCipher {
	/**
	 * Base64 form of the key used when the caller passes "default" and by the instance methods; it
	 * must decode to a valid AES key length, or Cipher.init fails.
	 */
	private static final String key_default = "dpwJtFKP4xfDmGgyW+bdxhglxAoFxOIKhZBdk4EwVGE=";
	private static final int GCM_IV_LENGTH = 12;
	/**
	 * GCMParameterSpec takes the tag length in bits, so this is a 16-byte tag that doFinal appends
	 * to the ciphertext.
	 */
	private static final int GCM_TAG_LENGTH = 128;
	private static final String CIPHER_INSTANCE = "AES/GCM/NoPadding";
	private static final String KEY_ALGORITHM = "AES";
	private static final String TYPE_ENCRYPT = "encrypt";
	private static final String TYPE_DECRYPT = "decrypt";
	private static final String INPUT_OUTPUT_TEXT = "text";
	private static final String INPUT_OUTPUT_FILE = "file";
	/**
	 * Both output names are relative, so the files land in the working directory and are
	 * overwritten on each run.
	 */
	private static final String FILE_PATH_ENCRYPT = "encrypt_text.txt";
	private static final String FILE_PATH_DECRYPT = "decrypt_text.txt";

	
	public static void main(String[] args) throws Exception {
		// These reads sit outside the try, so fewer than five arguments end in an uncaught
		// ArrayIndexOutOfBoundsException instead of an ERROR line.
		String mode =			args[0]; // encrypt or decrypt
		String key = 			args[1]; // Base64 key
		String inputType = 		args[2]; // text, file
		String outputType = 	args[3]; // text, file
		String input = 			args[4]; // text (plain text หรือ encrypt text) หรือ file path

		try {
			
			if(key.equals("default")) {
				key =  key_default;
			}
			
			
			if(mode.equals(TYPE_ENCRYPT)) {	         
				String encrypt = null;
				if(inputType.equals(INPUT_OUTPUT_TEXT)) {
					encrypt = EkycCipher.encrypt(key,  input);
					
				}else if(inputType.equals(INPUT_OUTPUT_FILE)) {
					String text = Files.readString(Paths.get(input), StandardCharsets.UTF_8);
					encrypt = EkycCipher.encrypt(key, text);
					
				}else {
					System.err.println("ERROR : third parameter must be 'text' or 'file'");
				}
			
				// An output type other than text or file produces no output and no message.
				if(outputType.equals(INPUT_OUTPUT_TEXT)) {
					System.out.println(encrypt);
					
				}else if(outputType.equals(INPUT_OUTPUT_FILE)) {
					Files.writeString(new File(FILE_PATH_ENCRYPT).toPath(), encrypt, StandardCharsets.UTF_8);	   
					System.out.println(FILE_PATH_ENCRYPT);
				}
				
			}else if(mode.equals(TYPE_DECRYPT)) {
				String decrypt = null;
				if(inputType.equals(INPUT_OUTPUT_TEXT)) {
					decrypt = EkycCipher.decrypt(key, input);
				}else if(inputType.equals(INPUT_OUTPUT_FILE)) {
					String text = Files.readString(Paths.get(input), StandardCharsets.UTF_8);
					decrypt = EkycCipher.decrypt(key, text);
				}else {
					System.err.println("ERROR : third parameter must be 'text' or 'file'");
				}

				if(outputType.equals(INPUT_OUTPUT_TEXT)) {
					System.out.println(decrypt);
				}else if(outputType.equals(INPUT_OUTPUT_FILE)) {       
					Files.writeString(new File(FILE_PATH_DECRYPT).toPath(), decrypt, StandardCharsets.UTF_8);
					System.out.println(FILE_PATH_DECRYPT);
				}
			}else {
				System.err.println("ERROR : first parameter must be 'encrypt' or 'decrypt'");
			}
			
		}catch(Exception e) {
			// Only the exception message is printed, and the method then returns normally.
			System.err.println("ERROR : " + e.getMessage());
		}   
	}
	
    private static String encrypt(String key, String plainText) throws Exception {           
        byte[] keyBytes = Base64.getDecoder().decode(key);
        
        // A fresh random IV on each call keeps repeated plaintexts from giving the same output
        // under one key; the IV is not secret and travels with the result.
        byte[] iv = new byte[GCM_IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        
        // doFinal returns the ciphertext with the tag appended. For example, "abc" (3 bytes)
        // becomes 19 bytes, the full buffer is 31 bytes and the Base64 string is 44 characters.
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        // Result is the IV followed by the ciphertext
        byte[] byteBuffer = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, byteBuffer, 0, iv.length);
        System.arraycopy(cipherText, 0, byteBuffer, iv.length, cipherText.length);

        return Base64.getEncoder().encodeToString(byteBuffer);
    }
    
	private static String decrypt(String key, String data) throws Exception {           
        byte[] keyBytes = Base64.getDecoder().decode(key);              
        byte[] dataBytes = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
        // The first 12 bytes are the IV written by encrypt; the rest is ciphertext plus tag.
        byte[] iv = Arrays.copyOfRange(dataBytes, 0, GCM_IV_LENGTH);

        Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        // doFinal checks the tag before returning, so a wrong key or altered data throws
        // AEADBadTagException instead of giving garbled text; input shorter than the IV plus the
        // tag cannot pass.
        byte[] plainText = cipher.doFinal(dataBytes, GCM_IV_LENGTH, dataBytes.length - GCM_IV_LENGTH);
        
        return new String(plainText, StandardCharsets.UTF_8);
    }
           
    /**
     * Same steps as encrypt, but always with the built-in key, for callers holding an instance.
     */
    public String encryptText(String plainText) throws Exception {           
        byte[] keyBytes = Base64.getDecoder().decode(key_default);
        
        byte[] iv = new byte[GCM_IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        byte[] byteBuffer = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, byteBuffer, 0, iv.length);
        System.arraycopy(cipherText, 0, byteBuffer, iv.length, cipherText.length);

        return Base64.getEncoder().encodeToString(byteBuffer);
    }
    
	/**
	 * Reverses encryptText and also accepts output from main run with the "default" key.
	 */
	public String decryptText(String data) throws Exception {           
        byte[] keyBytes = Base64.getDecoder().decode(key_default);              
        byte[] dataBytes = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOfRange(dataBytes, 0, GCM_IV_LENGTH);

        Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        byte[] plainText = cipher.doFinal(dataBytes, GCM_IV_LENGTH, dataBytes.length - GCM_IV_LENGTH);
        
        return new String(plainText, StandardCharsets.UTF_8);
    }
	
}
