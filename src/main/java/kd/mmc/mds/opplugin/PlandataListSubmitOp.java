/*
 * Submit operation started from the list. onAddValidators registers the plan data and
 * configuration validators for it. Before the transaction each document's other data is cleared
 * through the helper, and at the end each document's version number goes to the status transfer so
 * forecast data follows the submitted state. onPreparePropertys loads every field of the current
 * form's entries plus the version and audit fields.
 */
package kd.mmc.mds.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataValidator;

/**
 * @className: PlandataListSubmitOp
 * @Description: 列表提交(同步预测数据状态)
 */
public class PlandataListSubmitOp extends AbstractOperationServicePlugIn {
	private final static Log log = LogFactory.getLog(PlandataListSubmitOp.class);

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
		// Only the status is transferred here, no sync log is written and no data transfer task is
		// started.
		for (DynamicObject obj : dataEntities ) {
			String version = obj.getString("fcvrnnum.number");
			PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The field list comes from the entity type the operation runs on, so the same plugin
		// loads the right fields for each plan form.
		String formId = this.billEntityType.getName();
		List<String> allFields = PlanDataFieldsSetter.getAllFields(formId);
		// Field names are prefixed with the entry entity, so "material" becomes
		// "entryentity.material".
		allFields = allFields.stream().map(o->"entryentity."+o).collect(Collectors.toList());
		e.getFieldKeys().addAll(allFields);
		e.getFieldKeys().add("fcvrnnum.number");
		e.getFieldKeys().add("fcvrnnum.id");

		e.getFieldKeys().add("entryentity.edituser");
		e.getFieldKeys().add("entryentity.editcreatedate");
		e.getFieldKeys().add("entryentity.entrymodifier");
		e.getFieldKeys().add("entryentity.editdate");
		e.getFieldKeys().add("entryentity.childid");
		e.getFieldKeys().add("entryentity.childid");
		// Helper keys add the remaining entry and date-entry fields shared with the other plan
		// data operations.
		e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
		e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// These two validators are attached to this operation only.
		e.addValidator(new PlanDataValidator());
		e.addValidator(new PlanDataConfigValidator());
	}
}
