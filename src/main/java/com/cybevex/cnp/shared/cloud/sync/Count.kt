/*
 * Serializable holder for a single Long count value.
 */
package com.cybevex.cnp.shared.cloud.sync

import kotlinx.serialization.Serializable

@Serializable
data class Count(val count: Long)
