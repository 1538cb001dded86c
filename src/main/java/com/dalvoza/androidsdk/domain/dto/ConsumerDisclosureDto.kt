/*
 * Copies a stored consumer disclosure row into the model handed to callers, carrying over the
 * e-sign flag, company name and agreement text.
 */
package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.domain.db.models.DbConsumerDisclosure
import com.dalvoza.androidsdk.dsmodels.DSConsumerDisclosure

class ConsumerDisclosureDto {
    fun getDSConsumerDisclosureFromDb(dbConsumerDisclosure: DbConsumerDisclosure): DSConsumerDisclosure {
        return DSConsumerDisclosure(
            dbConsumerDisclosure.enableEsign,
            dbConsumerDisclosure.companyName,
            dbConsumerDisclosure.esignAgreement
        )
    }
}
