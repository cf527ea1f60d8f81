/*
 * Signs a text with a web seal built from a seal file, in two ways. WebSeal either signs with the
 * password itself, or the caller signs through signResult and passes the signature in. Each result
 * must be Base64 text that verifies for its source and names the right signer. It must return
 * false for another text and throw PKIException when cut in half. A further test checks that two
 * WebSeal objects keep separate signer certificates.
 */
package cfca.seal.maker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.sadk.algorithm.common.PKIException;
import cfca.seal.TestKeys;
import cfca.seal.maker.bean.SignInfo;
import cfca.seal.maker.bean.SignResult;
import cfca.seal.maker.bean.SignSource;
import cfca.seal.maker.bean.SoftSeal;
import org.junit.Test;

import java.util.Arrays;

/**
 * A web seal signed from a seal file verifies for its source only.
 */
public class WebSealTest {
	private static final String RSA_PASSWORD = "rsa-pwd";

	@Test
	public void rsaWebSeal() throws Exception {
		signAndVerify(TestKeys.rsaPfx(RSA_PASSWORD), RSA_PASSWORD, true, "CN=RSA Signer,O=Test,C=CN");
	}

	@Test
	public void sm2WebSeal() throws Exception {
		signAndVerify(TestKeys.sm2File(), TestKeys.SM2_PASSWORD, false, "CN=SM2 Signer,O=Test,C=CN");
	}

	@Test
	public void eachWebSealKeepsItsOwnSigner() throws Exception {
		byte[] source = "contract text".getBytes("UTF-8");
		WebSeal rsa = new WebSeal();
		// Verified on its own WebSeal object, so the later SM2 check cannot change what this
		// object reports.
		assertTrue(rsa.verifyWebSeal(new String(signed(TestKeys.rsaPfx(RSA_PASSWORD), RSA_PASSWORD, source), "US-ASCII"), source));
		WebSeal sm2 = new WebSeal();
		assertTrue(sm2.verifyWebSeal(new String(signed(TestKeys.sm2File(), TestKeys.SM2_PASSWORD, source), "US-ASCII"), source));
		// The RSA object still names the RSA signer after the SM2 object has verified, so the
		// signer certificate is per-instance state.
		assertEquals("CN=RSA Signer,O=Test,C=CN", rsa.getSignerCert().getSubject());
	}

	private static byte[] signed(byte[] keyFile, String pwd, byte[] source) throws Exception {
		SignResult signResult = WebSealUtil.getSignResultFromSeal(TestKeys.seal(keyFile, pwd), pwd, pwd, TestKeys.image(),
				"beijing", "approval");
		return new WebSeal().signWebSeal(signResult, source, pwd);
	}

	private static void signAndVerify(byte[] keyFile, String pwd, boolean isRSA, String subject) throws Exception {
		byte[] seal = TestKeys.seal(keyFile, pwd);
		SignResult signResult = WebSealUtil.getSignResultFromSeal(seal, pwd, pwd, TestKeys.image(), "beijing",
				"approval");
		assertEquals(subject, signResult.getUsbKeySeal().getX509Cert().getSubject());
		WebSeal webSeal = new WebSeal();
		byte[] source = "contract text".getBytes("UTF-8");

		// signed with the seal's key file and password
		assertVerifies(webSeal, webSeal.signWebSeal(signResult, source, pwd), source, subject);

		// signature made by the caller, then put into the result
		SignInfo signInfo = signResult.getSignInfo();
		// Rebuilds what is to be signed from the same seal and SignInfo version, as a caller doing
		// its own signing would.
		SignSource signSource = new SignSource(new SoftSeal(signResult.getUsbKeySeal(), signInfo.getVersion()),
				signInfo, source);
		byte[] signData = webSeal.signResult(signSource, pwd);
		// isRSA tells signWebSeal which key type made signData: true for the RSA key, false for
		// SM2.
		assertVerifies(webSeal, webSeal.signWebSeal(signResult, source, signData, isRSA), source, subject);
	}

	private static void assertVerifies(WebSeal webSeal, byte[] result, byte[] source, String subject)
			throws Exception {
		String base64 = new String(result, "US-ASCII");
		// The result is Base64 alphabet with padding only at the end, with no line breaks.
		assertTrue(base64.matches("[A-Za-z0-9+/]+=*"));
		assertTrue(webSeal.verifyWebSeal(base64, source));
		assertEquals(subject, webSeal.getSignerCert().getSubject());
		// A wrong source gives false rather than an exception.
		assertFalse(webSeal.verifyWebSeal(base64, "another text".getBytes("UTF-8")));
		// a result cut short is refused as such
		byte[] decoded = org.bouncycastle.util.encoders.Base64.decode(base64);
		try {
			// Half the decoded bytes, re-encoded, is still valid Base64 but incomplete data, which
			// must raise PKIException rather than return false.
			webSeal.verifyWebSeal(org.bouncycastle.util.encoders.Base64.toBase64String(Arrays.copyOf(decoded, decoded.length / 2)), source);
			fail("a truncated result verified");
		} catch (PKIException expected) {
		}
	}
}
