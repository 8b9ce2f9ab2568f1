/*
 * Resolves the active license and checks it against the machine it runs on. License text is read
 * from a Redis key first and, on a miss, from the active MongoDB document, which is then copied
 * back into Redis; an upload goes the other way, deactivating the old document, saving the new one
 * and overwriting the Redis entry. The text is decoded into a string map by LicenseValidator,
 * using an RSA public key from configuration. That map becomes either a License object or a
 * pass/fail result that checks expiry and hardware. The hardware fingerprint is a SHA-256 hash of
 * platform-specific serials read from files and shell commands, cached in static fields for up to
 * thirty minutes.
 */
package com.talnorel.license.service.impl;

import com.talnorel.common.core.utils.StringUtils;
import com.talnorel.common.redis.service.RedisService;
import com.talnorel.license.domain.License;
import com.talnorel.license.domain.LicenseDocument;
import com.talnorel.license.domain.LicenseModule;
import com.talnorel.license.exception.HardwareFingerprintException;
import com.talnorel.license.properties.LicenseProperties;
import com.talnorel.license.repository.LicenseRepository;
import com.talnorel.license.service.ILicenseService;
import com.talnorel.license.util.LicenseValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 授权服务实现
 */
@Service
@RefreshScope // 支持配置刷新
public class LicenseServiceImpl implements ILicenseService
{
    private static final Logger log = LoggerFactory.getLogger(LicenseServiceImpl.class);

    /**
     * Redis key holding the raw license text. readLicenseContent and uploadLicense both write to
     * it, so the read path and the upload path always share one cached copy.
     */
    @Value("${license.config.redis-key:iiot:license:info}")
    private String licenseRedisKey;

    /**
     * Lifetime in seconds of the Redis copy; the default 86400 s is 24 hours. When it lapses, the
     * next read falls back to MongoDB and caches the text again.
     */
    @Value("${license.config.redis-ttl:86400}")
    private long licenseRedisTtl;

    /**
     * Not required. If no such bean exists, this stays null and getPublicKeyBase64 moves on to the
     * Environment property lookups.
     */
    @Autowired(required = false)
    private LicenseProperties licenseProperties;

    /**
     * Used for the two fallback public-key properties and for module display names under
     * license.module.names.
     */
    @Autowired
    private Environment environment;

    @Autowired
    private RedisService redisService;

    /**
     * Holds the license history. importLicenseToMongoDB marks the current active document inactive
     * before saving a new active one, so that findByActiveTrue returns the latest import.
     */
    @Autowired
    private LicenseRepository licenseRepository;

    // 硬件指纹缓存
    private static volatile String cachedHardwareFingerprint = null;
    /**
     * Static, so the cache is shared by every instance of this class in the JVM, including
     * instances rebuilt by a configuration refresh. Volatile lets the unlocked first check in
     * getHardwareFingerprint see values written under cacheLock.
     */
    private static volatile long cacheTimestamp = 0L;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. The product is computed in int, which stays far below the int
     * limit before it is widened to long.
     */
    private static final long CACHE_DURATION = 30 * 60 * 1000; // 30分钟缓存
    /**
     * Serialises recomputing and clearing, so concurrent callers do not all run the slow shell
     * commands and a clear cannot interleave with an update.
     */
    private static final Object cacheLock = new Object();

    // 无效的序列号列表
    private static final String[] INVALID_SERIAL_NUMBERS = {
        "Default", "To be filled by O.E.M.", "Not Specified", "System Serial Number",
        "0123456789", "INVALID", "N/A", "None", "Unknown", "XXXXXXXXXXXX",
        "0000000000", "1234567890", "XXXXXXXX", "", " "
    };

    // 无效的MAC地址列表
    private static final String[] INVALID_MAC_ADDRESSES = {
        "00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF", "00-00-00-00-00-00"
    };

    /**
     * 模块名称
     */
    private static final Map<String, String> DEFAULT_MODULE_NAMES = Map.of(
        "system", "基础平台",
        "device", "设备模块"
    );

    /**
     * 获取公钥配置
     */
    private String getPublicKeyBase64()
    {
        // 1. 优先从LicenseProperties获取
        if (licenseProperties != null && licenseProperties.getPublicKey() != null &&
            !licenseProperties.getPublicKey().trim().isEmpty())
        {
            // Lookup order is LicenseProperties, then license.config.publicKey, then
            // license.publicKey, and the first non-blank value wins. Whitespace-only values are
            // skipped, but a chosen value is returned untrimmed.
            log.debug("从LicenseProperties获取公钥配置");
            return licenseProperties.getPublicKey();
        }

        // 2. 从Environment获取
        String publicKey = environment.getProperty("license.config.publicKey");
        if (publicKey != null && !publicKey.trim().isEmpty())
        {
            log.debug("从Environment获取公钥配置");
            return publicKey;
        }

        // 3. 尝试其他可能的配置路径
        publicKey = environment.getProperty("license.publicKey");
        if (publicKey != null && !publicKey.trim().isEmpty())
        {
            log.debug("从license.publicKey获取公钥配置");
            return publicKey;
        }

        log.warn("未找到公钥配置，请检查Nacos中是否配置了license.config.publicKey");
        // An empty string, not null, signals that no key is configured. validateLicenseContent
        // treats a blank value as missing and returns null before any key decoding.
        return "";
    }

    /**
     * 从Redis或MongoDB读取授权文件内容
     */
    private String readLicenseContent()
    {
        // Any exception from Redis or MongoDB is caught below and turned into null. Callers
        // therefore see a storage failure exactly as they would see an absent license.
        try
        {
            // 优先从Redis获取
            String licenseContent = redisService.getCacheObject(licenseRedisKey, String.class);
            // An empty cached string counts as a miss, so MongoDB is consulted instead.
            if (StringUtils.isNotEmpty(licenseContent))
            {
                log.debug("从Redis获取许可证信息");
                return licenseContent;
            }

            // Redis中不存在，从MongoDB读取
            log.info("Redis中不存在许可证信息，从MongoDB读取");
            LicenseDocument licenseDoc = licenseRepository.findByActiveTrue();

            if (licenseDoc != null)
            {
                licenseContent = licenseDoc.getContent();
                log.info("从MongoDB获取许可证内容");

                // 将原始许可证内容存入Redis，过期时间默认24小时
                if (StringUtils.isNotEmpty(licenseContent))
                {
                    // Only non-empty content is cached. An active document with empty content is
                    // returned without touching Redis, so every later read goes back to MongoDB.
                    redisService.setCacheObject(licenseRedisKey, licenseContent, Duration.ofSeconds(licenseRedisTtl));
                    log.info("许可证原始内容已存入Redis");
                }

                return licenseContent;
            }
            else
            {
                log.error("读取许可证内容失败，MongoDB中不存在激活的许可证");
                // Null here makes getLicenseInfo return the default license and makes
                // validateLicense return false.
                return null;
            }
        }
        catch (Exception e)
        {
            log.error("读取许可证内容失败", e);
            return null;
        }
    }

    /**
     * 将许可证内容保存到MongoDB
     */
    private boolean importLicenseToMongoDB(String licenseContent, String remark)
    {
        // Null or empty text is rejected before any database write, so the current active document
        // stays active.
        if (StringUtils.isEmpty(licenseContent))
        {
            return false;
        }

        try
        {
            // 先将当前激活的许可证设置为非激活状态
            LicenseDocument activeDoc = licenseRepository.findByActiveTrue();
            // The old document is saved as inactive before the new one is written. If the second
            // save throws, the catch returns false with the old document already inactive, and
            // reads then find no active license.
            if (activeDoc != null)
            {
                activeDoc.setActive(false);
                licenseRepository.save(activeDoc);
            }

            // 创建新的许可证文档
            LicenseDocument newDoc = new LicenseDocument();
            newDoc.setContent(licenseContent);
            // The upload time comes from the server clock at import, not from the license itself.
            newDoc.setUploadTime(new Date());
            newDoc.setActive(true);
            newDoc.setRemark(remark);
            licenseRepository.save(newDoc);

            log.info("许可证已保存到MongoDB: {}", remark);
            return true;
        }
        catch (Exception e)
        {
            log.error("保存许可证到MongoDB失败: {}", remark, e);
            return false;
        }
    }

    /**
     * 验证许可证内容并解密
     */
    private Map<String, String> validateLicenseContent(String licenseContent)
    {
        if (StringUtils.isEmpty(licenseContent))
        {
            return null;
        }

        try
        {
            // 使用统一的方法获取公钥
            String pubKey = getPublicKeyBase64();
            // A blank key means nothing is configured; returning null here skips building an RSA
            // key.
            if (pubKey == null || pubKey.trim().isEmpty())
            {
                log.error("公钥配置不存在，无法验证许可证");
                return null;
            }

            // 验证并解密
            PublicKey publicKey = getPublicKey(pubKey);
            LicenseValidator validator = new LicenseValidator(publicKey);
            return validator.validateAndDecrypt(licenseContent);
        }
        catch (Exception e)
        {
            log.error("验证许可证内容失败", e);
            return null;
        }
    }

    @Override
    public License getLicenseInfo()
    {
        // Never returns null. A missing license, a storage error, a failed validation and a
        // parsing error all produce createDefaultLicense. Expiry and hardware are not checked on
        // this path.
        String licenseContent = readLicenseContent();
        if (licenseContent == null)
        {
            // 返回默认许可证信息，只包含system模块
            return createDefaultLicense();
        }

        return parseLicenseContent(licenseContent);
    }

    /**
     * Maps decoded key-value pairs onto a License, filling a fixed default for each missing key.
     * It does not reject expired licenses or licenses for another host; only validateLicense does
     * that.
     */
    private License parseLicenseContent(String licenseContent)
    {
        Map<String, String> licenseInfo = validateLicenseContent(licenseContent);
        if (licenseInfo == null)
        {
            return createDefaultLicense();
        }

        try
        {
            // 从授权信息中提取授权信息
            License license = new License();
            // Id and status are constants, so every parsed or default license appears as the same
            // single enabled record.
            license.setId(1L);  // ID固定为1
            license.setStatus("1");  // 启用

            // 处理客户名称
            String customerName = licenseInfo.getOrDefault("customerName", "未知客户");
            license.setCustomerName(customerName);

            // 获取硬件指纹
            String hardwareFingerprint = licenseInfo.getOrDefault("hardwareFingerprint", "");
            license.setHardwareId(hardwareFingerprint);

            // 处理并发用户数
            String concurrentUsersStr = licenseInfo.getOrDefault("concurrentUsers", "1");
            try
            {
                // Example: concurrentUsers "25" gives 25. Values such as "abc", "25.0" or "" throw
                // NumberFormatException and fall back to 1, the same value used when the key is
                // absent.
                license.setUserCount(Integer.parseInt(concurrentUsersStr));
            }
            catch (NumberFormatException e)
            {
                license.setUserCount(1);
            }

            // 处理设备限制
            String deviceLimitStr = licenseInfo.getOrDefault("deviceLimit", "100");
            try
            {
                // deviceLimit follows the same pattern, with 100 as both the default and the
                // fallback for unparseable text.
                license.setDeviceCount(Integer.parseInt(deviceLimitStr));
            }
            catch (NumberFormatException e)
            {
                license.setDeviceCount(100);
            }

            // The creation time is the moment of parsing, so it changes on every call rather than
            // coming from the license.
            license.setCreateTime(new Date());

            // 处理过期时间（已解密）
            String expireDateStr = licenseInfo.get("expireDate");
            if (expireDateStr != null && !expireDateStr.isEmpty())
            {
                try
                {
                    // SimpleDateFormat keeps mutable state, so a new instance per call avoids
                    // sharing one between threads. An unparseable date is only logged: expireTime
                    // stays unset, and the rest of the license is still returned.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    license.setExpireTime(dateFormat.parse(expireDateStr));
                }
                catch (ParseException e)
                {
                    log.error("解析过期时间失败: {}", expireDateStr, e);
                }
            }

            // 处理备注
            String remark = licenseInfo.getOrDefault("remark", "");
            license.setRemark(remark);

            // 处理模块信息
            String modulesStr = licenseInfo.getOrDefault("modules", "");
            // An absent or blank modules value yields the single default system module.
            List<LicenseModule> modules = parseModules(modulesStr);
            license.setModules(modules);

            return license;
        }
        catch (Exception e)
        {
            // Any unexpected runtime failure while building the object degrades to the default
            // license instead of propagating.
            log.error("解析许可证内容失败", e);
            return createDefaultLicense();
        }
    }

    @Override
    public boolean validateLicense()
    {
        // Returns true only when the text decodes, any expireDate lies ahead and any
        // hardwareFingerprint equals this host's. An absent or empty value for either key skips
        // that check.
        String licenseContent = readLicenseContent();
        if (licenseContent == null)
        {
            return false;
        }

        Map<String, String> licenseInfo = validateLicenseContent(licenseContent);
        if (licenseInfo == null)
        {
            return false;
        }

        try
        {
            // 检查过期时间
            String expireDateStr = licenseInfo.get("expireDate");
            if (expireDateStr != null && !expireDateStr.isEmpty())
            {
                try
                {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // The parsed value is midnight at the start of that day in the JVM default
                    // time zone. Because before() compares it with the current instant, a license
                    // stops validating from the first millisecond of its stated expiry day.
                    Date expireDate = dateFormat.parse(expireDateStr);
                    if (expireDate.before(new Date()))
                    {
                        log.warn("许可证已过期: {}", expireDateStr);
                        return false;
                    }
                }
                catch (ParseException e)
                {
                    log.error("解析过期时间失败: {}", expireDateStr, e);
                    // Unlike parseLicenseContent, a malformed date here fails validation outright.
                    return false;
                }
            }

            // 校验硬件指纹是否匹配当前服务器
            String licenseHardwareId = licenseInfo.get("hardwareFingerprint");
            // A license without a fingerprint is accepted on any host.
            if (licenseHardwareId != null && !licenseHardwareId.isEmpty())
            {
                // 获取当前服务器的硬件指纹
                String currentHardwareId = getHardwareFingerprint();

                // 比对硬件指纹
                if (!licenseHardwareId.equals(currentHardwareId))
                {
                    log.warn("硬件指纹不匹配，许可证: {}, 当前服务器: {}", licenseHardwareId, currentHardwareId);
                    return false;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            log.error("验证许可证失败", e);
            return false;
        }
    }


    @Override
    public boolean uploadLicense(MultipartFile file)
    {
        // Check order is non-empty file, then .lic extension, then successful decoding, then the
        // MongoDB save, then the Redis overwrite. Expiry and hardware are checked later by
        // validateLicense, not here.
        if (file == null || file.isEmpty())
        {
            log.error("上传的许可证文件为空");
            return false;
        }

        // 验证文件扩展名
        String fileName = file.getOriginalFilename();
        // The name is lower-cased first: "site.LIC" passes, while "site.lic.txt" and a file with
        // no name are rejected.
        if (fileName == null || !fileName.toLowerCase().endsWith(".lic"))
        {
            log.error("上传的文件不是许可证文件格式(.lic)");
            return false;
        }

        try
        {
            // 读取文件内容
            String licenseContent = new String(file.getBytes());

            // 验证许可证
            Map<String, String> licenseInfo = validateLicenseContent(licenseContent);
            if (licenseInfo == null)
            {
                log.error("上传的许可证文件验证失败");
                return false;
            }

            // 保存到MongoDB
            boolean saved = importLicenseToMongoDB(licenseContent, "通过Web上传");
            if (!saved)
            {
                log.error("保存许可证到MongoDB失败");
                return false;
            }

            // 将原始许可证内容存入Redis，过期时间默认24小时
            redisService.setCacheObject(licenseRedisKey, licenseContent, Duration.ofSeconds(licenseRedisTtl));
            log.info("许可证原始内容已更新到Redis");

            return true;
        }
        catch (IOException e)
        {
            // Only IOException from getBytes reaches this handler; the helpers catch their own
            // failures and report them as null or false.
            log.error("保存许可证文件失败", e);
            return false;
        }
    }

    /**
     * 解析模块信息
     */
    private List<LicenseModule> parseModules(String modulesStr)
    {
        // Example: "system,,device" splits into "system", "", "device". The empty entry is
        // skipped, giving ids 1 and 2, both enabled, with only system required. Entries are not
        // trimmed, so "system, device" produces the code " device", and a repeated code becomes a
        // second module.
        List<LicenseModule> modules = new ArrayList<>();
        if (modulesStr == null || modulesStr.trim().isEmpty())
        {
            // 默认只包含system模块
            addDefaultModules(modules);
            return modules;
        }

        // 解析模块列表，格式：system,device
        String[] moduleEntries = modulesStr.split(",");
        long id = 1;
        for (String entry : moduleEntries)
        {
            if (StringUtils.isNotEmpty(entry))
            {
                LicenseModule module = new LicenseModule();
                module.setId(id++);
                module.setCode(entry);
                module.setName(getModuleName(entry));
                // This compares the raw entry, so " system" with a leading space is not marked
                // required.
                module.setRequired("system".equals(entry));
                module.setEnabled(true);
                modules.add(module);
            }
        }

        // 如果没有模块，默认添加system模块
        if (modules.isEmpty())
        {
            // Reached when the input holds only separators, e.g. ",,", which splits into no
            // non-empty entries.
            addDefaultModules(modules);
        }

        return modules;
    }

    /**
     * 获取模块名称
     */
    private String getModuleName(String code)
    {
        // 优先从配置获取
        String configKey = "license.module.names." + code;
        // A configured name takes precedence, then the built-in map, then the code itself. For
        // example, "report" with no property yields "report".
        String moduleName = environment.getProperty(configKey);
        if (StringUtils.isNotEmpty(moduleName))
        {
            return moduleName;
        }

        return DEFAULT_MODULE_NAMES.getOrDefault(code, code);
    }

    /**
     * 添加默认模块
     */
    private void addDefaultModules(List<LicenseModule> modules)
    {
        LicenseModule baseModule = new LicenseModule();
        baseModule.setId(1L);
        baseModule.setCode("system");
        baseModule.setName("基础平台");
        baseModule.setRequired(true);
        // The default system module is created disabled, while parsed modules are always enabled.
        // So isModuleEnabled("system") is false whenever modules did not come from a valid
        // license's non-empty list.
        baseModule.setEnabled(false);
        modules.add(baseModule);
    }

    /**
     * 创建默认授权（当没有授权文件时）
     */
    private License createDefaultLicense()
    {
        // Used as the fallback everywhere a license cannot be read, decoded or parsed. Callers get
        // a usable object in each of these cases and never null.
        License license = new License();
        license.setId(1L);
        license.setStatus("1");
        license.setCustomerName("默认许可");
        license.setHardwareId("");
        license.setUserCount(1);
        license.setDeviceCount(100);
        license.setCreateTime(new Date());
        license.setExpireTime(null);  // null表示永不过期
        license.setRemark("默认许可证");

        // 默认只包含system模块
        List<LicenseModule> modules = new ArrayList<>();
        addDefaultModules(modules);
        license.setModules(modules);

        return license;
    }

    /**
     * 从Base64编码的公钥字符串恢复公钥
     */
    private PublicKey getPublicKey(String publicKeyBase64) throws Exception
    {
        // Expects Base64 of an X.509 SubjectPublicKeyInfo RSA key. The basic decoder throws
        // IllegalArgumentException on line breaks or other characters outside its alphabet, and
        // validateLicenseContent's catch turns that into null.
        byte[] keyBytes = Base64.getDecoder().decode(publicKeyBase64);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 获取硬件指纹（带缓存机制）
     */
    private String getHardwareFingerprint() throws HardwareFingerprintException
    {
        // 检查缓存
        long currentTime = System.currentTimeMillis();
        // This check runs without the lock. Example: a fingerprint computed at time 0 is reused by
        // a call at 1,799,999 ms, while a call at 1,800,000 ms fails the strict less-than and
        // recomputes.
        if (cachedHardwareFingerprint != null && (currentTime - cacheTimestamp) < CACHE_DURATION)
        {
            log.debug("使用缓存的硬件指纹");
            return cachedHardwareFingerprint;
        }

        // 使用双重检查锁定模式确保线程安全
        synchronized (cacheLock)
        {
            // 再次检查缓存（可能其他线程已经更新了缓存）
            if (cachedHardwareFingerprint != null && (currentTime - cacheTimestamp) < CACHE_DURATION)
            {
                return cachedHardwareFingerprint;
            }

            log.info("重新计算硬件指纹");
            // This may run several external commands, each waited on for up to 30 seconds. Holding
            // the lock makes other threads queue here instead of launching their own commands.
            String fingerprint = computeStrictHardwareFingerprint();

            // 更新缓存
            cachedHardwareFingerprint = fingerprint;
            // The cache is written only after success. A thrown exception leaves the previous
            // state, and the next call tries again.
            cacheTimestamp = currentTime;

            return fingerprint;
        }
    }

    /**
     * 计算严格验证的硬件指纹
     */
    private String computeStrictHardwareFingerprint() throws HardwareFingerprintException
    {
        // The platform decides which serials are gathered; the result depends on every one of
        // them.
        log.info("开始生成严格验证硬件指纹 v3.0.0...");

        try
        {
            // 检测操作系统平台
            PlatformType platform = detectPlatform();
            log.info("检测到平台类型: {}", platform);

            String fingerprintData;

            // 根据平台类型选择对应的硬件信息获取策略
            switch (platform)
            {
                case WINDOWS:
                    fingerprintData = generateWindowsFingerprint();
                    break;
                case LINUX:
                    fingerprintData = generateLinuxFingerprint();
                    break;
                case DOCKER:
                    fingerprintData = generateDockerFingerprint();
                    break;
                default:
                    throw new HardwareFingerprintException("不支持的平台类型: " + platform);
            }

            // 使用SHA-256生成最终指纹
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Example: a raw string such as "LINUX:BASEBOARD:...;MAC:...;DISK:..." hashes to 32
            // bytes, which encode to a 44-character Base64 string ending in a single "=".
            byte[] digest = md.digest(fingerprintData.getBytes("UTF-8"));
            String result = Base64.getEncoder().encodeToString(digest);

            log.info("硬件指纹生成成功，平台: {}", platform);
            log.debug("指纹原始数据: {}", fingerprintData);
            // Only the first 16 characters of the result are logged.
            log.debug("指纹结果: {}", result.substring(0, Math.min(16, result.length())) + "...");

            return result;

        }
        catch (HardwareFingerprintException e)
        {
            // 重新抛出硬件指纹异常
            throw e;
        }
        catch (Exception e)
        {
            throw new HardwareFingerprintException("硬件指纹计算过程失败: " + e.getMessage(), e);
        }
    }

    /**
     * 平台类型枚举
     */
    private enum PlatformType
    {
        /**
         * Each value selects exactly one generate method in computeStrictHardwareFingerprint.
         */
        WINDOWS,
        LINUX,
        DOCKER
    }

    /**
     * 检测运行平台
     */
    private PlatformType detectPlatform()
    {
        // 首先检测是否在Docker容器中运行
        if (isRunningInDocker())
        {
            return PlatformType.DOCKER;
        }

        // 检测操作系统
        String osName = System.getProperty("os.name", "").toLowerCase();
        log.debug("检测到操作系统: {}", osName);

        // Example: os.name "Windows 11" lower-cases to contain "windows". "Mac OS X" contains
        // "mac" and goes to LINUX, as does any unrecognised name.
        if (osName.contains("windows"))
        {
            return PlatformType.WINDOWS;
        }
        else if (osName.contains("linux") || osName.contains("unix") || osName.contains("mac"))
        {
            // Mac也归类为Linux系统处理
            return PlatformType.LINUX;
        }
        else
        {
            log.warn("未知操作系统类型: {}，默认使用Linux处理方式", osName);
            return PlatformType.LINUX;
        }
    }

    /**
     * 检测是否在Docker容器中运行
     */
    private boolean isRunningInDocker()
    {
        try
        {
            // 方法1: 检查 /.dockerenv 文件
            File dockerEnvFile = new File("/.dockerenv");
            // The four checks run in order, and the first positive one returns true without
            // running the rest.
            if (dockerEnvFile.exists())
            {
                return true;
            }

            // 方法2: 检查 /proc/1/cgroup 文件
            File cgroupFile = new File("/proc/1/cgroup");
            if (cgroupFile.exists())
            {
                String content = new String(Files.readAllBytes(cgroupFile.toPath()));
                // A mention of docker or containerd anywhere in the file counts.
                if (content.contains("docker") || content.contains("containerd"))
                {
                    return true;
                }
            }

            // 方法3: 检查环境变量
            String containerEnv = System.getenv("container");
            if ("docker".equals(containerEnv))
            {
                return true;
            }

            // 方法4: 检查HOSTNAME环境变量（Docker容器的主机名通常是容器ID）
            String hostname = System.getenv("HOSTNAME");
            // Example: HOSTNAME "a1b2c3d4e5f6" matches, while "A1B2C3D4E5F6" (upper case) or any
            // 13-character name does not. A non-container host whose name fits this pattern is
            // also treated as a container.
            if (hostname != null && hostname.length() == 12 && hostname.matches("[a-f0-9]{12}"))
            {
                return true;
            }

            return false;
        }
        catch (Exception e)
        {
            // Read errors count as "not a container", and detection falls through to the
            // operating-system name.
            log.debug("检查Docker环境失败", e);
            return false;
        }
    }

    /**
     * 生成Windows平台硬件指纹
     */
    private String generateWindowsFingerprint() throws HardwareFingerprintException
    {
        // All three values are required. The first one missing throws a Windows-specific exception
        // naming it, and the later lookups are not run.
        log.info("生成Windows平台硬件指纹...");

        // 获取主板序列号
        String baseboardSerial = getWindowsBaseboardSerial();
        if (baseboardSerial == null)
        {
            throw new HardwareFingerprintException.WindowsHardwareException("无法获取主板序列号");
        }

        // 获取CPU ProcessorId
        String cpuProcessorId = getWindowsCpuProcessorId();
        if (cpuProcessorId == null)
        {
            throw new HardwareFingerprintException.WindowsHardwareException("无法获取CPU ProcessorId");
        }

        // 获取硬盘序列号
        String diskSerial = getWindowsDiskSerial();
        if (diskSerial == null)
        {
            throw new HardwareFingerprintException.WindowsHardwareException("无法获取磁盘序列号");
        }

        // 组合指纹数据
        String fingerprintData = "WINDOWS:" +
            "BASEBOARD:" + baseboardSerial + ";" +
            "CPU:" + cpuProcessorId + ";" +
            "DISK:" + diskSerial;

        log.info("Windows硬件信息获取成功");
        return fingerprintData;
    }

    /**
     * 生成Linux平台硬件指纹
     */
    private String generateLinuxFingerprint() throws HardwareFingerprintException
    {
        // All three values are required; a missing one stops the process with a Linux-specific
        // exception.
        log.info("生成Linux平台硬件指纹...");

        // 获取主板序列号
        String baseboardSerial = getLinuxBaseboardSerial();
        if (baseboardSerial == null)
        {
            throw new HardwareFingerprintException.LinuxHardwareException("无法获取主板序列号，可能需要root权限或DMI不可用");
        }

        // 获取物理网卡MAC地址
        String macAddress = getLinuxMacAddress();
        if (macAddress == null)
        {
            throw new HardwareFingerprintException.LinuxHardwareException("无法获取物理网卡MAC地址");
        }

        // 获取硬盘序列号
        String diskSerial = getLinuxDiskSerial();
        if (diskSerial == null)
        {
            throw new HardwareFingerprintException.LinuxHardwareException("无法获取磁盘序列号");
        }

        // 组合指纹数据
        String fingerprintData = "LINUX:" +
            "BASEBOARD:" + baseboardSerial + ";" +
            "MAC:" + macAddress + ";" +
            "DISK:" + diskSerial;

        log.info("Linux硬件信息获取成功");
        return fingerprintData;
    }

    /**
     * 生成Docker平台硬件指纹
     */
    private String generateDockerFingerprint() throws HardwareFingerprintException
    {
        log.info("生成Docker平台硬件指纹...");

        // Docker环境使用备用策略
        // 尝试获取容器唯一标识
        String containerId = getDockerContainerId();
        if (containerId != null)
        {
            // 使用容器ID作为主要标识
            String fingerprintData = "DOCKER:" +
                "CONTAINER_ID:" + containerId + ";" +
                "FALLBACK:" + getDockerFallbackInfo();

            log.info("使用Docker容器ID生成指纹");
            log.debug(fingerprintData);
            return fingerprintData;
        }
        else
        {
            throw new HardwareFingerprintException.DockerHardwareException("无法获取MAC地址和容器ID");
        }
    }

    /**
     * 获取Windows主板序列号
     */
    private String getWindowsBaseboardSerial()
    {
        // Three sources are tried in order: wmic, PowerShell, then the registry. Each has its own
        // try, so a failure in one still lets the next run; the first value passing
        // isValidSerialNumber wins, and null means all three failed.
        try
        {
            // 首先尝试wmic命令
            String command = "wmic baseboard get serialnumber /format:value";
            Process process = Runtime.getRuntime().exec(command);
            // waitFor caps the wait at 30 seconds and its result is ignored. The reader then
            // consumes whatever the process writes until its output ends.
            process.waitFor(30, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith("SerialNumber="))
                    {
                        // /format:value prints key=value lines. For example, "SerialNumber=ABC123
                        // " yields "ABC123".
                        String serialNumber = line.substring("SerialNumber=".length()).trim();
                        if (isValidSerialNumber(serialNumber))
                        {
                            log.debug("通过wmic获取到Windows主板序列号: {}", serialNumber);
                            return serialNumber;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            // A missing executable is logged as a warning and other I/O errors as errors. Either
            // way the PowerShell source is tried next.
            if (e.getMessage().contains("CreateProcess error=2") ||
                e.getMessage().contains("cannot run program"))
            {
                log.warn("wmic命令不可用，尝试备用方案: {}", e.getMessage());
            }
            else
            {
                log.error("执行wmic命令失败", e);
            }
        }
        catch (Exception e)
        {
            log.error("获取Windows主板序列号失败", e);
        }

        // 尝试备用方案 - PowerShell
        try
        {
            String command = "powershell \"Get-WmiObject -Class Win32_BaseBoard | Select-Object -ExpandProperty SerialNumber\"";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(30, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                // Only the first output line is considered.
                String line = reader.readLine();
                if (line != null)
                {
                    String serialNumber = line.trim();
                    if (isValidSerialNumber(serialNumber))
                    {
                        log.debug("通过PowerShell获取到Windows主板序列号: {}", serialNumber);
                        return serialNumber;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.debug("PowerShell获取主板序列号失败", e);
        }

        // 尝试备用方案 - 注册表
        try
        {
            String command = "reg query \"HKLM\\HARDWARE\\DESCRIPTION\\System\\BIOS\" /v SystemManufacturer";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(10, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // This reads the system manufacturer, not a serial, and returns it in place of
                    // the baseboard serial. Example: "SystemManufacturer    REG_SZ    MakerX"
                    // splits on REG_SZ, giving "MakerX".
                    if (line.contains("SystemManufacturer") && line.contains("REG_SZ"))
                    {
                        String[] parts = line.split("REG_SZ");
                        if (parts.length > 1)
                        {
                            String manufacturer = parts[1].trim();
                            if (!manufacturer.isEmpty() && isValidSerialNumber(manufacturer))
                            {
                                log.debug("通过注册表获取到Windows系统制造商: {}", manufacturer);
                                return manufacturer;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.debug("注册表获取系统信息失败", e);
        }

        return null;
    }

    /**
     * 获取Windows CPU ProcessorId
     */
    private String getWindowsCpuProcessorId()
    {
        try
        {
            // 首先尝试wmic命令
            String command = "wmic cpu get processorid /format:value";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(30, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith("ProcessorId="))
                    {
                        String processorId = line.substring("ProcessorId=".length()).trim();
                        // Accepts only values longer than 8 characters. isValidSerialNumber and
                        // its placeholder list are not used for processor ids.
                        if (processorId != null && !processorId.isEmpty() && processorId.length() > 8)
                        {
                            log.debug("通过wmic获取到Windows CPU ProcessorId: {}", processorId);
                            return processorId;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (e.getMessage().contains("CreateProcess error=2") ||
                e.getMessage().contains("cannot run program"))
            {
                log.warn("wmic命令不可用，尝试CPU备用方案: {}", e.getMessage());
            }
            else
            {
                log.error("执行wmic命令失败", e);
            }
        }
        catch (Exception e)
        {
            log.error("获取Windows CPU ProcessorId失败", e);
        }

        // 尝试备用方案 - PowerShell
        try
        {
            String command = "powershell \"Get-WmiObject -Class Win32_Processor | Select-Object -ExpandProperty ProcessorId\"";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(30, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line = reader.readLine();
                if (line != null)
                {
                    String processorId = line.trim();
                    // Same length rule as the wmic branch, applied to the first PowerShell output
                    // line.
                    if (processorId != null && !processorId.isEmpty() && processorId.length() > 8)
                    {
                        log.debug("通过PowerShell获取到Windows CPU ProcessorId: {}", processorId);
                        return processorId;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.debug("PowerShell获取CPU ProcessorId失败", e);
        }

        // 尝试备用方案 - 环境变量
        try
        {
            String processorIdentifier = System.getenv("PROCESSOR_IDENTIFIER");
            String processorRevision = System.getenv("PROCESSOR_REVISION");

            if (processorIdentifier != null && !processorIdentifier.isEmpty())
            {
                // Example: identifier "X Family 6" and revision "9e0a" give "X Family 6_9e0a".
                // With no revision the result ends in "_", and it is returned only if longer than
                // 8 characters.
                String combined = processorIdentifier + "_" + (processorRevision != null ? processorRevision : "");
                if (combined.length() > 8)
                {
                    log.debug("通过环境变量获取到处理器信息: {}", combined);
                    return combined;
                }
            }
        }
        catch (Exception e)
        {
            log.debug("环境变量获取处理器信息失败", e);
        }

        return null;
    }

    /**
     * 获取Windows硬盘序列号
     */
    private String getWindowsDiskSerial()
    {
        try
        {
            // 首先尝试wmic命令
            String command = "wmic diskdrive get serialnumber /format:value";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(30, TimeUnit.SECONDS);

            StringBuilder diskSerials = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith("SerialNumber="))
                    {
                        String serialNumber = line.substring("SerialNumber=".length()).trim();
                        if (isValidSerialNumber(serialNumber))
                        {
                            // Every valid serial is kept in output order, each followed by "|".
                            // Two disks "AB12" and "CD34" give "AB12|CD34|", so adding or removing
                            // a disk changes the fingerprint.
                            diskSerials.append(serialNumber).append("|");
                        }
                    }
                }
            }

            if (diskSerials.length() > 0)
            {
                String result = diskSerials.toString();
                log.debug("通过wmic获取到Windows磁盘序列号: {}", result);
                return result;
            }
        }
        catch (IOException e)
        {
            if (e.getMessage().contains("CreateProcess error=2") ||
                e.getMessage().contains("cannot run program"))
            {
                log.warn("wmic命令不可用，尝试磁盘备用方案: {}", e.getMessage());
            }
            else
            {
                log.error("执行wmic命令失败", e);
            }
        }
        catch (Exception e)
        {
            log.error("获取Windows磁盘序列号失败", e);
        }

        // 尝试备用方案 - PowerShell
        try
        {
            String command = "powershell \"Get-WmiObject -Class Win32_DiskDrive | Select-Object -ExpandProperty SerialNumber\"";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(30, TimeUnit.SECONDS);

            StringBuilder diskSerials = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // PowerShell prints one bare serial per line, with no key prefix.
                    String serialNumber = line.trim();
                    if (isValidSerialNumber(serialNumber))
                    {
                        diskSerials.append(serialNumber).append("|");
                    }
                }
            }

            if (diskSerials.length() > 0)
            {
                String result = diskSerials.toString();
                log.debug("通过PowerShell获取到Windows磁盘序列号: {}", result);
                return result;
            }
        }
        catch (Exception e)
        {
            log.debug("PowerShell获取磁盘序列号失败", e);
        }

        // 尝试备用方案 - 系统信息
        try
        {
            String command = "vol C:";
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor(10, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.contains("序列号") || line.contains("Serial Number"))
                    {
                        // Example: an English line ending "Serial Number is 1A2B-3C4D" splits to "
                        // is 1A2B-3C4D". Trimming and removing whitespace give "is1A2B-3C4D",
                        // which is longer than 4 characters.
                        String[] parts = line.split("序列号|Serial Number");
                        if (parts.length > 1)
                        {
                            String volumeSerial = parts[1].trim().replaceAll("\\s+", "");
                            if (volumeSerial.length() > 4)
                            {
                                log.debug("通过vol命令获取到Windows卷序列号: {}", volumeSerial);
                                // The VOL_ prefix keeps a volume serial distinct from a disk
                                // serial produced by wmic or PowerShell.
                                return "VOL_" + volumeSerial;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.debug("vol命令获取卷序列号失败", e);
        }

        return null;
    }

    /**
     * 获取Linux主板序列号
     */
    private String getLinuxBaseboardSerial()
    {
        try
        {
            // 首先尝试从DMI文件读取
            File dmiFile = new File("/sys/devices/virtual/dmi/id/board_serial");
            // canRead lets an unreadable file fall through to dmidecode without raising an
            // exception.
            if (dmiFile.exists() && dmiFile.canRead())
            {
                String serial = new String(Files.readAllBytes(dmiFile.toPath())).trim();
                if (isValidSerialNumber(serial))
                {
                    log.debug("从DMI文件获取到Linux主板序列号: {}", serial);
                    return serial;
                }
            }
        }
        catch (Exception e)
        {
            log.debug("从DMI文件获取主板序列号失败", e);
        }

        try
        {
            // 尝试使用dmidecode命令
            Process process = Runtime.getRuntime().exec("dmidecode -s baseboard-serial-number");
            process.waitFor(30, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line = reader.readLine();
                if (line != null)
                {
                    String serial = line.trim();
                    if (isValidSerialNumber(serial))
                    {
                        log.debug("使用dmidecode获取到Linux主板序列号: {}", serial);
                        return serial;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.debug("使用dmidecode获取主板序列号失败", e);
        }

        return null;
    }

    /**
     * 获取Linux MAC地址
     */
    private String getLinuxMacAddress()
    {
        try
        {
            // 使用ip link命令获取物理网卡
            Process process = Runtime.getRuntime().exec("ip link show");
            process.waitFor(30, TimeUnit.SECONDS);

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // 查找非全零的以太网MAC地址
                    if (line.contains("link/ether") && !line.contains("00:00:00:00:00:00"))
                    {
                        // 提取MAC地址
                        String[] parts = line.trim().split("\\s+");
                        // Tokens are checked left to right. For "link/ether 02:42:ac:11:00:02 brd
                        // ff:ff:ff:ff:ff:ff", the first address matches and is returned before the
                        // broadcast address.
                        for (String part : parts)
                        {
                            if (part.matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}"))
                            {
                                // The comparison ignores case, so a lower-case "ff:ff:ff:ff:ff:ff"
                                // is rejected too. The first valid interface in ip's listing order
                                // decides the result.
                                if (isValidMacAddress(part))
                                {
                                    log.debug("获取到Linux MAC地址: {}", part);
                                    return part;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.error("获取Linux MAC地址失败", e);
        }

        return null;
    }

    /**
     * 获取Linux磁盘序列号
     */
    private String getLinuxDiskSerial()
    {
        try
        {
            // 使用lsblk命令获取磁盘序列号
            Process process = Runtime.getRuntime().exec("lsblk -o NAME,SERIAL -n");
            process.waitFor(30, TimeUnit.SECONDS);

            StringBuilder diskSerials = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 2 && isValidSerialNumber(parts[1]))
                    {
                        diskSerials.append(parts[1]).append("|");
                    }
                }
            }

            if (diskSerials.length() > 0)
            {
                String result = diskSerials.toString();
                log.debug("获取到Linux磁盘序列号: {}", result);
                return result;
            }
        }
        catch (Exception e)
        {
            log.error("获取Linux磁盘序列号失败", e);
        }

        return null;
    }

    /**
     * 获取Docker容器ID
     */
    private String getDockerContainerId()
    {
        try
        {
            // 从HOSTNAME环境变量获取容器ID
            String hostname = System.getenv("HOSTNAME");
            // Same hostname pattern as isRunningInDocker: exactly 12 lower-case hex characters,
            // otherwise null.
            if (hostname != null && hostname.length() == 12 && hostname.matches("[a-f0-9]{12}"))
            {
                log.debug("获取到Docker容器ID: {}", hostname);
                return hostname;
            }
        }
        catch (Exception e)
        {
            log.debug("获取Docker容器ID失败", e);
        }

        return null;
    }

    /**
     * 获取Docker容器信息
     */
    private String getDockerContainerInfo()
    {
        try
        {
            // 获取容器基础信息
            String hostname = System.getenv("HOSTNAME");
            String path = System.getenv("PATH");

            // PATH contributes only its String.hashCode, which is the same for equal text, so the
            // value stays stable across runs with the same PATH.
            return "HOST:" + (hostname != null ? hostname : "unknown") +
                   "|PATH:" + (path != null ? String.valueOf(path.hashCode()) : "unknown");
        }
        catch (Exception e)
        {
            return "unknown";
        }
    }

    /**
     * 获取Docker备用信息
     */
    private String getDockerFallbackInfo()
    {
        try
        {
            // 系统属性信息
            return "OS:" + System.getProperty("os.name", "unknown") +
                   "|ARCH:" + System.getProperty("os.arch", "unknown") +
                   "|USER:" + System.getProperty("user.name", "unknown");
        }
        catch (Exception e)
        {
            return "unknown";
        }
    }

    /**
     * 验证序列号是否有效
     */
    private boolean isValidSerialNumber(String serialNumber)
    {
        if (serialNumber == null || serialNumber.trim().isEmpty())
        {
            return false;
        }

        serialNumber = serialNumber.trim();
        // Length is measured after trimming. " 12 " becomes "12" and is rejected, while "AB12"
        // passes unless it is on the placeholder list.
        if (serialNumber.length() < 4)
        {
            return false;
        }

        // 检查是否为无效序列号
        for (String invalid : INVALID_SERIAL_NUMBERS)
        {
            // The match ignores case, so "none", "NONE" and "None" are all rejected.
            if (invalid.equalsIgnoreCase(serialNumber))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * 验证MAC地址是否有效
     */
    private boolean isValidMacAddress(String macAddress)
    {
        if (macAddress == null || macAddress.trim().isEmpty())
        {
            return false;
        }

        macAddress = macAddress.trim();

        // 检查是否为无效MAC地址
        for (String invalid : INVALID_MAC_ADDRESSES)
        {
            // The match ignores case. The regex in getLinuxMacAddress only yields colon-separated
            // forms, so only the colon entries can match there.
            if (invalid.equalsIgnoreCase(macAddress))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isModuleEnabled(String moduleCode)
    {
        // A null or blank code is rejected before any storage or hardware access.
        if (moduleCode == null || moduleCode.trim().isEmpty())
        {
            return false;
        }

        // 验证许可证
        if (!validateLicense())
        {
            return false;
        }

        // 从缓存获取许可证信息
        License license = getLicenseInfo();
        if (license == null || license.getModules() == null || license.getModules().isEmpty())
        {
            return false;
        }

        // 检查模块是否存在且已启用
        return license.getModules().stream()
            .filter(module -> moduleCode.equals(module.getCode()))
            .findFirst()
            .map(module -> module.getEnabled())
            .orElse(false);
    }

    @Override
    public String getHardwareId() throws HardwareFingerprintException
    {
        try
        {
            // Fingerprint exceptions pass through unchanged; any other exception is wrapped
            // together with its message.
            return getHardwareFingerprint();
        }
        catch (Exception e)
        {
            if (e instanceof HardwareFingerprintException)
            {
                throw (HardwareFingerprintException) e;
            }
            throw new HardwareFingerprintException("硬件指纹生成失败: " + e.getMessage(), e);
        }
    }

    /**
     * 清除硬件指纹缓存
     */
    public void clearHardwareFingerprintCache()
    {
        // Taking cacheLock keeps a clear from landing between a recompute's two writes. Calls that
        // run after the clear find no cached value and recompute.
        synchronized (cacheLock)
        {
            cachedHardwareFingerprint = null;
            cacheTimestamp = 0L;
            log.info("硬件指纹缓存已清除，下次调用将重新计算");
        }
    }

    @Override
    public String readLicense()
    {
        // Returns the raw stored text without decoding or checks, so it may be null or content
        // that would fail validation.
        return readLicenseContent();
    }
}
