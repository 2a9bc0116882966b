package se.obvonia.stubs.server;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in server part: a resource file's validity checksum, {@code /cgi/mtc/resv?r=<region>&n=<file name>},
 * the MD5 digest (16 bytes) of the file that {@link ResourceHandler} serves for the same query.
 */
class ChecksumHandler extends ResourceHandler {

	@Override
	byte[] answer(byte[] content) throws IOException {
		try {
			return MessageDigest.getInstance("MD5").digest(content);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
