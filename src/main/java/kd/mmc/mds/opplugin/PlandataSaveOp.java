/*
 * Saves plan data for one version at a time and then starts a sync of that version. Before the
 * transaction, each record's other data is cleared through FCPlanDataHelper.clearOtherData, and
 * billno is set to the version number when a version is present. After the transaction, a
 * mds_syncplanlog record is saved for each record with a version, and the version number and log key
 * are passed
 * to PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask. Unlike the multi-save operation, this
 * one does not renumber entry seq, and it registers PlanDataValidator.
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
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;
import kd.mmc.mds.opplugin.validator.PlanDataValidator;

public class PlandataSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(PlandataSaveOp.class);


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            FCPlanDataHelper.clearOtherData(obj);

            DynamicObject version = obj.getDynamicObject("fcvrnnum");
            // When fcvrnnum is empty, billno is not changed.
            if (version != null)
                obj.set("billno", version.get("number"));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            DynamicObject version = obj.getDynamicObject("fcvrnnum");
            // A record saved without a version gets no sync log and no transfer.
            if (version == null)
                continue;
            // The log is saved before the transfer so that its key exists when it is passed to
            // tranPlanDataToFcDataByTask.
            DynamicObject objlog = ormCreate("mds_syncplanlog");
            objlog.set("version", version);
            objlog.set("direction", "A");
            objlog.set("status", "C");
            objlog.set("enable", 1);
            objlog.set("syncresult", "C");
            // The creator is taken from RequestContext.getCurrUserId.
            objlog.set("creator", RequestContext.get().getCurrUserId());
            objlog.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[]{objlog});
            // The version number and the log key link the transfer task to this log record.
            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version.getString("number"), objlog.getPkValue());
        }
    }


    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The version's number and id are needed for billno and for the transfer. Its vertype,
        // enable, status and minus are loaded for use during the operation; the hooks in this
        // class do not read them.
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.vertype");
        e.getFieldKeys().add("fcvrnnum.enable");
        e.getFieldKeys().add("fcvrnnum.status");
        e.getFieldKeys().add("fcvrnnum.minus");
        // The enable, status and number of each entry's material and product model are loaded
        // along with the entries; the methods here do not read them.
        e.getFieldKeys().add("entryentity.material.enable");
        e.getFieldKeys().add("entryentity.material.status");
        e.getFieldKeys().add("entryentity.material.number");
        e.getFieldKeys().add("entryentity.productmodel_p.enable");
        e.getFieldKeys().add("entryentity.productmodel_p.status");
        e.getFieldKeys().add("entryentity.productmodel_p.number");
        // The helper supplies further entry and date field keys, which are added to the loaded
        // set.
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
