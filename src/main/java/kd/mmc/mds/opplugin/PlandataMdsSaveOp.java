/*
 * Save operation for plan documents that sends their data on to forecast data. onAddValidators
 * registers the plan data, configuration, plan scope and requirement type validators. Before the
 * transaction each document's other data is cleared and its billno is set to its version number.
 * At the end of the transaction each document with a version gets a new sync log record, which is
 * saved, and then
 * a task-based transfer is started with the version number and the log's key. Unlike the audit
 * operation, no sync status check comes before the transfer.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.MdsPlanDataReqTypeValidator;
import kd.mmc.mds.opplugin.validator.MdsPlanDataValidator;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;

/**
 * @className: PlandataMdsSaveOp
 * @Description: 保存时将单据数据接口过去
 */
public class PlandataMdsSaveOp extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(PlandataMdsSaveOp.class);


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            FCPlanDataHelper.clearOtherData(dynamicObject);

            // billno follows the version number, for example a version numbered V1 gives billno
            // V1.
            DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
			// A document with no version keeps its existing billno.
			if (version != null) {
                dynamicObject.set("billno", version.get("number"));
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // A document saved without a version gets no sync log and no transfer.
            DynamicObject version = dynamicObject.getDynamicObject("fcvrnnum");
            if (version == null) {
                continue;
            }
            DynamicObject objlog = ormCreate("mds_syncplanlog");
            objlog.set("version", version);
            objlog.set("direction", "A");
            objlog.set("status", "C");
            objlog.set("enable", 1);
			// syncresult is set here in addition to the fields the audit operation sets on its
			// log.
			objlog.set("syncresult", "C");
			objlog.set("creator", RequestContext.get().getCurrUserId());
            objlog.set("createtime", Calendar.getInstance().getTime());
            // The log is saved before the transfer so that getPkValue returns the key passed to
            // the task.
            SaveServiceHelper.save(new DynamicObject[]{objlog});

            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version.getString("number"), objlog.getPkValue());
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The version number and id loaded here feed the billno copy and the transfer.
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");

        // Editor, creation and modification fields of the entries are loaded together with
        // childid.
        e.getFieldKeys().add("entryentity.edituser");
        e.getFieldKeys().add("entryentity.editcreatedate");
        e.getFieldKeys().add("entryentity.entrymodifier");
        e.getFieldKeys().add("entryentity.editdate");
        e.getFieldKeys().add("entryentity.childid");
		// Plan scope, material and requirement type of each entry are loaded alongside the
		// helper's entry and date-entry keys.
		e.getFieldKeys().add("entryentity.planscope");
		e.getFieldKeys().add("entryentity.material");
		e.getFieldKeys().add("entryentity.requiretypefield");
		e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
        e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MdsPlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
        e.addValidator(new PlanDataPlanScopeValidator());
        e.addValidator(new MdsPlanDataReqTypeValidator());
    }
}
