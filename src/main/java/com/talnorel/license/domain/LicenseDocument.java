/*
 * Maps one stored license to a document in the MongoDB collection "license", holding the raw
 * license text, its upload time, a remark and an active flag. The repository finds the current
 * license by querying for active equal to true.
 */
package com.talnorel.license.domain;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 许可证文档（MongoDB）
 */
@Document(collection = "license")
public class LicenseDocument
{
    /** ID */
    @Id
    private String id;

    /** 许可证原始内容 */
    private String content;

    /** 上传时间 */
    private Date uploadTime;

    /** 是否为当前激活的许可证 */
    private Boolean active;

    /** 备注 */
    private String remark;

    public String getId()
    {
        return id;
    }

    /**
     * If id is left null before saving, MongoDB assigns the key.
     */
    public void setId(String id)
    {
        this.id = id;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public Date getUploadTime()
    {
        return uploadTime;
    }

    public void setUploadTime(Date uploadTime)
    {
        this.uploadTime = uploadTime;
    }

    /**
     * A Boolean wrapper, so a document without the field reads as null, and such a document is not
     * matched by the active-true lookup.
     */
    public Boolean getActive()
    {
        return active;
    }

    public void setActive(Boolean active)
    {
        this.active = active;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }
}
