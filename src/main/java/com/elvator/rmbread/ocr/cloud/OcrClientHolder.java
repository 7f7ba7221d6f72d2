/*
 * Lazily builds one Tencent Cloud OcrClient for the ap-beijing region and the
 * ocr.tencentcloudapi.com endpoint, and hands it out through getInstance. The credential strings
 * pass through SignatureCrypto.decrypt, so the client depends on the app's signing certificate.
 */
package com.elvator.rmbread.ocr.cloud;

import com.elvator.rmbread.ocr.helper.SignatureCrypto;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.ocr.v20181119.OcrClient;

public class OcrClientHolder {

    private OcrClient client;
    private static OcrClientHolder instance;

    public OcrClientHolder() {
        // Both credential parts are decrypted with the same one-byte key. The result also depends
        // on the signature that SignatureCrypto reads from the installed package.
        Credential cred = new Credential(
                SignatureCrypto.decrypt("dqGeK4GBICljevzwzArctrSoO0T9TI9bA7mZ0Bfhm2GNv4t/", (byte) 37),
                SignatureCrypto.decrypt("bpigH6euFFE0ZavSxjnitIOdXEDREb0jL4j3sUmyt0w=", (byte) 37));
        HttpProfile httpProfile = new HttpProfile();
        httpProfile.setEndpoint("ocr.tencentcloudapi.com");
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        client = new OcrClient(cred, "ap-beijing", clientProfile);
    }

    /**
     * The first call builds the client; later calls reuse the same instance.
     */
    public static OcrClientHolder getInstance() {
        if (instance == null) {
            instance = new OcrClientHolder();
        }
        return instance;
    }

    public OcrClient getClient() {
        return client;
    }
}
