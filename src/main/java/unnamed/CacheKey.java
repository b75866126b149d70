package unnamed;

import java.security.MessageDigest;

/**
 * A key whose identity is written into a digest.
 */
interface CacheKey {
  /**
   * Equal keys must write the same bytes to the digest.
   */
  void updateDigest(MessageDigest messageDigest);
}
