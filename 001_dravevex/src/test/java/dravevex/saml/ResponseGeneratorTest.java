/*
 * Checks the SAML response generator two ways: its demo main must print two lines beginning with
 * "passed", and a DSA-signed assertion that verifies once must stop verifying after its NameID
 * text is changed in the DOM.
 */
package dravevex.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import org.junit.Test;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.validation.ValidationException;
import org.w3c.dom.Element;

import util.Util;

public class ResponseGeneratorTest {

	@Test
	public void demoPassesBothSignatureChecks() {
		// System.out is swapped for a buffer so the lines main prints can be counted, and the
		// finally restores it even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			ResponseGenerator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Splitting on a newline followed by "passed" gives one more piece than there are matches,
		// so 2 means exactly two such lines; a "passed" at the very start of the output is not
		// counted.
		assertEquals(2, log.toString().split("\npassed").length - 1);
	}

	@Test
	public void alteredSignedAssertionFailsVerification() throws Exception {
		ResponseGenerator generator = new ResponseGenerator();
		Response response = generator.signResponse(
				generator.createSAMLResponse("alice@example.com", "https://sp.example.com/acs", "https://sp.example.com", "http://localhost:8080/"),
				(DSAPublicKey) Util.getPublicKey("WebContent/keys/dravevex/ssl/dsapubkey.der", "DSA"),
				(DSAPrivateKey) Util.getPrivateKey("WebContent/keys/dravevex/ssl/dsaprivkey.der", "DSA"));
		generator.validateResponse(response);
		Signature signature = response.getAssertions().get(0).getSignature();
		SignatureValidator validator = new SignatureValidator(signature.getSigningCredential());
		validator.validate(signature);

		Element nameID = (Element) response.getDOM().getElementsByTagNameNS("*", "NameID").item(0);
		nameID.setTextContent("mallory@example.com");
		try {
			validator.validate(signature);
			fail("an altered assertion verified");
		} catch (ValidationException expected) {
		}
	}
}
