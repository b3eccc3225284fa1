/*
 * String keys shared by the shard-statistics screens: form numbers for the summary, detail and
 * line-chart forms, plus keys for fields, the toolbar, buttons and the list control. Both
 * entity-number keys hold the same field name.
 */
package kd.bos.cbs.plugin.statistics.common.Constant;

public interface StatisticConst {

    String STATISTIC_FORM = "bos_cbs_shard_statistic";

    String STATISTIC_ENTITY_NUMBER = "entitynumber";

    String STATISTIC_FORM_BTN_STATISTIC = "bar_statistic";

    String STATISTIC_FORM_BTN_SHOWCHART = "bar_showchart";

    String STATISTIC_FORM_BTN_SHOW_DETAIL = "showdetail";

    String STATISTIC_FORM_TOOLBAR = "toolbarap";

    String STATISTIC_FORM_BILLAP = "billlistap";

    String STATISTIC_DETAIL_FORM = "bos_cbs_shard_stat_detail";

    String STATISTIC_DETAIL_ENTITY_NUMBER = "entitynumber";

    String STATISTIC_LINE_CHART_FORM = "bos_cbs_shard_stat_line";

}
