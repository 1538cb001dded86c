/*
 * Maps type strings to IpsType constants by exact, case-sensitive match; getIpsType returns null
 * when the string is null or unmatched.
 */
package com.dalvoza.androidsdk.util

enum class IpsType(val ipsType: String) {
    IN_PERSON_SIGNER("inpersonsigner"),
    NOTARY("notary")
    ;

    companion object {
        val values: Array<IpsType> = values()

        fun getIpsType(ipsType: String?): IpsType? {
            val types = values
            return types.filter { it.ipsType == ipsType }.firstOrNull()
        }
    }
}
