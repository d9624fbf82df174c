/*
 * Tests the licence dialog against the file named by this machine's sequence under PRODUCT_ROOT.
 * With no file, valAuthorization reports invalid. With a placeholder file present, importing a
 * licence signed by a freshly generated DSA key is refused, the dialog shows the signature failure
 * and the placeholder bytes stay unchanged. The second test deletes the file it wrote.
 */
package com.gx.obe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.security.CertValidator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 导入授权证书：只有厂商私钥签名的证书才有效，别的证书被拒绝且不留下
 */
public class CertificateValidationDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private static File installedCert() {
		return new File(FileConstants.PRODUCT_ROOT + CertValidator.getInstance().getSequence() + ".cer");
	}

	/** 用另一把（测试自己生成的）DSA 密钥签名的证书，内容写的正是本机 */
	private static File foreignCert() throws Exception {
		String mac = CertValidator.getInstance().getMac();
		// The text follows the line format of Cert.getSignnatureData with the same values as the
		// XML below. The empty issuedDate and motherBoardSN lines match the elements left out,
		// which fromXML reads as null and signing writes as empty.
		String data = "issuer=某某公司\nproduct=OBE\nversion=V7.0\ncertType=OFFICIAL\nissuedDate=\n"
				+ "expiresDate=2099-12-31 23:59:59\nmac=" + mac + "\nmotherBoardSN=\n";
		// The key pair is new on each run, so the signature is well formed but does not match the
		// vendor key; the key is the only thing that separates this from a valid licence for this
		// machine.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		generator.initialize(1024);
		KeyPair keyPair = generator.generateKeyPair();
		Signature sig = Signature.getInstance("SHA1withDSA");
		sig.initSign(keyPair.getPrivate());
		sig.update(data.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : sig.sign()) {
			// Masking with 0xFF makes the byte unsigned, so -1 prints as "ff" and each byte always
			// gives two lowercase hex digits.
			hex.append(String.format("%02x", b & 0xFF));
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cert><issuer>某某公司</issuer><product>OBE</product>"
				+ "<version>V7.0</version><certType>OFFICIAL</certType><expiresDate>2099-12-31 23:59:59</expiresDate>"
				+ "<mac>" + mac + "</mac><signature>" + hex + "</signature></cert>";
		File file = Files.createTempFile("foreign", ".cer").toFile();
		// The file holds a single Base64 line, like a real licence file; Base64 output is pure
		// ASCII.
		Files.write(file.toPath(), Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))
				.getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	@Test
	void noLicenceIsNotValid() {
		// Relies on no licence file being present; the other test deletes the file it creates.
		assertFalse(installedCert().exists());
		assertFalse(new CertificateValidationDialog(new Shell(Display.getDefault())).valAuthorization());
	}

	@Test
	void licenceSignedWithAnotherKeyIsRefusedAndOldFileKept() throws Exception {
		byte[] old = "旧的授权证书".getBytes(StandardCharsets.UTF_8);
		Files.write(installedCert().toPath(), old);
		CertificateValidationDialog dialog = new CertificateValidationDialog(new Shell(Display.getDefault()));
		dialog.create();

		assertFalse(dialog.importCert(foreignCert()));

		assertFalse(dialog.valAuthorization());
		assertTrue(UiTexts.labels(dialog.getShell()).contains("签名校验未通过"), UiTexts.labels(dialog.getShell()));
		// Comparing every byte shows that the refused licence did not overwrite the installed
		// file.
		assertArrayEquals(old, Files.readAllBytes(installedCert().toPath()), "被拒绝的证书不能覆盖原来的证书");
		dialog.close();
		Files.delete(installedCert().toPath());
	}
}
