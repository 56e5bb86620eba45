/*
 * Serializable purchase record; decoding requires all three fields: orderID, token and sku.
 */
package com.cybevex.cnp.shared.cloud.sync

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseData (
    val orderID: String,
    val token: String,
    val sku: String
)
