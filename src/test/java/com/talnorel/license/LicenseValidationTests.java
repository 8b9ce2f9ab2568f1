/*
 * Integration tests that run the service with a freshly generated RSA public key whose private key
 * is never used, so no content can pass validation. The key reaches license.config.publicKey
 * through DynamicPropertySource before the context starts, and both stores are emptied before each
 * test. storeForgedLicense plants an active document holding random two-part content. The tests
 * then check validation, upload refusal, single and batch module checks, and the status endpoint
 * against that forged license.
 */
package com.talnorel.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.talnorel.license.domain.LicenseDocument;
import com.talnorel.license.exception.HardwareFingerprintException;
import com.talnorel.license.repository.LicenseRepository;
import com.talnorel.license.service.ILicenseService;
import com.talnorel.license.util.LicenseValidatorTest;

import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * 许可证验证测试：公钥为运行时生成的密钥对的公钥（私钥丢弃不用），伪造内容均应被拒绝
 */
@SpringBootTest
@AutoConfigureMockMvc
class LicenseValidationTests
{
    /**
     * Built once per class from random bytes; the same string is stored and then compared in the
     * upload test.
     */
    static final String FORGED = LicenseValidatorTest.forgedLicense();

    @DynamicPropertySource
    static void publicKey(DynamicPropertyRegistry registry) throws Exception
    {
        // getEncoded yields the X.509 form of the RSA key, matching the Base64 DER format
        // LicenseProperties describes. A new pair is generated on every run.
        String publicKey = Base64.getEncoder().encodeToString(LicenseValidatorTest.runtimePublicKey().getEncoded());
        registry.add("license.config.publicKey", () -> publicKey);
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    LicenseRepository repository;

    @Autowired
    ILicenseService licenseService;

    @BeforeEach
    void clearStores()
    {
        redis.delete(LicenseApplicationTests.REDIS_KEY);
        repository.deleteAll();
    }

    /**
     * Saved through the repository with active true so that findByActiveTrue returns it; the id is
     * left for MongoDB to assign.
     */
    private void storeForgedLicense()
    {
        LicenseDocument document = new LicenseDocument();
        document.setContent(FORGED);
        document.setActive(true);
        repository.save(document);
    }

    @Test
    void validateRefusesMissingAndForgedLicense() throws Exception
    {
        // With nothing stored, validation is false. After the forged license is stored it stays
        // false, and info still falls back to the default license instead of showing the forged
        // data.
        mvc.perform(get("/license/validate")).andExpect(jsonPath("$.data").value(false));

        storeForgedLicense();
        mvc.perform(get("/license/validate")).andExpect(jsonPath("$.data").value(false));
        mvc.perform(get("/license/info")).andExpect(jsonPath("$.data.customerName").value("默认许可"));
    }

    @Test
    void uploadRefusesEmptyWronglyNamedAndForgedFilesAndKeepsStoredLicense() throws Exception
    {
        storeForgedLicense();
        // Reading content here also caches FORGED in Redis, which the final assertion relies on to
        // show that refused uploads leave the cache as it was.
        mvc.perform(get("/license/content")).andExpect(jsonPath("$.data").value(FORGED));

        // Three refusals: an empty body, a .txt name with two-part content, and forged content
        // under an upper-case .LIC name.
        MockMultipartFile[] refused = {
            new MockMultipartFile("file", "empty.lic", null, new byte[0]),
            new MockMultipartFile("file", "other.txt", null, "AAAA.AAAA".getBytes()),
            new MockMultipartFile("file", "forged.LIC", null, LicenseValidatorTest.forgedLicense().getBytes())
        };
        for (MockMultipartFile file : refused)
        {
            mvc.perform(multipart("/license/upload").file(file)).andExpect(jsonPath("$.data").value(false));
        }

        // The active document and the count are unchanged, so none of the refused uploads replaced
        // or added a license.
        assertThat(repository.findByActiveTrue().getContent()).isEqualTo(FORGED);
        assertThat(repository.count()).isEqualTo(1);
        assertThat(redis.opsForValue().get(LicenseApplicationTests.REDIS_KEY)).isEqualTo(FORGED);
    }

    @Test
    void moduleCheckRefusesBlankCodeAndForgedLicense() throws Exception
    {
        // A blank code is refused while no license exists; a real code is then refused under the
        // forged license.
        mvc.perform(get("/license/module/check").param("moduleCode", " ")).andExpect(jsonPath("$.data").value(false));

        storeForgedLicense();
        mvc.perform(get("/license/module/check").param("moduleCode", "system")).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void batchCheckMapsEachDistinctCode() throws Exception
    {
        storeForgedLicense();
        // Duplicate codes collapse. Three requested codes give a map of two entries, each false
        // under the forged license.
        mvc.perform(post("/license/module/batch-check").param("modules", "system,device,system"))
            .andExpect(jsonPath("$.data.length()").value(2))
            .andExpect(jsonPath("$.data.system").value(false))
            .andExpect(jsonPath("$.data.device").value(false));
    }

    @Test
    void statusReportsInvalidDefaultLicenseWithHardwareId() throws Exception
    {
        // Accepts either the full status payload (invalid, default license, matching hardware ID,
        // numeric timestamp) or the 500 error whose message wraps the fingerprint exception.
        try
        {
            String hardwareId = licenseService.getHardwareId();
            mvc.perform(get("/license/status"))
                .andExpect(jsonPath("$.data.valid").value(false))
                .andExpect(jsonPath("$.data.license.customerName").value("默认许可"))
                .andExpect(jsonPath("$.data.hardwareId").value(hardwareId))
                .andExpect(jsonPath("$.data.timestamp").isNumber());
        }
        catch (HardwareFingerprintException e)
        {
            mvc.perform(get("/license/status"))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("获取许可证验证状态失败: " + e.getMessage()));
        }
    }
}
