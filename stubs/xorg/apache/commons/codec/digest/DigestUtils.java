/*
 * Stand-in: commons-codec's DigestUtils under the package name the app imports. It hands each call
 * on to org.apache.commons.codec.digest.DigestUtils.
 */
package xorg.apache.commons.codec.digest;

public class DigestUtils {

	public static String shaHex(String data) {
		return org.apache.commons.codec.digest.DigestUtils.sha1Hex(data);
	}

	public static String md5Hex(String data) {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
	}
}
