/*
 * Stops running plan calculations: after the operation's transaction, each document gets a
 * calculation runner keyed by its id and entity type name, which is interrupted, its
 * calculatestatus is set to the STOP code, and then all documents are saved together.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plancalc.PlanDataCalcRunner;
import kd.mmc.mds.common.util.CalcuColumns;

/**
 * @className: PlanExecStopOp
 * @Description: 计划计算中断
 */
public class PlanExecStopOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		for (DynamicObject obj : objs) {
			PlanDataCalcRunner runner = new PlanDataCalcRunner(obj.getLong("id"), obj.getDynamicObjectType().getName());
			runner.interrupt();
			obj.set("calculatestatus",CalcuColumns.CalcStatus.STOP.getCode());
		}
		// One batch save after the loop, outside the operation's transaction, writes the STOP
		// status for every document.
		SaveServiceHelper.save(objs);
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("calculatestatus");
	}
}
