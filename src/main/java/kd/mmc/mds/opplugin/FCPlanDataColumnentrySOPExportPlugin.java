/*
 * Export plugin whose four hooks (before and after the export query, the toolbar item click, and
 * after the export file is produced) each only forward to FCPlanDataColumnentryExportPlugin, so
 * SOP plan export behaves exactly like the parent's export and any SOP-specific change belongs
 * inside these overrides.
 */
package kd.mmc.mds.opplugin;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @className: FCPlanDataColumnentrySOPExportPlugin
 * Description: SOP计划导出插件
 */
public class FCPlanDataColumnentrySOPExportPlugin extends FCPlanDataColumnentryExportPlugin  {

	private static Log log= LogFactory.getLog(FCPlanDataColumnentrySOPExportPlugin.class);

	/**
	 * Calling super first keeps the parent's query preparation in place; anything added below it
	 * would see the parent's changes to the event.
	 */
	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		super.beforeQueryOfExport(e);
	}


	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void afterExportFile(ExportFileEvent e) {
		super.afterExportFile(e);
	}

}
