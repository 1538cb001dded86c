package com.dalvoza.androidsdk.util

/**
 * Each tab type has a width and height default as Float; check box is square (25 by 25), and date
 * signed is widest at 260.
 */
internal object AnnotationConstants {

    const val COLORANT = 3

    // Default check box annotation tab width
    const val DEFAULT_CHECK_BOX_TAB_WIDTH = 25f

    // Default check box annotation tab height
    const val DEFAULT_CHECK_BOX_TAB_HEIGHT = 25f

    // Default date signed annotation tab width
    const val DEFAULT_DATE_SIGNED_TAB_WIDTH = 260f

    // Default date signed annotation tab height
    const val DEFAULT_DATE_SIGNED_TAB_HEIGHT = 25f

    // Default initials annotation tab Width
    const val DEFAULT_INITIALS_TAB_WIDTH = 35f

    // Default initials annotation tab height
    const val DEFAULT_INITIALS_TAB_HEIGHT = 38f

    // Default sign annotation tab Width
    const val DEFAULT_SIGN_TAB_WIDTH = 52f

    // Default sign annotation tab height
    const val DEFAULT_SIGN_TAB_HEIGHT = 35f

    // Default text annotation tab width
    const val DEFAULT_TEXT_TAB_WIDTH = 84f

    // Default text annotation tab height
    const val DEFAULT_TEXT_TAB_HEIGHT = 19f
}
