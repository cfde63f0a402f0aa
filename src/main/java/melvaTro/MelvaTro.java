/*
 * Checks its arguments, then builds and sends one mail over authenticated SMTP on SSL sockets,
 * with a sender address and display-name prefix chosen by a group number. send checks in a fixed
 * order (expiry date, group range, recipient, mail type), and any failure throws a plain Exception
 * before a session is built. The group number, formatted into FROM_ADDR, gives both the From
 * address and the BCC copy. When sending fails, the rejected addresses are printed and the error
 * is rethrown wrapped. main calls send once with sample values as a manual test.
 */
package melvaTro;

import java.time.LocalDate;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MelvaTro {
	private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
	private static final String SMTP_PORT = "465";
	private static final String AUTH_USER_NAME = "YOUR_SMTP_USER";
	private static final String AUTH_PASSWORD = "YOUR_SMTP_PASSWORD";
	private static final String FROM_ADDR = "shop-sender-%02d@mail.example"; // 送信元メールアドレス
	private static final String SMTP_HOST = "smtp.mail.yahoo.co.jp";
	/**
	 * After this date every send call fails at once; the date itself still passes, since isAfter
	 * is strict.
	 */
	private static final LocalDate VALID_DATE = LocalDate.of(2025, 3, 14); // クラスの有効期限

	/**
	 * 変数定義
	 * fromGr		: 送信元メールグループNo
	 * toAddr		: 送信先メールアドレス
	 * personName	: 送信者名
	 * subject		: メール件名
	 * message		: メール本文
	 * type			: メール形式
	 */
	public static void send(int fromGr, String toAddr, String personName, String subject, String message, int type) throws Exception {
		if (LocalDate.now().isAfter(VALID_DATE)) {
			// クラスの有効期限が切れた時
			String errMsg = String.format("ERROR:クラスの有効期限(%s)切れ", VALID_DATE.toString());
			throw new Exception(errMsg);
		}
		// 送信元グループ番号の整合チェック
		if (!(fromGr >= 1 && fromGr <= 4) && !(fromGr == 99)) {
			// グループ番号の異常値の時
			throw new Exception("ERROR:グループNoが誤っています");
		}
		// 送信先メールアドレスの整合チェック
		if (toAddr == null || toAddr.isBlank() || toAddr.isEmpty()) {
			// 送信先メールアドレスが空白の時
			throw new Exception("ERROR:送信先のメールアドレスが入っていません");
		}
		// メール形式の整合チェック
		if (!(type == 0 || type == 1)) {
			// メール形式が異常値の時
			throw new Exception("ERROR:メール形式が誤っています");
		}
		// 送信者名の"【GroupX】"部分を作成
		String grName = "";
		// Group 99 passes validation but skips this branch, so its display name has no group
		// prefix.
		if (fromGr >= 1 && fromGr <= 4) {
			String[] group = {"A", "B", "C", "D"};
			// Example: fromGr 3 selects index 2, giving 【GroupC】.
			grName = String.format("【Group%s】", group[fromGr-1]);
		}

		// SMTP接続用のプロパティ設定
		Properties props = new Properties();
		props.put("mail.smtp.host", SMTP_HOST);
		props.put("mail.smtp.port", SMTP_PORT);
		props.put("mail.host", SMTP_HOST);
		// %02d pads the group to two digits, so 4 becomes 04 and 99 stays 99; the same formatted
		// address is reused for BCC and From below.
		props.put("mail.from", String.format(FROM_ADDR, fromGr));
		props.put("mail.smtp.auth", "true"); //SMTP認証をする
		props.put("mail.transport.protocol", "smtp"); //トランスポートプロトコル指定
		props.put("mail.smtp.ssl.trust", SMTP_HOST); //証明書関連設定
		props.put("mail.smtp.starttls.enable", "true"); //STARTTLSを有効にする
		props.put("mail.smtp.connectiontimeout", "60000"); //接続タイムアウト
		props.put("mail.smtp.timeout", "60000"); //読み取りタイムアウト
		props.put("mail.smtp.socketFactory.port", SMTP_PORT);
		props.put("mail.smtp.socketFactory.class", SSL_FACTORY);
		// With fallback false, a failed SSL socket connection is not retried as a plain socket.
		props.put("mail.smtp.socketFactory.fallback", String.valueOf(false)); //フォールバックを行わない

		// 認証設定作成
		Authenticator auth = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Every group logs in with the same credentials; only the From and BCC addresses
                // vary by group.
                return new PasswordAuthentication(AUTH_USER_NAME, AUTH_PASSWORD);
            }
        };
        // クライアントへ送信するメッセージオブジェクトを作成
        Session session = Session.getDefaultInstance(props, auth);
        MimeMessage mimeMsg = new MimeMessage(session);
        // メールの各項目の入力
        mimeMsg.setRecipients(Message.RecipientType.TO, toAddr);
        // BCCにグループ内で共通のメールアドレスを設定
        mimeMsg.setRecipients(Message.RecipientType.BCC, String.format(FROM_ADDR, fromGr));
        // The display name is the group prefix followed by personName, so an empty prefix for
        // group 99 leaves just personName.
        mimeMsg.setFrom(new InternetAddress(String.format(FROM_ADDR, fromGr), grName+personName));
        mimeMsg.setSubject(subject, "ISO-2022-JP"); // 件名の文字コードはISO-2022-JPに統一
        mimeMsg.setSentDate(new Date());
        // 本文を設定
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        // type 1 sends the body as HTML and type 0 as plain text; the earlier check leaves no
        // other value.
        messageBodyPart.setText(message, "ISO-2022-JP", (type == 1 ? "html" : "plain")); // 本文の文字コードはISO-2022-JPに統一
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        mimeMsg.setHeader("Content-Transfer-Encoding", "base64"); // 変換エンコーディングの設定
        mimeMsg.setContent(multipart);
        // メールの送信
    	try {
    		Transport.send(mimeMsg);
        } catch (SendFailedException e) {
        	// 送信エラー時は返却アドレスをチェックし、内容をコンソールに出力
        	Address[] invalid = Objects.requireNonNullElse(e.getInvalidAddresses(), new Address[0]);
        	// requireNonNullElse turns a null array into an empty one, so the loops below need no
        	// null checks.
        	Address[] unsent = Objects.requireNonNullElse(e.getValidUnsentAddresses(), new Address[0]);
        	
        	for (Address address : invalid) {
        		System.out.println("InvalidAddress：" + address.toString());
        	}
        	
        	for (Address address : unsent) {
        		System.out.println("ValidUnsentAddress：" + address.toString());
        	}
        	// The rejected addresses are printed to stdout, and the rethrown exception carries the
        	// send error as its message and cause.
        	throw new Exception(e.getMessage(), e);
        }
	}
	
	// テスト用
	public static void main(String[] args) {
		System.out.println("mail送信テスト開始");
		try {
			String toAddr = "test-recipient@mail.example";
			String personName = "プログラマ養成科Shop";
			String subject = "メール送信テスト";
			String message = "<html><body>メール送信テスト本文1<br>メール送信テスト本文2</body></html>";
			int fromGr = 4;
			// Type 1 matches the HTML body, and group 4 sends as 【GroupD】 from the 04 address.
			MelvaTro.send(fromGr, toAddr, personName, subject, message, 1);
			System.out.println("mail送信テスト正常");
		} catch (Exception e) {
			// The failure is printed rather than thrown, so main ends normally whether or not
			// sending succeeded.
			e.printStackTrace();
			System.out.println("mail送信テスト異常");
		}
	}
}
