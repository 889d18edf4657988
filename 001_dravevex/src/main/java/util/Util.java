package util;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

public class Util {

	/**
	 * Returns a fresh unique value usable as a SAML ID; an xs:ID must not start with a digit.
	 */
	public static String createID() {
		return "_" + UUID.randomUUID();
	}

	/**
	 * Reads a DER X.509 (SubjectPublicKeyInfo) public key file for the given algorithm.
	 */
	public static PublicKey getPublicKey(String path, String algorithm) throws SamlException {
		try {
			return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Paths.get(path))));
		} catch (Exception e) {
			throw new SamlException("Unable to read public key file " + path, e);
		}
	}

	/**
	 * Reads a DER PKCS#8 private key file for the given algorithm.
	 */
	public static PrivateKey getPrivateKey(String path, String algorithm) throws SamlException {
		try {
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(path))));
		} catch (Exception e) {
			throw new SamlException("Unable to read private key file " + path, e);
		}
	}
}
