/*
 * Checks a license string against one RSA public key and turns it into key-value pairs.
 * validateAndDecrypt splits the text into two Base64 parts and verifies the SHA256withRSA
 * signature over the first part's raw bytes. Only if that passes does it decrypt those bytes block
 * by block with the same public key and parse the plaintext as Java properties. Every failure
 * surfaces as an exception rather than a null or empty map.
 */
package com.talnorel.license.util;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * 许可证验证器
 * 许可证内容格式为 DATA.SIGNATURE（均为标准Base64）：
 * DATA 为签发方私钥分块加密的许可证文本，SIGNATURE 为对 DATA 的 SHA256withRSA 签名
 */
public class LicenseValidator
{
    private final PublicKey publicKey;

    public LicenseValidator(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    /**
     * 验证签名并解密许可证内容
     *
     * @param content 许可证内容
     * @return 许可证中的全部键值
     * @throws Exception 格式错误、签名不匹配或解密失败
     */
    public Map<String, String> validateAndDecrypt(String content) throws Exception
    {
        // The -1 limit keeps trailing empty pieces, so "abc." still counts as two parts instead of
        // one; three or more pieces are refused.
        String[] parts = content.trim().split("\\.", -1);
        if (parts.length != 2)
        {
            throw new IllegalArgumentException("许可证格式错误，应为 数据.签名");
        }

        byte[] data;
        byte[] signatureBytes;
        try
        {
            data = Base64.getDecoder().decode(parts[0]);
            signatureBytes = Base64.getDecoder().decode(parts[1]);
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("许可证格式错误，不是有效的Base64: " + e.getMessage(), e);
        }

        // 验证签名
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(data);
        if (!signature.verify(signatureBytes))
        {
            throw new SignatureException("许可证签名验证失败");
        }

        // 按公钥字节长度分块解密
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        // The block size is the modulus length in bytes, rounded up. A 2048-bit key gives
        // (2048+7)/8 = 256, so 512 bytes of DATA decrypt as two blocks. A non-RSA key fails at
        // this cast.
        int blockSize = (((RSAPublicKey) publicKey).getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize)
        {
            plain.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }

        // 解析 key=value 文本
        Properties properties = new Properties();
        // Properties parsing means a later duplicate key overwrites an earlier one, and comment
        // lines starting with # or ! are dropped.
        properties.load(new StringReader(plain.toString(StandardCharsets.UTF_8)));
        Map<String, String> licenseInfo = new HashMap<>();
        for (String key : properties.stringPropertyNames())
        {
            licenseInfo.put(key, properties.getProperty(key));
        }
        return licenseInfo;
    }
}
