package se.obvonia.android.net;

import java.io.IOException;

/**
 * The server answered with an HTTP error status; the message is the text the server sent with it.
 */
public class HttpException extends IOException {

	public HttpException(String message) {
		super(message);
	}
}
