package com.dalvoza.androidsdk.dsmodels

import com.dalvoza.androidsdk.core.util.Generated

@Generated
data class DSBottomToolbarAppearance(
    var bottomToolbarColor: android.graphics.drawable.ColorDrawable?,
    var bottomToolbarButtonColor: android.graphics.drawable.ColorDrawable?,
    var bottomToolbarButtonTextColor: android.graphics.drawable.ColorDrawable?,
    var bottomToolbarDocuSignImageVisibility: Boolean
)
