/*
 * Spring Boot integration tests that exercise the license service through MockMvc while reading
 * and writing Redis and MongoDB directly. Each test starts with the Redis license key deleted and
 * the license collection dropped. The tests cover the health text, the default license returned
 * when nothing is stored, loading content from the active Mongo document into the Redis cache,
 * hardware-ID reporting and cache clearing, and the refused upload.
 */
package com.talnorel.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.talnorel.license.domain.LicenseDocument;
import com.talnorel.license.exception.HardwareFingerprintException;
import com.talnorel.license.service.impl.LicenseServiceImpl;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 许可证服务测试（未配置公钥，使用 stubs/start 启动的 Redis 与 MongoDB 替身）
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class LicenseApplicationTests
{
    /**
     * Must match the key under which the service caches license content; LicenseValidationTests
     * reuses this constant.
     */
    static final String REDIS_KEY = "iiot:license:info";

    @Autowired
    MockMvc mvc;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    MongoTemplate mongo;

    @Autowired
    LicenseServiceImpl licenseService;

    @Autowired
    DiscoveryClient discoveryClient;

    /**
     * Clearing both stores before every test stops cached content or an active document from
     * leaking between tests, so results do not depend on test order.
     */
    @BeforeEach
    void clearStores()
    {
        redis.delete(REDIS_KEY);
        mongo.dropCollection(LicenseDocument.class);
    }

    @Test
    void mainStartsServiceAndPrintsBanner(CapturedOutput output)
    {
        // Starts a second application context in this JVM on a random port (port 0). The banner
        // check reads stdout captured by OutputCaptureExtension.
        LicenseApplication.main(new String[] {"--server.port=0"});
        assertThat(output.getOut()).contains("许可证服务启动成功");
        assertThat(discoveryClient.getServices()).isNotNull();
    }

    @Test
    void healthAnswersConstantText() throws Exception
    {
        mvc.perform(get("/license/health"))
            .andExpect(jsonPath("$.code").value(200))
            .andExpect(jsonPath("$.data").value("License service is running"));
    }

    @Test
    void infoWithoutLicenseIsDefaultLicense() throws Exception
    {
        // With the collection empty, the service answers a built-in license named 默认许可 with no
        // expiry and a single disabled module whose code is system.
        mvc.perform(get("/license/info"))
            .andExpect(jsonPath("$.data.customerName").value("默认许可"))
            .andExpect(jsonPath("$.data.expireTime").doesNotExist())
            .andExpect(jsonPath("$.data.modules.length()").value(1))
            .andExpect(jsonPath("$.data.modules[0].code").value("system"))
            .andExpect(jsonPath("$.data.modules[0].enabled").value(false));
    }

    @Test
    void contentComesFromActiveMongoDocumentAndIsCachedInRedis() throws Exception
    {
        // The first call sees an empty collection, so data is absent. The document is then
        // inserted through the raw driver into the license collection, bypassing the repository.
        mvc.perform(get("/license/content")).andExpect(jsonPath("$.data").doesNotExist());

        mongo.insert(new Document("content", "stored-content").append("active", true), "license");
        mvc.perform(get("/license/content")).andExpect(jsonPath("$.data").value("stored-content"));
        // After a successful read, the content sits under REDIS_KEY with a positive TTL, so the
        // service writes it to Redis with an expiry.
        assertThat(redis.opsForValue().get(REDIS_KEY)).isEqualTo("stored-content");
        assertThat(redis.getExpire(REDIS_KEY)).isPositive();
    }

    @Test
    void hardwareIdMatchesWhatServiceComputes() throws Exception
    {
        // The fingerprint may not be computable on every machine. The test therefore accepts
        // either a 44-character ID that the endpoint also returns, or a 500 response whose message
        // wraps the same exception text.
        try
        {
            String hardwareId = licenseService.getHardwareId();
            assertThat(hardwareId).hasSize(44);
            mvc.perform(get("/license/hardware-id")).andExpect(jsonPath("$.data").value(hardwareId));
        }
        catch (HardwareFingerprintException e)
        {
            mvc.perform(get("/license/hardware-id"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("硬件指纹生成失败: " + e.getMessage()));
        }
    }

    @Test
    void clearHardwareFingerprintCacheDropsCachedValue() throws Exception
    {
        // Sets the static cache fields by reflection, with a fresh timestamp, so getHardwareId
        // returns the planted value without recomputing. These field names must keep matching
        // LicenseServiceImpl.
        ReflectionTestUtils.setField(LicenseServiceImpl.class, "cachedHardwareFingerprint", "cached");
        ReflectionTestUtils.setField(LicenseServiceImpl.class, "cacheTimestamp", System.currentTimeMillis());
        assertThat(licenseService.getHardwareId()).isEqualTo("cached");

        // After clearing, a freshly computed ID, or null if computation fails, must both differ
        // from the planted value.
        licenseService.clearHardwareFingerprintCache();
        String recomputed;
        try
        {
            recomputed = licenseService.getHardwareId();
        }
        catch (HardwareFingerprintException e)
        {
            recomputed = null;
        }
        assertThat(recomputed).isNotEqualTo("cached");
    }

    @Test
    void uploadWithoutPublicKeyIsRefused() throws Exception
    {
        // The content has the DATA.SIGNATURE shape and a .lic name. The response must still be
        // false, and the count check proves nothing reached MongoDB.
        MockMultipartFile file = new MockMultipartFile("file", "a.lic", null, "AAAA.AAAA".getBytes());
        mvc.perform(multipart("/license/upload").file(file)).andExpect(jsonPath("$.data").value(false));
        assertThat(mongo.count(new Query(), LicenseDocument.class)).isZero();
    }
}
