/*
 * Unit test for LicenseValidator, plus two helpers shared with the integration tests.
 * forgedLicense joins two 256-byte random parts in Base64, and runtimePublicKey makes a fresh
 * 2048-bit RSA key. The test expects a one-part string and a non-Base64 signature to raise
 * IllegalArgumentException, and random content to fail signature checking.
 */
package com.talnorel.license.util;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * 许可证验证器测试：公钥为运行时生成的密钥对的公钥，私钥不使用
 */
public class LicenseValidatorTest
{
    /**
     * 伪造的许可证内容：两段随机字节的 Base64，不是任何私钥签发的
     */
    public static String forgedLicense()
    {
        Random random = new Random();
        // 256 bytes equals one block of a 2048-bit key, so the forged parts have realistic
        // lengths.
        byte[] data = new byte[256];
        byte[] signature = new byte[256];
        random.nextBytes(data);
        random.nextBytes(signature);
        return Base64.getEncoder().encodeToString(data) + "." + Base64.getEncoder().encodeToString(signature);
    }

    public static PublicKey runtimePublicKey() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair().getPublic();
    }

    @Test
    void malformedAndForgedContentIsRefused() throws Exception
    {
        LicenseValidator validator = new LicenseValidator(runtimePublicKey());

        assertThatThrownBy(() -> validator.validateAndDecrypt("QUJD"))
            .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> validator.validateAndDecrypt("QUJD.###"))
            .isInstanceOf(IllegalArgumentException.class);
        // The validator trims the surrounding space and newline, so this content reaches the
        // signature step instead of failing as malformed.
        assertThatThrownBy(() -> validator.validateAndDecrypt(" " + forgedLicense() + "\n"))
            .isInstanceOf(SignatureException.class);
    }
}
