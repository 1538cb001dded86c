// Replacement for the eSign REST client (not available here), model OfflineAttributes: offline-signing attributes of a recipient.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class OfflineAttributes {
    private String accountEsignId;
    private String offlineSigningHash;
    private String deviceModel;
    private String deviceName;
    private String gpsLatitude;
    private String gpsLongitude;

    public String getAccountEsignId() {
        return accountEsignId;
    }

    public void setAccountEsignId(String accountEsignId) {
        this.accountEsignId = accountEsignId;
    }

    public String getOfflineSigningHash() {
        return offlineSigningHash;
    }

    public void setOfflineSigningHash(String offlineSigningHash) {
        this.offlineSigningHash = offlineSigningHash;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(String gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(String gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }
}
