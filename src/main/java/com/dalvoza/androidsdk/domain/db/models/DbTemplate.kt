package com.dalvoza.androidsdk.domain.db.models

import com.dalvoza.androidsdk.util.DownloadStatus
import java.util.Date

/**
 * Only templateId must be given; id defaults to 0 and every other field is nullable. Equality,
 * hashCode and copy cover all fields, including id.
 */
data class DbTemplate(
    val id: Int = 0,
    var templateId: String,
    var allowMarkup: Boolean?,
    var allowReassign: Boolean?,
    var autoNavigation: Boolean?,
    var createdDateTime: Date?,
    var description: String?,
    var documentsCombinedUri: String?,
    var documentsUri: String?,
    var downloadStatus: DownloadStatus?,
    var emailBlurb: String?,
    var emailSubject: String?,
    var enableWetSign: Boolean?,
    var enforceSignerVisibility: Boolean?,
    var envelopeIdStamping: Boolean?,
    var folderId: String?,
    var folderName: String?,
    var folderUri: String?,
    var is21CFRPart11: Boolean?,
    var lastModifiedDateTime: Date?,
    var lastModifiedByEmail: String?,
    var lastModifiedUri: String?,
    var lastModifiedUserId: String?,
    var lastModifiedUserName: String?,
    var name: String?,
    var ownerEmail: String?,
    var ownerUserId: String?,
    var ownerUserName: String?,
    var pageCount: Int?,
    var parentFolderUri: String?,
    var password: String?,
    var signingLocation: String?,
    var shared: Boolean?,
    var uri: String?,
    var brandId: String?
) {
    companion object {
        private const val TEMPLATE_ID_PK_COLUMN_NAME = "id"
        /**
         * These strings match the property names templateId and downloadStatus; keep them equal if
         * either property is renamed.
         */
        const val TEMPLATE_ID_FK_COLUMN_NAME = "templateId"
        const val TEMPLATE_DOWNLOAD_STATUS = "downloadStatus"
    }
}
