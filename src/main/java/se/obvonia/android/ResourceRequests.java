/*
 * Fetches one server resource by region and name with XConnector.load and returns its raw bytes.
 */
package se.obvonia.android;

import java.io.IOException;

import se.obvonia.android.mobitime.res.ResourceIdentifier;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.StringUtils;

public class ResourceRequests {

	public static final String BASEURI = "/cgi/mtc/res";

	/**
	 * Loads {@code /cgi/mtc/res?r=<region>&n=<name>}; an HTTP error status throws an HttpException.
	 */
	public static byte[] getResource(ResourceIdentifier identifier) throws IOException {
		// Only the name goes through StringUtils.urlEncode; the region is appended as it is.
		return XConnector.load(BASEURI + "?r=" + identifier.region + "&n=" + StringUtils.urlEncode(identifier.name));
	}
}
