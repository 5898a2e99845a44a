/*
 * Handles the "enableversion" and "cancleversion" operations on plan data. onPreparePropertys
 * loads the version, material, product model, entry and date fields the documents need.
 * endOperationTransaction then flips each document's enableversion flag in memory.
 * afterExecuteOperationTransaction runs a separate "save" operation on the same objects after the
 * transaction, which is what writes the flag change and the loaded fields back; when that save is
 * refused, the operation fails with its messages.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;

/**
 * @className:  MdsPlanDataEnableVersionOp
 */
public class MdsPlanDataEnableVersionOp extends AbstractOperationServicePlugIn {


	/**
	 * Only keys listed here are loaded onto the data entities, and the later save works on these
	 * same objects, so a field missing here is not carried into that save.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("enableversion");
		e.getFieldKeys().add("fcvrnnum.number");
		e.getFieldKeys().add("fcvrnnum.id");
		e.getFieldKeys().add("fcvrnnum.number");
		e.getFieldKeys().add("invaldate");
		e.getFieldKeys().add("fcvrnnum.vertype");
		e.getFieldKeys().add("fcvrnnum.enable");
		e.getFieldKeys().add("fcvrnnum.status");
		e.getFieldKeys().add("fcvrnnum.minus");

		e.getFieldKeys().add("entryentity.material");
		e.getFieldKeys().add("entryentity.material.enable");
		e.getFieldKeys().add("entryentity.material.status");
		e.getFieldKeys().add("entryentity.material.number");
		e.getFieldKeys().add("entryentity.productmodel_p");
		e.getFieldKeys().add("entryentity.productmodel_p.enable");
		e.getFieldKeys().add("entryentity.productmodel_p.status");
		e.getFieldKeys().add("entryentity.productmodel_p.number");
		e.getFieldKeys().add("entryentity.prodorg");
		e.getFieldKeys().add("entryentity.childid");
		e.getFieldKeys().add("entryentity.auxproperty");
		e.getFieldKeys().add("entryentity.projectid");
		e.getFieldKeys().add("entryentity.planscope");
		e.getFieldKeys().add("entryentity.requiretypefield");
		e.getFieldKeys().add("entryentity.baseunit");

		e.getFieldKeys().add("entryentity.edituser");
		e.getFieldKeys().add("entryentity.editcreatedate");
		e.getFieldKeys().add("entryentity.entrymodifier");
		e.getFieldKeys().add("entryentity.editdate");
		e.getFieldKeys().add("entryentity.configid");

		// The helper supplies the remaining entry and date-entry field keys shared with the other
		// plan data operations.
		e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
		e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// The flag changes only when it disagrees with the operation: "enableversion" on false
			// gives true and "cancleversion" on true gives false, while "enableversion" on an
			// already true flag, or any other operation key, leaves it as it is.
			if (!obj.getBoolean("enableversion")&&e.getOperationKey().equals("enableversion")){
				obj.set("enableversion", Boolean.TRUE);
			}else if (obj.getBoolean("enableversion")&&e.getOperationKey().equals("cancleversion")){
				obj.set("enableversion", Boolean.FALSE);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		OperateOption option = OperateOption.create();
		// The entity type name is taken from the first object and used for all of them, so the
		// operation expects at least one document, all of one type; an empty array throws at index
		// 0.
		OperationResult result = OperationServiceHelper.executeOperate("save", e.getDataEntities()[0].getDataEntityType().getName(), e.getDataEntities(),option);
		// A refused save leaves the flag unchanged, so the operation fails with the save's messages.
		if (!result.isSuccess()) {
			throw new IllegalStateException(String.join("\n", result.getMessages()));
		}
	}
}
