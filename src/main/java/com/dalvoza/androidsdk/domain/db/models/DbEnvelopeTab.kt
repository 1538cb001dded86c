package com.dalvoza.androidsdk.domain.db.models

import com.dalvoza.androidsdk.dsmodels.DSStampType
import com.dalvoza.androidsdk.dsmodels.DSTabType

/**
 * Equality and hashCode cover every constructor property, the vars included, so changing a field
 * after storing the object in a hash-based set or map leaves it unfindable. Tabs still on the
 * default id of 0 compare by their other fields alone.
 */
data class DbEnvelopeTab(
    val id: Int = 0,
    var documentId: String,
    var recipientId: String,
    var envelopeId: String,
    var xPosition: Int?,
    var yPosition: Int?,
    var height: Float?,
    var width: Float?,
    var type: DSTabType,
    var tabIdUuid: String,
    var tabLabel: String?,
    var pageNumber: Int?,
    var name: String?,
    var optional: Boolean?,
    var groupName: String?,
    var value: String?,
    var locked: Boolean?,
    var validationPattern: String?,
    var validationMessage: String?,
    var DSStampType: DSStampType?= null,
    var maxLength: Int?,
    var scaleValue: Float? = null,
    var paymentsAvailable: Boolean? = null,
    var disableAutoSize: Boolean? = null,
    var font: String? = null,
    var fontColor: String? = null,
    var fontSize: String? = null,
    var anchorString: String?= null,
    var anchorUnits: String?= null,
    var anchorXOffset: Int?= null,
    var anchorYOffset: Int?= null,
    var anchorIgnoreIfNotPresent: Boolean?= null,
    var anchorCaseSensitive: Boolean?= null,
    var groupLabel: String?= null,
    var minimumRequired: Int?= null,
    var maximumAllowed: Int?= null,
    var groupRule: String?= null,
    var tabGroupLabel: String?= null,
    var tooltip: String?= null,
    var conditionalParentLabel: String?= null,
    var conditionalParentValue: String?= null,
) {
    companion object {
        /**
         * This string matches the tabIdUuid property name, so renaming that property needs this
         * value changed too.
         */
        const val ENVELOPE_TAB_ID_FK_COLUMN_NAME = "tabIdUuid"
    }
}
