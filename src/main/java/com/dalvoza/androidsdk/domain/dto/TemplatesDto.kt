/*
 * Turns a template search result into the list model callers see, keeping each template's id and
 * name along with the result and total counts.
 */
package com.dalvoza.androidsdk.domain.dto

import com.dalvoza.androidsdk.dsmodels.DSTemplate
import com.dalvoza.androidsdk.dsmodels.DSTemplates
import com.dalvoza.esign.model.EnvelopeTemplateResults

class TemplatesDto {
    fun getDSTemplates(envelopeTemplateResults: EnvelopeTemplateResults): DSTemplates? {
        // Both counts are passed through as the result reports them, not recomputed from the list
        // built below.
        val resultSetSize = envelopeTemplateResults.resultSetSize.toInt()
        val totalSetSize = envelopeTemplateResults.totalSetSize.toInt()
        val envelopeTemplates = envelopeTemplateResults.envelopeTemplates

        // A null or empty template list yields null rather than an empty DSTemplates, so callers
        // must handle null even when the counts are nonzero.
        return if (envelopeTemplates.isNullOrEmpty()) {
            null
        } else {
            val list = mutableListOf<DSTemplate>()
            envelopeTemplates.forEach { envelopeTemplate ->
                val name = envelopeTemplate.name
                val templateId = envelopeTemplate.templateId
                // The third DSTemplate argument is always null here.
                list.add(
                    DSTemplate(
                        templateId = templateId,
                        templateName = name,
                        null
                    )
                )
            }
            DSTemplates(
                templates = list,
                resultTemplatesSize = resultSetSize,
                totalTemplatesSize = totalSetSize
            )
        }
    }
}
