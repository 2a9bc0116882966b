package se.obvonia.android.mobitime.res;

import java.io.IOException;

import se.obvonia.android.net.XConnector;
import se.obvonia.util.StringUtils;

/**
 * Names one resource file of the server: its region, a type (0, the plain file, at every caller) and
 * its file name.
 */
public class ResourceIdentifier {

	public final int region;
	public final int type;
	public final String name;

	public ResourceIdentifier(int region, int type, String name) {
		this.region = region;
		this.type = type;
		this.name = name;
	}

	/**
	 * The validity checksum of the server's current copy of this resource (its MD5 digest), to
	 * compare with the one saved with a downloaded copy. The argument is not used; the one caller
	 * passes 0.
	 */
	public byte[] getValidityChecksum(long unused) throws IOException {
		return XConnector.load("/cgi/mtc/resv?r=" + region + "&n=" + StringUtils.urlEncode(name));
	}
}
