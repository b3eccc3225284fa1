/*
 * Holds, as String constants, the form identifiers, control keys, field keys and coded values used
 * by the sharding config, task, index, dispersion, alias and archiving screens of the plugin.
 * Every field of an interface is implicitly public, static and final, so the written modifiers add
 * nothing, and any class can read these values through the interface name or a static import. Many
 * keys share one string across forms, such as "entryentity", "entitynumber" and "version", yet
 * each form has its own constant, so changing one constant leaves the others as they were.
 */
package kd.bos.cbs.plugin.sharding.common.constant;

/**
 * 常量定义
 */
public interface Const {

    //插件包名
    public static final String BOS_CBS_PLUGIN = "bos-cbs-plugin";

    //分库配置详情页
    public static final String SHARD_CONFIG_FORM = "bos_cbs_shard_config";

    //分库配置查询字段
    public static final String SHARD_CONFIG_NUMBER = "number";

    /**
     * Name key of the config form, listed with the other query field keys under the heading above.
     */
    public static final String SHARD_CONFIG_NAME = "name";

    /**
     * "shardingfields" is also the value of SHARD_TASK_SHARDINGFIELDS and
     * SHARD_DISPERSION_SHARD_FIELDS, so the config, task and dispersion forms use the same key
     * string for this field.
     */
    public static final String SHARD_CONFIG_FIELDS = "shardingfields";

    /**
     * This key carries a "zh_cn" suffix and is a different string from the plain "strategy" key
     * below; the same value is held by SHARD_TASK_STRATEGYZH_CN and
     * SHARD_RUNTIME_INFO_STRATEGY_ZH.
     */
    public static final String SHARD_CONFIG_STRATEGY_ZH_CN = "strategyzh_cn";

    /**
     * "strategy" is also the value of SHARD_STRATEGY_STRATEGY and SHARD_RUNTIME_INFO_STRATEGY.
     */
    public static final String SHARD_CONFIG_STRATEGY = "strategy";

    public static final String SHARD_CONFIG_ENTITY_NUMBER = "entitynumber";

    /**
     * The config status key is "configstatus", not the plain "status" held by
     * SHARD_FAST_INDEX_STATUS and SHARD_ARCHI_STATUS, so the two status keys are not
     * interchangeable.
     */
    public static final String SHARD_CONFIG_STATUS = "configstatus";

    /**
     * Holds "strategyparams", the same string as SHARD_TASK_STRATEGYPARAMS.
     */
    public static final String SHARD_CONFIF_PARAMS = "strategyparams";

    /**
     * "operationlog" is shared with SHARD_FAST_INDEX_OPLOG and SHARD_ARCHI_OPLOG.
     */
    public static final String SHARD_CONFIG_OPERATION_LOG = "operationlog";

    public static final String SHARD_CONFIG_VERSION = "version";

    /**
     * The general CREATETIME constant holds this same "createtime" string.
     */
    public static final String SHARD_CONFIG_CREATE_TIME = "createtime";

    /**
     * The general UPDATETIME constant also holds "modifytime", so its "update" and this "modify"
     * name the same key.
     */
    public static final String SHARD_CONFIG_MODIFY_TIME = "modifytime";

    /**
     * "rwmark" is shared with SHARD_FAST_INDEX_RWMARK and SHARD_ARCHI_RWMARK.
     */
    public static final String SHARD_CONFIG_RW_MARK = "rwmark";

    //分库配置主页面
    public static final String SHARD_CONFIG_FORM_TOOLBARAP = "toolbarap";

    /**
     * List panel key of the main config page; the separate list panel key
     * SHARD_CONFIG_LIST_BILL_AP holds "billlistap", which equals BILLLISTAP.
     */
    public static final String SHARD_CONFIG_FORM_BILLAP = "config_billlistap";

    //分库配置详情页展示任务进度
    public static final String SHARD_CONFIG_FORM_BILL_SHOW_TASH = "showdetail";

    //分库配置主页面操作按钮
    public static final String SHARD_CONFIG_LIST_TOOLBAR = "_toolbar_";

    //分库配置主页面模板
    public static final String SHARD_CONFIG_LIST_BILL_TEMP = "bos_list";

    //分库配置主页面实体编码-实体名称字段
    public static final String SHARD_CONFIG_LIST_ENTITY_NAME = "entitynumber_name";

    //分库配置主页面列表面板
    public static final String SHARD_CONFIG_LIST_BILL_AP = "billlistap";

    //添加分库配置弹出页
    public static final String SHARD_ADD_CONFIG_FORM = "bos_cbs_add_config";
    //添加分库配置弹出页确定按钮
    public static final String SHARD_ADD_CONFIG_BTN_SURE = "btn_ensure";
    //添加分库配置弹出页实体编码字段
    public static final String SHARD_ADD_CONFIG_ENTITY_NUM = "entitynumber";
    //添加分库配置弹出页模板编码
    public static final String SHARD_ADD_CONFIG_FORM_TPL = "bos_cbs_shard_config_tpl";

    //设置分库字段页面
    public static final String SHARD_FIELDS_FORM = "bos_cbs_shard_fields";
    /**
     * Entry key of the sharding field form; "entryentity" recurs as the entry key of many forms
     * below, each with its own constant.
     */
    public static final String SHARD_FIELDS_ENTRY_ENTITY = "entryentity";
    /**
     * Number, name and choose keys name the columns of that entry.
     */
    public static final String SHARD_FIELDS_FIELD_NUMBER = "fieldnumber";
    public static final String SHARD_FIELDS_FIELD_NAME = "fieldname";
    public static final String SHARD_FIELDS_FIELD_CHOOSE = "fieldchoose";

    //设置分库策略页面
    public static final String SHARD_STRATEGY_FORM = "bos_cbs_shard_strategy";
    /**
     * The strategy form again uses "entryentity" for its entry, followed by the keys of the
     * strategy box, strategy, value and details.
     */
    public static final String SHARD_STRATEGY_ENTRY_ENTITY = "entryentity";
    public static final String SHARD_STRATEGY_STRATEGYBOX = "strategybox";
    public static final String SHARD_STRATEGY_STRATEGY = "strategy";
    public static final String SHARD_STRATEGY_STRATEGYVAL = "strategyval";
    /**
     * The three detail keys differ only in their final digit, 1 to 3.
     */
    public static final String SHARD_STRATEGY_STRATEGYDETAIL1 = "strategydetail1";
    public static final String SHARD_STRATEGY_STRATEGYDETAIL2 = "strategydetail2";
    public static final String SHARD_STRATEGY_STRATEGYDETAIL3 = "strategydetail3";

    //策略参数页
    public static final String SHARD_PARAMS_FORM = "bos_cbs_shard_params";
    /**
     * Keys of the params form, one per strategy option: range, custom class and custom params,
     * mod, pattern, delim, key mapper and indices.
     */
    public static final String SHARD_PARAMS_DATA_ROW_RANGE = "range";
    public static final String SHARD_PARAMS_CUSTOM_CLASS = "customclass";
    public static final String SHARD_PARAMS_CUSTOM_PARAMS = "customparams";
    public static final String SHARD_PARAMS_MOD = "mod";
    public static final String SHARD_PARAMS_PATTERN = "pattern";
    public static final String SHARD_PARAMS_DELIM = "delim";
    public static final String SHARD_PARAMS_KEYMAPPER = "keymapper";
    public static final String SHARD_PARAMS_INDICES = "indices";

    //分库任务查看页
    public static final String SHARD_TASK_FORM = "bos_cbs_shard_task";
    /**
     * Field keys of the task view form.
     */
    public static final String SHARD_TASK_TASKTYPE = "tasktype";
    public static final String SHARD_TASK_TASKNODE = "tasknode";
    public static final String SHARD_TASK_TASKSTATUS = "taskstatus";
    public static final String SHARD_TASK_WARNINGSTATUS = "warningstatus";
    public static final String SHARD_TASK_STARTTIME = "starttime";
    public static final String SHARD_TASK_ENDTIME = "endtime";
    /**
     * COUNT and RUNNODE are upper case, unlike the lower-case keys around them; they are distinct
     * strings from their lower-case forms, so the case must be kept as written.
     */
    public static final String SHARD_TASK_COUNT = "COUNT";
    public static final String SHARD_TASK_RUNNODE = "RUNNODE";
    /**
     * "config" is also the value of SHARD_FAST_INDEX_CONFIG.
     */
    public static final String SHARD_TASK_CONFIG = "config";
    public static final String SHARD_TASK_SHARDINGFIELDS = "shardingfields";
    public static final String SHARD_TASK_STRATEGYZH_CN = "strategyzh_cn";
    public static final String SHARD_TASK_STRATEGYPARAMS = "strategyparams";
    /**
     * Progress value, description and sign keys of a task.
     */
    public static final String SHARD_TASK_PROGRESS = "progress";
    public static final String SHARD_TASK_PROGRESSDESC = "progressdesc";
    public static final String SHARD_TASK_PROGRESSSIGN = "progresssign";
    public static final String SHARD_TASK_CREATETIME = "createtime";
    public static final String SHARD_TASK_MODIFYTIME = "modifytime";
    /**
     * The two record count keys use an underscore, unlike most other task keys.
     */
    public static final String SHARD_TASK_TOTAL_RECORD = "total_record";
    public static final String SHARD_TASK_MOVING_RECORD = "moving_record";
    public static final String SHARD_TASK_ENTITYNUMBER = "entitynumber";
    public static final String SHARD_TASK_VERSION = "version";
    public static final String SHARD_TASK_HOST = "host";
    /**
     * "fastindex" and "lastfastindex" equal SHARD_FAST_INDEX_FASTINDEX and
     * SHARD_FAST_INDEX_LASTINDEX.
     */
    public static final String SHARD_TASK_FAST_INDEX = "fastindex";
    public static final String SHARD_TASK_LAST_FAST_INDEX = "lastfastindex";

    //分库任务进度展示
    public static final String SHARD_TASK_FORM_PROGRESS = "progressbarap";
    /**
     * Control keys of the task progress page: wizard, tab container, cluster and shard tab pages,
     * flex panel and description label.
     */
    public static final String SHARD_TASK_FORM_WIZARD = "wizardap";
    public static final String SHARD_TASK_FORM_TAB = "tabap";
    public static final String SHARD_TASK_FORM_TAB_CLUSTER = "tab_cluster";
    public static final String SHARD_TASK_FORM_TAB_SHARD = "tab_shard";
    public static final String SHARD_TASK_FORM_FLEX_BILL = "flex_bill";
    public static final String SHARD_TASK_FORM_LABEL_DESC = "label_desc";

    //任务列表界面
    public static final String SHARD_TASK_FORM_BILLAP = "task_billlistap";
    /**
     * The task list toolbar key is "tbmain", not the "toolbarap" used by the config, dispersion
     * and calc index forms.
     */
    public static final String SHARD_TASK_FORM_TOOLBAR = "tbmain";

    //数据库策略
    public static final String ID_SEQUENCE_STRATEGY = "IDSequenceStrategy";
    /**
     * Strategy values are written in PascalCase, each ending in "Strategy".
     */
    public static final String HASH_MOD_STRATEGY = "HashModStrategy";
    public static final String DATE_DAY_STRATEGY = "DateDayStrategy";
    public static final String DATE_MONTH_STRATEGY = "DateMonthStrategy";
    public static final String DATE_YEAR_STRATEGY = "DateYearStrategy";
    /**
     * The constant named DATE_HASH_STRATEGY holds "DateModStrategy", so any code that matches on
     * the strategy text must use this value, not the constant name.
     */
    public static final String DATE_HASH_STRATEGY = "DateModStrategy";
    public static final String MAP_STRATEGY = "MapStrategy";
    /**
     * CUSTOM_STRATEGY is lower case with an underscore, a different pattern from the six strategy
     * values above it.
     */
    public static final String CUSTOM_STRATEGY = "custom_strategy";


    //集群信息展示页
    public static final String SHARD_CLUSTER_FORM = "bos_cbs_shard_cluster";
    //集群信息页面分录
    public static final String SHARD_CLUSTER_FORM_ENTRY = "entryentity";
    /**
     * Instance and instance status keys of each cluster entry row.
     */
    public static final String SHARD_CLUSTER_INSTANCE = "instance";
    public static final String SHARD_CLUSTER_STATUS = "instance_status";

    //分表查看页
    public static final String SHARD_DISPERSION_FORM = "bos_cbs_shard_dispersion";
    /**
     * The dispersion form uses the common "entitynumber" key.
     */
    public static final String SHARD_DISPERSION_ENTITY_NUMBER = "entitynumber";
    //特征字段
    public static final String SHARD_DISPERSION_SHARD_FIELDS = "shardingfields";
    public static final String SHARD_DISPERSION_ENTRY = "entryentity";
    /**
     * Each dispersion entry row has fields, dispersion and calc time keys.
     */
    public static final String SHARD_DISPERSION_ENTRY_FIELDS = "fields";
    public static final String SHARD_DISPERSION_ENTRY_DISPERSION = "dispersion";
    public static final String SHARD_DISPERSION_ENTRY_CALCTIME = "calctime";
    /**
     * "toolbarap" is the same string as SHARD_CONFIG_FORM_TOOLBARAP and SHARD_CALC_INDEX_TOOLBAR.
     */
    public static final String SHARD_DISPERSION_FORM_TOOLBARAP = "toolbarap";

    //表结构修复页面
    public static final String SHARD_TABLE_FIX_FORM = "bos_cbs_shard_table_fix";
    public static final String SHARD_TABLE_FIX_ENTRY = "entryentity";
    /**
     * Each table fix row pairs a prototype table key with an inconsistent table key.
     */
    public static final String SHARD_TABLE_FIX_ENTRY_PROTOTYPE = "prototype_table";
    public static final String SHARD_TABLE_FIX_ENTRY_INCONSISTENT = "inconsistent_table";

    //别名展示界面
    public static final String SHARD_ALIAS_FORM = "bos_cbs_shard_show_alias";
    public static final String SHARD_ALIAS_ENTRY = "entryentity";
    /**
     * Type, original name and alias name keys of each alias row.
     */
    public static final String SHARD_ALIAS_ENTRY_TYPE = "type";
    /**
     * This key holds "origintable", a different string from ORIGINALTABLE's "originaltable".
     */
    public static final String SHARD_ALIAS_ENTRY_ORIGINAL_NAME = "origintable";
    public static final String SHARD_ALIAS_ENTRY_ALIAS_NAME = "aliastable";

    //创建指定索引属性详情表单
    public static final String SHARD_CALC_INDEX_FORM = "bos_cbs_shard_calc_index";
    public static final String SHARD_CALC_INDEX_ENTRY = "entryentity";
    /**
     * Table and mapper keys of each calc index entry row.
     */
    public static final String SHARD_CALC_INDEX_TABLE = "table";
    public static final String SHARD_CALC_INDEX_MAPPER = "mapper";
    //业务属性筛选列表
    public static final String SHARD_CALC_INDEX_GRID = "filtergridap";
    public static final String SHARD_CALC_INDEX_TOOLBAR = "toolbarap";


    //查询分片信息页表单
    public static final String SHARD_RUNTIME_INFO_FORM = "bos_cbs_shard_runtime";
    //跟绑定实体相关信息的表单
    public static final String SHARD_RUNTIME_INFO_TREE_LIST = "bos_templatetreelist";
    /**
     * Entry, IP, table and type keys of the runtime info form.
     */
    public static final String SHARD_RUNTIME_INFO_ENTRY = "entryentity";
    public static final String SHARD_RUNTIME_INFO_IP = "ip";
    public static final String SHARD_RUNTIME_INFO_TABLE = "table";
    public static final String SHARD_RUNTIME_INFO_TYPE = "type";
    //key 属性点击后弹框详情展示表单
    public static final String SHARD_RUNTIME_INFO_INDEX_MAP = "bos_cbs_shard_indexmap";
    /**
     * Number, entity number, strategy and zh_cn strategy keys of the index map form, all equal to
     * matching keys of the config form.
     */
    public static final String SHARD_RUNTIME_INFO_NUMBER = "number";
    public static final String SHARD_RUNTIME_INFO_ENTITY_NUMBER = "entitynumber";
    public static final String SHARD_RUNTIME_INFO_STRATEGY = "strategy";
    public static final String SHARD_RUNTIME_INFO_STRATEGY_ZH = "strategyzh_cn";
    //key 属性相关的按钮面板
    public static final String SHARD_RUNTIME_INFO_KEY_TREE_BUTTON_PANEL = "flexpanel_treebtn";
    //界面展示总数绑定数据
    public static final String REAL_COUNT = "realCount";

    //指定索引操作详情界面
    public static final String SHARD_FAST_INDEX_FORM = "bos_cbs_shard_fast_index";
    /**
     * Field keys of the fast index form; most repeat the config form keys with the same values.
     */
    public static final String SHARD_FAST_INDEX_ID = "id";
    public static final String SHARD_FAST_INDEX_CONFIG = "config";
    public static final String SHARD_FAST_INDEX_STATUS = "status";
    public static final String SHARD_FAST_INDEX_FASTINDEX = "fastindex";
    public static final String SHARD_FAST_INDEX_LASTINDEX = "lastfastindex";
    public static final String SHARD_FAST_INDEX_ENTITYNUMBER = "entitynumber";
    public static final String SHARD_FAST_INDEX_OPLOG = "operationlog";
    public static final String SHARD_FAST_INDEX_RWMARK = "rwmark";

    //分片金刚位定时任务
    public static final String SHARD_FAST_INDEX_MOVE_TASK = "indexMoveTask";
    //分表金刚位定时任务
    public static final String SHARD_SHARD_ARCHI_TASK = "shardArchiTask";

    //数据分片迁移配置页面
    public static final String SHARD_ARCHI = "bos_cbs_shard_archi";

    //归档概览
    public static final String SHARD_ARCHI_KANBAN = "bos_cbs_shard_archikanban";

    //设置数据迁移域分库配置
    public static final String SHARD_ARCHI_CONFIG = "configid";

    //任务管理-归档规则配置页面
    public static final String SHARD_ARCHI_ENTITYNUMBER = "entitynumber";

    //任务管理-归档规则配置
    public static final String SHARD_ARCHI_ID = "id";

    /**
     * The archive status key is the plain "status", the same string as SHARD_FAST_INDEX_STATUS.
     */
    public static final String SHARD_ARCHI_STATUS = "status";

    /**
     * The configurable status is the String "0"; an Integer 0 is not equal to it under equals, so
     * comparisons must use the string.
     */
    public static final String SHARD_ARCHI_STATUS_CONFIGURABLE = "0";

    /**
     * Holds "archicondidesc", the same string as SHARD_ARCHI_ARCHICONDIDESC further down, so both
     * constants name one key.
     */
    public static final String SHARD_ARCHI_ARCHICONFITIONDESC = "archicondidesc";
    //迁移目标库
    public static final String SHARD_ARCHI_TARGETDATABASE = "targetdatabase";
    //归档日期字段
    public static final String SHARD_ARCHI_ARCHIVEFIELD= "archivefield";
    //恢复日期字段
    public static final String SHARD_ARCHI_ARCHIVEFIELD2= "archivefield2";
    //归档条件界面
    public static final String CONFIG_ENTRY_ROW_INDEX="rowIndex";
    /**
     * CONFIG_FORM_ENTRY is one more "entryentity" entry key.
     */
    public static final String CONFIG_FORM_ENTRY="entryentity";
    /**
     * Form of the archive condition dialog, confirmed by the CONDITION_FORM_BTNOK button.
     */
    public static final String SHARD_ARCHICONDITION_FORM = "bos_cbs_shard_archicondi";
    //归档条件确定按钮
    public static final String CONDITION_FORM_BTNOK="btnok";

    //归档配置-归档条件 条件字段
    public static final String SHARD_ARCHI_CONDIFIELD= "condifield";

    //归档配置-归档条件-时间范围段
    public static final String SHARD_ARCHI_CONDI_FROMTO= "1";

    //归档配置-归档条件-时间早于
    public static final String SHARD_ARCHI_CONDI_EARLIERTHAN= "2";

    //归档配置-归档条件-时间范围段-字段
    public static final String SHARD_ARCHI_CONDI_DATERANGEFIELD="daterangefield";

    //归档配置-归档条件-时间早于-字段
    public static final String SHARD_ARCHI_CONDI_DATEFIELD="datefield";

    //归档配置-归档条件-年月-时间
    public static final String SHARD_ARCHI_CONDI_DATE="condiDate";

    //归档条件json串
    public static final String SHARD_ARCHI_ARCHICONDIJSON="archicondijson";
    //归档条件描述
    public static final String SHARD_ARCHI_ARCHICONDIDESC="archicondidesc";

    //归档配置-归档路由页面
    public static final String SHARD_ARCHIROUTE_FORM="bos_cbs_shard_archirt";
    //创建时间
    public static final String CREATETIME= "createtime";
    //创建时间2
    public static final String CREATETIME2= "createtime2";
    //修改时间
    public static final String UPDATETIME= "modifytime";
    //实体编码
    public static final String ENTITYNUMBER= "entitynumber";
    //数据源
    public static final String ORIGINDATABASE= "originalroute";
    //分表字段
    public static final String TARGETROUTE= "targetroute";
    //归档分表字段2
    public static final String TARGETROUTE2= "targetroute2";
    //归档条件ID
    public static final String ARCHICONDIID= "archicondiid";
    //归档配置ID
    public static final String ARCHICONFIGID= "archiconfigid";
    //实体对应的分表
    public static final String SHARDTABLE= "shardtable";
    //归档配置页面的列表面板
    public static final String BILLLISTAP= "billlistap";

    //归档条件的判断
    public static final String CONDIJUDGEMENTCODE= "rangejudgecode";

    /**
     * VERSION holds the same "version" string as SHARD_CONFIG_VERSION and SHARD_TASK_VERSION.
     */
    public static final String VERSION= "version";
    /**
     * "shardingFieldsSet" is camelCase and a different string from the lower-case "shardingfields"
     * key.
     */
    public static final String SHARDINGFIELDSET= "shardingFieldsSet";
    /**
     * Index, left value and right value keys, one per part of a condition.
     */
    public static final String INDEX= "index";
    public static final String LEFTVALUE= "leftvalue";
    public static final String RIGHTVALUE= "rightvalue";

    /**
     * "conditioncode" is a different key from CONDIJUDGEMENTCODE, which holds "rangejudgecode".
     */
    public static final String CONDITIONCODE= "conditioncode";

    /**
     * "originaltable" is a different string from ORIGINDATABASE's "originalroute".
     */
    public static final String ORIGINALTABLE= "originaltable";
    /**
     * One enable key uses an underscore ("bar_enable") and the other does not ("enablearchiving").
     */
    public static final String BAR_ENABLE= "bar_enable";
    public static final String ENABLEARCHIVING= "enablearchiving";
    /**
     * CONFIGID holds "configid", the same string as SHARD_ARCHI_CONFIG.
     */
    public static final String CONFIGID= "configid";

    //操作日志
    public static final String SHARD_ARCHI_OPLOG= "operationlog";
    //读写标识
    public static final String SHARD_ARCHI_RWMARK= "rwmark";

    //归档字段修改字段
    public static final String SHARD_ARCHI_ARCHIVEFIELD_CHANGE= "archiveFieldChange";

    //恢复页面
    public static final String REESTORE_ARCHIVE="restoreArchive";
}
