package se.obvonia.android.mobitime.main.Requests;

import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.util.ProtocolBufferOutput;

/**
 * Base of the app's protocol-buffer requests to its server.
 */
public class MobitimeRequests {

	/** Writes the app's id (its application id) in the given field. */
	public static void writeAppId(int key, ProtocolBufferOutput output) {
		output.write(key, MobiTimeApplication.instance.getPackageName());
	}

	/**
	 * A request's body, with the path it goes to and the language its answer's texts are in.
	 */
	public static class MobitimeProtocolBufferOutput extends ProtocolBufferOutput {
		private final String baseUri;
		private final int language;

		public MobitimeProtocolBufferOutput(String baseUri, int language) {
			this.baseUri = baseUri;
			this.language = language;
		}

		/** The path to post the request to: the base URI with the language as a query parameter. */
		public String getUrl() {
			return baseUri + "?lang=" + language;
		}
	}
}
