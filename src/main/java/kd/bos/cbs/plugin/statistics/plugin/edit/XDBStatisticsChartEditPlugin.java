/*
 * Draws a bar chart of statistics details when the form is opened with custom parameters. The
 * details for the given statistics id become x-axis categories by creation time. Their total
 * counts form one bar series named after the entity number. getData pairs a Group with its values
 * and createBarSeries renders each pair. The axis helpers style a category x axis and a value y
 * axis, and a final refresh sends the chart to the client.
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
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;

public class XDBStatisticsChartEditPlugin extends AbstractFormPlugin {

	/**
	 * Labels are cut to the minute, so details created within the same minute share label text.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		// An empty parameter map skips drawing and leaves the chart blank.
		if (!customParams.isEmpty()) {
			drawStatisticsChart(customParams);
		}
	}


	private void drawStatisticsChart(Map<String, Object> customParams) {
		HistogramChart customchart = this.getChartControl();
		// Clearing first keeps series from an earlier draw out of the new chart.
		customchart.clearData();
		customchart.setMargin(Position.right, "80");
		customchart.setShowLegend(true);
		customchart.setLegendVertical(false);
		// 统计明细（x轴时间）
		List<StatisticsDetailEntity> detailEntities = StatisticsDetailEntityService.get()
				.queryDetailsByStatisticsId(customParams.get("id"));
		// The labels and each series' data come from the same detail list in the same order, so
		// the i-th bar sits over the i-th time label.
		List<String> dateForXAxis = detailEntities.stream().map(detail -> sdf.format(detail.getCreateTime())).collect(Collectors.toList());
		// group分组（y轴的方式分组）
		Map<Group, List<Number>> sortedData = getData((String) customParams.get("entityNumber"), detailEntities);
		// The LinkedHashMap keeps insertion order, so series are created in the order the groups
		// were added.
		sortedData.forEach(this::createBarSeries);
		// 横坐标
		Axis xAxis = createCategoryAxis(
				ResManager.loadKDString("统计时间", "XDBStatisticsChartEditPlugin_0", "bos-cbs-plugin", new Object[0]), true);
		xAxis.setCategorys(dateForXAxis);

		// 分割线及提示
		Map<String, Object> xAxisPointer = Maps.newHashMap();
		xAxisPointer.put("show", true);
		xAxisPointer.put("type", "shadow");
		Label xAxisLabel = new Label();
		xAxisLabel.setShow(true);
		xAxisLabel.setBackgroundColor("black");
		xAxisPointer.put("label", xAxisLabel);
		xAxis.setPropValue("axisPointer", xAxisPointer);

		// 左侧纵坐标
		Axis yAxis = createValueAxis(
				ResManager.loadKDString("数据量", "XDBStatisticsChartEditPlugin_1", "bos-cbs-plugin", new Object[0]), false);
		Map<String, Object> axisLabel1 = Maps.newHashMap();
		axisLabel1.put("formatter", ResManager.loadKDString("%s行", "XDBStatisticsChartEditPlugin_2", "bos-cbs-plugin",
				new Object[] { "{value} " }));
		yAxis.setPropValue("axisLabel", axisLabel1);
		// A minimum interval of 1 keeps the row-count ticks on whole numbers.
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
		yAxisPointer.put("triggerTooltip", false);
		yAxis.setPropValue("axisPointer", yAxisPointer);

		// Series and axis settings take effect only once the chart is refreshed.
		customchart.refresh();
	}

	private void createBarSeries(Group group, List<Number> data) {
		// The group name becomes the series name shown in the legend.
		BarSeries barSeries = this.getChartControl().createBarSeries(group.getGroupName());
		Label label = new Label();
		label.setBackgroundColor("#0000FF");
		label.setShow(true);
		label.setPosition(Position.insideRight);
		barSeries.setLabel(label);
		barSeries.setColor(group.getColor());
		barSeries.setType(group.getChartType());
		barSeries.setAnimationDuration(2000);
		// The index must match a y axis the chart creates; drawStatisticsChart creates exactly one
		// y axis, at index 0.
		barSeries.setPropValue("yAxisIndex", group.getyAxisIndex());
		barSeries.setData(data.toArray(new Number[0]));

	}

	/**
	 * Only the first default group is used. Its values are the details' total counts in list
	 * order, so counts 10 and 25 give data [10, 25].
	 */
	private Map<Group, List<Number>> getData(String entityNumber, List<StatisticsDetailEntity> detailEntities) {
		Map<Group, List<Number>> summaryResult = new LinkedHashMap<>();
		List<Group> groups = this.getDefaultGroups(entityNumber);
		List<Number> list01 = new ArrayList<>();
		detailEntities.forEach(detail -> {
			list01.add(detail.getTotalCount());
		});
		summaryResult.put(groups.get(0), list01);
		return summaryResult;
	}

	private Axis createCategoryAxis(String name, boolean isX) {
		Axis axis;
		if (isX) {
			axis = this.getChartControl().createXAxis(name, AxisType.category);
		} else {
			axis = this.getChartControl().createYAxis(name, AxisType.category);
		}
		Map<String, Object> axisTick = new HashMap<>();
		// An interval of 0 draws a tick for every category, so no time label is skipped.
		axisTick.put("interval", 0);
		axis.setPropValue("axisTick", axisTick);
		this.setLineColor(axis, "#5F9EA0");
		return axis;
	}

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
		// Creating a value axis also turns on tooltips for the whole chart.
		this.getChartControl().setShowTooltip(true);
		return axis;
	}

	private void setLineColor(Axis axix, String color) {
		Map<String, Object> axisLineMap = new HashMap<>();
		Map<String, Object> lineStyleMap = new HashMap<>();
		lineStyleMap.put("color", color);
		axisLineMap.put("lineStyle", lineStyleMap);
		axix.setPropValue("axisLine", axisLineMap);
	}

	private HistogramChart getChartControl() {
		return (HistogramChart) this.getControl("histogramchartap");
	}

	/**
	 * Returns one bar-type group with key count on y axis 0. It takes the entity number as its
	 * name, which becomes the series and legend name.
	 */
	private List<Group> getDefaultGroups(String entityNumber) {
		List<Group> defaultGroupList = new ArrayList<>(2);
		defaultGroupList
				.add(new Group(entityNumber, "count", "#4DB39E", true, ChartType.bar, 0));
		return defaultGroupList;
	}




}
