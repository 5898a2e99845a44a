/*
 * Refreshes the product line, family, series and model copies on each plan data entry (the _p
 * fields) from the material of that entry, then saves the records. onPreparePropertys loads both
 * the material's product fields and the _p fields, so beginOperationTransaction can read the one
 * and write the other inside the transaction.
 */
package kd.mmc.mds.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlandataRefreshProductOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without these keys, the material.* paths read below and the _p fields written below
        // would not be loaded on the entries.
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.material.productline");
        e.getFieldKeys().add("entryentity.material.productfamily");
        e.getFieldKeys().add("entryentity.material.productseries");
        e.getFieldKeys().add("entryentity.material.productmodel");

        e.getFieldKeys().add("entryentity.productline_p");
        e.getFieldKeys().add("entryentity.productfamily_p");
        e.getFieldKeys().add("entryentity.productseries_p");
        e.getFieldKeys().add("entryentity.productmodel_p");
    }

    /**
     * Copies the product fields of each entry's material onto the entry and saves.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject obj:dataEntities){
            DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
            // A record that has no entry collection is skipped, but it is still part of the save
            // below.
            if(entryentity==null)continue;
            for (DynamicObject entry : entryentity) {
                // Each value is copied as it stands on the material, so the _p fields always end
                // up matching the material after this runs.
                entry.set("productline_p",entry.get("material.productline"));
                entry.set("productfamily_p",entry.get("material.productfamily"));
                entry.set("productseries_p",entry.get("material.productseries"));
                entry.set("productmodel_p",entry.get("material.productmodel"));
            }
        }
        // All records of the operation are saved together in one call, inside the operation's
        // transaction.
        SaveServiceHelper.save(dataEntities);
    }
}
