// Stand-in of the host platform's class kd.bos.kdtx.common.entity.BusinessEntryInfo: a business bill a transaction touched.
package kd.bos.kdtx.common.entity;

import java.util.Date;

public class BusinessEntryInfo {
    private String xid;
    private String branchId;
    private String businessType;
    private String businessId;
    private Date createTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
