/*
 * Decrypts a PKCS#8 EncryptedPrivateKeyInfo with a password and returns an RSA private key. It
 * accepts only PBES2 whose encryption scheme is SEED-CBC. The key is derived with PBKDF2 HMAC-SHA1
 * from the stored salt and iteration count. Decryption uses the IV carried in the scheme
 * parameters, and the plaintext is parsed as a PKCS#8 RSA key. Any other algorithm throws before a
 * key is derived.
 */
package com.garrara.org.spongycastle.util;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.EncryptionScheme;
import org.spongycastle.asn1.pkcs.PBES2Parameters;
import org.spongycastle.asn1.pkcs.PBKDF2Params;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * NPKI 개인키 파일(signPri.key 형식)을 비밀번호로 복호화한다.
 * PKCS#8 EncryptedPrivateKeyInfo, PBES2 (PBKDF2 HMAC-SHA1 + SEED-CBC)
 */
public class RXPrivateKey {

	private static final ASN1ObjectIdentifier SEED_CBC = new ASN1ObjectIdentifier("1.2.410.200004.1.4");

	public static PrivateKey getPrivateKey(byte[] encryptedKey, String password) throws Exception {
		EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(encryptedKey);
		ASN1ObjectIdentifier algorithm = info.getEncryptionAlgorithm().getAlgorithm();
		if (!PKCSObjectIdentifiers.id_PBES2.equals(algorithm))
			throw new Exception("지원하지 않는 개인키 암호 알고리즘 [" + algorithm + "]");

		PBES2Parameters pbes2 = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
		PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
		EncryptionScheme scheme = pbes2.getEncryptionScheme();
		if (!SEED_CBC.equals(scheme.getAlgorithm()))
			throw new Exception("지원하지 않는 개인키 암호 알고리즘 [" + scheme.getAlgorithm() + "]");

		// The PBKDF2 key length is in bytes and defaults to 16 when absent, while PBEKeySpec wants
		// bits, so 16 becomes 128.
		int keyLength = kdf.getKeyLength() != null ? kdf.getKeyLength().intValue() : 16;
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), kdf.getSalt(), kdf.getIterationCount().intValue(), keyLength * 8);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		byte[] iv = ASN1OctetString.getInstance(scheme.getParameters()).getOctets();

		// The provider named SC must already be registered with the JCE, otherwise getInstance
		// throws NoSuchProviderException.
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "SC");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
		// A wrong password usually fails here as a padding error, or later when the bytes are
		// parsed as a key spec.
		byte[] pkcs8 = cipher.doFinal(info.getEncryptedData());

		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}
}
