/*
 * Plain mutable bean carrying one license's details: customer, hardware fingerprint, user and
 * device limits, creation and expiry dates, a remark and the licensed modules. It has no logic of
 * its own. Getters return fields as stored and setters replace them without validation, so any
 * status, limit or expiry check has to happen in the caller.
 */
package com.talnorel.license.domain;

import java.util.Date;
import java.util.List;

/**
 * 许可证信息
 */
public class License
{
    /** ID */
    private Long id;

    /** 状态（1启用） */
    private String status;

    /** 客户名称 */
    private String customerName;

    /** 授权的硬件指纹 */
    private String hardwareId;

    /** 并发用户数 */
    private Integer userCount;

    /** 设备数量限制 */
    private Integer deviceCount;

    /** 创建时间 */
    private Date createTime;

    /** 过期时间，null表示永不过期 */
    private Date expireTime;

    /** 备注 */
    private String remark;

    /** 授权模块 */
    private List<LicenseModule> modules;

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    /**
     * The field comment names only "1" as enabled; nothing here restricts the value to known
     * codes.
     */
    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public String getHardwareId()
    {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId)
    {
        this.hardwareId = hardwareId;
    }

    /**
     * Integer wrappers here and for deviceCount, so an unset limit is null and unboxing it into an
     * int would throw.
     */
    public Integer getUserCount()
    {
        return userCount;
    }

    public void setUserCount(Integer userCount)
    {
        this.userCount = userCount;
    }

    public Integer getDeviceCount()
    {
        return deviceCount;
    }

    public void setDeviceCount(Integer deviceCount)
    {
        this.deviceCount = deviceCount;
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(Date createTime)
    {
        this.createTime = createTime;
    }

    /**
     * Returns the stored Date object itself, which is mutable, so changing it also changes this
     * license.
     */
    public Date getExpireTime()
    {
        return expireTime;
    }

    public void setExpireTime(Date expireTime)
    {
        this.expireTime = expireTime;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    /**
     * Null until setModules is called, so callers iterating the list must handle that case.
     */
    public List<LicenseModule> getModules()
    {
        return modules;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list show through getModules.
     */
    public void setModules(List<LicenseModule> modules)
    {
        this.modules = modules;
    }
}
