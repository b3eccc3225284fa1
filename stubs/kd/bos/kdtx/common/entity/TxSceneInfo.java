// Stand-in of the host platform's class kd.bos.kdtx.common.entity.TxSceneInfo: a transaction scene as the engine keeps it.
package kd.bos.kdtx.common.entity;

import java.util.List;

public class TxSceneInfo {
    private String id;
    private String code;
    private String name;
    private String app;
    private String remark;
    private List<TxBranchSceneInfo> branchSceneInfoList;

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

    public List<TxBranchSceneInfo> getBranchSceneInfoList() {
        return branchSceneInfoList;
    }

    public void setBranchSceneInfoList(List<TxBranchSceneInfo> branchSceneInfoList) {
        this.branchSceneInfoList = branchSceneInfoList;
    }
}
