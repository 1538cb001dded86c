package com.dalvoza.androidsdk.domain.db.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dalvoza.androidsdk.util.DownloadStatus
import java.util.Date

/**
 * Because of the unique index, inserting a row whose templateId already exists is handled by the
 * insert's conflict strategy rather than creating a duplicate.
 */
@Entity(
    tableName = "template",
    indices = [
        Index(value = ["templateId"], unique = true)
    ]
)
/**
 * With id left at 0, Room generates the key on insert.
 */
data class DbTemplate(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    var templateId: String,
    var allowMarkup: Boolean? = null,
    var allowReassign: Boolean? = null,
    var autoNavigation: Boolean? = null,
    var createdDateTime: Date? = null,
    var description: String? = null,
    var documentsCombinedUri: String? = null,
    var documentsUri: String? = null,
    var downloadStatus: DownloadStatus? = null,
    var emailBlurb: String? = null,
    var emailSubject: String? = null,
    var enableWetSign: Boolean? = null,
    var enforceSignerVisibility: Boolean? = null,
    var envelopeIdStamping: Boolean? = null,
    var folderId: String? = null,
    var folderName: String? = null,
    var folderUri: String? = null,
    var is21CFRPart11: Boolean? = null,
    var lastModifiedDateTime: Date? = null,
    var lastModifiedByEmail: String? = null,
    var lastModifiedUri: String? = null,
    var lastModifiedUserId: String? = null,
    var lastModifiedUserName: String? = null,
    var name: String? = null,
    var ownerEmail: String? = null,
    var ownerUserId: String? = null,
    var ownerUserName: String? = null,
    var pageCount: Int? = null,
    var parentFolderUri: String? = null,
    var password: String? = null,
    var signingLocation: String? = null,
    var shared: Boolean? = null,
    var uri: String? = null,
    var brandId: String? = null
) {
    // These strings match the property names, so queries can name those columns without repeating
    // the literals.
    companion object {
        private const val TEMPLATE_ID_PK_COLUMN_NAME = "id"
        const val TEMPLATE_ID_FK_COLUMN_NAME = "templateId"
        const val TEMPLATE_DOWNLOAD_STATUS = "downloadStatus"
    }
}
