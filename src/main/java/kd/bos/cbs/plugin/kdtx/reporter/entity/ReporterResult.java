/*
 * Serializable holder of per-scene transaction counts: a scene id, a total, and one counter for
 * each outcome, namely success, rollback, accounting exception, automatic repair, manual repair
 * and not repaired. It only stores values through getters and setters, and nothing here derives
 * the total from the other counters or checks that they agree.
 */
package kd.bos.cbs.plugin.kdtx.reporter.entity;

import java.io.Serializable;

public class ReporterResult implements Serializable
{
    /**
     * A fixed serial version keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 6995856756286394907L;

    /**
     * Held as a String here, while KdtxReporterQueryParam keeps the scene id as a long.
     */
    private String sceneId;

    private int total;

    /**
     * 成功
     */
    private int success;

    /**
     * 回滚
     */
    private int rollback;

    /**
     * 账务异常
     */
    private int exception;

    /**
     * 自动修复
     */
    private int autoRepair;

    /**
     * 人工修复
     */
    private int manualRepair;

    /**
     * 未修复
     */
    private int notRepair;

    public String getSceneId()
    {
        return sceneId;
    }

    public void setSceneId(String sceneId)
    {
        this.sceneId = sceneId;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getSuccess()
    {
        return success;
    }

    public void setSuccess(int success)
    {
        this.success = success;
    }

    public int getRollback()
    {
        return rollback;
    }

    public void setRollback(int rollback)
    {
        this.rollback = rollback;
    }

    public int getException()
    {
        return exception;
    }

    public void setException(int exception)
    {
        this.exception = exception;
    }

    public int getAutoRepair()
    {
        return autoRepair;
    }

    public void setAutoRepair(int autoRepair)
    {
        this.autoRepair = autoRepair;
    }

    public int getManualRepair()
    {
        return manualRepair;
    }

    public void setManualRepair(int manualRepair)
    {
        this.manualRepair = manualRepair;
    }

    public int getNotRepair()
    {
        return notRepair;
    }

    public void setNotRepair(int notRepair)
    {
        this.notRepair = notRepair;
    }
}
