package com.talnorel.license.repository;

import com.talnorel.license.domain.LicenseDocument;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * 许可证文档仓库
 */
public interface LicenseRepository extends MongoRepository<LicenseDocument, String>
{
    /**
     * 查询当前激活的许可证
     */
    LicenseDocument findByActiveTrue();
}
