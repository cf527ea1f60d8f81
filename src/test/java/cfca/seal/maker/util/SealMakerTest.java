/*
 * Checks that a seal file from SealMaker reads back through SealExtracter, whether given as bytes,
 * a file path or a stream. This is done for an RSA PKCS#12 key and for the Base64 SM2 key file.
 * Each reader must return the names, image, key type, key data and certificate, and the validity
 * seconds stored in the seal. Its private key must also sign data that the certificate's public
 * key verifies. A wrong password must fail with PKIException.
 */
package cfca.seal.maker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cfca.sadk.algorithm.common.PKIException;
import cfca.seal.TestKeys;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;

/**
 * A seal file made by SealMaker reads back through SealExtracter.
 */
public class SealMakerTest {
	private static final String RSA_PASSWORD = "rsa-pwd";

	/**
	 * JUnit makes a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void rsaSealReadsBack() throws Exception {
		byte[] pfx = TestKeys.rsaPfx(RSA_PASSWORD);
		assertSealReadsBack(pfx, pfx, RSA_PASSWORD, 1, "SHA256withRSA", "CN=RSA Signer,O=Test,C=CN");
	}

	@Test
	public void sm2SealReadsBack() throws Exception {
		byte[] sm2File = TestKeys.sm2File();
		// The SM2 key file is Base64 text, but getPfxData returns decoded bytes, hence
		// Base64.decode for the expected data; key type is 2 here and 1 for RSA.
		assertSealReadsBack(sm2File, Base64.decode(sm2File), TestKeys.SM2_PASSWORD, 2, "SM3withSM2",
				"CN=SM2 Signer,O=Test,C=CN");
	}

	@Test(expected = PKIException.class)
	public void rsaWrongPassword() throws Exception {
		// The seal is made with the right password, so only the read with "wrong" can fail.
		new SealExtracter(TestKeys.seal(TestKeys.rsaPfx(RSA_PASSWORD), RSA_PASSWORD), "wrong");
	}

	@Test(expected = PKIException.class)
	public void sm2WrongPassword() throws Exception {
		new SealExtracter(TestKeys.seal(TestKeys.sm2File(), TestKeys.SM2_PASSWORD), "wrong");
	}

	private void assertSealReadsBack(byte[] keyFile, byte[] keyStoreData, String pwd, int keyType,
			String signatureAlgorithm, String subject) throws Exception {
		SealMaker maker = new SealMaker(keyFile, pwd, TestKeys.image(), "signer", "unit", "seal");
		byte[] seal = maker.createSeal();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		maker.createSeal(out);
		// Both createSeal forms must yield the very same bytes.
		assertArrayEquals(seal, out.toByteArray());

		File file = folder.newFile("test.seal");
		Files.write(file.toPath(), seal);
		// One reader per input form, all checked the same way below.
		SealExtracter[] extracters = {
				new SealExtracter(seal, pwd),
				new SealExtracter(file.getPath(), pwd),
				new SealExtracter(new ByteArrayInputStream(seal), pwd) };

		for (SealExtracter extracter : extracters) {
			assertEquals("signer", extracter.getSignerName());
			assertEquals("unit", extracter.getUnitName());
			assertEquals("seal", extracter.getSealName());
			assertArrayEquals(TestKeys.image(), extracter.getImageData());
			assertEquals(keyType, extracter.getKeyType());
			assertArrayEquals(keyStoreData, extracter.getPfxData());
			assertEquals(subject, extracter.getX509Cert().getSubject());
			// the certificate's validity, in seconds, ends the seal's data before the hash
			int validity = seal.length - extracter.getHash().length - 16;
			// Dividing by 1000 drops milliseconds, matching the whole seconds stored in the seal.
			assertEquals(extracter.getX509Cert().getNotBefore().getTime() / 1000,
					EndianUtil.bytesToLong(Arrays.copyOfRange(seal, validity, validity + 8)));
			assertEquals(extracter.getX509Cert().getNotAfter().getTime() / 1000,
					EndianUtil.bytesToLong(Arrays.copyOfRange(seal, validity + 8, validity + 16)));

			// the key signs and the certificate's key verifies
			byte[] probe = "probe".getBytes("UTF-8");
			// Passing a provider instance lets SM3withSM2 work without registering BouncyCastle
			// globally.
			Signature signer = Signature.getInstance(signatureAlgorithm, new BouncyCastleProvider());
			signer.initSign(extracter.getPrivateKey());
			signer.update(probe);
			Signature verifier = Signature.getInstance(signatureAlgorithm, new BouncyCastleProvider());
			verifier.initVerify(extracter.getX509Cert().getPublicKey());
			verifier.update(probe);
			// Proves the extracted private key pairs with the certificate's public key.
			assertTrue(verifier.verify(signer.sign()));
		}
	}
}
