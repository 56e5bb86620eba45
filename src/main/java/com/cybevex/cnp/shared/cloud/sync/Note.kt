/*
 * Serializable cloud sync record for one note, including contact fields, tags, pin state and
 * nested contact data.
 */
package com.cybevex.cnp.shared.cloud.sync

import kotlinx.serialization.Serializable

/**
 * Decoding needs note, lastupdate, color, tags and pinned; the other fields fall back to empty
 * strings, an empty list or null.
 */
@Serializable
data class Note (
    val id: String? = null,
    var name: String = "",
    var company: String = "",
    var title: String = "",
    var phone: String = "",
    var note: String,
    var lastupdate: String,
    var color: String,
    var tags: ArrayList<String>,
    var contactData: ArrayList<ContactDataCloud> = arrayListOf<ContactDataCloud>(),
    var pinned: Boolean,
    val cachedName: String? = null
)
