/*
 * Unchecked exception type with a fixed serialization ID and no members of its own.
 */
package cn.sharesdk.facebookmessenger;

public class FacebookMessengerClientNotExistException extends RuntimeException {

	private static final long serialVersionUID = -1437608435173326029L;

}
