// Stand-in of the host platform's class kd.bos.kdtx.sdk.entity.BaseTxSceneInfo: a transaction scene as the SDK hands it.
package kd.bos.kdtx.sdk.entity;

import java.util.List;

public class BaseTxSceneInfo {
    private String id;
    private String code;
    private String name;
    private String app;
    private String remark;
    private List<BaseTxBranchSceneInfo> branchSceneInfoList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<BaseTxBranchSceneInfo> getBranchSceneInfoList() {
        return branchSceneInfoList;
    }

    public void setBranchSceneInfoList(List<BaseTxBranchSceneInfo> branchSceneInfoList) {
        this.branchSceneInfoList = branchSceneInfoList;
    }
}
