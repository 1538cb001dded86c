package com.dalvoza.androidsdk.dsmodels

import java.util.UUID

/**
 * Model class to represent the filter while requesting list of DocuSign templates
 *
 * @param count The maximum number of envelopes or templates to return.
 * @param folder The entire path of the folder to search.
 * @param folder_ids The list of ids of the folders to search.
 * @param start_position The starting envelope subscript position.
 */
data class DSTemplatesFilter(
    val count: Int,
    val folder: String?,
    val folder_ids: List<UUID>?,
    val start_position: Int
)
