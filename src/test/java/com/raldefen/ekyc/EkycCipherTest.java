/*
 * Tests EkycCipher mostly through its main entry point, which takes five arguments: mode, key,
 * input kind, output kind and the value or file path. Each test generates a fresh random AES key
 * as Base64 or passes "default", and checks stdout and stderr as captured by run. In file mode,
 * main writes encrypt_text.txt or decrypt_text.txt in the working directory and prints that path.
 * Errors are expected on stderr, prefixed "ERROR : ", with stdout left empty.
 */
package com.raldefen.ekyc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.crypto.KeyGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EkycCipherTest {
	/**
	 * Non-ASCII text with a digit run, so the tests cover multibyte UTF-8 and can check that the
	 * digits do not appear in the ciphertext.
	 */
	private static final String PLAIN_TEXT = "เลขบัตรประชาชน 1-2345-67890-12-3";

	/**
	 * Hold the output of the latest run call only; each call overwrites both.
	 */
	private String out;
	private String err;

	// Runs main as a user does and keeps what it printed, without the line end.
	private String run(String... args) throws Exception {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep every printed byte and let the non-ASCII text decode unchanged.
		System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
		try {
			EkycCipher.main(args);
		} finally {
			// Restored in finally so an exception from main does not leave later tests printing
			// into a discarded buffer.
			System.setOut(stdout);
			System.setErr(stderr);
		}
		// strip drops the trailing line end, so results compare directly with PLAIN_TEXT or an
		// error message.
		out = outBytes.toString(StandardCharsets.UTF_8).strip();
		err = errBytes.toString(StandardCharsets.UTF_8).strip();
		return out;
	}

	private static String newKey() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// 256 bits gives a 32-byte key, which encodes to 44 Base64 characters.
		generator.init(256);
		return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
	}

	@AfterEach
	void deleteOutputFiles() throws Exception {
		// The output names are fixed in the working directory, so they are deleted after every
		// test.
		Files.deleteIfExists(Paths.get("encrypt_text.txt"));
		Files.deleteIfExists(Paths.get("decrypt_text.txt"));
	}

	@Test
	void encryptThenDecryptTextGivesTheTextBack() throws Exception {
		String key = newKey();
		String encrypt = run("encrypt", key, "text", "text", PLAIN_TEXT);
		assertFalse(encrypt.contains("1-2345"));
		assertEquals(PLAIN_TEXT, run("decrypt", key, "text", "text", encrypt));
		assertEquals("", err);
	}

	@Test
	void fileInputAndFileOutputInBothModes(@TempDir Path dir) throws Exception {
		String key = newKey();
		Path input = dir.resolve("plain.txt");
		Files.writeString(input, PLAIN_TEXT, StandardCharsets.UTF_8);

		Path encryptFile = Paths.get(run("encrypt", key, "file", "file", input.toString()));
		assertEquals(Paths.get("encrypt_text.txt"), encryptFile);
		Path decryptFile = Paths.get(run("decrypt", key, "file", "file", encryptFile.toString()));
		assertEquals(Paths.get("decrypt_text.txt"), decryptFile);
		assertEquals(PLAIN_TEXT, Files.readString(decryptFile, StandardCharsets.UTF_8));
		// The encrypted file holds the same Base64 text that text-mode decrypt accepts.
		assertEquals(PLAIN_TEXT, run("decrypt", key, "text", "text", Files.readString(encryptFile, StandardCharsets.UTF_8)));
	}

	@Test
	void wrongParametersPrintTheirError() throws Exception {
		run("sign", newKey(), "text", "text", PLAIN_TEXT);
		assertEquals("ERROR : first parameter must be 'encrypt' or 'decrypt'", err);
		assertEquals("", out);

		run("encrypt", newKey(), "url", "text", PLAIN_TEXT);
		assertEquals("ERROR : third parameter must be 'text' or 'file'", err);
	}

	@Test
	void wrongKeyOrAlteredCiphertextPrintsAnErrorAndNoPlainText() throws Exception {
		String key = newKey();
		String encrypt = run("encrypt", key, "text", "text", PLAIN_TEXT);
		run("decrypt", newKey(), "text", "text", encrypt);
		assertTrue(err.startsWith("ERROR : "), err);
		assertEquals("", out);

		byte[] altered = Base64.getDecoder().decode(encrypt);
		// Flips the lowest bit of the last byte; decryption must then fail with an error and print
		// no plain text.
		altered[altered.length - 1] ^= 1;
		run("decrypt", key, "text", "text", Base64.getEncoder().encodeToString(altered));
		assertTrue(err.startsWith("ERROR : "), err);
		assertEquals("", out);
	}

	@Test
	void defaultKeyIsTheKeyOfEncryptTextAndDecryptText() throws Exception {
		EkycCipher cipher = new EkycCipher();
		// "default" must pick the same key as an EkycCipher built with no arguments, in both
		// directions.
		assertEquals(PLAIN_TEXT, cipher.decryptText(run("encrypt", "default", "text", "text", PLAIN_TEXT)));
		assertEquals(PLAIN_TEXT, run("decrypt", "default", "text", "text", cipher.encryptText(PLAIN_TEXT)));
	}
}
