/*
 * Cache key made of a source key and a signature, and two keys are equal only when both parts
 * match. The digest, equals and hashCode all combine the two parts.
 */
package unnamed;

import java.security.MessageDigest;

final class DataCacheKey implements CacheKey {
  private final CacheKey sourceKey;
  private final CacheKey signature;

  DataCacheKey(CacheKey sourceKey, CacheKey signature) {
    this.sourceKey = sourceKey;
    this.signature = signature;
  }

  public void updateDigest(MessageDigest messageDigest) {
    // Source bytes go into the digest before signature bytes, so swapping these calls changes the
    // digest.
    this.sourceKey.updateDigest(messageDigest);
    this.signature.updateDigest(messageDigest);
  }

  public boolean equals(Object o) {
    boolean result;
    if (!(o instanceof DataCacheKey)) {
      result = false;
    } else {
      DataCacheKey other = (DataCacheKey)o;
      result = this.sourceKey.equals(other.sourceKey) && this.signature.equals(other.signature);
    }

    return result;
  }

  public int hashCode() {
    int hash = this.sourceKey.hashCode();
    return hash * 31 + this.signature.hashCode();
  }

  public String toString() {
    return "DataCacheKey{sourceKey=" + this.sourceKey + ", signature=" + this.signature + '}';
  }
}
