/*
 * Collects the string keys shared by the archive plugins: form and metadata identifiers such as
 * bos_cbs_archi_config, the keys of controls and fields inside those forms, schedule task name
 * prefixes, a task class name and a task definition id. Constants are grouped under a name prefix
 * per form, such as CONFIG_, ARCHIVE_SCHEDULE_ or ARCHI_DATABASE_, and a control or field key only
 * means something together with its form. Many values repeat across groups, for example toolbarap,
 * billlistap, entryentity, masterid and status, so a key string alone does not show which form it
 * belongs to. Nothing here runs code; callers read the constants directly.
 */
package kd.bos.cbs.plugin.archive.common.constant;

/**
 * As interface fields, every constant is implicitly public, static and final, and a class
 * implementing the interface can use them without qualification. They are compile-time constants,
 * so Java places the literal values into the classes that use them, and a changed value only
 * reaches those classes once they are rebuilt. Values are plain strings with no check against the
 * forms they name, so a misspelled key still compiles. ARCHIVE_CROSS_INFO_MAIN_TABLE holds a table
 * name starting with t_, not a form identifier. SCH_TASK_CLASS_NAME holds a fully qualified class
 * name that does not change if that class is moved or renamed.
 */
public interface ArchiveConstant {
    /**
     * 应用名
     */
	String BOS_CBS_PLUGIN = "bos-cbs-plugin";
    
    // region 归档表形态元数据模型

    /**
     * 形态模型-首页
     */
    String CONFIG_FORM = "bos_cbs_archi_config";

    /**
     * 形态配置-头部 AP
     */
    String CONFIG_FORM_ADVCONAP = "advconap";
    
    /**
     * 表单工具栏 Flex 面板
     */
    String CONFIG_LIST_TOOLBAR = "toolbarap";
    
    /**
     * 列表父 Toolbar ID
     */
    String CONFIG_FORM_TOOLBAR = "_toolbar_";

    /**
     * 形态模型-切换按钮
     */
    String CONFIG_FORM_TB_MAIN = "tbmain";

    /**
     * 形态配置-单据列表 AP
     */
    String CONFIG_BILL_LIST = "billlistap";

    /**
     * 形态配置-实体栏位
     */
    String CONFIG_FORM_ENTRY = "entryentity";
    
    /**
     * id
     */
    String CONFIG_ID = "id";

    /**
     * 主词条关联 ID
     */
    String CONFIG_MASTER = "masterid";

    /**
     * 条件栏位
     */
    String CONFIG_CONDITION = "condition";

    /**
     * 条件栏位描述
     */
    String CONFIG_CONDITION_DESC = "conditiondesc";

    /**
     * 单据集栏位
     */
    String CONFIG_BILL_SET = "billset";

    /**
     * 实体名称栏位
     */
    String CONFIG_ENTITY_NUMBER = "entitynumber";

    /**
     * 编码栏位
     */
    String CONFIG_NUMBER = "number";

    /**
     * 名称栏位
     */
    String CONFIG_NAME = "name";

    /**
     * 同步基础资料栏位
     */
    String CONFIG_SYNC_BD = "syncbasedata";

    /**
     * 组栏位
     */
    String CONFIG_GROUP = "group";

    /**
     * 归档库栏位
     */
    String CONFIG_LIBRARY = "archiveroute";

    /**
     * 是否启用栏位
     */
    String CONFIG_ENABLE = "enable";

    /**
     * 数据状态栏位
     */
    String CONFIG_STATUS = "status";

    /**
     * 条件类型栏位
     */
    String CONFIG_CONDITION_TYPE = "conditiontype";

    /**
     * 归档插件栏位
     */
    String CONFIG_ARCHIVE_PLUGIN = "archiveplugin";

    /**
     * 归档转储方式
     */
    String CONFIG_MOVING_TYPE = "movingtype";

    /**
     * 选单类型
     */
    String CONFIG_FILTER_TYPE = "filtertype";

    /**
     * 类型栏位
     */
    String CONFIG_TARGET_TYPE = "target_type";

    /**
     * 修改人
     */
    String CONFIG_MODIFIER = "modifier";

    /**
     * 修改时间
     */
    String CONFIG_MODIFY_TIME = "modifytime";

    /**
     * 备注
     */
    String CONFIG_MARK = "remark";

    /**
     * 创建人
     */
    String CONFIG_CREATOR = "creator";

    /**
     * 创建时间
     */
    String CONFIG_CREATE_TIME = "createtime";
    
    /**
     * 基础资料实体编码
     */
    String CONFIG_ENTRY_BD_NUMBER = "bdnumber";

    /**
     * 基础资料名称
     */
    String CONFIG_ENTRY_BD_NAME = "bdname";

    /**
     * 基础资料
     */
    String CONFIG_ENTRY_BD = "bd";

    /**
     * 自定义栏位
     */
    String CONFIG_ENTRY_BD_CUSTOM = "custom";

    /**
     * 时间字段
     */
    String CONFIG_ENTRY_BD_TIME_ATTR = "timeattr";

    /**
     * 行号
     */
    String CONFIG_ENTRY_ROW_INDEX = "rowIndex";
    
    // new button
    String CONFIG_LIST_TB_NEW = "tblnew";
    
    /**
     * Control key grouped with the configuration form's list keys next to CONFIG_LIST_TB_NEW.
     * Unlike the toolbar and list keys that repeat across forms, the string flexpanel_treebtn
     * occurs only once in this interface, so a search for the value finds just this constant.
     * Because it is a plain string, renaming the control on the form does not update it.
     */
    String CONFIG_LIST_TREE_BTN_FLEX = "flexpanel_treebtn";

    // endregion

    // region 归档表形态收集条件元数据模型

    /**
     * 表形态条件元数据模型
     */
    String CONDITION_FORM = "bos_cbs_archi_condition";

    /**
     * 表形态条件-确定按钮
     */
    String CONDITION_FORM_BTN_OK = "btn_ok";

    /**
     * 表形态条件-过滤条件列表
     */
    String CONDITION_FORM_GRID = "filtergridap";

    /**
     * 表形态条件-选单类型容器
     */
    String CONDITION_FORM_FLEX_FILTER = "flexfilter";

    /**
     * 表形态条件-自定义类型容器
     */
    String CONDITION_FORM_FLEX_CUSTOM = "flexcustom";

    // endregion

    // region 归档排程元数据模型

    /**
     * 归档排程元数据模型
     */
    String ARCHIVE_SCHEDULE_FORM = "bos_cbs_archi_schedule";

    /**
     * 表单工具栏 Flex 面板
     */
    String ARCHIVE_SCHEDULE_FORM_TOOL_BAR_AP = "toolbarap";

    /**
     * 列表工具栏 Flex 面板
     */
    String ARCHIVE_SCHEDULE_LIST_TOOL_BAR = "_toolbar_";

    /**
     * 归档排程ID
     */
    String ARCHIVE_SCHEDULE_ID = "id";

    /**
     * 归档排程编码
     */
    String ARCHIVE_SCHEDULE_NUMBER = "number";

    /**
     * 排程表达式
     */
    String ARCHIVE_SCHEDULE_CRON_EXPR = "cronexpr";

    /**
     * 排程配置
     */
    String ARCHIVE_SCHEDULE_CONFIG = "config";

    /**
     * 开始时间
     */
    String ARCHIVE_SCHEDULE_START_TIME = "starttime";

    /**
     * 结束时间
     */
    String ARCHIVE_SCHEDULE_END_TIME = "endtime";

    /**
     * 归档排程-实体栏位
     */
    String ARCHIVE_SCHEDULE_ENTRY = "entryentity";

    /**
     * 主词条关联 ID
     */
    String ARCHIVE_SCHEDULE_MASTER_ID = "masterid";

    /**
     * 生效周期栏位
     */
    String ARCHIVE_SCHEDULE_CYCLE_INFO = "cycleinfo";

    /**
     * 排程描述栏位
     */
    String ARCHIVE_SCHEDULE_DESC = "description";

    // endregion

    // region 归档参数

    /**
     * 表单工具栏 Flex 面板
     */
    String PARAMETER_FORM_TOOLBAR_AP = "toolbarap";

    /**
     * 归档参数-是否启用归档
     */
    String PARAMETER_IS_ARCHIVE_ENABLE = "is_archive_enable";
    
    // endregion

    // region 归档转储方案元数据模型

    /**
     * 归档转储方案
     */
    String PLAN_ARCHIVE_FORM = "bos_cbs_archi_plan";
    /**
     * Control key of the plan form. The value tbmain is also held by CONFIG_FORM_TB_MAIN and
     * ARCHI_DATABASE_TB_MAIN, so comparing a key against this string alone also matches the same
     * key on those forms. Only the form id, PLAN_ARCHIVE_FORM here, tells them apart.
     */
    String PLAN_ARCHIVE_TB = "tbmain";
    /**
     * Field key on the plan form. The value archiveroute is also held by CONFIG_LIBRARY,
     * ARCHI_DATABASE_ARCHIVE_ROUTE and ARCHIVE_CROSS_INFO_AR_ROUTE, so equals between any two of
     * these four constants is true and the same field name is used on the configuration, database,
     * cross-info and plan forms. Changing one of them alone makes that form's key differ from the
     * other three.
     */
    String PLAN_ARCHIVE_ROUTE = "archiveroute";
    /**
     * Field key on the plan form with the same value, logicsuffix, as ARCHI_DATABASE_LOGIC_SUFFIX.
     * The two constants match only because their literals are equal; no reference ties them
     * together. If either is edited on its own, the plan and database keys that now agree will
     * stop matching.
     */
    String PLAN_LOGIC_SUFFIX = "logicsuffix";
    /**
     * Field key on the plan form. The value status is shared with CONFIG_STATUS,
     * ARCHI_DATABASE_STATUS, ARCHIVE_SCHEMA_STATUS and ARCHIVE_GROUP_RULE_STATUS.
     * ARCHIVE_TASK_STATUS is taskstatus and ARCHIVE_CROSS_INFO_CLEAN_STATUS is cleanstatus, so a
     * status field is not called status on every form here.
     */
    String PLAN_STATUS = "status";
    // endregion

    // region 归档实体元数据模型

    /**
     * 归档实体元数据模型
     */
    String ARCHIVE_ENTITY_FORM = "bos_cbs_archi_entity";

    /**
     * 归档实体-单据列表工具栏
     */
    String ARCHIVE_ENTITY_LIST_TOOL_BAR = "_toolbar_";

    /**
     * 归档实体-单据列表AP
     */
    String ARCHIVE_ENTITY_LIST_BILL_LIST_AP = "billlistap";

    // endregion

    // region 归档实体基础资料元数据模型

    /**
     * 归档实体基础资料元数据模型
     */
    String ARCHIVE_BASE_DATA_FORM = "bos_cbs_archi_basedata";

    /**
     * 归档基础资料-单据列表AP
     */
    String ARCHIVE_BASE_DATA_LIST_BILL_LIST_AP = "billlistap";

    // endregion

    // region 添加单据集元数据模型

    /**
     * 单据集元模型
     */
    String ARCHI_BILLSET = "bos_cbs_archi_billset";

    /**
     * 主实体元模型
     */
    String ARCHI_MAINENTITY = "bos_entityobject";

    /**
     * 单据集添加页元模型
     */
    String ARCHI_BILLADD = "bos_cbs_archi_billadd";

    /**
     * 单据集元模型确定按钮
     */
    String ARCHI_BILLSET_BTN_ENSURE = "btn_ensure";

    /**
     * 单据集元模型-表单工具栏AP
     */
    String ARCHI_BILLSET_FORM_TOOLBARAP = "toolbarap";

    /**
     * 单据集元模型-实体编码
     */
    String ARCHI_BILLSET_ENTITY_NUM = "entitynumber";

    /**
     * 单据集元模型-编码
     */
    String ARCHI_BILLSET_NUMBER = "number";

    /**
     * 单据集元模型-名称
     */
    String ARCHI_BILLSET_NAME = "name";

    /**
     * 单据集元模型-是否归档
     */
    String ARCHI_BILLSET_ISSTORE = "is_store";

    /**
     * 单据集元模型-是否清理
     */
    String ARCHI_BILLSET_ISCLEAN = "is_clean";

    /**
     * 单据集元模型-是否同步
     */
    String ARCHI_BILLSET_ISSYNC = "is_sync";

    /**
     * 单据集元模型-创建时间
     */
    String ARCHI_BILLSET_CREATE_TIME = "createtime";

    /**
     * 单据集元模型-删除按钮
     */
    String ARCHI_BILLSET_DELETE = "delete";

    // endregion

    // region 操作日志元数据模型

    /**
     * 操作日志元数据模型
     */
    String ARCHI_OPERATE_LOG = "bos_cbs_archi_billlog";

    /**
     * 操作日志元数据模型-用户名
     */
    String ARCHI_OPERATE_USERNAME = "username";

    /**
     * 操作日志元数据模型-编号
     */
    String ARCHI_OPERATE_NUMBER = "number";

    /**
     * 操作日志元数据模型-操作名称
     */
    String ARCHI_OPERATE_OPNAME = "opname";

    /**
     * 操作日志元数据模型-操作描述
     */
    String ARCHI_OPERATE_OPDESC = "opdesc";

    /**
     * 操作日志元数据模型-日期
     */
    String ARCHI_OPERATE_OPDATE = "opdate";

    // endregion

    // region 数据库管理元数据模型

    /**
     * 数据库管理主表
     */
    String ARCHI_DATABASE_FORM = "bos_cbs_archi_database";

    /**
     * 数据库管理-表单工具栏 Flex 面板
     */
    String ARCHI_DATABASE_TB_MAIN = "tbmain";

    /**
     * id
     */
    String ARCHI_DATABASE_ID = "id";

    /**
     * 数据库编号
     */
    String ARCHI_DATABASE_NUMBER = "number";

    /**
     * 数据库名
     */
    String ARCHI_DATABASE_NAME = "name";

    /**
     * 所属库
     */
    String ARCHI_DATABASE_DATABASETYPE = "database_type";

    /**
     * 归档库
     */
    String ARCHI_DATABASE_DATABASE = "database";

    /**
     * 组
     */
    String ARCHI_DATABASE_GROUP = "group";

    /**
     * 归档库编码
     */
    String ARCHI_DATABASE_ARCHIVE_ROUTE = "archiveroute";

    /**
     * 逻辑后缀
     */
    String ARCHI_DATABASE_LOGIC_SUFFIX = "logicsuffix";

    /**
     * 状态
     */
    String ARCHI_DATABASE_STATUS = "status";

    /**
     * 是否启用
     */
    String ARCHI_DATABASE_ENABLE = "enable";

    /**
     * 创建人
     */
    String ARCHI_DATABASE_CREATOR = "creator";

    /**
     * 创建时间
     */
    String ARCHI_DATABASE_CREATE_TIME = "createtime";

    /**
     * 修改人
     */
    String ARCHI_DATABASE_MODIFIER = "modifier";

    /**
     * 修改时间
     */
    String ARCHI_DATABASE_MODIFY_TIME = "modifytime";

    /**
     * 主词条关联 ID
     */
    String ARCHI_DATABASE_MASTER = "masterid";
    // endregion

    // region 归档周期设定元数据模型

    /**
     * 归档周期设定
     */
    String ARCHIVE_CYCLE_FORM = "bos_cbs_archi_cycle";

    /**
     * 生效周期取消按钮
     */
    String ARCHIVE_CYCLE_BTN_CANCEL = "btn_cancel";

    /**
     * 生效周期确定按钮
     */
    String ARCHIVE_CYCLE_BTN_OK = "btn_ok";

    // endregion

    // region 归档排程执行情况表单模型

    /**
     * 归档排程执行情况表单模型(归档/清理/同步)
     */
    String ARCHIVE_SCH_DETAIL_FORM = "bos_cbs_archi_sch_detail";

    /**
     * billlist
     */
    String ARCHIVE_SCH_DETAIL_BILLAP = "billlistap";

    // endregion
    
    /**
     * 跨度表单模型
     */
    String ARCHIVE_CROSS_INFO = "bos_cbs_archi_cross_info";
    
    /**
     * id
     */
    String ARCHIVE_CROSS_INFO_ID = "id";
    
    /**
     * 跨度表单模型 billlistap
     */
    String ARCHIVE_CROSS_INFO_BILLAP = "billlistap";
    
    /**
	 * 清理状态
	 */
	String ARCHIVE_CROSS_INFO_CLEAN_STATUS = "cleanstatus";
	
	/**
     * 任务id
     */ 
    String ARCHIVE_CROSS_INFO_TASK_ID = "taskid";
    
    /**
     * 实体名
     */ 
    String ARCHIVE_CROSS_INFO_ENTITY = "entitynumber";
    
    /**
     * 归档库编码
     */ 
    String ARCHIVE_CROSS_INFO_AR_ROUTE = "archiveroute";
    
    /**
     * 任务类型
     */ 
    String ARCHIVE_CROSS_INFO_TASK_TYPE = "tasktype";
    
    /**
     * 主数据表
     */ 
    String ARCHIVE_CROSS_INFO_MAIN_TABLE = "t_cbs_archi_cross_info";
	
	/**
     * 归档表备份
     */
    String ARCHIVE_TABLE_BAK = "bos_cbs_archi_tbbak";
    
    /**
     * 归档表备份 billlistap
     */
    String ARCHIVE_TABLE_BAK_BILLAP = "billlistap";

    // region 归档逻辑库元数据模型

    /**
     * 归档逻辑库
     */
    String ARCHIVE_SCHEMA_FORM = "bos_cbs_archi_schema";

    /**
     * 编码栏位
     */
    String ARCHIVE_SCHEMA_NUMBER = "number";

    /**
     * 名称栏位
     */
    String ARCHIVE_SCHEMA_NAME = "name";

    /**
     * 执行人
     */
    String ARCHIVE_SCHEMA_EXECUTOR = "executor";

    /**
     * 执行计划
     */
    String ARCHIVE_SCHEMA_EXEC_PLAN = "execplan";

    /**
     * 排程id
     */
    String ARCHIVE_SCHEMA_SHCEDULE_PLAN_ID = "scheduleplanid";

    /**
     * 结束时间
     */
    String ARCHIVE_SCHEMA_ENDTIME = "endtime";

    /**
     * 归档转储方式
     */
    String ARCHIVE_SCHEMA_MOVINGTYPE = "movingtype";

    /**
     * 归档配置按钮栏
     */
    String ARCHIVE_SCHEMA_ENTRYBUTTON = "advcontoolbarap";

    /**
     * 归档配置添加
     */
    String ARCHIVE_SCHEMA_ENTRYADD = "advconbar_add";

    /**
     * 归档配置删除
     */
    String ARCHIVE_SCHEMA_ENTRYDEL = "advconbar_delete";

    /**
     * 修改人
     */
    String ARCHIVE_SCHEMA_MODIFIER = "modifier";

    /**
     * 创建时间
     */
    String ARCHIVE_SCHEMA_CREATETIME = "createtime";

    /**
     * 修改时间
     */
    String ARCHIVE_SCHEMA_MODIFYTIME = "modifytime";

    /**
     * 关联的父配置行
     */
    String ARCHIVE_SCHEMA_MASTER = "masterid";

    /**
     * id
     */
    String ARCHIVE_SCHEMA_ID = "id";

    /**
     * 状态
     */
    String ARCHIVE_SCHEMA_STATUS = "status";

    /**
     * 创建人
     */
    String ARCHIVE_SCHEMA_CREATOR = "creator";

    /**
     * 是否启用
     */
    String ARCHIVE_SCHEMA_ENABLE = "enable";

    /**
     * 归档配置-实体栏位
     */
    String ARCHIVE_SCHEMA_ENTRY = "entryentity";

    /**
     * 配置栏位
     */
    String ARCHIVE_SCHEMA_ENTRY_CONFIG = "config";

    /**
     * 顺序栏位
     */
    String ARCHIVE_SCHEMA_ENTRY_SEQ = "seq";

    // endregion


    // region 归档组规则
    /**
     * 归档组元模型
     */
    String ARCHIVE_GROUP_RULE = "bos_cbs_archi_group_rule";

    /**
     * id
     */
    String ARCHIVE_GROUP_RULE_ID = "id";

    /**
     * 编号
     */
    String ARCHIVE_GROUP_RULE_NUMBER = "number";

    /**
     * 名称
     */
    String ARCHIVE_GROUP_RULE_NAME = "name";

    /**
     * 层级
     */
    String ARCHIVE_GROUP_RULE_LEVEL = "level";

    /**
     * 是否叶子节点
     */
    String ARCHIVE_GROUP_RULE_LEAF = "isleaf";

    /**
     * 状态
     */
    String ARCHIVE_GROUP_RULE_STATUS = "status";

    /**
     * 创建人
     */
    String ARCHIVE_GROUP_RULE_CREATOR = "creator";

    /**
     * 修改人
     */
    String ARCHIVE_GROUP_RULE_MODIFIER = "modifier";

    /**
     * 是否启用
     */
    String ARCHIVE_GROUP_RULE_ENABLE = "enable";

    /**
     * 关联的父id
     */
    String ARCHIVE_GROUP_RULE_MASTER = "masterid";

    /**
     * 长编码
     */
    String ARCHIVE_GROUP_RULE_LONG_NUM = "longnumber";

    /**
     * 是否预置栏位
     */
    String ARCHIVE_GROUP_RULE_PRESET = "preset";
    // endregion

    // region 反归档
    /**
     * 反归档元模型
     */
    String ARCHIVE_REVERSE_FORM = "bos_cbs_archi_reverse";
    // endregion

    /**
     * 归档索引实体
     */
    String ARCHIVE_INDEX_ENTITY_NAME = "bos_cbs_archi_index";

    /**
     * 单据集取值栏位
     */
    String ARCHIVE_INDEX_BILL_SET = "billset";

    /**
     * 实体编码取值栏位
     */
    String ARCHIVE_INDEX_ENTITY_NUMBER = "entitynumber";

    /**
     * 生效索引栏位
     */
    String ARCHIVE_INDEX_INDICES_FIELDS = "indicesfields";

    /**
     * 归档索引删除栏位
     */
    String ARCHIVE_INDEX_BTN_DELETE = "delete";

    /**
     * 归档级联实体 id
     */
    String ARCHIVE_CASCADE_ENTITY_NAME = "bos_cbs_archi_cascade";

    /**
     * 单据集栏位
     */
    String ARCHIVE_CASCADE_BILL_SET = "billset";

    /**
     * 实体编码栏位
     */
    String ARCHIVE_CASCADE_ENTITY_NUMBER = "entitynumber";

    /**
     * 父表id栏位
     */
    String ARCHIVE_CASCADE_PARENT = "parent";

    /**
     * 父表编码栏位
     */
    String ARCHIVE_CASCADE_PARENT_NUMBER = "parentnumber";

    /**
     * 关联字段栏位
     */
    String ARCHIVE_CASCADE_JOIN_FIELD = "joinfield";

    /**
     * 归档级联删除按钮
     */
    String ARCHIVE_CASCADE_BTN_DELETE = "delete";

    /**
     * 归档级联新增按钮
     */
    String ARCHIVE_CASCADE_BTN_NEW = "new";

    /**
     * 归档级联工具栏
     */
    String ARCHIVE_CASCADE_TOOLBAR = "toolbarap";

    /**
     * 归档级联编码
     */
    String ARCHIVE_CASCADE_NUMBER = "number";

    /**
     * 归档级联名称
     */
    String ARCHIVE_CASCADE_NAME = "name";

    /**
     * 归档级联层级
     */
    String ARCHIVE_CASCADE_LEVEL = "level";

    /**
     * 归档级联当前节点 ID
     */
    String ARCHIVE_CASCADE_CURRENT_NODE_ID = "currentNodeId";

    /**
     * 归档级联长编码
     */
    String ARCHIVE_CASCADE_LONG_NUMBER = "longnumber";

    // region 字段选单元数据模型

    /**
     * 字段实体
     */
    String ARCHIVE_FIELD_ENTITY_NAME = "bos_cbs_archi_fields";

    /**
     * 字段Entry
     */
    String ARCHIVE_FIELD_ENTRY_ENTITY = "entryentity";

    /**
     * 实体编码字段标识
     */
    String ARCHIVE_FIELD_ENTITY_NUMBER = "entitynumber";

    /**
     * 字段选单确定按钮
     */
    String ARCHIVE_FIELD_BTN_OK = "btnok";

    /**
     * 所选栏位
     */
    String ARCHIVE_FIELD_SELECTED_FIELDS = "fields";

    /**
     * 仅获取日期型字段
     */
    String ARCHIVE_FIELD_IS_ONLY_DATE = "is_only_date";

    /**
     * 是否选中
     */
    String ARCHIVE_FIELD_CHOOSE = "fieldchoose";

    /**
     * 字段标识
     */
    String ARCHIVE_FIELD_NUMBER = "fieldnumber";

    /**
     * 字段名称
     */
    String ARCHIVE_FIELD_NAME = "fieldname";

    /**
     * 是否多选
     */
    String ARCHIVE_FIELD_IS_MULTI = "ismulti";

    // endregion


    // region 用户元数据
    String DYNAMIC_USER_NUMBER = "number";
    // endregion

    // region 排程元数据
    String SCH_SCHEDULE_FORM = "sch_schedule";

    /**
     * Form identifier in the scheduling region, next to SCH_SCHEDULE_FORM. It carries the
     * bos_cbs_archi_ prefix used by the archive forms in this interface, and sch_schedule does
     * not. The value is itself a prefix of ARCHIVE_SCHEDULE_FORM (bos_cbs_archi_schedule) and
     * ARCHIVE_SCH_DETAIL_FORM (bos_cbs_archi_sch_detail). For example,
     * "bos_cbs_archi_schedule".startsWith("bos_cbs_archi_sch") is true, so a prefix test on this
     * value matches all three ids, and only equals separates them.
     */
    String ARCHI_SCH_SCH = "bos_cbs_archi_sch";

    /**
     * Field key id used with SCH_SCHEDULE_FORM. The same value is held by CONFIG_ID,
     * ARCHIVE_SCHEDULE_ID, ARCHI_DATABASE_ID, ARCHIVE_CROSS_INFO_ID, ARCHIVE_SCHEMA_ID,
     * ARCHIVE_GROUP_RULE_ID and ARCHIVE_TASK_ID. As plain strings, none of the task-name prefixes
     * that follow starts with another. For example, ARCHIVE_SCHAPI_x does not start with
     * ARCHIVE_SCH_ because its twelfth character is A rather than _, and ARCHIVE_CLN_ and
     * ARCHIVE_SYN_ already differ from ARCHIVE_SCH_ at the ninth character.
     */
    String SCH_SCHEDULE_ID = "id";
    // endregion

    /**
     * 排程任务名称前缀
     */
    String SCH_ARCHIVE_PREFIX = "ARCHIVE_SCH_";

    /**
     * 清理任务名称前缀
     */
    String SCH_ARCHIVE_CLEAN_PREFIX = "ARCHIVE_CLN_";
    /**
     * 同步任务名称前缀
     */
    String SCH_ARCHIVE_SYNC_PREFIX = "ARCHIVE_SYN_";
    /**
     * 归档查询排程任务名称前缀
     */
    String SCH_ARCHIVE_API_PREFIX = "ARCHIVE_SCHAPI_";

    /**
     * 排程所属插件
     */
    String SCH_TASK_CLASS_NAME = "kd.bos.cbs.plugin.archive.task.ArchiveTask";
    /**
     * 排程任务定义id
     */
    String SCH_TASK_DEFINE_ID = "2145XJVI2N49";
    
    /**
     * 清理表单模型
     */
    String ARCHIVE_CLEAN_FORM = "bos_cbs_archi_clean";
    
    /**
     * 同步表单模型
     */
    String ARCHIVE_SYNC_FORM = "bos_cbs_archi_sync";
    
    /**
     * 归档清理排程模型
     */
    String ARCHIVE_CLEAN_SCHEDULE_FORM = "bos_cbs_archi_schema_clr";
    
    /**
     * 归档任务表模型
     */
    String ARCHIVE_TASK_FORM = "bos_cbs_archi_task";
    
    /**
     * id
     */
    String ARCHIVE_TASK_ID = "id";
    
    /**
     * 配置id
     */
    String ARCHIVE_TASK_CONFIG_ID = "configid";
    
    /**
     * 任务状态
     */
    String ARCHIVE_TASK_STATUS = "taskstatus";
    
    /**
     * 实体编码栏位
     */
    String ARCHIVE_TASK_ENTITY_NUMBER = "entitynumber";
}
