package com.talnorel.license.service;

import com.talnorel.license.domain.License;
import com.talnorel.license.exception.HardwareFingerprintException;

import org.springframework.web.multipart.MultipartFile;

/**
 * 许可证服务接口
 */
public interface ILicenseService {
    
    /**
     * 获取授权信息
     */
    License getLicenseInfo();

    /**
     * Returned unchanged in the /license/content response body, so whatever this yields is visible
     * to any caller of that endpoint.
     */
    String readLicense();

    /**
     * 验证授权信息
     */
    boolean validateLicense();
    
    /**
     * 上传license文件
     *
     * @param file license文件
     * @return true成功，false失败
     */
    boolean uploadLicense(MultipartFile file);
    
    /**
     * 验证模块授权
     *
     * @param moduleCode 模块编码
     * @return true已授权，false未授权
     */
    boolean isModuleEnabled(String moduleCode);
    
    /**
     * 获取硬件指纹
     *
     * @return 硬件指纹
     * @throws HardwareFingerprintException 硬件指纹生成异常
     */
    String getHardwareId() throws HardwareFingerprintException;
}
