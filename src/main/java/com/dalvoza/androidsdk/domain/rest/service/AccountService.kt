/*
 * Exposes three account calls (reading settings, writing settings and reading the consumer
 * disclosure) as RxJava Single or Completable results. Each call makes a fresh random UUID trace
 * token, builds an AccountsApi from a Swagger client created with that token, and passes the same
 * token and the class tag to wrapSingle or wrapCompletable, so the client and the wrapper share
 * one token. Both the token check and the header pair come from AuthUtils.
 */
package com.dalvoza.androidsdk.domain.rest.service

import com.dalvoza.androidsdk.core.network.DSMSwaggerClientService
import com.dalvoza.androidsdk.domain.util.AuthUtils
import com.dalvoza.esign.api.AccountsApi
import com.dalvoza.esign.model.AccountSettingsInformation
import com.dalvoza.esign.model.ConsumerDisclosure
import io.reactivex.Completable
import io.reactivex.Single
import java.util.UUID

class AccountService: DSMSwaggerClientService() {

  private val TAG = AccountService::class.java.simpleName

  override fun isAccessTokenOrApiPasswordValid(): Single<Boolean> {
    return AuthUtils.isAccessTokenOrPasswordValid()
  }

  override fun getSwaggerClientAuthenticationHeader(): Pair<String, String> {
    return AuthUtils.getAuthenticationHeader()
  }

  /**
   * A new AccountsApi is built on every call rather than kept in a field, because the client it
   * comes from is created with that call's trace token.
   */
  private fun getAccountsApi(traceToken: String): AccountsApi {
    return createSwaggerApiClient(traceToken).createService(AccountsApi::class.java)
  }

  fun getAccountSettings(id: String): Single<AccountSettingsInformation> {
    val traceToken = UUID.randomUUID().toString()
    return wrapSingle(TAG, traceToken) { getAccountsApi(traceToken).settingsGetSettings(id) }
  }

  fun putAccountSettings(id: String,
                                  accountSettingsInformation: AccountSettingsInformation): Completable {
    val traceToken = UUID.randomUUID().toString()
    return wrapCompletable(
        TAG, traceToken) { getAccountsApi(traceToken).settingsPutSettings(id, accountSettingsInformation) }
  }

  fun getAccountConsumerDisclosure(id: String): Single<ConsumerDisclosure> {
    val traceToken = UUID.randomUUID().toString()
    return wrapSingle(TAG, traceToken) {
      // Only the account id is supplied; the second parameter of
      // consumerDisclosureGetConsumerDisclosure is passed as null.
      getAccountsApi(traceToken).consumerDisclosureGetConsumerDisclosure(id, null)
    }
  }
}
