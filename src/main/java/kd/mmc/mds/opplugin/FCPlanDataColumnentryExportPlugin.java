/*
 * List plug-in of the plan data column-entry export. The export itself is the platform's list
 * export; this class adds nothing of its own, and the SOP export plug-in extends it.
 */
package kd.mmc.mds.opplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @className: FCPlanDataColumnentryExportPlugin
 * Description: 计划数据导出插件
 */
public class FCPlanDataColumnentryExportPlugin extends AbstractListPlugin {
}
