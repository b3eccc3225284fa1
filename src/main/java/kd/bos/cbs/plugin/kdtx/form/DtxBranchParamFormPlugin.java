/*
 * Form plugin that lists the branch transactions of one global transaction and shows a clicked
 * branch's stored parameters. When the form is created, it reads the xid passed by the opening
 * page and loads that transaction's branch rows from t_cbs_dtx_branch into the entry grid. A row
 * click then fetches that branch's parameter bytes on their own and deserializes them. Below a
 * size limit they are pretty-printed as JSON in the code editor; at or above it they go to a
 * temporary JSON file whose URL is cached per branch and offered for download.
 */
package kd.bos.cbs.plugin.kdtx.form;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 分支事务参数查看表单插件
 */
public class DtxBranchParamFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(DtxBranchParamFormPlugin.class);
    private static final String ENTITY_NUMBER = "branchentity";

    private static final String ENTITY_FIELD_ID = "branchid";

    private static final String ENTITY_FIELD_SEQ = "branchseq";

    private static final String ENTITY_FIELD_STATUS = "branchstatus";

    private static final String ENTITY_FIELD_STARTTIME = "starttime";

    private static final String PARAMS_TAP_NUMBER = "codeeditap";

    /**
     * Page cache key that holds the number of loaded branch rows as a string.
     */
    private static final String ENTRY_COUNT = "entry_count";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Default size limit in bytes: 1024 * 1024 = 1048576.
     */
    private static final int DEFAULT_MAX_SIZE = 1024 * 1024;

    /**
     * System property that can override the limit; a non-numeric value falls back to the default.
     */
    private static final String LIMIT_SIZE_KEY = "kdtx.branchRegister.download.paramsize";

    /**
     * The same expiry is passed to the temp file cache and to the distributed cache, so a cached
     * URL and its file get one lifetime.
     */
    private static final int EXPIRE_TIME = 7200;

    /**
     * Distributed cache mapping a branch id to its download URL, shared by every instance of this
     * plugin.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    @Override
    public void registerListener(EventObject e) {
        EntryGrid eg = this.getControl(ENTITY_NUMBER);
        // Registers this plugin so that entryRowClick fires on grid row clicks.
        eg.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        String xid = (String)view.getFormShowParameter().getCustomParam("xid");
        List<DtxBranchInfo> dtxBranchInfos = getBranchInfoByXid(xid);
        generateEntityList(dtxBranchInfos);
    }

    private List<DtxBranchInfo> getBranchInfoByXid(String xid) {
        // 查询需要弹出的分支事务Entry，不查字段fparas_bytes
        String sql = "select fbranch_id as branchId, fseq as seq, fstatus as status, fcreate_time as startTime "
                + "from t_cbs_dtx_branch where fxid = ?";
        List<DtxBranchInfo> dtxBranchInfos = new ArrayList<>();
        // The lambda fills the outer list and returns null, so the list is the real result. When
        // no rows match, the list stays empty and the grid ends up with no rows.
        DB.query(DBRoute.of("sys"), sql, new Object[] {xid}, resultSet -> {
            while (resultSet.next()) {
                DtxBranchInfo dtxBranchInfo = new DtxBranchInfo();
                dtxBranchInfo.setBranchId(resultSet.getString("branchId"));
                dtxBranchInfo.setSeq(resultSet.getInt("seq"));
                dtxBranchInfo.setStatus(resultSet.getInt("status"));
                dtxBranchInfo.setStartTime(resultSet.getTimestamp("startTime"));
                dtxBranchInfos.add(dtxBranchInfo);
            }
            return null;
        });
        return dtxBranchInfos;
    }

    private void generateEntityList(List<DtxBranchInfo> dtxBranchInfos) {
        IDataModel model = this.getModel();
        // Clears existing rows first, so reloading does not append duplicates.
        model.deleteEntryData(ENTITY_NUMBER);
        for (DtxBranchInfo dtxBranchInfo : dtxBranchInfos) {
            // Each branch gets a new row, and the returned index targets the four setValue calls
            // that follow.
            int rowIndex = model.createNewEntryRow(ENTITY_NUMBER);
            model.setValue(ENTITY_FIELD_ID, dtxBranchInfo.getBranchId(), rowIndex);
            model.setValue(ENTITY_FIELD_SEQ, dtxBranchInfo.getSeq(), rowIndex);
            model.setValue(ENTITY_FIELD_STATUS, dtxBranchInfo.getStatus(), rowIndex);
            model.setValue(ENTITY_FIELD_STARTTIME, dtxBranchInfo.getStartTime(), rowIndex);
        }

        this.getPageCache().put(ENTRY_COUNT, String.valueOf(dtxBranchInfos.size()));
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid eg = (EntryGrid)evt.getSource();
        IDataModel model = eg.getModel();
        String branchId = (String)model.getValue(ENTITY_FIELD_ID);
        // The bytes are loaded per click by branch id, which keeps the large column out of the
        // list query.
        byte[] paramsBytes = getParamsBytes(branchId);
        Object params = JsonUtils.deSerialization(paramsBytes);
        String maxSizeString = System.getProperty(LIMIT_SIZE_KEY, Integer.toString(DEFAULT_MAX_SIZE));
        // Example: the property "2097152" gives a 2 MiB limit, while "2M" or an unset property
        // gives 1048576.
        int maxSize = StringUtils.isNumericString(maxSizeString) ? Integer.parseInt(maxSizeString) : DEFAULT_MAX_SIZE;
        // The comparison is strictly less than, so a payload of exactly maxSize bytes takes the
        // download path.
        if (paramsBytes.length < maxSize) {
            String jsonParams = null;
            // If serialization fails, the error is logged and the editor is given null.
            try {
                jsonParams = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(params);
            } catch (JsonProcessingException exception) {
                logger.error("Serialize params object to json failed.", exception);
            }
            CodeEdit codeEdit = (CodeEdit)this.getView().getControl(PARAMS_TAP_NUMBER);
            codeEdit.setText(jsonParams);
        } else {
            CodeEdit codeEdit = (CodeEdit)this.getView().getControl(PARAMS_TAP_NUMBER);
            codeEdit.setText("Parameter is too large.Please view in local json file of paramter.");
            // download returns false when the write, the upload or the file delete fails, and that
            // shows an error notification. The placeholder text stays in the editor either way.
            if (!download(params, branchId)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("参数文件下载失败。", "DtxBranchParamFormPlugin_0", "bos-cbs-plugin"));
            }
        }
    }

    private byte[] getParamsBytes(String branchId) {
        String sql = "select fparas_bytes as paramsBytes from t_cbs_dtx_branch where fbranch_id = ?";
        // Returns an empty array when no row matches, so the length check sees 0.
        return DB.query(DBRoute.of("sys"), sql, new Object[] {branchId}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getBytes("paramsBytes");
            }
            return new byte[0];
        });
    }

    private boolean download(Object params, String branchId) {
        // A cached URL is reused within its expiry, which skips file creation entirely.
        String cacheUrl = CACHE.get(branchId);
        if (StringUtils.isEmpty(cacheUrl)) {
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The file is named after the branch id and created relative to the process working
            // directory.
            String tempFileName = branchId + ".json";
            File file = new File(tempFileName);
            // Parameters are written to disk first because saveAsUrl takes an input stream. The
            // file is reopened for reading only after this output stream is closed.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                OBJECT_MAPPER.writeValue(fileOutputStream, params);
            } catch (Exception exception) {
                logger.error("Serialize params object to json failed.", exception);
                return false;
            }
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                String url = tempFileCache.saveAsUrl(tempFileName, fileInputStream, EXPIRE_TIME);
                // Caches the URL under the branch id before starting the download, so a later
                // click reuses it.
                CACHE.put(branchId, url, EXPIRE_TIME);
                this.getView().download(url);
            } catch (Exception exception) {
                logger.error("Download json file is failed.", exception);
                return false;
            }
            // Returns the result of the delete, so true means the download was started and the
            // local file was removed.
            return file.delete();
        } else {
            this.getView().download(cacheUrl);
            return true;
        }
    }
}
