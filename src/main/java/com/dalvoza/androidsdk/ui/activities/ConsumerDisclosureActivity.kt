/*
 * Shows the consumer disclosure agreement passed in the intent, under a toolbar styled with the
 * domain's custom appearance. The text comes from the EXTRA_AGREEMENT_TEXT extra and is rendered
 * as HTML. Once the text is shown, an OnShowDisclosure event is sent to the offline signing
 * connector if one is set. When the extra is missing or empty, an error is logged and the activity
 * closes at once. Selecting home closes the screen, and every menu selection is reported as
 * handled.
 */
package com.dalvoza.androidsdk.ui.activities

import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dalvoza.androidsdk.connector.DSMSDKConnector
import com.dalvoza.androidsdk.connector.offline.DSMOfflineEvent
import com.dalvoza.androidsdk.core.util.DSMLog
import com.dalvoza.androidsdk.domain.DSMDomain
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.util.BrandingUtils

class ConsumerDisclosureActivity : DSIActivity() {

    companion object {
        private val TAG: String = ConsumerDisclosureActivity::class.java.simpleName
        /**
         * The key is prefixed with this class's simple name, so callers have to use this constant
         * rather than a bare string to pass the text.
         */
        val EXTRA_AGREEMENT_TEXT: String = TAG + ".agreementText"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ds_consumer_disclosure_activity)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val toolbarTitle = findViewById<View>(R.id.toolbar_title) as TextView
        toolbarTitle.text = resources.getString(R.string.ds_consumer_disclosure)

        // setup custom branding appearance
        val appearance = DSMDomain.getInstance().appearance
        val logo = findViewById<View>(R.id.toolbar_logo) as ImageView
        val toolbarSubTitle = findViewById<View>(R.id.toolbar_sub_title) as TextView
        BrandingUtils.applyCustomAppearance(appearance, window, toolbar, logo, toolbarTitle, toolbarSubTitle)
        // A null extra and an empty extra both take the else branch. For example, an extra of ""
        // logs an error and closes the screen instead of showing a blank page.
        if (intent != null && intent.hasExtra(EXTRA_AGREEMENT_TEXT) && intent.getStringExtra(EXTRA_AGREEMENT_TEXT)
            != null && intent.getStringExtra(EXTRA_AGREEMENT_TEXT)?.isEmpty() == false
        ) {
            val disclosureTextView =
                findViewById<TextView>(R.id.ds_consumer_disclosure_agreement_text_view)
            // The extra is read again and parsed as HTML, so markup tags in the agreement format
            // the displayed text instead of appearing literally.
            disclosureTextView.text = Html.fromHtml(
                intent.getStringExtra(EXTRA_AGREEMENT_TEXT)
            )

            // Send the DisclosureShow event
            DSMSDKConnector.offlineSigningConnector?.onEvent(DSMOfflineEvent.OnShowDisclosure)
        } else {
            DSMLog.e(TAG, "Intent does not contain agreement text")
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        // Returning true for every item marks each selection as handled, including items that are
        // not home, which do nothing.
        return true
    }
}
