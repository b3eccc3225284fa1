/*
 * Reports, for one entity and a comma-separated field list taken from the report filter, whether a
 * query on those fields would be served by full-text search (Elasticsearch) and, if not, why. The
 * answer is a one-row dataset with two string columns: isfromes holds "true" or "false", and
 * reason holds text written by QMatches.recordIsESLog. Missing or empty input yields an empty
 * dataset. The entity name passed to the feature checks comes from getEntityName, which turns a
 * dotted name with entry-entity segments back into its owning entity's name plus the dotted
 * remainder.
 */
package kd.bos.cbs.plugin.search;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.fulltext.QFullTextQuery;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.util.StringUtils;

/**
 * 基础平台检索插件
 *
 */
public class IsFromSearchPlugin extends AbstractReportListDataPlugin {

    private static Log logger = LogFactory.getLog(IsFromSearchPlugin.class);
    private static String[] fields = new String[]{"isfromes","reason"};

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        DataType[] dataTypes = new DataType[]{
                DataType.StringType,DataType.StringType
        };
        DataSetBuilder dataSetBuilder = Algo.create("bos_cbs_qs_is_fromes").createDataSetBuilder(RowMetaFactory.createRowMeta(fields, dataTypes));
        DynamicObject entitynumberObject = reportQueryParam.getFilter().getDynamicObject("entitynumber");
        // The dataset stays empty, with no row, when the entity or its number is missing or the
        // field list is empty.
        if (entitynumberObject == null) {
            return dataSetBuilder.build();
        }
        String entityNumber = entitynumberObject.getString("number");
        if (StringUtils.isEmpty(entityNumber)) {
            return dataSetBuilder.build();
        }
        String entityFields = reportQueryParam.getFilter().getString("entityfields");
        if (StringUtils.isEmpty(entityFields)) {
            return dataSetBuilder.build();
        }
        Set<String> properties = new HashSet<>();
        // Empty pieces are skipped and the set drops duplicates, so "name,,number,name" gives
        // {name, number}.
        String[] split = entityFields.split(",");
        for (String field : split) {
            if (StringUtils.isNotEmpty(field)) {
                properties.add(field);
            }
        }
        String entityName = getEntityName(entityNumber);
        // Three switches feed the decision: ORM full-text, custom full-text sync configured for
        // this entity, and data-sync querying.
        boolean fullTextOrmEnable = QFullTextQuery.isFullTextEnable();
        boolean fullTextCustSyncEnable = FullTextFactory.getFullTextCustSyncQuery().isConfigFullText(entityName);
        // DataSync
        boolean dtsQueryEnable = DataSyncAgent.isQueryEnable(entityName);
        StringBuilder builder = new StringBuilder();
        boolean isES = QMatches.recordIsESLog(properties, entityNumber, dtsQueryEnable,
                fullTextOrmEnable, fullTextCustSyncEnable, builder, new HashSet<>(2));
        // The reason is reported only when the result is false; on true it is an empty string.
        dataSetBuilder.append(new Object[]{String.valueOf(isES), isES?"":builder.toString()});
        return dataSetBuilder.build();
    }



    private String getEntityName(String fullObjectName) {
        String entityName;
        String[] segs = fullObjectName.split("\\.");
        if (segs.length == 0) {
            entityName = segs[0];
        } else {
            // Strips trailing segments while the type is still an entry entity, then adds the
            // stripped part back to the owning type's name. For "a.b.c", where a.b.c and a.b are
            // entries but a is not, the result is name(a) + ".b.c".
            String aloneFullObjectName = fullObjectName;
            ORM orm = ORM.create();
            IDataEntityType dataEntityType = orm.getDataEntityType(aloneFullObjectName);
            boolean isEntryEntityType = ORMConfiguration.isEntryEntityType(dataEntityType);
            if (isEntryEntityType) {
                do {
                    aloneFullObjectName = aloneFullObjectName.substring(0, aloneFullObjectName.lastIndexOf('.'));
                    dataEntityType = orm.getDataEntityType(aloneFullObjectName);
                } while (ORMConfiguration.isEntryEntityType(dataEntityType));
                entityName = dataEntityType.getName() + fullObjectName.substring(aloneFullObjectName.length());
            } else {
                entityName = dataEntityType.getName();
            }
        }
        return entityName;
    }


}
