/*
 * Enable and disable operation for business plans: at the end of the transaction each document's
 * version number is passed to the status transfer so the forecast data takes the same enable
 * state.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;

/**
 * @className: PlandataEnableOp
 * @Description: 业务计划启用/禁用操作(同步将预测数据中同步设置启用状态)
 */
public class PlandataEnableOp extends AbstractOperationServicePlugIn {
	private final static Log log = LogFactory.getLog(PlandataEnableOp.class);


	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities ) {
			String version = obj.getString("fcvrnnum.number");
			// One call per document; two documents with the same version number trigger the
			// transfer twice.
			PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("fcvrnnum.number");
		e.getFieldKeys().add("fcvrnnum.id");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("enablestatus");
	}
}
