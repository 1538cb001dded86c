/*
 * Holds the table and column names shared by the Room DAOs. Because they are const vals they are
 * compile-time constants, which lets the DAOs splice them into @Query annotation strings.
 */
package com.dalvoza.androidsdk.domain.db.migration

/**
 * Only the companion object is used; the names are read as MigrationConstants.X without an
 * instance.
 */
class MigrationConstants {
    companion object {
        const val ENVELOPE_CUSTOM_FIELDS_NAME = "envelopeCustomFields"

        const val TEMPLATE_CUSTOM_FIELDS_NAME = "templateCustomFields"

        const val CONSUMER_DISCLOSURE_TABLE_NAME = "consumerDisclosure"

        const val ENVELOPE_RECIPIENT_TABLE_NAME = "envelopeRecipient"
        const val TEMPLATE_RECIPIENT_TABLE_NAME = "templateRecipient"

        const val ENVELOPE_DOCUMENT_TABLE_NAME = "envelopeDocument"
        const val TEMPLATE_DOCUMENT_TABLE_NAME = "templateDocument"

        /**
         * Wrapped in backquotes so SQLite reads order as a column name instead of the ORDER
         * keyword.
         */
        const val ENVELOPE_DOCUMENT_COLUMN_NAME_ORDER = "`order`"

        const val ENVELOPE_TAB_TABLE_NAME = "envelopeTab"
        const val TEMPLATE_TAB_TABLE_NAME = "templateTab"

        const val ENVELOPE_TAB_LIST_ITEM_TABLE_NAME = "envelopeTabListItem"
        const val TEMPLATE_TAB_LIST_ITEM_TABLE_NAME = "templateTabListItem"

        const val TEMPLATE_TABLE_NAME = "template"
        const val ENVELOPE_TABLE_NAME = "envelope"

        const val TELEMETRY_EVENT_TABLE = "telemetryEvent"
    }
}
