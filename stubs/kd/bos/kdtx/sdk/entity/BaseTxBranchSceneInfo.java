// Stand-in of the host platform's class kd.bos.kdtx.sdk.entity.BaseTxBranchSceneInfo: a branch of a scene.
package kd.bos.kdtx.sdk.entity;

public class BaseTxBranchSceneInfo {
    private String code;
    private String name;
    private String remark;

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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
