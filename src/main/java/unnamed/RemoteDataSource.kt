/*
 * Suspending contract to fetch categories, the attribute map, items and segments, and to run a
 * sync.
 */
package unnamed

internal interface RemoteDataSource {
    suspend fun fetchCategories(): List<Category>
    suspend fun fetchAttributeMap(): Map<AttributeKey, AttributeValue>
    suspend fun sync()
    suspend fun fetchItems(): List<Item>
    suspend fun fetchSegments(): List<SegmentInfo>
}
