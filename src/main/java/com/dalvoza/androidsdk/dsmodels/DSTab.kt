/*
 * Holds the settings of one tab tied to a document and a recipient, with a nested Builder that
 * validates each argument as its setter is called and then completes the tab in build(). Callers
 * chain Builder setters, each returning the same Builder, then call build(). build() checks the
 * required ids and type, swaps type-based sizes in for height and width still at 0.0f, and
 * normalises the stamp type for SIGNATURE tabs. It then enforces the LIST and RADIO_GROUP rules
 * and assigns a random tabId. DSTab itself stays mutable, so its properties can be changed after
 * build() without any of those checks.
 */
package com.dalvoza.androidsdk.dsmodels

import com.dalvoza.androidsdk.core.exceptions.DSMEnvelopeException
import com.dalvoza.androidsdk.exceptions.DSEnvelopeException
import java.util.UUID

/**
 * Every constructor property is a public var. documentId, recipientId and type are non-null, while
 * the rest may be null to mean unset. tabId is not a constructor parameter and is set separately,
 * which Builder.build() does after construction.
 */
class DSTab(
        var documentId: String,
        var recipientId: String,
        var type: DSTabType,
        var xPosition: Int? = null,
        var yPosition: Int? = null,
        var height: Float? = null,
        var width: Float? = null,
        var tabLabel: String?,
        var pageNumber: Int?,
        var name: String?,
        var optional: Boolean?,
        var locked: Boolean?,
        var listItems: List<DSTabListItem>?,
        var groupName: String?,
        var value: String?,
        var dsStampType: DSStampType?,
        var maxLength: Int? = null,
        var scaleValue: Float? = null,
        var paymentsAvailable: Boolean? = null,
        var disableAutoSize: Boolean? = null,
        var font: String? = null,
        var fontColor: String? = null,
        var fontSize: String? = null,
        var anchorString: String? = null,
        var anchorUnits: String? = null,
        var anchorXOffset: Int? = null,
        var anchorYOffset: Int? = null,
        var anchorIgnoreIfNotPresent: Boolean? = null,
        var anchorCaseSensitive: Boolean? = null,
        var groupLabel: String? = null,
        var minimumRequired: Int? = null,
        var maximumAllowed: Int? = null,
        var groupRule: String? = null,
        var tabGroupLabel: String? = null,
        var tooltip: String? = null,
        var validationMessage: String? = null,
        var conditionalParentLabel: String? = null,
        var conditionalParentValue: String? = null,
        var errorDetails: String? = null
) : Cloneable {
    /**
     * id of the tab
     */
    var tabId: String = ""

    // Delegates to Object.clone(), a shallow field-by-field copy, so the clone shares the same
    // listItems list instance and carries the same tabId as the original.
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    // Collects tab settings in public mutable properties. The fluent setters validate their
    // argument before storing it, while a property assigned directly is checked only by what
    // build() re-examines. One Builder may call build() repeatedly.
    class Builder {
        var documentId: String? = null
        var recipientId: String? = null
        var type: DSTabType? = null
        var xPosition: Int? = null
        var yPosition: Int? = null
        /**
         * 0.0f marks a size not yet chosen, and build() swaps it for a type-based default. An
         * explicit height(0) or width(0) therefore also ends up with the default.
         */
        var height: Float? = 0.0f
        var width: Float? = 0.0f
        /**
         * Generated once when the Builder is created, so every tab built from the same Builder
         * shares this label unless tabLabel() overrides it.
         */
        var tabLabel: String? = UUID.randomUUID().toString()
        var pageNumber: Int? = null
        var name: String? = null
        /**
         * These start as false rather than null, so built tabs always carry a definite optional
         * and locked value.
         */
        var optional: Boolean = false
        var locked: Boolean = false
        var listItems: List<DSTabListItem>? = null
        var groupName: String? = null
        var value: String? = null
        var stampType: DSStampType? = null
        var maxLength: Int? = null
        var scaleValue: Float? = null
        var paymentsAvailable: Boolean? = null
        var disableAutoSize: Boolean? = null
        var font: String? = null
        var fontColor: String? = null
        var fontSize: String? = null
        var anchorString: String? = null
        /**
         * Stores the enum constant name as a string, starting at pixels. anchorUnits() only
         * accepts names that resolve through valueOf.
         */
        var anchorUnits: String = DSAnchorUnitsType.pixels.name
        var anchorXOffset: Int = 0
        var anchorYOffset: Int = 0
        var anchorIgnoreIfNotPresent: Boolean = false
        var anchorCaseSensitive: Boolean = false
        var groupLabel: String? = null
        var minimumRequired: Int? = null
        var maximumAllowed: Int? = null
        var groupRule: String? = null
        var tabGroupLabel: String? = null
        var tooltip: String? = null
        var validationMessage: String? = null
        var errorDetails: String? = null
        var conditionalParentLabel: String? = null
        var conditionalParentValue: String? = null

        fun documentId(documentId: String) = apply { this.documentId = documentId }
        fun recipientId(recipientId: String) = apply { this.recipientId = recipientId }

        @Throws(DSEnvelopeException::class)
        fun type(type: DSTabType) = apply {
            // isSupported() is decided by DSTabType. A rejected type is never stored, so the
            // Builder keeps whatever type it held before.
            if (!type.isSupported()) {
                throw DSEnvelopeException("19", "$type is unsupported")
            } else {
                this.type = type
            }
        }

        @Throws(DSEnvelopeException::class)
        fun xPosition(xPosition: Int) = apply {
            // Zero is accepted, and only negative coordinates throw.
            if (xPosition < 0) {
                throw DSEnvelopeException("19", "xPosition must be greater than zero")
            } else {
                this.xPosition = xPosition
            }
        }

        @Throws(DSEnvelopeException::class)
        fun yPosition(yPosition: Int) = apply {
            if (yPosition < 0) {
                throw DSEnvelopeException("19", "yPosition must be greater than zero")
            } else {
                this.yPosition = yPosition
            }
        }

        @Throws(DSEnvelopeException::class)
        fun height(height: Int) = apply {
            if (height < 0) {
                throw DSEnvelopeException("19", "Height must be greater than zero")
            } else {
                // Multiplying by 1.0f turns the integer into a Float, e.g. height(40) stores
                // 40.0f. height(0) stores 0.0f, which build() later replaces with the default.
                this.height = (height * 1.0f)
            }
        }

        @Throws(DSEnvelopeException::class)
        fun width(width: Int) = apply {
            if (width < 0) {
                throw DSEnvelopeException("19", "Width must be greater than zero")
            } else {
                this.width = (width * 1.0f)
            }
        }

        @Throws(DSEnvelopeException::class)
        fun pageNumber(pageNumber: Int) = apply {
            // Page numbers are 1-based: 0 and negatives throw, and 1 is the first valid page.
            if (pageNumber < 1) {
                throw DSEnvelopeException("19", "PageNumber must be greater than zero")
            } else {
                this.pageNumber = pageNumber
            }
        }

        fun tabLabel(tabLabel: String) = apply { this.tabLabel = tabLabel }
        fun name(name: String) = apply { this.name = name }
        fun optional(optional: Boolean) = apply { this.optional = optional }
        fun locked(locked: Boolean) = apply { this.locked = locked }
        fun listItems(listItems: List<DSTabListItem>) = apply { this.listItems = listItems }
        fun groupName(groupName: String) = apply { this.groupName = groupName }
        /**
         * The value is only compared with listItems inside build(), so items and value may be set
         * in either order.
         */
        fun value(value: String) = apply { this.value = value }

        @Throws(DSMEnvelopeException::class)
        fun anchorString(anchorString: String) = apply {
            // Only the empty string is rejected, so whitespace-only text passes.
            if (anchorString.isEmpty()) {
                throw DSMEnvelopeException("19", "Anchor String cannot be empty")
            } else {
                this.anchorString = anchorString
            }
        }

        @Throws(DSMEnvelopeException::class)
        fun anchorUnits(anchorUnits: String) = apply {
            // Validates that the units name is a known DSAnchorUnitsType
            try {
                // valueOf matches the exact, case-sensitive constant name and throws
                // IllegalArgumentException otherwise. Its result is discarded because only the
                // check matters.
                DSAnchorUnitsType.valueOf(anchorUnits)
            } catch (e: IllegalArgumentException) {
                throw DSMEnvelopeException("19", "Invalid Anchor Units specified")
            }
            // Reached only when valueOf succeeded, so the stored name is always a real
            // DSAnchorUnitsType constant.
            this.anchorUnits = anchorUnits
        }

        fun anchorXOffset(anchorXOffset: Int) = apply { this.anchorXOffset = anchorXOffset }
        fun anchorYOffset(anchorYOffset: Int) = apply { this.anchorYOffset = anchorYOffset }
        fun anchorIgnoreIfNotPresent(anchorIgnoreIfNotPresent: Boolean) = apply {
            this.anchorIgnoreIfNotPresent = anchorIgnoreIfNotPresent
        }

        fun anchorCaseSensitive(anchorCaseSensitive: Boolean) = apply {
            this.anchorCaseSensitive = anchorCaseSensitive
        }

        fun groupLabel(groupLabel: String) = apply { this.groupLabel = groupLabel }
        fun minimumRequired(minimumRequired: Int) = apply { this.minimumRequired = minimumRequired }
        fun maximumAllowed(maximumAllowed: Int) = apply { this.maximumAllowed = maximumAllowed }
        fun groupRule(groupRule: String) = apply { this.groupRule = groupRule }
        fun tabGroupLabel(tabGroupLabel: String) = apply { this.tabGroupLabel = tabGroupLabel }
        /**
         * These setters accept null, letting a caller clear a value set earlier, unlike the String
         * setters above that require non-null arguments.
         */
        fun tooltip(tooltip: String?) = apply { this.tooltip = tooltip }
        fun validationMessage(validationMessage: String?) = apply { this.validationMessage = validationMessage }

        fun conditionalParentLabel(conditionalParentLabel: String?) = apply {
            this.conditionalParentLabel = conditionalParentLabel
        }

        fun conditionalParentValue(conditionalParentValue: String?) = apply {
            this.conditionalParentValue = conditionalParentValue
        }

        @Throws(DSEnvelopeException::class)
        fun build(): DSTab {

            // The three required fields are checked first and in this order, so when several are
            // missing the error names documentId.
            if (documentId == null) {
                throw DSEnvelopeException("19", "DocumentId must be specified")
            }

            if (recipientId == null) {
                throw DSEnvelopeException("19", "RecipientId must be specified")
            }

            if (type == null) {
                throw DSEnvelopeException("19", "Tab type must be specified")
            }

            // Example: a SIGNATURE tab with no size set gets a height of 35.0f, and INITIALS gets
            // 38.0f. CHECKBOX, RADIO and DATE_SIGNED get 25.0f, and any other type gets 19.0f. A
            // height set with height(20) stays 20.0f.
            if (height == 0.0f) {
                height = when (type) {
                    DSTabType.SIGNATURE -> 35.0f
                    DSTabType.INITIALS -> 38.0f
                    DSTabType.CHECKBOX, DSTabType.RADIO, DSTabType.DATE_SIGNED -> 25.0f
                    else -> 19.0f
                }
            }

            // Widths pair with the heights above, so an unsized SIGNATURE becomes 52.0f wide by
            // 35.0f high and DATE_SIGNED 260.0f by 25.0f. Any type not listed gets 84.0f.
            if (width == 0.0f) {
                width = when (type) {
                    DSTabType.SIGNATURE -> 52.0f
                    DSTabType.INITIALS -> 35.0f
                    DSTabType.CHECKBOX, DSTabType.RADIO -> 25.0f
                    DSTabType.DATE_SIGNED -> 260.0f
                    else -> 84.0f
                }
            }

            // For SIGNATURE tabs, any stamp type other than STAMP, including null, becomes
            // SIGNATURE. Other tab types keep stampType unchanged.
            if (type == DSTabType.SIGNATURE) {
                stampType = if (stampType == DSStampType.STAMP)
                    DSStampType.STAMP
                else
                    DSStampType.SIGNATURE
            }

            if (type == DSTabType.LIST) {
                // List tabs need at least one item, and an empty list is treated like null.
                if (listItems.isNullOrEmpty()) {
                    throw DSEnvelopeException("19", "List items must be specified for List tabs")
                }

                // A null or empty value means no default selection and skips the lookup. Otherwise
                // some item's text must equal the value exactly; e.g. items A and B with value C
                // throws.
                if (!value.isNullOrEmpty()) {
                    var found = false
                    // The !! is required because listItems is a mutable property and cannot be
                    // smart-cast. The check above guarantees it is non-null here.
                    for (item in listItems!!) {
                        if (item.text == value) {
                            found = true
                        }
                    }

                    if (!found) {
                        throw DSEnvelopeException("19", "List items must contain specified default value")
                    }
                }
            }

            if (type == DSTabType.RADIO_GROUP) {
                // RADIO_GROUP tabs must carry a non-empty groupName, and null and the empty string
                // are both rejected.
                if (groupName.isNullOrEmpty()) {
                    throw DSEnvelopeException("19", "Group name must be specified for RadioGroup tabs")
                }
            }

            // Arguments are positional and must follow the DSTab constructor order. The !! calls
            // rest on the null checks at the top of build().
            val tab = DSTab(
                    documentId!!,
                    recipientId!!,
                    type!!,
                    xPosition,
                    yPosition,
                    height,
                    width,
                    tabLabel,
                    pageNumber,
                    name,
                    optional,
                    locked,
                    listItems,
                    groupName,
                    value,
                    stampType,
                    maxLength,
                    scaleValue,
                    paymentsAvailable,
                    disableAutoSize,
                    font,
                    fontColor,
                    fontSize,
                    anchorString,
                    anchorUnits,
                    anchorXOffset,
                    anchorYOffset,
                    anchorIgnoreIfNotPresent,
                    anchorCaseSensitive,
                    groupLabel,
                    minimumRequired,
                    maximumAllowed,
                    groupRule,
                    tabGroupLabel,
                    tooltip,
                    validationMessage,
                    conditionalParentLabel,
                    conditionalParentValue
            )
            // tabId is generated fresh on every build() call. Two tabs built from one Builder
            // therefore differ in tabId while sharing tabLabel.
            tab.tabId = UUID.randomUUID().toString()
            return tab
        }
    }
}
