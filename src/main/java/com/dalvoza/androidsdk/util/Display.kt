package com.dalvoza.androidsdk.util

import com.dalvoza.androidsdk.core.util.Generated

@Generated
enum class Display(val display: String) {
    INLINE("inline"),
    MODAL("modal");

    @Generated
    companion object {
        val values: Array<Display> = values()

        fun getDisplay(display: String?): Display? {
            val displays = Display.values()
            return displays.filter { it.display == display }.firstOrNull()
        }
    }
}
