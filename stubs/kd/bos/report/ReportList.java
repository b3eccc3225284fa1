// Stand-in of the host platform's class kd.bos.report.ReportList: the grid of a report form; its
// hyperlink listeners hear a row's cell clicked (ReportView.link).
package kd.bos.report;

import kd.bos.form.control.Control;

public class ReportList extends Control {
}
