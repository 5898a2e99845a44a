/*
 * Runs a multi-record save of plan data and then starts a sync for each saved record's version.
 * Before the transaction, each record's other data is cleared through
 * FCPlanDataHelper.clearOtherData, and the billno of the record is set to its version's number.
 * After the transaction, for each record with a version the code first renumbers the entries whose seq is
 * zero in
 * the mds_plandata record for that version. It then saves a mds_syncplanlog record and passes the
 * version number and the log's key to PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask.
 * onPreparePropertys loads the version fields that these hooks read, and onAddValidators registers
 * the three validators for the operation.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.plandata.FCPlanDataHelper;
import kd.mmc.mds.common.util.PlanDataToFcDataTranUtil;
import kd.mmc.mds.opplugin.validator.MultiPlanDataValidator;
import kd.mmc.mds.opplugin.validator.PlanDataConfigValidator;
import kd.mmc.mds.opplugin.validator.PlanDataPlanScopeValidator;

public class PlandataMultiSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PlandataMultiSaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            FCPlanDataHelper.clearOtherData(obj);

            // billno is copied from the version only when fcvrnnum is set; a record without a
            // version keeps its current billno.
            DynamicObject version = obj.getDynamicObject("fcvrnnum");
            if (version != null)
                obj.set("billno", version.get("number"));
        }
    }

    @Override

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            DynamicObject version = obj.getDynamicObject("fcvrnnum");
            // A record saved without a version has nothing to renumber or transfer.
            if (version == null)
                continue;
            Object versionPkValue = version.getPkValue();
            // The renumbering is finished for this version before the log is created and the
            // transfer is started.
            resetParentSeq(versionPkValue);

            // The log is saved in its own call before the transfer, so objlog.getPkValue() already
            // holds a key when it is passed to tranPlanDataToFcDataByTask.
            DynamicObject objlog = ormCreate("mds_syncplanlog");
            objlog.set("version", version);
            objlog.set("direction", "A");
            objlog.set("status", "C");
            objlog.set("enable", 1);
            objlog.set("syncresult", "C");
            objlog.set("creator", RequestContext.get().getUserId());
            objlog.set("createtime", Calendar.getInstance().getTime());
            SaveServiceHelper.save(new DynamicObject[]{objlog});

            PlanDataToFcDataTranUtil.tranPlanDataToFcDataByTask(version.getString("number"), objlog.getPkValue());
        }
    }

    /**
     * Gives entries whose seq is 0 new sequence numbers after the current maximum
     * and writes them to t_mds_fcdatatsentry.
     *
     * @param versionPkValue
     */
    private  void resetParentSeq(Object versionPkValue) {


        QFilter filter = new QFilter("fcvrnnum", "=", versionPkValue);
        // This query loads only the id of the plan data record that belongs to the version. If no
        // record exists, nothing is renumbered.
        DynamicObject mds_plandata = BusinessDataServiceHelper.loadSingle("mds_plandata", "id", new QFilter[]{filter});
        if (mds_plandata == null)
            return;

        // The record is loaded again by its key to get the full entry collection with each entry's
        // seq.
        DynamicObject mds_plandataObj = BusinessDataServiceHelper.loadSingle(mds_plandata.getPkValue(), "mds_plandata");
        DynamicObjectCollection entryentity = mds_plandataObj.getDynamicObjectCollection("entryentity");
        Integer max = 0;
        if (entryentity != null && entryentity.size() > 0) {
            // The largest seq among the entries is the base for the new numbers. For example, seqs
            // 3, 0, 5, 0 give a max of 5.
            max = entryentity.stream().map(o -> o.getInt("seq")).max(Integer::compareTo).get();
        }

        if(max == null) max = 0;
        String updateSql = "update t_mds_fcdatatsentry set fseq=? where fentryid=?";
        List<Object[]> paramList = new ArrayList<>(16);

        if (entryentity != null && entryentity.size() > 0) {
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);

                if (entry.getInt("seq") == 0) {

                    // The pre-increment gives each zero-seq entry its own number above the max, in
                    // collection order. With seqs 3, 0, 5, 0, the second entry becomes 6 and the
                    // fourth becomes 7.
                    Object[] param = new Object[]{++max, entry.getPkValue()};
                    paramList.add(param);
                }
            }

            if (paramList != null && paramList.size() > 0) {
                // The new seq values are written straight to t_mds_fcdatatsentry through the scm
                // route, keyed by entry id, and do not go through the loaded object. The update
                // runs only when at least one entry had seq 0.
                DB.executeBatch(new DBRoute("scm"), updateSql, paramList);
            }
        }
    }

    private DynamicObject ormCreate(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The version's number and id are loaded so that billno can be set and the version key and
        // number can be read in the transaction hooks.
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MultiPlanDataValidator());
        e.addValidator(new PlanDataConfigValidator());
        e.addValidator(new PlanDataPlanScopeValidator());
    }
}
