/*
 * Builds a signature string locally from a user id. It takes an HMAC-SHA256 over newline-joined
 * fields, then Base64-encodes those fields together with the signature.
 */
package com.example.tellwin.test;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 测试用 UserSig：HMAC-SHA256(SECRETKEY, 用户、SDKAPPID、时间、有效期)，仅供调试，正式环境由后端签发
 */
public class GenerateTestUserSig {
    public static final int SDKAPPID = 0;                                       //SDKAppID（占位）
    private static final String SECRETKEY = "placeholder-secret-key";          //密钥（占位）
    private static final int EXPIRETIME = 7 * 24 * 3600;                        //有效期（秒）

    public static String genTestUserSig(String userId) {
        // The fields are the user id, SDKAPPID, the current Unix seconds and the lifetime of
        // 604800 seconds (7 days), for example "alice\n<SDKAPPID>\n<seconds>\n604800".
        String content = userId + "\n" + SDKAPPID + "\n" + System.currentTimeMillis() / 1000 + "\n" + EXPIRETIME;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRETKEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // The inner signature uses standard Base64 and the outer wrap uses URL-safe Base64;
            // neither inserts line breaks.
            return Base64.encodeToString((content + "\n" + Base64.encodeToString(sig, Base64.NO_WRAP))
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }
}
