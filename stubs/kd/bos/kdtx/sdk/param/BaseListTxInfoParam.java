// Stand-in of the host platform's class kd.bos.kdtx.sdk.param.BaseListTxInfoParam: the filter of a transaction list, built by custom().
package kd.bos.kdtx.sdk.param;

import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.constant.BaseTxListType;

public class BaseListTxInfoParam {
    private String xid;
    private long txSceneId;
    private int status;
    private String txCreatedTimeFrom;
    private String txCreatedTimeTo;
    private int start;
    private int limit;
    private boolean splitPage;
    private int exceptionResultType;
    private DtxType dtxType;
    private int txType;
    private String bizId;
    private int secondStatus;
    private BaseTxListType baseTxListType;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTxCreatedTimeFrom() {
        return txCreatedTimeFrom;
    }

    public void setTxCreatedTimeFrom(String txCreatedTimeFrom) {
        this.txCreatedTimeFrom = txCreatedTimeFrom;
    }

    public String getTxCreatedTimeTo() {
        return txCreatedTimeTo;
    }

    public void setTxCreatedTimeTo(String txCreatedTimeTo) {
        this.txCreatedTimeTo = txCreatedTimeTo;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getExceptionResultType() {
        return exceptionResultType;
    }

    public void setExceptionResultType(int exceptionResultType) {
        this.exceptionResultType = exceptionResultType;
    }

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public int getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(int secondStatus) {
        this.secondStatus = secondStatus;
    }

    public BaseTxListType getBaseTxListType() {
        return baseTxListType;
    }

    public void setBaseTxListType(BaseTxListType baseTxListType) {
        this.baseTxListType = baseTxListType;
    }

    public static Builder custom() {
        return new Builder();
    }

    public static class Builder {
        private final BaseListTxInfoParam param = new BaseListTxInfoParam();

        public Builder setXid(String xid) {
            param.setXid(xid);
            return this;
        }

        public Builder setTxSceneId(long txSceneId) {
            param.setTxSceneId(txSceneId);
            return this;
        }

        public Builder setStatus(int status) {
            param.setStatus(status);
            return this;
        }

        public Builder setTxCreatedTimeFrom(String txCreatedTimeFrom) {
            param.setTxCreatedTimeFrom(txCreatedTimeFrom);
            return this;
        }

        public Builder setTxCreatedTimeTo(String txCreatedTimeTo) {
            param.setTxCreatedTimeTo(txCreatedTimeTo);
            return this;
        }

        public Builder setStart(int start) {
            param.setStart(start);
            return this;
        }

        public Builder setLimit(int limit) {
            param.setLimit(limit);
            return this;
        }

        public Builder setSplitPage(boolean splitPage) {
            param.setSplitPage(splitPage);
            return this;
        }

        public Builder setExceptionResultType(int exceptionResultType) {
            param.setExceptionResultType(exceptionResultType);
            return this;
        }

        public Builder setDtxType(DtxType dtxType) {
            param.setDtxType(dtxType);
            return this;
        }

        public Builder setTxType(int txType) {
            param.setTxType(txType);
            return this;
        }

        public Builder setBizId(String bizId) {
            param.setBizId(bizId);
            return this;
        }

        public Builder setSecondStatus(int secondStatus) {
            param.setSecondStatus(secondStatus);
            return this;
        }

        public Builder setBaseTxListType(BaseTxListType baseTxListType) {
            param.setBaseTxListType(baseTxListType);
            return this;
        }

        public BaseListTxInfoParam build() {
            return param;
        }
    }
}
