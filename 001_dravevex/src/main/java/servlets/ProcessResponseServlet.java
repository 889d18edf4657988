/*
 * Handles a posted login form. It checks the username, password and otc with a DraveVexClient,
 * reads the user's "email" attribute as the federated ID, and builds a SAML response for it. It
 * signs that response with DSA keys loaded from files under the web app and passes the Base64 text
 * to identity_provider.jsp. init reads WEB-INF/settings.xml once and overrides each default
 * wherever the file has its key. Creating and signing share the response field, so doPost runs
 * them together, create first, inside one synchronized block.
 */
package servlets;

import com.dalrevel.client.DraveVexClient;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.Configuration;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.impl.ResponseMarshaller;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallerFactory;
import org.opensaml.xml.util.Base64;
import org.opensaml.xml.util.XMLHelper;

import dravevex.saml.ResponseGenerator;

import util.SamlException;
import util.Util;

public class ProcessResponseServlet extends HttpServlet
{	
	/**
	 * These SAML settings start empty, and init replaces each one only when settings.xml has a
	 * value for its key.
	 */
	private String salesforceURL = "";
	private String audience = "";
	private String certificateIssuer = "";
	private String publicKeyFilePath = "";
	private String privateKeyFilePath = "";
	
	/**
	 * The static connection settings are filled from the "pinsafe..." keys, so every instance sees
	 * the values loaded last.
	 */
	private static String dravevexServer  = "localhost";
	private static int dravevexPort = 8080;
	private static String dravevexContext = "dravevex";
	private static String dravevexSecret = "secret";
	private static boolean dravevexSSL = false;

	/**
	 * Holds the unsigned response from createSwivelSAMLResponse until signSwivelSAMLResponse
	 * replaces it with the signed one.
	 */
	Response response;
	
	public void init()throws ServletException{
		super.init();
		
		Properties settings = new Properties();
		
		try{
			// Any failure while reading the file is only printed, which leaves settings empty and
			// keeps every default.
			FileInputStream in = new FileInputStream(this.getServletContext().getRealPath("/WEB-INF/settings.xml"));
			settings.loadFromXML(in);  
			in.close();
			System.out.println("properties in ProcessResponseServlet.init "+settings.stringPropertyNames());
			
		} catch(Exception e) {
			System.out.println("Exception in ProcessResponseServlet.init() when getting properties file");
		}
		
		salesforceURL = settings.getProperty("salesforceURL") == null ? salesforceURL : settings.getProperty("salesforceURL");
		audience = settings.getProperty("audience") == null ? audience : settings.getProperty("audience");
		certificateIssuer = settings.getProperty("certificateIssuer") == null ? certificateIssuer : settings.getProperty("certificateIssuer");
		publicKeyFilePath = settings.getProperty("publicKeyFilePath") == null ? publicKeyFilePath : settings.getProperty("publicKeyFilePath");
		privateKeyFilePath = settings.getProperty("privateKeyFilePath") == null ? privateKeyFilePath : settings.getProperty("privateKeyFilePath");
		
		// Dravevex settings
		dravevexServer = settings.getProperty("pinsafeserver") == null ? dravevexServer : settings.getProperty("pinsafeserver");
		dravevexContext = settings.getProperty("pinsafecontext") == null ? dravevexContext : settings.getProperty("pinsafecontext");
		dravevexSecret = settings.getProperty("pinsafesecret") == null ? dravevexSecret : settings.getProperty("pinsafesecret");
		try{
			// A non-numeric port such as "80a" throws NumberFormatException and falls back to
			// 8080.
			dravevexPort = settings.getProperty("pinsafeport") == null ? dravevexPort : Integer.parseInt(settings.getProperty("pinsafeport"));
		}catch (NumberFormatException e) {
			dravevexPort = 8080;
		}
	    // Any value other than "true", in any letter case, turns SSL off; for example "yes" gives
	    // false.
	    dravevexSSL = settings.getProperty("pinsafessl") == null ? dravevexSSL : (settings.getProperty("pinsafessl").equalsIgnoreCase("true"));
		
	}

	/**
	 * Returns the username on success and null on failure, and doPost uses the null as its failure
	 * signal.
	 */
	private String login(String username, String password, String otc){
		DraveVexClient draveVexClient = new DraveVexClient();
		draveVexClient.setContext(dravevexContext);
		draveVexClient.setPort(dravevexPort);
		draveVexClient.setSecret(dravevexSecret);
		draveVexClient.setServer(dravevexServer);
		draveVexClient.setSSL(dravevexSSL);
		
		if(draveVexClient.login(username, password, otc)){
			System.out.println("logged on");
			return username;
		}
		else{
			System.out.println("failed to log on");
			return null;
		}
		
	}
	
	/**
	 * The federated ID is the user's "email" attribute; doPost treats a null or empty value as
	 * missing.
	 */
	private String getFederatedID(String username){
		DraveVexClient draveVexClient = new DraveVexClient();
		draveVexClient.setContext(dravevexContext);
		draveVexClient.setPort(dravevexPort);
		draveVexClient.setSecret(dravevexSecret);
		draveVexClient.setServer(dravevexServer);
		draveVexClient.setSSL(dravevexSSL);

		return draveVexClient.getUserAttribute(username, "email");
	}
	
	/**
	 * doPost ignores the returned XML text and only needs the response field this sets for the
	 * signing step.
	 */
	private String createSwivelSAMLResponse(String federatedID) throws SamlException{
		String swivelSAMLResponse = "";
		
		try {
			ResponseGenerator responseGenerator = new ResponseGenerator();
			
			response = responseGenerator.createSAMLResponse(federatedID, salesforceURL, audience, certificateIssuer);
			
			ResponseMarshaller marshaller = new ResponseMarshaller();
			
			swivelSAMLResponse  = XMLHelper.prettyPrintXML(marshaller.marshall(response));
			
		}
		catch(Exception e){
			throw new SamlException("Unable to create SAML response", e);
		}

		return swivelSAMLResponse;
	}
	
	// Signs the response built by createSwivelSAMLResponse and keeps the signed one in the field
	private String signSwivelSAMLResponse(DSAPublicKey publicKey,DSAPrivateKey privateKey) throws SamlException{
		String signedSwivelSAMLResponse = "";
		
		try {	
		
			ResponseGenerator responseGenerator = new ResponseGenerator();

			// Requires the field already set by createSwivelSAMLResponse, because the signed
			// object is built from it before being marshalled again.
			response = responseGenerator.signResponse(response, publicKey, privateKey);
			
			MarshallerFactory marshallerFactory = Configuration.getMarshallerFactory();
            Marshaller marshaller = marshallerFactory.getMarshaller(response);
            org.w3c.dom.Element authDOM = marshaller.marshall(response); 
            // Uses nodeToString instead of pretty-printing, because added whitespace would change
            // the signed XML.
            signedSwivelSAMLResponse  = XMLHelper.nodeToString(authDOM) ;		
			
		} catch (Exception e){
			throw new SamlException("Unable to sign SAML response", e);
		}

		return signedSwivelSAMLResponse;
	}
	
    /**
     * Login, attribute lookup, SAML creation and signing run in this order, and each failure
     * becomes an "error" request attribute instead of a thrown exception.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	
    	System.out.println("ProcessResponseServlet::doPost");
    	
    	String username = request.getParameter("username");
    	String password = request.getParameter("password");
    	String otc = request.getParameter("otc");
    	
    	try{
    		username = login(username, password, otc);
	    	if(username == null){
	        	request.setAttribute("error", "Login Failed: Invalid user.");  
	    	}
	    	else{
	    		String federatedID = getFederatedID(username);
	    		
	    		System.out.println("retrieved federatedID:" + federatedID);
	    		
	    		if(federatedID != null && !federatedID.equals("")){
		    		String signedSAMLResponse;
		    		// The lock keeps one thread's create and sign steps working on the same
		    		// response field.
		    		synchronized (this) {
			    		createSwivelSAMLResponse(federatedID);
			        	
			        	// Key paths from settings are resolved against the web app root, like
			        	// "/WEB-INF/settings.xml" in init.
			        	String realPublicKeyPath = getServletContext().getRealPath(publicKeyFilePath);
			        	String realPrivateKeyPath = getServletContext().getRealPath(privateKeyFilePath); 
			        	
			        	signedSAMLResponse = signSwivelSAMLResponse((DSAPublicKey)Util.getPublicKey(realPublicKeyPath,"DSA"), (DSAPrivateKey)Util.getPrivateKey(realPrivateKeyPath,"DSA"));
		    		}
		        	// getBytes uses the platform default charset, and the JSP receives the Base64
		        	// text together with the recipient URL.
		        	request.setAttribute("samlResponse", Base64.encodeBytes(signedSAMLResponse.getBytes()));
		        	request.setAttribute("recipitantURL", salesforceURL);
		        	
	    		}else{
	    			request.setAttribute("error", "Login Failed: Federated ID not available for user.");
	    		}
	    	}
    	}catch(SamlException e){
    		// Shows the wrapper's message, for example "Unable to sign SAML response", rather than
    		// the underlying cause.
    		request.setAttribute("error", e.getMessage());
    	}

    	// The include runs for every outcome, with either "error" or "samlResponse" set for the
    	// JSP.
    	request
        .getRequestDispatcher("identity_provider.jsp")
        .include(request, response);
    }    

}
