/*
 * Unsubmitting mds_vrds records also runs the unaudit operation on the same records within this
 * operation's transaction. VrdsUnSubmitStatusValidator is registered for the unsubmit. The nested
 * unaudit is run with options that turn off warnings, interaction, validation and workflow; when it
 * is refused, the unsubmit fails with its messages.
 */
package kd.mmc.mds.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mds.opplugin.validator.VrdsUnSubmitStatusValidator;

public class VrdsUnsubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The status rule for unsubmit is enforced here by the validator, since the nested unaudit
        // runs with validation ignored.
        e.addValidator(new VrdsUnSubmitStatusValidator());
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("id");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e)  {
        // The primary keys of all records are gathered so that the unaudit is run once for the
        // whole batch with the options below.
        List<Object> ids = new ArrayList<Object>(16);
        for (DynamicObject obj : e.getDataEntities()) {
            ids.add(obj.getPkValue());
        }
        // Run unaudit on the same records
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "mds_vrds", ids.toArray(new Object[0]), getOperateOption());
        // A refused unaudit stops the unsubmit, so no version ends unsubmitted but still audited.
        if (!result.isSuccess()) {
            throw new IllegalStateException(String.join("\n", result.getMessages()));
        }


    }

    /**
     * Options that skip warnings, interaction, validation and workflow.
     *
     * @return
     */
    private OperateOption getOperateOption() {
        OperateOption saveOption = OperateOption.create();
        // Every option value is passed as a string, including the boolean flags.
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        saveOption.setVariableValue("ishasright", "true");
        // With WF set to false, the unaudit runs without workflow.
        saveOption.setVariableValue("WF", "false");
        return saveOption;
    }
}
