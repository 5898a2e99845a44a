/*
 * Splits plan data for each record by calling PlanDataSplitCalc.doSplit with the version id, the
 * split target id and the operation key. The split runs inside the operation's transaction.
 * SpiltValidator is added only for the avgspilt operation.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mmc.mds.common.plancalc.PlanDataSplitCalc;
import kd.mmc.mds.opplugin.validator.SpiltValidator;

public class SOPlandataSplitOp extends AbstractOperationServicePlugIn {
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("fcvrnnum");
        e.getFieldKeys().add("splittarget");
    }
    
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The operate key is read from the first validator already in the list. This needs at
		// least one validator to be registered, because get(0) fails on an empty list.
		String operateKey = e.getValidators().get(0).getOperateKey();
		if("avgspilt".equals(operateKey)) {
			e.addValidator(new SpiltValidator());
		}
	}
	
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	DynamicObject[] objs = e.getDataEntities();
    	String operationKey = e.getOperationKey();
        for (DynamicObject obj : objs) {
        	// A new PlanDataSplitCalc is made for each record. The ids are read through the
        	// fcvrnnum and splittarget paths loaded in onPreparePropertys.
        	new PlanDataSplitCalc().doSplit(obj.getLong("fcvrnnum.id"),obj.getLong("splittarget.id"),operationKey);
		}
    }
}
