/*
 * Hosts a DrawSignatureFragment. It inflates the layout, applies the domain's branding to the
 * toolbar, logo, title and subtitle, and adds the fragment for the signature type passed in the
 * intent. The fragment reports back through setTitle and setSubTitle. When the fragment's view is
 * destroyed outside a configuration change, the activity finishes.
 */
package com.dalvoza.androidsdk.ui.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.dsmodels.DSSignatureType
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.fragments.DrawSignatureFragment
import com.dalvoza.androidsdk.ui.util.BrandingUtils

class DrawSignatureActivity : DSIActivity(), DrawSignatureFragment.IDrawSignatureFragment {

    private lateinit var toolbarTitleTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ds_draw_signature_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        toolbarTitleTv = findViewById(R.id.toolbar_title)

        val appearance = DSMDomain.getInstance().appearance
        val logoImage = findViewById<ImageView>(R.id.toolbar_logo)
        val subtitle = findViewById<TextView>(R.id.toolbar_sub_title)
        BrandingUtils.applyCustomAppearance(
            appearance,
            window,
            toolbar,
            logoImage,
            toolbarTitleTv,
            subtitle
        )

        // The fragment draws the type that DSMUI put in the intent, and removes itself after
        // adopt, cancel or an error; the screen ends with it.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                // Rotation and other configuration changes also destroy the fragment view, so
                // without this check the screen would close on rotate.
                if (!isChangingConfigurations) finish()
            }
        }, false)
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            // A missing extra, or one of another type, falls back to SIGNATURE.
            val type = intent.getSerializableExtra(DrawSignatureFragment.PARAM_TYPE) as? DSSignatureType ?: DSSignatureType.SIGNATURE
            supportFragmentManager.beginTransaction()
                .add(R.id.ds_draw_signature_fragment_container, DrawSignatureFragment.newInstance(type), DrawSignatureFragment.TAG)
                .commit()
        }
    }

    override fun setTitle(title: String) {
        // Writes to the custom toolbar TextView bound in onCreate, not to the action bar title.
        toolbarTitleTv.text = title
    }

    override fun setSubTitle(subTitle: String) {
        // Draw signature activity doesn't allow setting subtitle
    }
}
