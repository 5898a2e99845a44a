/*
 * Before the transaction, collects the distinct ids of the operation's records into a list that is
 * local to that method. endOperationTransaction has no body.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SetOffBeginPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] ents = e.getDataEntities();
        List<Long> lstid = new ArrayList<>();
        if (ents.length > 0) {
            for (DynamicObject item : ents) {
                // The contains check keeps each id only once. It scans the whole list, so the cost
                // grows with the square of the number of records.
                if (!lstid.contains(item.getLong("id"))) {
                    lstid.add(item.getLong("id"));
                }
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }
}
