// Replacement for the eSign REST client (not available here), model LoginInformation: the login information returned by the legacy login.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class LoginInformation {
    private String apiPassword;
    private java.util.List<LoginAccount> loginAccounts;

    public String getApiPassword() {
        return apiPassword;
    }

    public void setApiPassword(String apiPassword) {
        this.apiPassword = apiPassword;
    }

    public java.util.List<LoginAccount> getLoginAccounts() {
        return loginAccounts;
    }

    public void setLoginAccounts(java.util.List<LoginAccount> loginAccounts) {
        this.loginAccounts = loginAccounts;
    }
}
