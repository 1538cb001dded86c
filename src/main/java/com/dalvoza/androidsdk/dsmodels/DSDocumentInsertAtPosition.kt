package com.dalvoza.androidsdk.dsmodels

/**
 * Where a PDF added to a template's envelope goes: before or after the template's documents.
 */
enum class DSDocumentInsertAtPosition {
    BEGINNING,
    END
}
