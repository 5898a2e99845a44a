// Stand-in of the platform's list plug-in: the list export is the platform's and is not rebuilt.
package kd.bos.list.plugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;

public abstract class AbstractListPlugin {

	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
	}

	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	public void afterExportFile(ExportFileEvent e) {
	}
}
