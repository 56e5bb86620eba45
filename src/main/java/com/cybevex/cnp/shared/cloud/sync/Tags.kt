/*
 * Serializable wrapper for a list of tag names; decoding requires the tagNames field.
 */
package com.cybevex.cnp.shared.cloud.sync

import kotlinx.serialization.Serializable

@Serializable
data class Tags(
    val tagNames: List<String>
)
