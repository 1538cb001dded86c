package com.dalvoza.androidsdk.dsmodels

import android.content.Context
import com.dalvoza.androidsdk.core.util.DSISharedPreferences

/**
 * The Model class contains all the custom configurations.
 * @param displayTemplateRecipientsScreen controls the visibility of Recipients screen before
 * a template is used.
 */
class DSCustomSettings
/**
 * The constructor is private, so instances come only from Builder.build().
 */
private constructor(var displayTemplateRecipientsScreen: Boolean?) {

    class Builder {
        /**
         * Defaults to true, so the recipients screen shows unless the setter turns it off.
         */
        private var displayTemplateRecipientsScreen = true

        /**
         * Sets the visibility of Template Recipients screen.
         *
         * @param displayTemplateRecipientsScreen
         * @return Builder
         */
        fun setDisplayTemplateRecipientsScreen(
            context: Context,
            displayTemplateRecipientsScreen: Boolean
        ): Builder {
            this.displayTemplateRecipientsScreen = displayTemplateRecipientsScreen
            // The value is written to shared preferences right away, before and even without
            // build().
            DSISharedPreferences(context).displayTemplateRecipientsScreen =
                displayTemplateRecipientsScreen
            return this
        }

        /**
         * Determines whether to include Account settings while login.
         *
         * @param includeAccountSettingsWhileLogin
         * @return Builder
         */
        fun setIncludeAccountSettingsWhileLogin(
            context: Context,
            includeAccountSettingsWhileLogin: Boolean
        ): Builder {
            // This flag is only persisted and is not carried by the built DSCustomSettings.
            DSISharedPreferences(context).includeAccountSettingsWhileLogin =
                includeAccountSettingsWhileLogin
            return this
        }

        /**
         * Determines whether to include Consumer Disclosure while login so as to get Consumer
         * Disclosure while login
         *
         * @param includeConsumerDisclosureWhileLogin
         * @return Builder
         */
        fun setIncludeConsumerDisclosureWhileLogin(
            context: Context,
            includeConsumerDisclosureWhileLogin: Boolean
        ): Builder {
            DSISharedPreferences(context).includeConsumerDisclosureWhileLogin =
                includeConsumerDisclosureWhileLogin
            return this
        }

        /**
         * Only displayTemplateRecipientsScreen reaches the result; the other setters act through
         * preferences.
         */
        fun build(): DSCustomSettings {
            return DSCustomSettings(displayTemplateRecipientsScreen)
        }
    }
}
