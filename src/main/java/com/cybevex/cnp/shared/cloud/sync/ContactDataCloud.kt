/*
 * Serializable record of one typed contact data value; only dataType is required.
 */
package com.cybevex.cnp.shared.cloud.sync

import kotlinx.serialization.Serializable

@Serializable
data class ContactDataCloud(
     val dataType: String,
     val dataValue: String = "",
     val dataMeta: String = ""
)
