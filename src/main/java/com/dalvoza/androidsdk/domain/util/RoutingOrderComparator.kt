/*
 * Orders envelope recipients by ascending routing order.
 */
package com.dalvoza.androidsdk.domain.util

import com.dalvoza.androidsdk.dsmodels.DSEnvelopeRecipient
import kotlin.comparisons.compareValues

class RoutingOrderComparator : Comparator<DSEnvelopeRecipient> {
    override fun compare(o1: DSEnvelopeRecipient, o2: DSEnvelopeRecipient): Int {
        // A null routing order counts as 1, so it ties with an explicit 1.
        return compareValues(o1.routingOrder ?: 1, o2.routingOrder ?: 1)
    }
}
