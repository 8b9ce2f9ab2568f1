/*
 * Exposes the license center over HTTP under /license and wraps every result in R. Validation,
 * module checks and the hardware fingerprint go through LicenseHelper, while license info, raw
 * content and uploads call ILicenseService directly, so exceptions from those calls are not turned
 * into false by the helper. The status endpoint combines both paths into one LicenseStatus
 * snapshot.
 */
package com.talnorel.license.controller;

import com.talnorel.common.core.domain.R;
import com.talnorel.license.domain.License;
import com.talnorel.license.helper.LicenseHelper;
import com.talnorel.license.service.ILicenseService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 许可证管理控制器
 * 提供许可证基本管理功能
 */
@RestController
@RequestMapping("/license")
public class LicenseController {
    
    @Autowired
    private ILicenseService licenseService;
    
    @Autowired
    private LicenseHelper licenseHelper;

    /**
     * Used only by getHardwareId; getLicenseStatus prints its stack trace instead of logging
     * through it.
     */
    Logger log= LoggerFactory.getLogger(LicenseController.class);
    /**
     * 获取授权信息
     */
    @GetMapping("/info")
    public R<License> info() {
        License license = licenseService.getLicenseInfo();
        return R.ok(license);
    }
    
    /**
     * 读取授权内容
     */
    @GetMapping("/content")
    public R<String> readLicense() {
        String license = licenseService.readLicense();
        return R.ok(license);
    }
    
    /**
     * 验证授权信息
     */
    @GetMapping("/validate")
    public R<Boolean> validate() {
        // The helper turns any exception from the service into false, so an error during
        // validation reads the same as an invalid license.
        boolean valid = licenseHelper.validateLicense();
        return R.ok(valid);
    }
    
    /**
     * 上传license文件
     */
    @PostMapping("/upload")
    public R<Boolean> uploadLicense(@RequestParam("file") MultipartFile file) {
        // The service's boolean is returned inside R.ok either way, so a rejected upload arrives
        // as a successful response whose data is false.
        boolean success = licenseService.uploadLicense(file);
        return R.ok(success);
    }
    
    /**
     * 获取当前硬件指纹
     */
    @GetMapping("/hardware-id")
    public R<String> getHardwareId() {
        // LicenseHelper.getHardwareId declares Exception and does not catch it, so failures are
        // caught here and become R.fail carrying the exception message.
        try {
            String hardwareId = licenseHelper.getHardwareId();
            return R.ok(hardwareId);
        } catch (Exception e) {
            log.error("获取硬件指纹失败", e);
            return R.fail("硬件指纹生成失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查特定模块是否被授权
     * @param moduleCode 模块代码
     */
    @GetMapping("/module/check")
    public R<Boolean> checkModule(@RequestParam("moduleCode") String moduleCode) {
        // A null or blank code yields false without reaching the service.
        boolean enabled = licenseHelper.isModuleEnabled(moduleCode);
        return R.ok(enabled);
    }
    
    /**
     * 批量检查模块权限
     * @param moduleCodes 模块代码列表
     */
    @PostMapping("/module/batch-check")
    public R<Map<String, Boolean>> batchCheckModules(@RequestParam("modules") String[] moduleCodes) {
        // Results are keyed by code in a HashMap, so repeated codes collapse into one entry and
        // the response order need not match the request.
        Map<String, Boolean> results = licenseHelper.batchCheckModules(moduleCodes);
        return R.ok(results);
    }
    
    /**
     * 获取许可证验证状态
     */
    @GetMapping("/status")
    public R<LicenseStatus> getLicenseStatus() {
        try {
            LicenseStatus status = new LicenseStatus();
            // Validity comes from the helper and does not throw, but getLicenseInfo and
            // getHardwareId can, and any exception discards the partly filled status and returns
            // R.fail.
            status.setValid(licenseHelper.validateLicense());
            status.setLicense(licenseService.getLicenseInfo());
            status.setHardwareId(licenseHelper.getHardwareId());
            // Epoch milliseconds taken when the snapshot is assembled, after the three lookups
            // have run.
            status.setTimestamp(System.currentTimeMillis());
            return R.ok(status);
        } catch (Exception e) {
            e.printStackTrace();
            return R.fail("获取许可证验证状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 服务健康检查
     */
    @GetMapping("/health")
    public R<String> health() {
        return R.ok("License service is running");
    }
    
    /**
     * 许可证状态信息
     */
    public static class LicenseStatus {
        /**
         * Plain holder serialized as the /status payload through its getters and setters.
         */
        private boolean valid;
        private License license;
        private String hardwareId;
        private long timestamp;
        
        public boolean isValid() {
            return valid;
        }
        
        public void setValid(boolean valid) {
            this.valid = valid;
        }
        
        public License getLicense() {
            return license;
        }
        
        public void setLicense(License license) {
            this.license = license;
        }
        
        public String getHardwareId() {
            return hardwareId;
        }
        
        public void setHardwareId(String hardwareId) {
            this.hardwareId = hardwareId;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
