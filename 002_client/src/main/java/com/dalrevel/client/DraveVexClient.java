package com.dalrevel.client;

import com.dalrevel.utility.http.DummyHostnameVerifier;
import com.dalrevel.utility.http.DummySSLSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class DraveVexClient {

	private boolean _ssl = false;

	private String _server = "localhost";

	private String _port = "8080";

	private String _context = "/dravevex";

	private String _secret = "";

	private String _error = "";

	/**
	 * whether autentication server is using self signed certificate
	 */
	private boolean _selfSigned = false;
	
	/**
	 * warnings
	 */
	private ArrayList<String> _warning = null;

	private String elementName;
	private int index = 0;

	private String _request;

	private String _response;

	private byte[] _responseBytes;

	private String _responseType;

	public DraveVexClient() {
		super();
	}

	/**
	 * Creates a client configured from the given properties
	 * (ssl, server, port, context, secret, self-signed).
	 * 
	 * @param properties
	 */
	public DraveVexClient(Properties properties) {
		super();
		_ssl = Boolean.valueOf(properties.getProperty("ssl", String.valueOf(_ssl)));
		_server = properties.getProperty("server", _server);
		_port = properties.getProperty("port", _port);
		_context = properties.getProperty("context", _context);
		_secret = properties.getProperty("secret", _secret);
		_selfSigned = Boolean.valueOf(properties.getProperty("self-signed", String.valueOf(_selfSigned)));
		
	}

	/**
	 * Escapes a value for use as XML element content. A null value is
	 * returned unchanged so that it is appended as "null".
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * This method changes the user's PIN by sending a changepin request
	 * @param username Username string
	 * @param otc OTC string
	 * @param newOtc New OTC string
	 * @return True if the change was successful
	 */
	public boolean changePIN(String username, String password, String newPassword, String otc, String newOtc) {
	if (password == null)
		password = "";
	if (newPassword == null)
		newPassword = "";
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version=\"1.0\" ?>");
	buffer.append("<SASRequest>");
		buffer.append("<Version>3.1</Version>");
		buffer.append("<Action>changepin</Action>");
		buffer.append("<Secret>");
			buffer.append(_secret);
		buffer.append("</Secret>");
		buffer.append("<Username>");
			buffer.append(escapeXml(username));
		buffer.append("</Username>");
		buffer.append("<Password>");
			buffer.append(escapeXml(password));
		buffer.append("</Password>");
		buffer.append("<NewPassword>");
			buffer.append(escapeXml(newPassword));
		buffer.append("</NewPassword>");
		buffer.append("<OTC>");
			buffer.append(escapeXml(otc));
		buffer.append("</OTC>");
		buffer.append("<NewOTC>");
			buffer.append(escapeXml(newOtc));
		buffer.append("</NewOTC>");
	buffer.append("</SASRequest>");
	_request = buffer.toString();
	if (!sendRequest())
		return false;
	String result = extractElement("Result");
	if (result.equalsIgnoreCase("PASS")) {
		return true;
	} else {
		_error = extractElement("Error");
		return false;
	}
}

	public String getUserAttribute(String username, String attributeName) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" ?>");
		buffer.append("<SASRequest>");
		buffer.append("<Version>3.1</Version>");
		buffer.append("<Action>getUserAttribute</Action>");
		buffer.append("<Secret>");
		buffer.append(_secret);
		buffer.append("</Secret>");
		buffer.append("<Username>");
		buffer.append(escapeXml(username));
		buffer.append("</Username>");
		buffer.append("<AttributeName>");
		buffer.append(escapeXml(attributeName));
		buffer.append("</AttributeName>");
		buffer.append("</SASRequest>");
		_request = buffer.toString();
		System.out.println("getUserAttribute:: username:" + username + " attributeName:" + attributeName);
		if (!sendRequest())
			return null;
		
		System.out.println("getUserAttribute:: response:" + getResponse());
		
		String result = extractElement("Result");
		if (result.equalsIgnoreCase("PASS")) {
			return extractElement("AttributeValue");
		} else {
			_error = extractElement("Error");
			System.out.println("_error:" + _error);
		}
		return null;

	}

	public boolean dualChannelMessage(String sessionID) {
		HttpURLConnection connection = null;
		try {
			StringBuilder msg = new StringBuilder("DCMessage");
			if (sessionID != null) {
				msg.append("?sessionid=");
				msg.append(URLEncoder.encode(sessionID, "UTF8"));
			}
			connection = getConnection(msg.toString());
			connection.setRequestMethod("GET");
			return getResponseBytes(connection);

		} catch (IOException e) {
			_error = e.getLocalizedMessage();
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Returns the content of the next occurrence of the given element in the
	 * last response. Repeated calls with the same element name continue from
	 * the previous match.
	 * 
	 * @param element
	 * @return element content, or an empty string if not found
	 */
	private String extractElement(String element) {
		String result = "";
		try {
			if (!element.equals(elementName)) {
				elementName = element;
				index = 0;
			}
			String startTag = "<" + element + ">";
			String endTag = "</" + element + ">";
			int start = _response.indexOf(startTag, index);
			int end = _response.indexOf(endTag, start);
			if (start == -1 || end == -1)
				return result;
			result = _response.substring(start + startTag.length(), end);
			index = end;
		} catch (Exception e) {
			_error = e.getLocalizedMessage();
		}
		return result;
	}

	
	private ArrayList<String> extractWarnings() {
		ArrayList<String> warnings = new ArrayList<String>();
		String warning = extractElement("Warning");
		while (warning != "") {
			warnings.add(warning);
			warning = extractElement("Warning");
		}
		return warnings;
	}

	private HttpURLConnection getConnection(String request)
			throws MalformedURLException, IOException {
		StringBuffer buffer = new StringBuffer();
		if (_ssl) {
			buffer.append("https://");
		} else {
			buffer.append("http://");
		}
		buffer.append(_server);
		buffer.append(":");
		buffer.append(_port);
		buffer.append("/");
		buffer.append(_context);
		buffer.append("/");
		buffer.append(request);
		URL url = new URL(buffer.toString());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (_ssl && _selfSigned) {
			HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
			httpsConnection.setSSLSocketFactory(new DummySSLSocketFactory());
			httpsConnection.setHostnameVerifier(new DummyHostnameVerifier());
		}
		connection.setDoInput(true);
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * This method returns the content type of the last response
	 * 
	 * @return Content Type string
	 */
	public String getContentType() {
	return _responseType;
}

	public String getContext() {
		return _context;
	}

	/**
	 * This method returns the last error
	 * 
	 * @return Error message string
	 */
	public String getError() {
	return _error;
}

	public int getPort() {
		return Integer.valueOf(_port);
	}

	/**
	 * This method returns the last request
	 * 
	 * @return Request string
	 */
	public String getRequest() {
	if (_request == null)
		return "";
	return _request;
}

	public String getResponse() {
		if (_response == null)
			return "";
		return _response;
	}

	private boolean getResponse(HttpURLConnection connection)
			throws IOException {
		int responseCode = connection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			String line;
			StringBuffer buffer = new StringBuffer();
			while ((line = bufferedReader.readLine()) != null) {
				buffer.append(line);
			}
			bufferedReader.close();
			_response = buffer.toString();
			elementName = null;
			return true;
		}

		_error = responseCode + ": " + connection.getResponseMessage();
		return false;
	}

	private boolean getResponseBytes(HttpURLConnection connection)
			throws IOException {
		if (connection == null)
			return false;

		InputStream in = getResponseStream(connection);

		BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
		int bufferLength = 0;
		int bytesRead = 0;
		ArrayList<byte[]> bytesList = new ArrayList<byte[]>(4);
		ArrayList<Integer> intList = new ArrayList<Integer>(4);
		byte[] newArray;
		while ((bytesRead = bufferedInputStream.read(newArray = new byte[4096])) > 0) {
			bytesList.add(newArray);
			intList.add(bytesRead);
			bufferLength += bytesRead;
		}

		bufferedInputStream.close();
		_responseBytes = new byte[bufferLength];

		int sourceIndex;
		int destinationIndex = 0;

		for (int i = 0; i < bytesList.size(); i++) {
			byte[] source = bytesList.get(i);
			sourceIndex = 0;
			while (sourceIndex < intList.get(i)) {
				_responseBytes[destinationIndex++] = source[sourceIndex++];
			}
		}
		return true;
	}

	/**
	 * This method returns the response stream of the given connection and
	 * records its content type
	 * 
	 * @param connection
	 * @return InputStream of the response, or null if the response code is not 200
	 * @throws IOException
	 */
	private InputStream getResponseStream(HttpURLConnection connection) throws IOException {
	int responseCode = connection.getResponseCode();
	if (responseCode == HttpURLConnection.HTTP_OK) {
		_responseType = connection.getHeaderField("Content-Type");
		return connection.getInputStream();
	}
	_error = responseCode + ": " + connection.getResponseMessage();
	return null;	
}

	/**
	 * This method returns the secret key currently in use
	 * 
	 * @return String containing secret key
	 */
	public String getSecret() {
	return _secret;
}
	
	/**
	 * This method returns the security string from the last response
	 * 
	 * @return The value of the security string
	 */
	public String getSecurityString() {
	return extractElement("SecurityString");
}
	
	/**
	 * This method returns the security string read from the single channel
	 * text of the given session
	 * @return Security string
	 */
	public String getSecurityString(String sessionID) {

		String sessionText = "";
		StringBuffer buffer = new StringBuffer();
		char[] chars = new char[512];
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(singleChannelText(sessionID)));
			int read;
			while ((read = in.read(chars)) > 0) {
				buffer.append(chars, 0, read);
			}

			in.close();
			sessionText = buffer.toString();
			if (sessionText.length() > 10) {
				sessionText = sessionText.split("\n")[1];
			} else {
				sessionText = sessionText.split("\n")[0];
			}
		} catch (Exception e) {
			return "";
		}
		
		return sessionText;
	}

	public boolean getSelfSigned() {
		return _selfSigned;
	}

	public String getServer() {
		return _server;
	}

	public boolean getSSL() {
		return _ssl;
	}

	public ArrayList<String> getWarnings() {
		return _warning;
	}

	public void isSSL(boolean ssl) {
	_ssl = ssl;
}

	public boolean login(String username, String password, String otc) {
	if (password == null)
		password = "";
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version=\"1.0\" ?>");
	buffer.append("<SASRequest>");
		buffer.append("<Version>3.1</Version>");
		buffer.append("<Action>login</Action>");
		buffer.append("<Secret>");
			buffer.append(_secret);
		buffer.append("</Secret>");
		buffer.append("<Username>");
			buffer.append(escapeXml(username));
		buffer.append("</Username>");
		buffer.append("<Password>");
			buffer.append(escapeXml(password));
		buffer.append("</Password>");
		buffer.append("<OTC>");
			buffer.append(escapeXml(otc));
		buffer.append("</OTC>");
	buffer.append("</SASRequest>");
	_request = buffer.toString();
	if (!sendRequest())
		return false;
	String result = extractElement("Result");
	if (result.equalsIgnoreCase("PASS")) {
		_warning = extractWarnings();
		return true;
	} else {
		_error = extractElement("Error");
		return false;
	}
}
	
	/**
	 * This method sends a reset request for the user with the given reset code
	 * @param username Username string
	 * @param resetCode Reset code for user authentication
	 * @return Returns True if the reset was successful
	 */
	public boolean reset(String username, String resetCode) {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version=\"1.0\" ?>");
	buffer.append("<SASRequest>");
		buffer.append("<Version>3.1</Version>");
		buffer.append("<Action>reset</Action>");
		buffer.append("<Secret>");
			buffer.append(_secret);
		buffer.append("</Secret>");
		buffer.append("<Username>");
			buffer.append(escapeXml(username));
		buffer.append("</Username>");
		buffer.append("<ResetCode>");
			buffer.append(escapeXml(resetCode));
		buffer.append("</ResetCode>");
	buffer.append("</SASRequest>");
	_request = buffer.toString();
	if (!sendRequest())
		return false;
	String result = extractElement("Result");
	if (result.equalsIgnoreCase("PASS")) {
		return true;
	} else {
		_error = extractElement("Error");
		return false;
	}
}
	
	/**
	 * This method asks the server to send a DraveVex reset code to the user
	 * @param username Username string
	 * @return Returns True if the Reset Code event was successful
	 */
	public boolean resetCode(String username) {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version=\"1.0\" ?>");
	buffer.append("<SASRequest>");
		buffer.append("<Version>3.1</Version>");
		buffer.append("<Action>resetcode</Action>");
		buffer.append("<Secret>");
			buffer.append(_secret);
		buffer.append("</Secret>");
		buffer.append("<Username>");
			buffer.append(escapeXml(username));
		buffer.append("</Username>");
	buffer.append("</SASRequest>");
	_request = buffer.toString();
	if (!sendRequest())
		return false;
	String result = extractElement("Result");
	if (result.equalsIgnoreCase("PASS")) {
		return true;
	} else {
		_error = extractElement("Error");
		return false;
	}
}

	/**
	 * This method requests a single channel image from the authentication
	 * server, by session ID if given, otherwise by username, and stores its
	 * bytes
	 * 
	 * @param username
	 *            String containing the end-user's username
	 * @param sessionID
	 *            String containing the session ID
	 * @return True if the image was read
	 */
	private boolean sendImageRequest(String username, String sessionID) {
		HttpURLConnection connection = null;
		try {
			StringBuilder msg = new StringBuilder("SCImage");
			if (sessionID != null) {
				msg.append("?sessionid=");
				msg.append(URLEncoder.encode(sessionID, "UTF8"));
			} else {
				msg.append("?username=");
				msg.append(URLEncoder.encode(username, "UTF8"));
			}

			connection = getConnection(msg.toString());
			connection.setRequestMethod("GET");
			return getResponseBytes(connection);

		} catch (IOException e) {
			_error = e.getLocalizedMessage();
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}

	}

	public byte[] sendImageRequestBySessionId(String sessionID) {
		if (sendImageRequest(null, sessionID))
			return _responseBytes;
		else {
			return null;
		}

	}

	public byte[] sendImageRequestByUsername(String username) {
		if (sendImageRequest(username, null))
			return _responseBytes;
		else
			return null;
	}

	/**
	 * This method sends a request to the AgentXML server in the form of a POST
	 * with a UTF-8 encoded request string built by other methods of this class.
	 * 
	 * @return True if the POST was successful
	 */
	private boolean sendRequest() {
	HttpURLConnection connection = null;
	try {
		connection = getConnection("AgentXML");
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Encoding", "UTF-8");
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		out.writeBytes(URLEncoder.encode(_request,"UTF8"));
		out.flush();
		out.close();
		return getResponse(connection);
	} catch (IOException e) {
		_error = e.getLocalizedMessage();
		return false;
	} finally {
		if (connection != null)
			connection.disconnect();
	}
}

	/**
	 * This method sends a request to the AgentXML server in the form of a POST
	 * with a UTF-8 encoded request string
	 * 
	 * @return XML response string attributed to the request, or an empty string on failure
	 */
	public String sendRequest(String request) {
		try {
			_request = request;
			if (!sendRequest())
				return "";
			return _response;
		} catch (Exception e) {
			_error = e.getLocalizedMessage();
			return "";
		}
	}

	public void setContext(String context) {
		_context = context;
	}

	public void setPort(int port) {
		_port = String.valueOf(port);
	}

	/**
	 * This method configures the agent with the secret key to be used in AgentXML SASRequests
	 * @param secret String containing secret key
	 */
	public void setSecret(String secret) {
	_secret = secret;
}

	/**
	 * Sets whether the authentication server is using self signed certificate.
	 * 
	 * @param selfSigned Whether the authentication server is using self signed certificate
	 */
	public void setSelfSigned(boolean selfSigned) {
		_selfSigned = selfSigned;
	}

	public void setServer(String server) {
		_server = server;
	}

	public void setSSL(boolean ssl) {
		_ssl = ssl;
	}

	/**
	 * This method returns a single channel image for product recognition being
	 * presented from the authentication server database
	 * 
	 * @param sessionID
	 *            String containing the image sessionID
	 * @return InputStream representing a single channel image
	 */
	public InputStream singleChannelImage(String sessionID) {
	try {
		StringBuilder msg = new StringBuilder("SCImage");
		if (sessionID != null) {
			msg.append("?sessionid=");
			msg.append(URLEncoder.encode(sessionID, "UTF8"));			
		}		
		HttpURLConnection connection = getConnection(msg.toString());
		connection.setDoOutput(false);
		connection.setRequestMethod("GET");          
		return getResponseStream(connection);
	} catch (IOException e) {
		_error = e.getLocalizedMessage();
	}
	return null;
}

	/**
	 * This method returns a single channel text for product recognition being
	 * presented from the authentication server database
	 * 
	 * @param sessionID
	 *            String containing the image sessionID
	 * @return InputStream representing the original text for an image
	 */
	public InputStream singleChannelText(String sessionID) {
		HttpURLConnection connection = null;
		try {
			StringBuilder msg = new StringBuilder("SCText");
			if (sessionID != null) {
				msg.append("?sessionid=");
				msg.append(URLEncoder.encode(sessionID, "UTF8"));
			}
			connection = getConnection(msg.toString());
			connection.setRequestMethod("GET");
			return getResponseStream(connection);

		} catch (IOException e) {
			_error = e.getLocalizedMessage();
		}
		return null;
	}

	public String startSession(String username) {
		return startSession(username, "");
	}

	/**
	 * This method is used to start a session via the AgentXML protocol.
	 * 
	 * @param username
	 *            The username
	 * @param sessionContext
	 *            The SessionContext of the Session
	 * @return String containing the session ID, or an empty string on failure
	 */
	public String startSession(String username, String sessionContext) {
	StringBuffer buffer = new StringBuffer();
	buffer.append("<?xml version=\"1.0\" ?>");
	buffer.append("<SASRequest>");
		buffer.append("<Version>3.1</Version>");
		buffer.append("<Action>sessionstart</Action>");
		buffer.append("<Username>");
			buffer.append(escapeXml(username));
		buffer.append("</Username>");
		if (sessionContext.length() > 0) {
			buffer.append("<sessionContext>");
				buffer.append(escapeXml(sessionContext));			
			buffer.append("</sessionContext>");
		}
		buffer.append("<Secret>");
			buffer.append(_secret);
		buffer.append("</Secret>");
	buffer.append("</SASRequest>");
	_request = buffer.toString();
	if (!sendRequest())
		return "";
	String result = extractElement("Result");
	if (result.equalsIgnoreCase("PASS")) {
		return extractElement("SessionID");
	} else {
		_error = extractElement("Error");
		return "";
	}
}

}
