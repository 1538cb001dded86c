/*
 * Styles toolbars, bottom toolbars, the status bar and buttons from an optional DSAppearance. The
 * two toolbar methods first apply the library's default colour resources. They then override those
 * defaults with whichever DSAppearance fields are non-null, so a null appearance or null field
 * leaves the defaults in place. applyToolBarButtonStyle sets no defaults and only applies
 * appearance values. The functions keep no state, so a later call on the same views overwrites an
 * earlier one.
 */
package com.dalvoza.androidsdk.ui.util

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.dalvoza.androidsdk.dsmodels.DSAppearance
import com.dalvoza.androidsdk.ui.R

internal class BrandingUtils {
    companion object {
        private const val TAG = "BrandingUtils"

        fun applyCustomAppearance(
            dsAppearance: DSAppearance?,
            window: Window?,
            toolbar: Toolbar,
            toolbarLogoIv: ImageView?,
            toolbarTitleTv: TextView?,
            toolbarSubTitleTv: TextView?
        ) {
            // Default background from the ds_toolbar_color resource, replaced below when
            // actionBarColor is set.
            toolbar.background = ColorDrawable(
                ResourcesCompat.getColor(
                    toolbar.resources,
                    R.color.ds_toolbar_color,
                    null
                )
            )
            // The window only gates this step and supplies the context; with a null window the
            // default title colours are skipped. The title views themselves are found inside the
            // toolbar.
            window?.let {
                val toolbarTextView = toolbar.findViewById<TextView>(R.id.toolbar_title)
                val colorToInt = ContextCompat.getColor(
                    it.context,
                    R.color.ds_toolbar_title_color
                )
                toolbarTextView?.setTextColor(colorToInt)
                toolbar.findViewById<TextView>(R.id.toolbar_sub_title)?.setTextColor(colorToInt)
            }

            dsAppearance?.actionBarColor?.let {
                toolbar.setBackgroundColor(it.color)
            }

            dsAppearance?.statusBarColor?.let {
                // Window.statusBarColor exists from API 21, so on older versions the status bar
                // colour is not applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window?.statusBarColor = it.color
                }
            }

            dsAppearance?.actionBarLogo?.let {
                toolbarLogoIv?.setImageDrawable(it)
                // The logo view is made visible only when a logo is supplied; otherwise its
                // visibility is left as it was.
                toolbarLogoIv?.visibility = View.VISIBLE
            }

            // Overrides the default title colour on the passed views, including the subtitle view.
            dsAppearance?.actionBarTitleTextColor?.let {
                toolbarTitleTv?.setTextColor(it.color)
                toolbarSubTitleTv?.setTextColor(it.color)
            }
        }

        fun applyToolBarButtonStyle(
            dsAppearance: DSAppearance?,
            toolBarButton: Button,
            bottomToolbar: ViewGroup? = null
        ) {
            // The bottom bar colour is applied only when a bottomToolbar view was passed.
            bottomToolbar?.let {
                dsAppearance?.bottomToolbarAppearance?.bottomToolbarColor?.let {
                    bottomToolbar.setBackgroundColor(it.color)
                }
            }

            dsAppearance?.bottomToolbarAppearance?.bottomToolbarButtonColor?.let {
                toolBarButton.setBackgroundColor(it.color)
                // Alpha is set only with a custom button colour. A disabled button gets 0.5 and an
                // enabled one 1.0, read at call time, so call again after changing the enabled
                // state.
                toolBarButton.alpha = if (!toolBarButton.isEnabled) 0.5f else 1.0f
            }

            dsAppearance?.bottomToolbarAppearance?.bottomToolbarButtonTextColor?.let {
                toolBarButton.setTextColor(it.color)
            }
        }

        fun applyDialogCustomAppearance(
            dsAppearance: DSAppearance?,
            window: Window?,
            toolbar: Toolbar,
            toolbarLogoIv: ImageView?,
            toolbarTitleTv: TextView?,
            button: Button? = null
        ) {
            toolbar.background = ColorDrawable(
                ResourcesCompat.getColor(
                    toolbar.resources,
                    R.color.ds_toolbar_color,
                    null
                )
            )
            window?.let {
                // Dialog toolbars use the ds_toolbar_title id and have no subtitle.
                val toolbarTextView = toolbar.findViewById<TextView>(R.id.ds_toolbar_title)
                val colorToInt = ResourcesCompat.getColor(
                    toolbar.resources,
                    R.color.ds_toolbar_title_color, null
                )
                toolbarTextView?.setTextColor(colorToInt)
            }
            dsAppearance?.actionBarColor?.let {
                toolbar.setBackgroundColor(it.color)
            }
            dsAppearance?.statusBarColor?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window?.statusBarColor = it.color
                }
            }

            dsAppearance?.actionBarLogo?.let {
                toolbarLogoIv?.setImageDrawable(it)
                toolbarLogoIv?.visibility = View.VISIBLE
            }
            dsAppearance?.actionBarTitleTextColor?.let {
                toolbarTitleTv?.setTextColor(it.color)
            }

            dsAppearance?.buttonColor?.let {
                // buttonColor is assigned as the background drawable itself, replacing the
                // button's existing background.
                button?.background = it
            }

            dsAppearance?.buttonTextColor?.let {
                button?.setTextColor(it.color)
            }
        }
    }
}
