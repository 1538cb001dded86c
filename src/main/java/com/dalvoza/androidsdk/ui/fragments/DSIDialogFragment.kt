package com.dalvoza.androidsdk.ui.fragments

import androidx.fragment.app.DialogFragment

/**
 * Base of the SDK's dialogs. A dialog shown inside an activity's screen sets that activity's title
 * and subtitle through [IDSIDialogFragment].
 */
abstract class DSIDialogFragment : DialogFragment() {

    interface IDSIDialogFragment {
        fun setTitle(title: String)
        fun setSubTitle(subTitle: String)
    }

    protected open fun initialize() {}
}
