/*
 * Holds base addresses for the account servers and the regional REST sites. Account addresses pass
 * through DSMServerAddress.of each time they are read. Both companion defaults pick the demo side,
 * while the site list returns the raw Site strings without that call.
 */
package com.dalvoza.androidsdk

import com.dalvoza.androidsdk.core.util.DSMServerAddress

enum class DSEnvironment(private val accountServerAddress: String) {
    /**
     * The DocuSign production environment.
     */
    PRODUCTION_ENVIRONMENT("https://account.dalvoza.com/"),

    /**
     * The DocuSign demo environment.
     */
    DEMO_ENVIRONMENT("https://account-d.dalvoza.com/");

    /**
     * Computed on every read rather than stored, so each access calls DSMServerAddress.of again.
     */
    val accountServerBaseUrl: String
        get() = DSMServerAddress.of(accountServerAddress)

    /**
     * getRestEnvironmentList lists every entry by hand, so a new constant must be added there as
     * well.
     */
    enum class Site(val site: String) {
        NA1("https://www.docusign.net/"),
        NA2("https://na2.docusign.net/"),
        NA3("https://na3.docusign.net/"),
        NA4("https://na4.docusign.net/"),
        EU("https://eu.docusign.net/"),
        AU("https://au.docusign.net/"),
        CA("https://ca.docusign.net/"),
        DEMO("https://demo.docusign.net/");
    }

    companion object {
        fun getDefaultRestEnvironment(): String {
            // Unlike the list below, this passes the demo site through DSMServerAddress.of.
            return DSMServerAddress.of(Site.DEMO.site)
        }

        fun getRestEnvironmentList(): ArrayList<String> {
            // A new mutable list is built on each call in declaration order, so callers can change
            // it without affecting one another.
            return arrayListOf(
                Site.NA1.site,
                Site.NA2.site,
                Site.NA3.site,
                Site.NA4.site,
                Site.EU.site,
                Site.AU.site,
                Site.CA.site,
                Site.DEMO.site)
        }

        fun getDefaultAccountEnvironment(): String {
            // The production account address is never returned as the default here.
            return DEMO_ENVIRONMENT.accountServerBaseUrl
        }
    }
}
