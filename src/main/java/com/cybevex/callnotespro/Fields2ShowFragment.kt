package com.cybevex.callnotespro

/**
 * The fields shown in the in-call window unless the user picks others (preference
 * "data_to_show"): the contact's note and the in-app note, in NoteProvider's list format.
 */
object Fields2ShowFragment {
    const val DEFAULT_DATA_TO_SHOW = "[!!note!!]OV=#=VO[!!inappnote!!]"
}
