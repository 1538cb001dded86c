package com.dalvoza.androidsdk.domain.db.models

data class DbEnvelopeTabListItem(
    val id: Int = 0,
    var envelopeId: String,
    var tabIdUuid: String,
    var text: String,
    var value: String,
    var selected: Boolean
) {
    companion object {
        /**
         * Column name for the text property, kept in step with it.
         */
        const val ENVELOPE_TAB_LIST_TEXT = "text"
    }
}
