/*
 * Turns a string into the 40-character lowercase hex SHA-1 digest of its CP1252 bytes, falling
 * back to ISO-8859-1 when CP1252 is unsupported.
 */
package social.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class HashCode {

	/**
	* Generates an Hash-Code using SHA-1 algorithm.
	* 
	* @param stringa - The string to hash
	* 
	* Example of use:
	* 
	* String s = HashCode.generateHashCode(nickname + "#" + password);
	* 
	*/
	public static String generateHashCode(String stringa) {

		StringBuilder newHash = null;
		Logger log = Logger.getLogger("ApplicationLog");

		try {

			MessageDigest md = MessageDigest.getInstance("SHA-1");


			if (Charset.isSupported("CP1252")) md.update(stringa.getBytes(Charset.forName("CP1252")));
			else
				md.update(stringa.getBytes(Charset.forName("ISO-8859-1")));

			byte[] bytes = md.digest();

			newHash = new StringBuilder();

			for (int i = 0; i < bytes.length; i++) {

				// Setting bit 0x100 forces three hex digits, so substring(1, 3) keeps a
				// zero-padded pair: 0x0A becomes "10a", then "0a".
				newHash.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1, 3));

			}

		} catch (Exception e) {

			log.error("Error rised during the generation of an hash code!");
			
		} 

		return newHash.toString();

	}

}
