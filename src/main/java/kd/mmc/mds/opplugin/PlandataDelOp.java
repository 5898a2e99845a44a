/*
 * After plan documents are deleted, removes every mds_data record whose version number matches the
 * document's version number; for documents of form mds_mdsplandata the matching
 * mds_mdsplandatamulti records are removed as well.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @className: PlandataDelOp
 * @Description: 计划删除操作
 */
public class PlandataDelOp extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(PlandataDelOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            String version = obj.getString("fcvrnnum.number");
            // Matching is by version number, so every record sharing that number is deleted, not
            // just rows tied to this document.
            QFilter filter = new QFilter("fcvrnnum.number", "=",version);
            QFilter[] filters = {filter};
            DeleteServiceHelper.delete("mds_data", filters);
            String formId = obj.getDynamicObjectType().getName();
			// A document of another form, for example one from mds_data only, skips the second
			// delete.
			if ("mds_mdsplandata".equals(formId)){
				DeleteServiceHelper.delete("mds_mdsplandatamulti", filters);
			}
        }
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("fcvrnnum.number");
        e.getFieldKeys().add("fcvrnnum.id");
    }
}
