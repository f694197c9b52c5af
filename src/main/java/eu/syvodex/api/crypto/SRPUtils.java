/*
 * Holds a 2048-bit SRP group, N_2048 with generator G_2048, and the byte conversions that the
 * Mcash SRP routines feed into their hashes.
 */
package eu.syvodex.api.crypto;

import java.math.BigInteger;
import java.util.Arrays;

public class SRPUtils {

	
	public static final BigInteger N_2048 = new BigInteger(
			"AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
					+ "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50"
					+ "E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8"
					+ "55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
					+ "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748"
					+ "544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6"
					+ "AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
					+ "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73",
			16);
	public static final BigInteger G_2048 = new BigInteger("2", 16);
	
	public static final String TAG = "SRPUtils";
	public static final String HASH_SHA1 = "SHA1";

	public static BigInteger bytes2int(final byte []long_byte)
	{
		// Signum 1 reads the bytes as unsigned, so {0xFF} becomes 255 rather than -1.
		return new BigInteger(1, long_byte);
	}
	
	public static byte[] int2bytes(final BigInteger long_val)
    {     
          final byte[] v = long_val.toByteArray();
          // toByteArray adds a 0x00 sign byte when the top bit is set, so 255 gives {0x00, 0xFF}
          // and is trimmed to {0xFF}; zero gives {0x00} and comes out as an empty array.
          if (v[0] == 0) {  // Signed bigint ?
                return Arrays.copyOfRange(v, 1, v.length);
          }
          return v;
    }
}
