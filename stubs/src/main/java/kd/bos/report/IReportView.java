// Stand-in of the platform's report view.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
