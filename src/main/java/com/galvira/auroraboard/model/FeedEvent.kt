package com.galvira.auroraboard.model

/**
 * Nullable because explore climbs may arrive without created_at.
 */
interface FeedEvent {
    val createdAt: String?
}
