/*
 * Draws the row-count history of one statistics record as a line chart in the pointlinechartap
 * control. The form's custom parameters "id" and "entityNumber" drive it, and nothing is drawn
 * when the parameters are empty. The chart's detail rows are loaded once by statistics id. Each
 * detail gives one x category, its creation time to the minute, and one series value, its total
 * count, in the same list order, so point i sits on category i. The series is added first, then
 * the category x axis and the value y axis. The single refresh at the end sends everything to the
 * client.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.statistics.common.entity.StatisticsDetailEntity;
import kd.bos.cbs.plugin.statistics.service.StatisticsDetailEntityService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 统计折线图编辑插件
 *
 */
public class XDBStatisticsLineChartEditPlugin extends AbstractFormPlugin {

    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm"); // 线程不安全

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // A form opened without custom parameters shows an empty chart.
        if (!customParams.isEmpty()) {
            this.drawStatisticsChart(customParams);
        }
    }

    private void drawStatisticsChart(Map<String, Object> customParams) {
        PointLineChart customChart = this.getChartControl();

        // Clearing first keeps series from an earlier draw from piling up on the control.
        customChart.clearData();

        customChart.setMargin(Position.right, "80");
        customChart.setMargin(Position.left, "40");
        customChart.setShowLegend(true);
        customChart.setLegendVertical(false);

        List<StatisticsDetailEntity> detailEntities = StatisticsDetailEntityService.get().queryDetailsByStatisticsId(customParams.get("id"));
        // Two details created within the same minute get the same label but remain separate
        // points.
        List<String> dateForXAxis = detailEntities.stream().map(detail -> sdf.format(detail.getCreateTime())).collect(Collectors.toList());

        // The entity number becomes the series name through getDefaultGroups.
        Map<Group, List<Number>> sortedData = this.getData((String) customParams.get("entityNumber"), detailEntities);
        // The LinkedHashMap keeps series in insertion order; getData puts in exactly one.
        sortedData.forEach(this::createBarSeries);

        Axis xAxis = createCategoryAxis(ResManager.loadKDString("日期", "XDBStatisticsLineChartEditPlugin_0", "bos-cbs-plugin", new Object[0]), true);
        xAxis.setCategorys(dateForXAxis);
        // A shadow-type pointer highlights the whole category band under the cursor and labels it
        // on a black background.
        Map<String, Object> xAxisPointer = Maps.newHashMap();
        xAxisPointer.put("show", true);
        xAxisPointer.put("type", "shadow");
        Label xAxisLabel = new Label();
        xAxisLabel.setShow(true);
        xAxisLabel.setBackgroundColor("black");
        xAxisPointer.put("label", xAxisLabel);
        xAxis.setPropValue("axisPointer", xAxisPointer);

        Axis yAxis = createValueAxis(ResManager.loadKDString("数据量", "XDBStatisticsLineChartEditPlugin_1", "bos-cbs-plugin", new Object[0]), false);
        Map<String, Object> axisLabel = Maps.newHashMap();
        // loadKDString fills %s with "{value} ", so the chart receives "{value} 行" and replaces
        // the placeholder with the tick value, e.g. 120 shows as "120 行".
        axisLabel.put("formatter", ResManager.loadKDString("%s行", "XDBStatisticsLineChartEditPlugin_2", "bos-cbs-plugin", "{value} "));
        yAxis.setPropValue("axisLabel", axisLabel);
        // Keeps tick steps at whole rows, so a range of 0 to 3 never shows 0.5.
        yAxis.setPropValue("minInterval", 1);

        Map<String, Object> yAxisPointer = Maps.newHashMap();
        yAxisPointer.put("show", true);
        yAxisPointer.put("type", "line");
        Label yAxisLabel = new Label();
        yAxisLabel.setShow(true);
        yAxisLabel.setBackgroundColor("black");
        yAxisPointer.put("label", xAxisLabel);
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);

        // Moving along the y pointer line does not open the tooltip.
        yAxisPointer.put("triggerTooltip", false);
        yAxis.setPropValue("axisPointer", yAxisPointer);

        // Must come last, because the series and axis settings above take effect on the client
        // only when refreshed.
        customChart.refresh();
    }

    /**
     * Creates one series named after the group, with its type and y-axis index taken from the
     * group; 0 binds it to the first y axis.
     */
    private void createBarSeries(Group group, List<Number> data) {
        LineSeries barSeries = this.getChartControl().createLineSeries(group.getGroupName());
        Label label = new Label();
        label.setBackgroundColor("#FFFFFF");
        label.setShow(true);
        barSeries.setLabel(label);
        barSeries.setType(group.getChartType());
        barSeries.setItemColor("red");
        barSeries.setAnimationDuration(2000);
        barSeries.setPropValue("yAxisIndex", group.getyAxisIndex());
        // One value per detail, in the order that matches the x categories.
        barSeries.setData(data.toArray(new Number[0]));
    }

    /**
     * Only the first default group is used. An empty detail list gives an empty series and no
     * categories.
     */
    private Map<Group, List<Number>> getData(String entityNumber, List<StatisticsDetailEntity> detailEntities) {
        Map<Group, List<Number>> summaryResult = new LinkedHashMap<>();

        List<Group> groups = this.getDefaultGroups(entityNumber);
        List<Number> list01 = new ArrayList<>();
        detailEntities.forEach(detail -> list01.add(detail.getTotalCount()));

        summaryResult.put(groups.get(0), list01);
        return summaryResult;
    }

    /**
     * An interval of 0 draws a tick for every category instead of letting the chart skip some.
     */
    private Axis createCategoryAxis(String name, boolean isX) {
        Axis axis;
        if (isX) {
            axis = this.getChartControl().createXAxis(name, AxisType.category);

        } else {
            axis = this.getChartControl().createYAxis(name, AxisType.category);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axis.setPropValue("axisTick", axisTick);

        this.setLineColor(axis, "#5F9EA0");
        return axis;
    }

    /**
     * 创建值轴
     */
    private Axis createValueAxis(String name, boolean isX) {
        Axis axis;
        if (isX) {
            axis = this.getChartControl().createXAxis(name, AxisType.value);

        } else {
            axis = this.getChartControl().createYAxis(name, AxisType.value);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");

        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        this.setLineColor(axis, "#5F9EA0");
        this.getChartControl().setShowTooltip(true);
        return axis;
    }

    /**
     * Sets only the axis line's colour through a nested axisLine.lineStyle map.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    private PointLineChart getChartControl() {
        return this.getControl("pointlinechartap");
    }

    /**
     * Returns one group built from the entity number with the line chart type; getData reads only
     * index 0.
     */
    private List<Group> getDefaultGroups(String entityNumber) {
        List<Group> defaultGroupList = new ArrayList<>(2);
        defaultGroupList.add(new Group(entityNumber, "count", "#4DB39E", true, ChartType.line, 0));
        return defaultGroupList;
    }
}
