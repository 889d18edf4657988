/*
 * Drives ProcessResponseServlet.doPost with mocked container objects against the DraveVexStandIn
 * server, then reads back the request attributes set before identity_provider.jsp is included. A
 * good login's samlResponse attribute is Base64-decoded, parsed, unmarshalled through OpenSAML and
 * its assertion signature checked against the DSA certificate under WebContent. A wrong code, a
 * user without email, an unreadable key directory and a missing certificate are each expected to
 * set one error message and no response. Disk paths come from a mocked ServletContext, so a test
 * can point key lookups at another directory.
 */
package servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.Base64;
import org.w3c.dom.Element;

import stub.DraveVexStandIn;

/**
 * The servlet as the container calls it, with WebContent as the web root, against the stand-in.
 */
public class ProcessResponseServletTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Runs once before any test in this class, with no arguments, so the server listens on its
		// default ports.
		DraveVexStandIn.main(new String[0]);
	}

	/** A servlet whose web root is WebContent, but for keys, which it looks for under keyRoot. */
	private static ProcessResponseServlet servlet(String keyRoot) throws Exception {
		ServletContext context = mock(ServletContext.class);
		// getRealPath maps web paths onto the disk: paths under /keys/ go below keyRoot, all
		// others below WebContent. With keyRoot "missing", /keys/dravevex/ssl/dsapubkey.der
		// becomes missing/keys/dravevex/ssl/dsapubkey.der, the path unreadableKeyShowsItsFile
		// expects in the error; File.getPath gives platform separators, matching that test's own
		// File.getPath.
		when(context.getRealPath(anyString())).thenAnswer(i -> {
			String path = i.getArgument(0);
			return new File((path.startsWith("/keys/") ? keyRoot : "WebContent") + path).getPath();
		});
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(context);
		ProcessResponseServlet servlet = new ProcessResponseServlet();
		// init is called as the container would, before any doPost, with the mocked context
		// reachable through the config.
		servlet.init(config);
		return servlet;
	}

	private static HttpServletRequest post(String username, String password, String otc) throws Exception {
		return post(servlet("WebContent"), username, password, otc);
	}

	private static HttpServletRequest post(ProcessResponseServlet servlet, String username, String password, String otc) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getParameter("username")).thenReturn(username);
		when(request.getParameter("password")).thenReturn(password);
		when(request.getParameter("otc")).thenReturn(otc);
		RequestDispatcher page = mock(RequestDispatcher.class);
		when(request.getRequestDispatcher("identity_provider.jsp")).thenReturn(page);
		HttpServletResponse response = mock(HttpServletResponse.class);
		servlet.doPost(request, response);
		// Every post, good or failed, must end by including identity_provider.jsp exactly once,
		// since verify defaults to one call.
		verify(page).include(request, response);
		return request;
	}

	private static Object attribute(HttpServletRequest request, String name) {
		ArgumentCaptor<Object> value = ArgumentCaptor.forClass(Object.class);
		// atMost(1) accepts an attribute that was never set, giving null, but fails if the same
		// name is set twice; otherwise the captor holds the one value set.
		verify(request, atMost(1)).setAttribute(eq(name), value.capture());
		return value.getAllValues().isEmpty() ? null : value.getValue();
	}

	@Test
	public void goodLoginGivesSignedResponseForEmail() throws Exception {
		HttpServletRequest request = post("alice", "alice-pass", "1234");
		assertNull(attribute(request, "error"));
		assertEquals("https://login.salesforce.com/?saml=YOUR_SAML_ID", attribute(request, "recipitantURL"));

		// The parser must be namespace-aware, because OpenSAML looks up unmarshallers by element
		// namespace and name, and a Response element without its namespace would find none.
		byte[] xml = Base64.decode((String) attribute(request, "samlResponse"));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element element = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		Response response = (Response) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
		Assertion assertion = response.getAssertions().get(0);
		assertEquals("alice@example.com", assertion.getSubject().getNameID().getValue());
		// Expects two attributes in the first attribute statement and an assertion issued at the
		// same instant as its response.
		assertEquals(2, assertion.getAttributeStatements().get(0).getAttributes().size());
		assertEquals(response.getIssueInstant(), assertion.getIssueInstant());

		FileInputStream in = new FileInputStream("WebContent/keys/dravevex/ssl/dsacert.pem");
		BasicX509Credential credential = new BasicX509Credential();
		credential.setEntityCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
		in.close();
		// Profile validation checks the signature's form against SAML rules, such as its single
		// reference pointing at the assertion's ID, before the cryptographic check with the
		// certificate's key.
		new SAMLSignatureProfileValidator().validate(assertion.getSignature());
		new SignatureValidator(credential).validate(assertion.getSignature());
	}

	@Test
	public void wrongCodeIsInvalidUser() throws Exception {
		HttpServletRequest request = post("alice", "alice-pass", "9999");
		assertEquals("Login Failed: Invalid user.", attribute(request, "error"));
		assertNull(attribute(request, "samlResponse"));
	}

	@Test
	public void userWithoutEmailHasNoFederatedID() throws Exception {
		// A user the server gives no email for is expected to get the federated ID error instead
		// of a response.
		HttpServletRequest request = post("bob", "bob-pass", "5678");
		assertEquals("Login Failed: Federated ID not available for user.", attribute(request, "error"));
	}

	@Test
	public void unreadableKeyShowsItsFile() throws Exception {
		HttpServletRequest request = post(servlet("missing"), "alice", "alice-pass", "1234");
		assertEquals("Unable to read public key file " + new File("missing/keys/dravevex/ssl/dsapubkey.der").getPath(), attribute(request, "error"));
		assertNull(attribute(request, "samlResponse"));
	}

	@Test
	public void missingCertificateGivesNoResponse() throws Exception {
		Path certificate = Paths.get("WebContent/keys/dravevex/ssl/dsacert.pem");
		Path aside = Paths.get("target/dsacert.pem");
		// Moving the certificate aside leaves the keys readable but not the certificate, and the
		// servlet is expected to report a signing failure; the target directory must already exist
		// or the move throws, and the finally puts the file back for later tests.
		Files.move(certificate, aside);
		try {
			HttpServletRequest request = post("alice", "alice-pass", "1234");
			assertEquals("Unable to sign SAML response", attribute(request, "error"));
			assertNull(attribute(request, "samlResponse"));
		} finally {
			Files.move(aside, certificate);
		}
	}
}
