package util;

/**
 * Thrown when a key needed to sign a SAML response can't be read, or the response can't be
 * created or signed; its message is shown to the user.
 */
public class SamlException extends Exception {

	private static final long serialVersionUID = 1L;

	public SamlException(String message, Throwable cause) {
		super(message, cause);
	}
}
