package com.dalvoza.androidsdk.dsmodels

/**
 * Model class which provides information regarding a DocuSign account.
 *
 * @property name Name of the account
 * @property accountId AccountId of the DocuSign user
 * @property isDefault whether this is the default account of the DocuSign user
 */
data class DSAccount(
    val name: String,
    val accountId: String,
    val isDefault: Boolean
)
