/*
 * Wraps ILicenseService with checks that report failure as false instead of throwing, for license
 * validation and per-module authorization, and loops single checks to answer batch queries. Only
 * getHardwareId lets service exceptions through to the caller.
 */
package com.talnorel.license.helper;

import com.talnorel.license.service.ILicenseService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 许可证验证助手类
 * 提供统一的许可证验证接口
 */
@Component
public class LicenseHelper {
    
    @Autowired
    private ILicenseService licenseService;
    
    /**
     * 验证许可证状态
     * 
     * @return true-许可证有效，false-许可证无效
     */
    public boolean validateLicense() {
        try {
            return licenseService.validateLicense();
        } catch (Exception e) {
            // Any exception, not only an invalid license, yields false.
            return false;
        }
    }
    
    /**
     * 检查特定模块是否被授权
     * 
     * @param moduleCode 模块代码
     * @return true-模块被授权，false-模块未被授权
     */
    public boolean isModuleEnabled(String moduleCode) {
        // Whitespace-only input such as "  " trims to empty and returns false without a service
        // call.
        if (moduleCode == null || moduleCode.trim().isEmpty()) {
            return false;
        }
        
        try {
            return licenseService.isModuleEnabled(moduleCode);
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 批量检查模块权限
     * 
     * @param moduleCodes 模块代码列表
     * @return 模块权限映射，key为模块代码，value为是否被授权
     */
    public Map<String, Boolean> batchCheckModules(String[] moduleCodes) {
        Map<String, Boolean> result = new HashMap<>();
        
        for (String moduleCode : moduleCodes) {
            // Each code goes through isModuleEnabled, so blank or failing codes map to false, and
            // a repeated code overwrites its earlier entry with the same value.
            result.put(moduleCode, isModuleEnabled(moduleCode));
        }
        
        return result;
    }
    
    /**
     * 获取当前硬件指纹
     */
    public String getHardwareId() throws Exception {
        return licenseService.getHardwareId();
    }
}
