package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

public class CertificateInfo {
    public enum CertificateStatus {
        /**
         * For some reason the status of certificate can't be defined
         */
        UNDEFINED,
        /**
         * Information for certificate creation is created
         */
        CERT_REQUEST_INFO_CREATED,
        /**
         * Certificate request is created
         */
        CERT_REQUEST_CREATED,
        /**
         * Certificate is issued and can be used
         */
        CERT_ISSUED,
        /**
         * Error occurred during certificate issuing
         */
        CERT_ISSUE_ERROR,
        /**
         * Certificate revoked and can not be used anymore
         */
        CERT_REVOKED,
        /**
         * Certificate has expired and can not be used anymore
         */
        CERT_EXPIRED,
        INVALID
    }

    /**
     * Reads answer.certificate_status from the response. Returns null if the status is missing or
     * on any parse error.
     */
    static CertificateInfo parse(String jsonAns) {
        final String tag = "PCCertificateInfo";
        try {
            JSONObject object = SdkUtils.extractJsonObject(jsonAns, "answer", "certificate_status");
            if (!object.has("status") || object.isNull("status")) {
                PCSDKLogger.error(tag, "No status found in certificate info");
                return null;
            }
            String typeStr = object.getString("status");
            CertificateStatus statusType;
            try {
                // An unknown status string maps to UNDEFINED instead of failing, so INVALID is
                // never produced here.
                statusType = CertificateStatus.valueOf(typeStr);
            } catch (Exception err) {
                PCSDKLogger.errorWithThrowable(tag, "Unknown type of certificate status", err);
                statusType = CertificateStatus.UNDEFINED;
            }
            CertificateInfo info = new CertificateInfo();
            info.status = statusType;
            // The certificate request and certificate fields are optional and stay null when they
            // are absent or JSON null. Base64 errors fall to the outer catch, which returns null.
            if (object.has("cert_request") && !object.isNull("cert_request")) {
                info.certRequest = Base64.decode(object.getString("cert_request"),
                        Base64.DEFAULT);
            }
            if (object.has("certificate") && !object.isNull("certificate")) {
                info.certificate = Base64.decode(object.getString("certificate"),
                        Base64.DEFAULT);
            }

            return info;
        } catch (Exception err) {
            PCSDKLogger.errorWithThrowable(tag, "Exception caught while parsing certificate info",
                    err);
            return null;
        }
    }

    CertificateInfo() {}

    /** Information for certificate request creation, or null if not present */
    byte[] certRequest;
    /** Certificate, or null if not present */
    byte[] certificate;
    /** Certificate status */
    CertificateStatus status;
}
