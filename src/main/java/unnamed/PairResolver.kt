/*
 * Both methods share five inputs: existing pairs, existing and new key pairs, new and existing
 * messages. One returns pairs, the other a key string.
 */
package unnamed

/**
 * Interface for resolving key-message pairs
 */
internal interface PairResolver {
    fun resolvePairs(existingPairs: List<MessageKeyPair>, existingKeyPair: MessageKeyPair, newKeyPair: MessageKeyPair, newMessage: MessageContent, existingMessage: MessageContent): List<MessageKeyPair>
    fun resolveKey(existingPairs: List<MessageKeyPair>, existingKeyPair: MessageKeyPair, newKeyPair: MessageKeyPair, newMessage: MessageContent, existingMessage: MessageContent): String
}
