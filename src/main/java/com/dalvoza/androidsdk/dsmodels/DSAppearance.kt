package com.dalvoza.androidsdk.dsmodels

import android.graphics.drawable.Drawable
import com.dalvoza.androidsdk.core.util.Generated

/**
 * Model class which helps in customizing the UI/UX of DocuSign core experience screens.
 */
@Generated
class DSAppearance private constructor(
    var actionBarColor: android.graphics.drawable.ColorDrawable?,
    var statusBarColor: android.graphics.drawable.ColorDrawable?,
    var actionBarLogo: android.graphics.drawable.Drawable?,
    var actionBarTitleTextColor: android.graphics.drawable.ColorDrawable?,
    var bottomToolbarAppearance: DSBottomToolbarAppearance?,
    var buttonColor: android.graphics.drawable.ColorDrawable?,
    var buttonTextColor: android.graphics.drawable.ColorDrawable?,
) {

    /**
     * Builder class for [DSAppearance]
     *
     */
    @Generated
    class Builder {

        private var actionBarColor: android.graphics.drawable.ColorDrawable? = null

        private var statusBarColor: android.graphics.drawable.ColorDrawable? = null

        private var buttonColor: android.graphics.drawable.ColorDrawable? = null

        private var buttonTextColor: android.graphics.drawable.ColorDrawable? = null

        private var actionBarLogo: Drawable? = null

        private var actionBarTitleTextColor: android.graphics.drawable.ColorDrawable? = null

        private var bottomToolbarColor: android.graphics.drawable.ColorDrawable? = null
        private var bottomToolbarButtonColor: android.graphics.drawable.ColorDrawable? = null
        private var bottomToolbarButtonTextColor: android.graphics.drawable.ColorDrawable? = null
        private var bottomToolbarDocuSignImageVisibility: Boolean = true

        fun setActionBarColor(actionBarColor: android.graphics.drawable.ColorDrawable?) = apply { this.actionBarColor = actionBarColor }

        fun setStatusBarColor(statusBarColor: android.graphics.drawable.ColorDrawable?) = apply { this.statusBarColor = statusBarColor }

        fun setButtonColor(buttonColor: android.graphics.drawable.ColorDrawable?) = apply { this.buttonColor = buttonColor }

        fun setButtonTextColor(buttonColor: android.graphics.drawable.ColorDrawable?) = apply { this.buttonTextColor = buttonColor }

        fun setActionBarLogo(actionBarLogo: Drawable?) = apply { this.actionBarLogo = actionBarLogo }

        fun setActionBarTitleTextColor(actionBarTitleTextColor: android.graphics.drawable.ColorDrawable?) = apply { this.actionBarTitleTextColor = actionBarTitleTextColor }

        fun setBottomToolbarColor(bottomToolbarColor: android.graphics.drawable.ColorDrawable?) = apply { this.bottomToolbarColor = bottomToolbarColor }
        fun setBottomToolbarButtonColor(bottomToolbarButtonColor: android.graphics.drawable.ColorDrawable?) = apply { this.bottomToolbarButtonColor = bottomToolbarButtonColor }
        fun setBottomToolbarButtonTextColor(bottomToolbarButtonTextColor: android.graphics.drawable.ColorDrawable?) = apply { this.bottomToolbarButtonTextColor = bottomToolbarButtonTextColor }
        fun setBottomToolbarDocuSignImageVisibility(bottomToolbarDocuSignImageVisibility: Boolean) = apply { this.bottomToolbarDocuSignImageVisibility = bottomToolbarDocuSignImageVisibility }

        fun build(): DSAppearance {
            val bottomToolbarAppearance = DSBottomToolbarAppearance(bottomToolbarColor, bottomToolbarButtonColor, bottomToolbarButtonTextColor, bottomToolbarDocuSignImageVisibility)
            return DSAppearance(
                    actionBarColor,
                    statusBarColor,
                    actionBarLogo,
                    actionBarTitleTextColor,
                    bottomToolbarAppearance,
                    buttonColor,
                    buttonTextColor
            )
        }
    }
}
