package se.obvonia.android.mobitime.res;

import java.io.IOException;

import se.obvonia.android.ResourceRequests;

public class ResourceValidity {

	/**
	 * The resource's bytes from the server; a file the server does not have throws an HttpException.
	 */
	public static byte[] getResource(int region, int type, String filename) throws IOException {
		return ResourceRequests.getResource(new ResourceIdentifier(region, type, filename));
	}
}
