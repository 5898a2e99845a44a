/*
 * Audit plugin that passes plan data on to forecast data. Before the transaction each document's
 * other data is cleared through the helper. At the end, each document's version is checked for
 * sync status: if the check fails only the status is transferred, otherwise a sync log record is
 * created and saved and a task-based transfer is started with that log's key.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * @className: PlandataAuditOp
 * @Description: 审核时将单据数据接口过去
 */
public class PlandataAuditOp extends AbstractOperationServicePlugIn {
	private final static Log log = LogFactory.getLog(PlandataAuditOp.class);


	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			FCPlanDataHelper.clearOtherData(dynamicObject);
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities ) {
			String version = obj.getString("fcvrnnum.number");
			// The same version appears twice: its number as text for the transfer calls and the
			// referenced object for the log record.
			DynamicObject versionobj = obj.getDynamicObject("fcvrnnum");
			// A record without a version has no forecast data to follow it.
			if (versionobj == null) {
				continue;
			}
			// When the check returns false only the forecast status follows the plan and the
			// document is skipped; when true the full transfer below runs.
			if (!PlanDataToFcDataTranUtil.checkSyncStatusPlanData(versionobj.getString("number"))){
				PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
				continue;
			}
			DynamicObject objlog = ormCreate("mds_syncplanlog");
			objlog.set("version", versionobj);
			objlog.set("direction", "A");
			objlog.set("status", "C");
			objlog.set("enable", 1);
			objlog.set("creator", RequestContext.get().getCurrUserId());
			objlog.set("createtime", Calendar.getInstance().getTime());
			// The log is saved before the transfer call so that getPkValue returns the key the
			// transfer task receives.
			SaveServiceHelper.save(new DynamicObject[]{objlog});
			PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version, objlog.getPkValue());
		}
	}

	/**
	 * Returns a new, unsaved object of the given entity type.
	 */
	private DynamicObject ormCreate(String entityName) {
		return ORM.create().newDynamicObject(entityName);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("fcvrnnum.number");
		e.getFieldKeys().add("fcvrnnum.id");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("enablestatus");
		e.getFieldKeys().add("entryentity");
	}
}
