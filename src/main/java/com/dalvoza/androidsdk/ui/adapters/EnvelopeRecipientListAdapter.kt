/*
 * Reuses the template recipient list adapter unchanged for envelope recipients.
 */
package com.dalvoza.androidsdk.ui.adapters

import com.dalvoza.androidsdk.dsmodels.DSRecipient

internal class EnvelopeRecipientListAdapter(recipientList: List<DSRecipient>) :
    TemplateRecipientListAdapter(recipientList)
