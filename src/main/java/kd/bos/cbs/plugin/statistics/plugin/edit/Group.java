/*
 * Holds one chart series as fixed values: its display name, key, colour, selection flag, chart
 * type and the y axis it plots on. The chart plugin builds these and uses each one as a map key
 * beside its data. Group defines no equals or hashCode, so keys match by identity.
 */
package kd.bos.cbs.plugin.statistics.plugin.edit;

import kd.bos.form.chart.ChartType;

public class Group {
	private String groupName;
	private String groupKey;
	private String color;
	private Boolean selected;
	private ChartType chartType;
	private Integer yAxisIndex;

	public Group(String groupName, String groupKey, String color, Boolean selected, ChartType chartType,
			Integer yAxisIndex) {
		super();
		this.groupName = groupName;
		this.groupKey = groupKey;
		this.color = color;
		this.selected = selected;
		this.chartType = chartType;
		this.yAxisIndex = yAxisIndex;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public String getColor() {
		return color;
	}

	public Boolean getSelected() {
		return selected;
	}

	public ChartType getChartType() {
		return chartType;
	}

	public Integer getyAxisIndex() {
		return yAxisIndex;
	}
	
	
}
