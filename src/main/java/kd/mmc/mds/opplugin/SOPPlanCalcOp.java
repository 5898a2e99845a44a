/*
 * After an SOP calculation scheme is saved in the operation, the code creates a waiting
 * mds_plancalclog record for each scheme and dispatches a background job of type BIZ to run the
 * calculation. The log gets an id, links to the scheme through rplancaltype and rplancal, and
 * receives a number before it is saved. The job then receives the log id and the entity name as
 * its parameters. The calculation itself runs in the task class named by BASE_TASK, not in this
 * plugin.
 */
package kd.mmc.mds.opplugin;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.ORM;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mds.common.util.CalcuColumns;

public class SOPPlanCalcOp extends AbstractOperationServicePlugIn {
    /**
     * This fully qualified class name is set as the task class of every dispatched job.
     */
    public static final String BASE_TASK = "kd.mmc.mds.formplugin.basedata.task.SOPCalcRunningTask";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject obj : objs) {
            // Each scheme gets its own log and its own job, and this happens only after the
            // operation's transaction has finished.
            runImediatly(obj);
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("calstatus");
        e.getFieldKeys().add("createorg");
    }

    public void runImediatly(DynamicObject obj) {
        // Create the calculation log
        DynamicObject targetobj = BusinessDataServiceHelper.newDynamicObject("mds_plancalclog");
        // The id is generated before the save so that the same value can be stored on the log and
        // passed to the job.
        long logid = ORM.create().genLongId("mds_plancalclog");
        targetobj.set("id", logid);
        targetobj.set("rplancaltype", "mds_sopcalcscheme");
        // The scheme is identified by its entity name together with its id; calculatepro starts at
        // 0.
        targetobj.set("rplancal", obj.get("id"));
        targetobj.set("calculatepro", 0);
        targetobj.set("creator", RequestContext.get().getCurrUserId());
        targetobj.set("createtime", Calendar.getInstance().getTime());
        targetobj.set("modifier", RequestContext.get().getCurrUserId());
        targetobj.set("modifytime", Calendar.getInstance().getTime());
        targetobj.set("status", "C");
        targetobj.set("enable", "1");
        // The log starts in the WAIT calculation status.
        targetobj.set("calculatestatus", CalcuColumns.CalcStatus.WAIT.getCode());
        // The number is set last because the code rule receives the log object with all its other
        // fields already filled in.
        targetobj.set("number", getUnRepeatNumber(targetobj));
        SaveServiceHelper.save(new DynamicObject[] {targetobj});
        // Dispatch the background calculation job
        Map<String, Object> params = new HashMap<>();
        // The job runs under the current org, user and language. Its number is SOPPlanExec and its
        // app is mds.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setNumber("SOPPlanExec");
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname(BASE_TASK);
        jobInfo.setAppId("mds");
        // The task receives only logid and entityNum, so anything else it needs has to be read
        // from the saved log.
        params.put("logid", logid);
        params.put("entityNum", "mds_plancalclog");
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    public String getUnRepeatNumber(DynamicObject targetobj) {
        String entityNum = targetobj.getDynamicObjectType().getName();
        String number = CodeRuleServiceHelper.getNumber(entityNum, targetobj, null);
        // When the code rule gives no number, a generated string id is used instead, so the number
        // is never empty.
        if (StringUtils.isEmpty(number)) {
            number = ORM.create().genStringId(entityNum);
        }
        return number;
    }
}
