/*
 * Submits plan data and then either updates only the sync status of the version or starts a full
 * sync. Before the transaction, each record's other data is cleared through
 * FCPlanDataHelper.clearOtherData; billno is not set here. After the transaction,
 * PlanDataToFcDataTranUtil.checkSyncStatusPlanData decides which path to take. When it returns
 * false, only tranPlanDataToFcDataStatus runs. Otherwise a mds_syncplanlog record is saved and
 * tranPlanDataToFcDataByTask is started with its key. onPreparePropertys loads every field listed
 * by PlanDataFieldsSetter for this form, plus the version and edit-tracking fields.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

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
import kd.mmc.mds.common.plandata.PlanDataFieldsSetter;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;
import kd.mmc.mds.opplugin.validator.PlanDataValidator;

public class PlandataSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PlandataSubmitOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            FCPlanDataHelper.clearOtherData(obj);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            // The version number is read here through the path fcvrnnum.number, and again below
            // from the version object; both come from the keys loaded in onPreparePropertys.
            String version = obj.getString("fcvrnnum.number");
            DynamicObject versionobj = obj.getDynamicObject("fcvrnnum");
            // A record without a version has no forecast data to follow it.
            if (versionobj == null)
                continue;
            // No full sync needed: only update the status
            if (!PlanDataToFcDataTranUtil.checkSyncStatusPlanData(versionobj.getString("number"))) {
                // This call updates the version's status only; no log record is written and no
                // task is started. The loop goes on with the next record.
                PlanDataToFcDataTranUtil.tranPlanDataToFcDataStatus(version);
                continue;
            }
            // No syncresult is set on this log, unlike the logs written by the save operations.
            DynamicObject objlog = ormCreate("mds_syncplanlog");
            objlog.set("version", versionobj);
            objlog.set("direction", "A");
            objlog.set("status", "C");
            objlog.set("enable", 1);
            objlog.set("creator", RequestContext.get().getUserId());
            objlog.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[]{objlog});
            // The number read through the path is passed on together with the key of the saved
            // log.
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version, objlog.getPkValue());
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The field list depends on the form that the operation runs on, and each name gets the
        // entryentity. prefix. For example, a field x is loaded as entryentity.x.
        String formId = this.billEntityType.getName();
        List<String> allFields = PlanDataFieldsSetter.getAllFields(formId);
        allFields = allFields.stream().map(o -> "entryentity." + o).collect(Collectors.toList());
        e.getFieldKeys().addAll(allFields);
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
        // The edit user, the edit dates, the modifier and childid of each entry are loaded as
        // well.
        e.getFieldKeys().add("entryentity.edituser");
        e.getFieldKeys().add("entryentity.editcreatedate");
        e.getFieldKeys().add("entryentity.entrymodifier");
        e.getFieldKeys().add("entryentity.editdate");
        e.getFieldKeys().add("entryentity.childid");
        e.getFieldKeys().addAll(FCPlanDataHelper.getEntryEntityFieldKeys());
        e.getFieldKeys().addAll(FCPlanDataHelper.getDateEntityFieldKeys());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
        e.addValidator(new PlanDataPlanScopeValidator());
    }
}
