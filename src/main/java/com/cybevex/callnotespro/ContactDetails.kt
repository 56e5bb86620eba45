package com.cybevex.callnotespro

/**
 * What ContactHelper.buildContactDetails gathers about the number of one call, in the order its
 * constructor takes them. A field that was not looked up holds "". colorName is the colour name of
 * the in-app note; location and carrier come from the number (libphonenumber's geocoder and
 * carrier mapper); email and website hold one value per line.
 */
class ContactDetails(
    val id: String?,
    val note: String?,
    val colorName: String?,
    val title: String?,
    val company: String?,
    val birthday: String?,
    val group: String?,
    val name: String?,
    val email: String?,
    val callType: String?,
    val lastCallTime: String?,
    val numberType: String?,
    val address: String?,
    val website: String?,
    val nickname: String?,
    val location: String?,
    val carrier: String?,
    val relation: String?,
    val lastHistoryCallTime: String?,
    val inAppNote: String?,
    val tags: String?
)
