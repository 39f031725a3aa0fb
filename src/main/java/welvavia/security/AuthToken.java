package welvavia.security;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Basic authentication token that can be round-tripped through, say, a cookie
 */
public class AuthToken {
	
	public static final String AUTH_TOKEN_NAME = "LCID";

	/**
	 * Create a token from serialized token data.
	 * 
	 * @param sz
	 *            string created by toToken()
	 */
	public AuthToken(String sz) {
		configureFromToken(sz);
	}

	/**
	 * Create a token.
	 */
	public AuthToken() {
		
	}
	
	/**
	 * Get an attribute.
	 * 
	 * @param name
	 *            name of the attribute to get
	 * @return name attribute
	 */
	public String get(String name) {
		return mData.get(name);
	}

	/**
	 * Set an attribute.
	 * 
	 * @param name
	 *            name of the attribute to set
	 * @param value
	 *            of attribute to set
	 * @return previous attribute with this name
	 */
	public String put(String name, String value) {
		return mData.put(name, value);
	}

	/**
	 * Determine if this token has been properly initialized, signed and has not
	 * expired.
	 * 
	 * @return true if valid, false if not
	 */	
	public boolean isValid() {
		return isValid(null);
	}

	/**
	 * Determine if this token has been properly initialized, signed and has not
	 * expired. Allow callers to provide an extra piece of authentication data
	 * when verifying the token (only the caller must know it) that will
	 * authenticate calls.
	 * 
	 * @param data additional data to include in the validity check
	 * @return true if valid, false if not
	 */
	public boolean isValid(String data) {
		
		boolean valid = false;
		try {
			if (signData(data).equals(msCheckSum)) {
				valid = !hasExpired();
			}
		} catch (Exception e) {
			// do nothing - invalid token as a result of this exception
		}
		
		return valid;
	}

	/**
	 * Determine if this token has expired.
	 * 
	 * @return true if it has, false if not
	 */	
	public boolean hasExpired() {
		return mlExpiration > 0 && System.currentTimeMillis() > mlExpiration * 1000;
	}

	/**
	 * Get a Date representation of the expiration time for this token.
	 * 
	 * @return expiration date
	 */
	public Date getExpiration() {
		return new Date(mlExpiration * 1000);
	}

	/**
	 * Set the expiration of this token in seconds since 1 Jan 1970. Don't
	 * use this method unless you need to. Instead, use setExpiration(long) to
	 * set the expiration a number of seconds in the future.
	 * 
	 * @param epochSeconds
	 *            absolute expiration time in seconds
	 */
	public void setAbsoluteExpiration(long epochSeconds) {
		mlExpiration = epochSeconds;
	}

	/**
	 * Set the expiration of this token in a number of seconds from now.
	 * 
	 * @param seconds
	 *            in the future
	 */
	public void setExpiration(long seconds) {
		setAbsoluteExpiration((System.currentTimeMillis() / 1000) + seconds);
	}
	
	/**
	 * Sign this token with a sign of authenticity.
	 *
	 * @param data additional data to include in the signature
	 * @return signature to use
	 * @throws Exception
	 */
	public String sign(String data) throws Exception {
		return msCheckSum = signData(data);
	}

	/**
	 * Create a check sum that will be used to validate this AuthToken. 
	 * 
	 * @return auth signature
	 * @throws Exception 
	 */
	public String sign() throws Exception {
		return sign(null);
	}

	/**
	 * Sign the token data. 
	 * 
	 * @param auth additional data to include in the signature, may be null
	 * @return base64 encoded signature
	 */
	String signData(String auth) throws Exception {

		MessageDigest digest = MessageDigest.getInstance(HASH_FUNCTION);
		digest.reset();

		digest.update(signatureBytes());
		digest.update(gsSecret);

		if (null != auth)
			digest.update(auth.getBytes());

		return Base64.byteArrayToBase64(digest.digest());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + ":" + HASH_FUNCTION + ": " + toParameters() + ", isValid:" + isValid()
				+ ", hasExpired:" + hasExpired() + "]";
	}

	/**
	 * Encode the token to a string.
	 * 
	 * @return base64 encode version of this token
	 */
	public String toToken() {
		return Base64.byteArrayToBase64(toParameters().getBytes());
	}

	/**
	 * Encode the token parameters to a string.
	 * 
	 * @return text encoding of token parameters
	 */
	public String toParameters() {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> entry : mData.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=\"");
			// quoted and escaped, so spaces, quotes and '=' stay inside the value when parsed
			sb.append(String.valueOf(entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\""));
			sb.append("\" ");
		}

		sb.append(gsExpirationKey);
		sb.append("=");
		sb.append(Long.toString(mlExpiration, 36));
		sb.append(" ");

		if (null != msCheckSum) {
			sb.append(gsCheckSumKey);
			sb.append("=");
			sb.append(msCheckSum);
		}

		return sb.toString();
	}

	/**
	 * Generate a byte array to be used to generate a hash check sum for the
	 * token.
	 * 
	 * @throws UnsupportedEncodingException
	 * 
	 * @return bytes to be hashed
	 */
	private byte[] signatureBytes() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> entry : mData.entrySet()) {
			sb.append(entry.getKey());
			sb.append(".");
			sb.append(entry.getValue());
			sb.append(".");
		}

		if (mlExpiration != 0) {
			sb.append(gsExpirationKey);
			sb.append(".");
			sb.append(Long.toString(mlExpiration, 36));
			sb.append(".");
		}

		return sb.toString().getBytes("UTF-8");
	}

	/**
	 * Output an HTTP cookie text representation.
	 * 
	 * @param isPersist
	 *            cookie to persist, session cookie if false
	 * @param path
	 *            limit cookie to this path
	 * @param domain
	 *            limit the cookie to this domain
	 * @param isSecured
	 *            path on secured servers only
	 * @return text representation of an HTTP cookie
	 */
	public String toHttpCookie(boolean isPersist, String path, String domain, boolean isSecured) {

		StringBuilder sb = new StringBuilder();

		// build Set-Cookie property
		sb.append(AUTH_TOKEN_NAME);
		sb.append("=");
		sb.append(toToken());

		if (isPersist && mlExpiration > 0) {
			sb.append("; expires=");

			SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

			sb.append(sdf.format(getExpiration()));
		}

		if (null != path) {
			sb.append("; path=");
			sb.append(path);
		}

		if (null != domain) {
			sb.append("; domain=");
			sb.append(domain);
		}

		if (isSecured)
			sb.append("; secure");

		return sb.toString();
	}

	/**
	 * Change the secret used to validate signatures.
	 * 
	 * @param secret new secret, ignored if null or empty
	 */
	public static void setInternalSecret(byte[] secret) {
		if (null != secret && secret.length > 0)
			gsSecret = secret;
	}

	void configureFromToken(String token) {

		if (null == token)
			return;

		token = new String(Base64.base64ToByteArray(token));

		int tokenLength = token.length();
		int attributeIndex = 0;

		String attribute;
		String value;
		int begin, end;
		int index = 0;

		while (index < tokenLength) {

			attributeIndex++;

			// pass white space
			while (index < tokenLength && Character.isWhitespace(token.charAt(index)))
				index++;

			// only trailing white space left
			if (index >= tokenLength)
				break;

			// read attribute name
			begin = index;
			while (index < tokenLength && !Character.isWhitespace(token.charAt(index)) && token.charAt(index) != '=') {
				index++;
			}

			if (index < tokenLength && token.charAt(index) == '=') {
				attribute = token.substring(begin, index);

				// read past the equals sign
				index++;
			} else {
				// attribute is symbolic, the whole word is its value
				attribute = String.valueOf(attributeIndex);
				index = begin;
			}

			// pass insignificant white space
			while (index < tokenLength && Character.isWhitespace(token.charAt(index)))
				index++;

			// read until we get to white space or an ended quote
			if (index < tokenLength && '\"' == token.charAt(index)) {
				index++;
				begin = index;

				while (index < tokenLength && '\"' != token.charAt(index)) {
					if ('\\' == token.charAt(index))
						index++;

					index++;
				}
			} else {
				begin = index;

				while (index < tokenLength && !Character.isWhitespace(token.charAt(index)))
					index++;
			}

			end = index;

			StringBuilder sb = new StringBuilder();

			// take substring and replace escaped characters
			for (index = begin; index < end; index++) {

				if ('\\' == token.charAt(index) && index + 1 < end)
					index++;

				sb.append(token.charAt(index));
			}

			value = sb.toString();

			// ate an ended quote?
			if (end < tokenLength && '\"' == token.charAt(end)) {
				end++;
			}

			if (attribute.equals(gsCheckSumKey)) {
				msCheckSum = value;
			} else if (attribute.equals(gsExpirationKey)) {
				try {
					mlExpiration = Long.valueOf(value, 36);
				} catch (NumberFormatException e) {
					// a corrupted expiration stays unset, so the token fails its signature check
				}
			} else {
				put(attribute, value);
			}

			// continue after the value
			index = end;
		}
	}

	static final String HASH_FUNCTION = "MD5";
	static final Charset UTF_8 = Charset.forName("UTF-8");
	
	// key name for the checksum
	private static final String gsCheckSumKey = "h";

	// key name for the expiration
	private static final String gsExpirationKey = "e";

	// secret used to generate hashes (placeholder, set the real one with setInternalSecret)
	private static byte[] gsSecret = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	// the expiration time in seconds since 1 Jan 1970
	protected long mlExpiration = 0;

	// attributes for the token
	protected LinkedHashMap<String, String> mData = new LinkedHashMap<String, String>();

	// check sum used to credit this token
	protected String msCheckSum = null;
}
