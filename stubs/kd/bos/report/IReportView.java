// Stand-in for the host platform: the view of a report form.
package kd.bos.report;

public interface IReportView extends kd.bos.form.IFormView {
}
