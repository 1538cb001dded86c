package com.dalvoza.androidsdk.ui.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.fragments.DrawSignatureFragment
import com.dalvoza.androidsdk.ui.util.BrandingUtils

/**
 * Hosts the draw-signature fragment, which sets the toolbar title through this interface.
 */
class DrawSignatureActivity : DSIActivity(), DrawSignatureFragment.IDrawSignatureFragment {

    private lateinit var toolbarTitleTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ds_draw_signature_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Must be assigned before the fragment calls setTitle, or the lateinit access throws.
        toolbarTitleTv = findViewById(R.id.toolbar_title)

        val appearance = DSMDomain.getInstance().appearance
        val logoImage = findViewById<ImageView>(R.id.toolbar_logo)
        val subtitle = findViewById<TextView>(R.id.toolbar_sub_title)
        // Branding from the domain appearance is applied to the window and all toolbar views in
        // one call.
        BrandingUtils.applyCustomAppearance(
            appearance,
            window,
            toolbar,
            logoImage,
            toolbarTitleTv,
            subtitle
        )
    }

    override fun setTitle(title: String) {
        toolbarTitleTv.text = title
    }

    override fun setSubTitle(subTitle: String) {
        // Draw signature activity doesn't allow setting subtitle
    }
}
