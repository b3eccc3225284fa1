// Stand-in of the host platform's class kd.bos.archive.entity.ArchiveTaskEntity: an archive task
// (bos_cbs_archi_task) as the engine reads it.
package kd.bos.archive.entity;

import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;

public class ArchiveTaskEntity {
    private long id;
    private String entitynumber;
    private long configid;
    private long parentid;
    private ArchiveTaskStatusEnum taskstatus;
    private ArchiveTaskTypeEnum tasktype;
    private ArchiveTaskNodeEnum tasknode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public long getConfigid() {
        return configid;
    }

    public void setConfigid(long configid) {
        this.configid = configid;
    }

    public long getParentid() {
        return parentid;
    }

    public void setParentid(long parentid) {
        this.parentid = parentid;
    }

    public ArchiveTaskStatusEnum getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(ArchiveTaskStatusEnum taskstatus) {
        this.taskstatus = taskstatus;
    }

    public ArchiveTaskTypeEnum getTasktype() {
        return tasktype;
    }

    public void setTasktype(ArchiveTaskTypeEnum tasktype) {
        this.tasktype = tasktype;
    }

    public ArchiveTaskNodeEnum getTasknode() {
        return tasknode;
    }

    public void setTasknode(ArchiveTaskNodeEnum tasknode) {
        this.tasknode = tasknode;
    }
}
