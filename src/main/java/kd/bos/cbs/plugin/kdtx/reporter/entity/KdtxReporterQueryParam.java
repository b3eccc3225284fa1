/*
 * Carries the report filter values from the data plugin to the SQL builders as plain fields with
 * getters and setters. Dates are held as already formatted strings, not Date objects. The two
 * value constructors fill different subsets: one sets viewType but not txStatusType, the other the
 * reverse, so whichever field a constructor skips stays null until its setter is called.
 */
package kd.bos.cbs.plugin.kdtx.reporter.entity;

/**
 * 分布式事务表报查询参数
 */
public class KdtxReporterQueryParam
{
    /**
     * 查看类型：<br>
     * sceneType: 按场景查看<br>
     * serverType: 按服务查看<br>
     */
    private String viewType;

    /**
     * 事务场景<br>
     */
    private long txSceneId;

    /**
     * 事务类型<br>
     */
    private int txType;

    /**
     * 查询类型：<br>
     * realtime: 实时的<br>
     * history: 历史的<br>
     */
    private String reporterType;

    /**
     * 开始日期<br>
     */
    private String startDate;

    /**
     * 结束日期<br>
     */
    private String endDate;

    /**
     * 事务状态查询类型<br>
     */
    private String txStatusType;

    /**
     * Leaves every field at its default: null strings and zero for the scene id and transaction
     * type.
     */
    public KdtxReporterQueryParam() {

    }

    /**
     * txStatusType is not set by this constructor and stays null.
     */
    public KdtxReporterQueryParam(String viewType, long txSceneId, int txType, String reporterType, String startDate,
                                  String endDate)
    {
        this.viewType = viewType;
        this.txSceneId = txSceneId;
        this.txType = txType;
        this.reporterType = reporterType;
        this.startDate = startDate;
        this.endDate = endDate;
    }


    /**
     * Used by the detail report query; viewType stays null here.
     */
    public KdtxReporterQueryParam(long txSceneId, int txType, String reporterType, String startDate, String endDate,
                                  String txStatusType)
    {
        this.txSceneId = txSceneId;
        this.txType = txType;
        this.reporterType = reporterType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.txStatusType = txStatusType;
    }

    public String getViewType()
    {
        return viewType;
    }

    public void setViewType(String viewType)
    {
        this.viewType = viewType;
    }

    public long getTxSceneId()
    {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId)
    {
        this.txSceneId = txSceneId;
    }

    public int getTxType()
    {
        return txType;
    }

    public void setTxType(int txType)
    {
        this.txType = txType;
    }


    public String getReporterType()
    {
        return reporterType;
    }

    public void setReporterType(String reporterType)
    {
        this.reporterType = reporterType;
    }

    public String getStartDate()
    {
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getEndDate()
    {
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public String getTxStatusType()
    {
        return txStatusType;
    }

    public void setTxStatusType(String txStatusType)
    {
        this.txStatusType = txStatusType;
    }

    /**
     * 拷贝一个KdtxReporterQueryParam
     * @param from KdtxReporterQueryParam
     * @return to KdtxReporterQueryParam
     */
    public static KdtxReporterQueryParam copyFromKdtxReporterQueryParam(KdtxReporterQueryParam from)
    {
        // The copy goes through the viewType constructor, so txStatusType is not carried over and
        // is null in the returned object.
        return new KdtxReporterQueryParam(from.getViewType(), from.getTxSceneId(), from.getTxType(), from.getReporterType(),
            from.getStartDate(), from.getEndDate());
    }
}
