/*
 * Checks that MelvaTro.send throws the expiry message whatever its arguments, and that main, with
 * standard output captured, prints a start line followed by a failure report instead of a success
 * report.
 */
package melvaTro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MelvaTroTest {
	private static final String EXPIRED = "ERROR:クラスの有効期限(2025-03-14)切れ";

	@Test
	void sendStopsAtExpiryBeforeOtherChecks() {
		Exception good = assertThrows(Exception.class,
				() -> MelvaTro.send(2, "to@mail.example", "Shop", "件名", "本文", 0));
		assertEquals(EXPIRED, good.getMessage());
		// A blank address still yields the expiry message, so expiry must be checked before
		// address validation.
		Exception blankAddr = assertThrows(Exception.class,
				() -> MelvaTro.send(1, " ", "Shop", "件名", "本文", 1));
		assertEquals(EXPIRED, blankAddr.getMessage());
	}

	@Test
	void mainReportsFailedTestSend() {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The UTF-8 buffer keeps the Japanese markers comparable; finally restores the real stream
		// even if main throws.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			MelvaTro.main(new String[0]);
		} finally {
			System.setOut(original);
		}
		String printed = out.toString(StandardCharsets.UTF_8);
		assertTrue(printed.startsWith("mail送信テスト開始"));
		assertTrue(printed.contains("mail送信テスト異常"));
		assertFalse(printed.contains("mail送信テスト正常"));
	}
}
