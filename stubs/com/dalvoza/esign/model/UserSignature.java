// Replacement for the eSign REST client (not available here), model UserSignature: a user's or a recipient's signature.
// Written from the SDK's calls; only the members the SDK uses. JSON names are the field names.
package com.dalvoza.esign.model;

public class UserSignature {
    private String signatureId;
    private String isDefault;
    private String signature150ImageId;
    private String initials150ImageId;

    public String getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(String signatureId) {
        this.signatureId = signatureId;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getSignature150ImageId() {
        return signature150ImageId;
    }

    public void setSignature150ImageId(String signature150ImageId) {
        this.signature150ImageId = signature150ImageId;
    }

    public String getInitials150ImageId() {
        return initials150ImageId;
    }

    public void setInitials150ImageId(String initials150ImageId) {
        this.initials150ImageId = initials150ImageId;
    }
}
