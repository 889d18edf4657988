/*
 * Builds a SAML 2.0 Response that carries one bearer assertion, signs that assertion with DSA keys
 * and a certificate read from disk, then checks the result against a schema and verifies the
 * signature. createSAMLResponse assembles the object tree through OpenSAML builders. signResponse
 * attaches a Signature to the first assertion, marshals the whole response to DOM and computes the
 * signature over it. validateResponse and verifySignature then work on that signed result. Order
 * matters, as main shows: validateResponse reads response.getDOM(), which exists only after
 * marshalling, and verifySignature reads the signature of assertion 0, so both must run after
 * signResponse.
 */
package dravevex.saml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.xml.SAMLSchemaBuilder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.core.impl.ResponseMarshaller;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.signature.impl.KeyInfoBuilder;
import org.opensaml.xml.util.XMLHelper;
import org.opensaml.xml.validation.ValidationException;
import org.xml.sax.SAXException;

import util.Util;

/**
 * Has no fields; each method takes its inputs from its arguments, the global OpenSAML
 * configuration set up by DefaultBootstrap, or fixed file paths relative to the working directory.
 */
public class ResponseGenerator {


	/**
	 * Builds the tree from the leaves up (status, issuer, subject, authentication statement,
	 * conditions, attributes), then joins them under the Assertion and finally the Response. The
	 * result is neither signed nor marshalled, so getDOM() on it gives nothing until a marshaller
	 * has run.
	 */
	public Response createSAMLResponse(String nameID, String recipient, String audience, String assertionConsumerUrl) throws ConfigurationException {

		// Two IDs are drawn separately: this one for the Response, the one below for the
		// Assertion.
		String samlResponseIdentifier = Util.createID();
		DateTime issueInstant = new DateTime();
		// Each new DateTime() reads the clock again, so these can differ by a few milliseconds. If
		// called at time T: authnInstant is T−5 min, notBefore is T, and notOnOrAfter is T+10 min.
		// The last one is used both for the subject confirmation and for the Conditions.
		DateTime authnInstant = new DateTime().minusMinutes(5);
		DateTime notBefore = new DateTime();
		DateTime notOnOrAfter = new DateTime().plusMinutes(10);

		String samlAssertionIdentifier = Util.createID();

		// Registers the OpenSAML builders, marshallers and other settings; without it, the builder
		// lookups below find nothing. It runs on every call.
		DefaultBootstrap.bootstrap();

		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

		SAMLObjectBuilder<StatusCode> statusCodeBuilder = (SAMLObjectBuilder<StatusCode>) builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode statusCode = statusCodeBuilder.buildObject();
		// The status is fixed at Success; this method never builds a failure response.
		statusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");

		SAMLObjectBuilder<Status> statusBuilder = (SAMLObjectBuilder<Status>) builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status status = statusBuilder.buildObject();
		status.setStatusCode(statusCode);



		SAMLObjectBuilder<Issuer> issuerBuilder = (SAMLObjectBuilder<Issuer>) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer issuer = issuerBuilder.buildObject();
		issuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		// The assertion's issuer takes its value from the assertionConsumerUrl argument, as does
		// the Response issuer built further down.
		issuer.setValue(assertionConsumerUrl);

		SAMLObjectBuilder<NameID> nameIDBuilder = (SAMLObjectBuilder<NameID>) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID theNameID = nameIDBuilder.buildObject();

		theNameID.setFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		theNameID.setValue(nameID);

		SAMLObjectBuilder<SubjectConfirmationData> subjectConfDataBuilder =  (SAMLObjectBuilder<SubjectConfirmationData>) builderFactory.getBuilder(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
		SubjectConfirmationData subjectConfirmationData = subjectConfDataBuilder.buildObject();
		// Binds the bearer confirmation to the given recipient and to the same expiry as the
		// Conditions.
		subjectConfirmationData.setRecipient(recipient);
		subjectConfirmationData.setNotOnOrAfter(notOnOrAfter); 


		SAMLObjectBuilder<SubjectConfirmation> subjectConfBuilder = (SAMLObjectBuilder<SubjectConfirmation>) builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
		SubjectConfirmation subjectConfirmation = subjectConfBuilder.buildObject();

		subjectConfirmation.setSubjectConfirmationData(subjectConfirmationData);
		subjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

		SAMLObjectBuilder<Subject> subjectBuilder = (SAMLObjectBuilder<Subject>) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		Subject subject = subjectBuilder.buildObject();
		subject.setNameID(theNameID);

		// The subject gets exactly one confirmation, which uses the bearer method set above.
		subject.getSubjectConfirmations().add(subjectConfirmation);

		SAMLObjectBuilder<AuthnContextClassRef> authnContextClassRefBuilder  = (SAMLObjectBuilder<AuthnContextClassRef>) builderFactory.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
		AuthnContextClassRef authnContextClassRef = authnContextClassRefBuilder.buildObject();
		authnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified");


		SAMLObjectBuilder<AuthnContext> authnContextBuilder = (SAMLObjectBuilder<AuthnContext>) builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
		AuthnContext authnContext = authnContextBuilder.buildObject();
		authnContext.setAuthnContextClassRef(authnContextClassRef);

		SAMLObjectBuilder<AuthnStatement> authnStatementBuilder = (SAMLObjectBuilder<AuthnStatement>) builderFactory.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
		AuthnStatement authnStatement = authnStatementBuilder.buildObject();
		authnStatement.setAuthnInstant(authnInstant);
		authnStatement.setAuthnContext(authnContext);

		SAMLObjectBuilder<Audience> audienceBuilder = (SAMLObjectBuilder<Audience>) builderFactory.getBuilder(Audience.DEFAULT_ELEMENT_NAME);
		Audience theAudience = audienceBuilder.buildObject();
		theAudience.setAudienceURI(audience);


		SAMLObjectBuilder<AudienceRestriction> audienceRestrictionBuilder = (SAMLObjectBuilder<AudienceRestriction>) builderFactory.getBuilder(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		AudienceRestriction audienceRestriction = audienceRestrictionBuilder.buildObject();
		audienceRestriction.getAudiences().add(theAudience);

		SAMLObjectBuilder<Conditions> conditionsBuilder = (SAMLObjectBuilder<Conditions>) builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
		Conditions conditions = conditionsBuilder.buildObject();
		// One audience restriction holding the single audience argument; the assertion is valid
		// from notBefore up to, but not including, notOnOrAfter.
		conditions.getAudienceRestrictions().add(audienceRestriction);
		conditions.setNotBefore(notBefore);
		conditions.setNotOnOrAfter(notOnOrAfter);

		XSStringBuilder stringBuilder;

		SAMLObjectBuilder<Attribute> attrBuilder = (SAMLObjectBuilder<Attribute>) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute ssoStartPageAttr = attrBuilder.buildObject();
		ssoStartPageAttr.setName("ssoStartPage");
		// The string builder is looked up by XSString.TYPE_NAME, so each value is an
		// AttributeValue element typed as xs:string.
		stringBuilder = (XSStringBuilder) Configuration.getBuilderFactory().getBuilder(XSString.TYPE_NAME);
		XSString ssoStartPageObject = stringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);	
		ssoStartPageObject.setValue("http://www.salesforce.com/security/saml/saml20-gen.jsp");
		ssoStartPageAttr.getAttributeValues().add(ssoStartPageObject);


		// The same attribute and string builders are reused; each buildObject call returns a new,
		// separate object.
		Attribute logoutUrlAttr = attrBuilder.buildObject();
		logoutUrlAttr.setName("logouturl");

		XSString logoutUrlObject = stringBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);	
		logoutUrlObject.setValue("http://localhost:8080/SAMLSalesForce/logout.html");	
		logoutUrlAttr.getAttributeValues().add(logoutUrlObject);     

		SAMLObjectBuilder<AttributeStatement> attributeStatementBuilder = (SAMLObjectBuilder<AttributeStatement>) builderFactory.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
		AttributeStatement attributeStatement = attributeStatementBuilder.buildObject();
		// The statement holds two attributes, in this order: the start page, then the logout URL.
		// Both values are fixed strings.
		attributeStatement.getAttributes().add(ssoStartPageAttr);
		attributeStatement.getAttributes().add(logoutUrlAttr);

		SAMLObjectBuilder<Assertion> assertionBuilder = (SAMLObjectBuilder<Assertion>) builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
		Assertion theAssertion = assertionBuilder.buildObject();

		theAssertion.setID(samlAssertionIdentifier);
		theAssertion.setIssuer(issuer);
		theAssertion.setSubject(subject);
		theAssertion.getAuthnStatements().add(authnStatement);
		theAssertion.setConditions(conditions);
		// The assertion gets one subject, one authentication statement, one set of conditions and
		// one attribute statement.
		theAssertion.getAttributeStatements().add(attributeStatement);

		theAssertion.setIssueInstant(issueInstant);


		// A second Issuer is built instead of reusing the assertion's one, because OpenSAML
		// rejects giving a child object that already has a parent to a second parent.
		SAMLObjectBuilder<Issuer> responseIssuerBuilder = (SAMLObjectBuilder<Issuer>) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer responseIssuer = responseIssuerBuilder.buildObject();
		responseIssuer.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		responseIssuer.setValue(assertionConsumerUrl);


		SAMLObjectBuilder<Response> samlResponseBuilder = 
			(SAMLObjectBuilder<Response>) builderFactory.getBuilder(Response.DEFAULT_ELEMENT_NAME);
		Response samlResponse = samlResponseBuilder.buildObject();
		samlResponse.setID(samlResponseIdentifier);
		samlResponse.setIssueInstant(issueInstant);
		// The response holds exactly this one assertion, at index 0, where signResponse and
		// verifySignature look for it.
		samlResponse.getAssertions().add(theAssertion);
		samlResponse.setStatus(status);
		samlResponse.setIssuer(responseIssuer);


		return samlResponse;


	}

	/**
	 * Demo run with fixed arguments. The key and certificate paths are relative, so it must start
	 * from the directory that holds WebContent. Any exception is printed, and nothing is signalled
	 * to the caller.
	 */
	public static void main (String args[]) {
		try {
			ResponseGenerator rg = new ResponseGenerator();
			// Marshalling before signing builds a DOM just for printing; signResponse marshals the
			// response again after it attaches the signature.
			ResponseMarshaller rm = new ResponseMarshaller();
			Response response =
				rg.createSAMLResponse("testFederationID", 
						"https://login.salesforce.com/?saml=YOUR_SAML_ID", 
						"https://saml.salesforce.com",
				"http://203.0.113.10:8080/SAMLSalesForce");
			System.out.println("Before Signing:" + XMLHelper.prettyPrintXML(rm.marshall(response)));
			// The loaded keys are cast to DSA types; a key of another algorithm would fail the
			// cast and land in the catch below.
			Response signedResponse = 
				rg.signResponse(response, 
						(DSAPublicKey)Util.getPublicKey("WebContent/keys/dravevex/ssl/dsapubkey.der","DSA"),
				(DSAPrivateKey)Util.getPrivateKey("WebContent/keys/dravevex/ssl/dsaprivkey.der", "DSA"));
			System.out.println(XMLHelper.prettyPrintXML(rm.marshall(signedResponse)));
			// Both checks run on the signed response: first the schema check on its DOM, then the
			// signature checks.
			rg.validateResponse(signedResponse);
			rg.verifySignature(signedResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Checks the assertion's signature: the structure required by the SAML signature profile
	 * before the cryptographic check.
	 * Both throw ValidationException, so "passed" is printed only after each check succeeds.
	 */
	private void verifySignature(Response signedResponse) throws ValidationException {
		System.out.println("Validating SAML Signature");
		SAMLSignatureProfileValidator spv = new SAMLSignatureProfileValidator();
		// Only the first assertion is checked; a response with no assertions makes get(0) throw
		// IndexOutOfBoundsException.
		Signature signature = signedResponse.getAssertions().get(0).getSignature();
		spv.validate(signature);
		System.out.println("passed");
		System.out.println("Validating Signature");
		// The verifying credential comes from the Signature object itself, the same one
		// signResponse set, so the public key checked is the one paired with the signing key.
		SignatureValidator validator = new SignatureValidator(signature.getSigningCredential());
		validator.validate(signature);
		System.out.println("passed");

	}


	/**
	 * Checks the response's DOM against a schema built by SAMLSchemaBuilder. The response must
	 * already be marshalled, because getDOM() returns the DOM made at that time. A schema
	 * violation is thrown as SAXException.
	 */
	public void validateResponse(Response response) throws SAXException, IOException {
		Schema schema = SAMLSchemaBuilder.getSAML11Schema();
		Validator validator = schema.newValidator();
		validator.validate(new DOMSource(response.getDOM()));
	}


	/**
	 * Signs only the first assertion of the response; the Response element itself gets no
	 * signature. The same object is changed in place and returned; a failure to sign is thrown.
	 */
	public Response signResponse(Response response, DSAPublicKey pub, DSAPrivateKey priv) throws ConfigurationException 
	{
	// Runs the bootstrap again, so this method also works when no response was built first in the
	// same process.
	DefaultBootstrap.bootstrap();
	XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();

	BasicX509Credential signingCredential = new BasicX509Credential();
	signingCredential.setPrivateKey(priv);
	signingCredential.setPublicKey(pub);
	// The credential holds both keys. The certificate is added when it can be read; if reading
	// fails, the error is printed here and thrown when KeyInfo reads it below.
	signingCredential.setUsageType(UsageType.SIGNING);
	try {
		signingCredential.setEntityCertificate(getCertificate());
	} catch (Exception e1) {
		e1.printStackTrace();
	}
	Signature signature =
		(Signature) Configuration.getBuilderFactory().getBuilder(
				Signature.DEFAULT_ELEMENT_NAME).buildObject(Signature.DEFAULT_ELEMENT_NAME);
	signature.setSigningCredential(signingCredential);
	// DSA with SHA-1 fits the DSA key pair. Canonicalization keeps XML comments inside the signed
	// content.
	signature.setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
	signature.setCanonicalizationAlgorithm("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

	try {
		KeyInfoBuilder keyInfoBuilder = (KeyInfoBuilder) builderFactory.getBuilder(KeyInfo.DEFAULT_ELEMENT_NAME);
		KeyInfo keyInfo = keyInfoBuilder.buildObject(KeyInfo.DEFAULT_ELEMENT_NAME);
		// Puts the certificate into KeyInfo so a receiver can find the verifying key; this reads
		// the certificate file a second time.
		KeyInfoHelper.addCertificate(keyInfo, getCertificate());
		signature.setKeyInfo(keyInfo);

		Assertion assertion = response.getAssertions().get(0);
		// The Signature must be attached before marshalling, so that the marshaller writes its
		// element inside the assertion for signObject to fill in.
		assertion.setSignature(signature);
		// The response must be marshalled before the signature can be computed
		Marshaller marshaller =
			Configuration.getMarshallerFactory().getMarshaller(response);
		marshaller.marshall(response);
		// Computes digests and the signature value over the marshalled DOM. Any change to the
		// response after this makes the signature invalid.
		Signer.signObject(signature);
	} catch (Exception e) {
		// Any failure here, including a certificate that cannot be read, is wrapped and thrown as
		// ConfigurationException.
		throw new ConfigurationException("Exception thrown creating digital signature", e);
	}

	return response;

	}
	/**
	 * Reads one X.509 certificate from WebContent/keys/dravevex/ssl/dsacert.pem, relative to the
	 * working directory. It is called twice per signing, and each call opens the file again.
	 */
	private X509Certificate getCertificate() throws Exception{
		// An X.509 CertificateFactory accepts both PEM and DER input; only the first certificate
		// in the file is read.
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		InputStream inStream = new FileInputStream("WebContent/keys/dravevex/ssl/dsacert.pem");    
		X509Certificate cert = (X509Certificate) factory.generateCertificate(inStream);
		// Closed only after a successful parse; if parsing throws, the exception goes to the
		// caller.
		inStream.close();
		return cert;
	}


}
