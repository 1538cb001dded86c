package com.dalvoza.androidsdk.domain.db.repository

import com.dalvoza.androidsdk.core.disposables.IDisposableHandler
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeCustomFieldsDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeDocumentDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeTabDao
import com.dalvoza.androidsdk.domain.db.dao.EnvelopeTabListItemDao
import com.dalvoza.androidsdk.domain.db.models.DbEnvelopeRecipient
import com.dalvoza.androidsdk.domain.models.EnvelopePair
import com.dalvoza.androidsdk.domain.util.CustomFieldType
import com.dalvoza.androidsdk.dsmodels.DSCustomFields
import com.dalvoza.androidsdk.dsmodels.DSDocument
import com.dalvoza.androidsdk.dsmodels.DSEnvelope
import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import com.dalvoza.androidsdk.dsmodels.DSListCustomField
import com.dalvoza.androidsdk.dsmodels.DSTab
import com.dalvoza.androidsdk.dsmodels.DSTabListItem
import com.dalvoza.androidsdk.dsmodels.DSTabType
import com.dalvoza.androidsdk.dsmodels.DSTextCustomField
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import io.reactivex.SingleEmitter

/**
 * Rebuilds envelope models from the cached database rows. Every failure path both signals the
 * emitter and sets mEnvelopePair.error, so callers can check the flag as well as the stream.
 */
class EnvelopeRepository : IDisposableHandler {

    /**
     * Fills mDSEnvelopeRecipient.tabs from the cached tabs of one recipient in one envelope. A
     * missing DAO or a query error is reported as an error.
     */
    private fun getCachedEnvelopeTabs(recipientId: String, envelopeId: String,
                                      emitter: SingleEmitter<DSEnvelope?>,
                                      mDSEnvelopeRecipient: DSEnvelopeRecipient,
                                      mEnvelopePair: EnvelopePair) {
        val dao: EnvelopeTabDao? = DSMDomain.instance.docusignDb?.envelopeTabDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "9",
                    "Envelope Tab's data access object not found in the DB"
                )
            )
            mEnvelopePair.error = true
            return
        }
        // No tabs is not an error: the recipient's tabs are left as they were and nothing is
        // emitted.
        dao.getRecipientTabs(recipientId, envelopeId).subscribe({ tabs ->
            if (tabs.isNullOrEmpty()) return@subscribe
            val mTabs: MutableList<DSTab> = ArrayList()
            tabs.forEach { envelopeTab ->
                val tabListItems: ArrayList<DSTabListItem> = ArrayList()
                // List tabs keep their items in a separate table
                if (envelopeTab.type == DSTabType.LIST) {
                    // The callback fills tabListItems, the same list the builder receives below.
                    // Non-list tabs keep an empty list.
                    getCachedEnvelopeTabListItems(envelopeId, envelopeTab.tabIdUuid, emitter, mEnvelopePair, tabListItems)
                }
                // Null columns get fixed fallbacks: empty strings, page 1 and false flags.
                val builder = DSTab.Builder()
                    .documentId(envelopeTab.documentId)
                    .recipientId(recipientId)
                    .type(envelopeTab.type)
                    .tabLabel(envelopeTab.tabLabel ?: "")
                    .pageNumber(envelopeTab.pageNumber ?: 1)
                    .name(envelopeTab.name ?: "")
                    .optional(envelopeTab.optional ?: false)
                    .locked(envelopeTab.locked ?: false)
                    .listItems(tabListItems)
                    .groupName(envelopeTab.groupName ?: "")
                    .value(envelopeTab.value ?: "")

                // Position, size and anchor settings are set only when stored, so a null column
                // leaves the builder's own value in place.
                envelopeTab.xPosition?.let { builder.xPosition(it) }
                envelopeTab.yPosition?.let { builder.yPosition(it) }
                // toInt() drops any fraction, so a stored height of 20.7 becomes 20.
                envelopeTab.height?.let { builder.height(it.toInt()) }
                envelopeTab.width?.let { builder.width(it.toInt()) }
                envelopeTab.anchorString?.let { builder.anchorString(it) }
                envelopeTab.anchorUnits?.let { builder.anchorUnits(it) }
                envelopeTab.anchorXOffset?.let { builder.anchorXOffset(it) }
                envelopeTab.anchorYOffset?.let { builder.anchorYOffset(it) }
                envelopeTab.anchorIgnoreIfNotPresent?.let { builder.anchorIgnoreIfNotPresent(it) }
                envelopeTab.anchorCaseSensitive?.let { builder.anchorCaseSensitive(it) }

                val tab = builder.build()
                // The tab id is the stored tabIdUuid, the same key used above to look up list
                // items.
                tab.tabId        = envelopeTab.tabIdUuid
                tab.dsStampType  = envelopeTab.dsStampType
                tab.maxLength    = envelopeTab.maxLength
                tab.scaleValue   = envelopeTab.scaleValue
                tab.paymentsAvailable = envelopeTab.paymentsAvailable
                tab.disableAutoSize   = envelopeTab.disableAutoSize
                tab.font         = envelopeTab.font
                tab.fontColor    = envelopeTab.fontColor
                tab.fontSize     = envelopeTab.fontSize
                tab.groupLabel   = envelopeTab.groupLabel
                tab.minimumRequired = envelopeTab.minimumRequired
                tab.maximumAllowed  = envelopeTab.maximumAllowed
                tab.groupRule    = envelopeTab.groupRule
                tab.tabLabel     = envelopeTab.tabLabel
                tab.tabGroupLabel = envelopeTab.tabGroupLabel
                tab.tooltip      = envelopeTab.tooltip
                tab.validationMessage     = envelopeTab.validationMessage
                tab.conditionalParentLabel = envelopeTab.conditionalParentLabel
                tab.conditionalParentValue = envelopeTab.conditionalParentValue
                mTabs.add(tab)
            }
            // Assigned once, after all rows are mapped. An error inside a list-item lookup does
            // not stop this assignment.
            mDSEnvelopeRecipient.tabs = mTabs
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope Tabs table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.error = true
        })
    }

    /**
     * Appends the cached items of one list tab to listTabItems. Unlike an empty tab set, an empty
     * item list is reported as an error.
     */
    private fun getCachedEnvelopeTabListItems(envelopeId: String, tabId: String,
                                              emitter: SingleEmitter<DSEnvelope?>,
                                              mEnvelopePair: EnvelopePair,
                                              listTabItems: ArrayList<DSTabListItem>) {
        val dao: EnvelopeTabListItemDao? = DSMDomain.instance.docusignDb?.envelopeTabListItemDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "10",
                    "DB Envelope Tab List Item Dao is null"
                )
            )
            mEnvelopePair.error = true
            return
        }
        dao.getTabListItems(envelopeId, tabId).subscribe({ tabListItems ->
            if (tabListItems.isNullOrEmpty()) {
                emitter.onError(
                    DSEnvelopeException(
                        "6",
                        "DB Envelope tab list items are null"
                    )
                )
                mEnvelopePair.error = true
                return@subscribe
            }
            tabListItems.forEach { envelopeTabListItem ->
                val tabItem = DSTabListItem(
                    envelopeTabListItem.tabIdUuid,
                    envelopeTabListItem.text,
                    envelopeTabListItem.value,
                    envelopeTabListItem.selected
                )
                listTabItems.add(tabItem)
            }
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope TabListItems table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.error = true
        })
    }

    /**
     * Replaces mEnvelopePair.envelope.documents with the cached documents. An envelope with no
     * cached documents is an error.
     */
    private fun getCachedEnvelopeDocuments(envelopeId: String,
                                           emitter: SingleEmitter<DSEnvelope?>,
                                           mEnvelopePair: EnvelopePair
    ) {
        val dao: EnvelopeDocumentDao? = DSMDomain.instance.docusignDb?.envelopeDocumentDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "11",
                    "Envelope Document's data access object not found"
                )
            )
            mEnvelopePair.error = true
            return
        }
        dao.getEnvelopeDocuments(envelopeId).subscribe({ envelopeDocuments ->
            if (envelopeDocuments.isNullOrEmpty()) {
                emitter.onError(
                    DSEnvelopeException(
                        "12",
                        "No documents are found in the DB for this envelope"
                    )
                )
                mEnvelopePair.error = true
                return@subscribe
            }
            // Row order is kept as returned by the query. The stored order value is copied onto
            // each document, not used for sorting.
            mEnvelopePair.envelope.documents = envelopeDocuments.map { envelopeDocument ->
                val builder = DSDocument.Builder()
                    .documentId(envelopeDocument.documentId)
                    .name(envelopeDocument.name)
                builder.setUri(envelopeDocument.uri)
                val doc = builder.build(false)
                doc.pages = envelopeDocument.pages
                doc.order = envelopeDocument.order
                doc.size  = envelopeDocument.size
                doc
            }
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope Documents table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.error = true
        })
    }

    /**
     * Sets mEnvelopePair.envelope.customFields from cached fields. Having no fields is normal and
     * only logged.
     */
    private fun getCachedEnvelopeCustomFields(envelopeId: String,
                                              emitter: SingleEmitter<DSEnvelope?>,
                                              mEnvelopePair: EnvelopePair) {
        val dao: EnvelopeCustomFieldsDao? = DSMDomain.instance.docusignDb?.envelopeCustomFieldsDao()
        if (dao == null) {
            emitter.onError(
                DSEnvelopeException(
                    "13",
                    "Envelope CustomField's data access object not found in the DB"
                )
            )
            mEnvelopePair.error = true
            return
        }
        dao.getEnvelopeCustomFields(envelopeId).subscribe({ envelopeCustomFields ->
            if (envelopeCustomFields.isNullOrEmpty()) {
                DSMLog.d(TAG, "There are no custom fields")
                return@subscribe
            }
            val listCustomFields = ArrayList<DSListCustomField>()
            val textCustomFields = ArrayList<DSTextCustomField>()
            // Rows are split by type. Types other than LIST and TEXT are dropped.
            envelopeCustomFields.forEach { envelopeCustomField ->
                when (envelopeCustomField.type) {
                    CustomFieldType.LIST -> listCustomFields.add(
                        DSListCustomField(
                            envelopeCustomField.fieldId,
                            envelopeCustomField.name,
                            envelopeCustomField.value,
                            envelopeCustomField.listItems,
                            envelopeCustomField.required,
                            envelopeCustomField.show))
                    CustomFieldType.TEXT -> textCustomFields.add(
                        DSTextCustomField(
                            envelopeCustomField.fieldId,
                            envelopeCustomField.name,
                            envelopeCustomField.value,
                            envelopeCustomField.required,
                            envelopeCustomField.show))
                    else -> {}
                }
            }
            // If no LIST or TEXT rows remain, customFields is left untouched rather than set to an
            // empty holder.
            if (listCustomFields.isNotEmpty() || textCustomFields.isNotEmpty()) {
                mEnvelopePair.envelope.customFields = DSCustomFields(listCustomFields, textCustomFields)
            }
        }, { throwable: Throwable ->
            DSMLog.e(TAG, "Error retrieving from Envelope Recipients table - " + throwable.message, throwable)
            emitter.onError(throwable)
            mEnvelopePair.error = true
        })
    }

    /**
     * Writes the recipient's current values back to the cached row for this envelope. If the
     * database or DAO is unavailable, nothing is written and no error is raised.
     */
    fun updateEnvelopeRecipient(recipient: DSEnvelopeRecipient, envelopeId: String) {
        val dao = DSMDomain.instance.docusignDb?.envelopeRecipientDao()
        // A missing routing order is stored as 1.
        val dbRecipient = DbEnvelopeRecipient(
            0,
            envelopeId,
            recipient.recipientId,
            type = recipient.type,
            routingOrder = recipient.routingOrder ?: 1,
            email = recipient.email,
            signerName = recipient.signerName,
            hostEmail = recipient.hostEmail,
            hostName = recipient.hostName,
            status = recipient.status,
            emailBody = recipient.emailBody,
            emailSubject = recipient.emailSubject,
            emailSupportedLanguage = recipient.emailSupportedLanguage
        )
        dao?.updateRecipient(dbRecipient)
    }

    companion object {
        private val TAG: String = EnvelopeRepository::class.java.simpleName
    }
}
