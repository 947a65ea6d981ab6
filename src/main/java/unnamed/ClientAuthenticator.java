package unnamed;

import javax.obex.Authenticator;
import javax.obex.PasswordAuthentication;

/**
 * OBEX authentication with one fixed user and password, on both sides of a session.
 */
public final class ClientAuthenticator implements Authenticator {

	public static final String USER_NAME = "dpdl";
	public static final String PASSWORD = "dpdl-obex";

	public ClientAuthenticator() {
	}

	/**
	 * Answers a challenge from the peer.
	 */
	public PasswordAuthentication onAuthenticationChallenge(String description, boolean isUserIdRequired,
			boolean isFullAccess) {
		return new PasswordAuthentication(USER_NAME.getBytes(), PASSWORD.getBytes());
	}

	/**
	 * The password the peer's answer to our challenge must match.
	 */
	public byte[] onAuthenticationResponse(byte[] userName) {
		return PASSWORD.getBytes();
	}
}
