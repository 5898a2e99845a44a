/*
 * Tests unsubmit on demand versions by registering VrdsUnsubmitOp and, on the same form's unaudit,
 * a test plug-in that either notes or refuses the unaudit the test expects unsubmit to run. The
 * Unaudit plug-in reports into the static UNAUDITED list, which the first test compares with the
 * versions it submitted.
 */
package kd.mmc.mds.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Job 16: unsubmitting demand versions. */
class VrdsUnsubmitTest extends PlanTestBase {
	/**
	 * Kept static because the platform creates the plug-in instance, so the test has no other
	 * handle on it.
	 */
	static final List<Object> UNAUDITED = new ArrayList<>();

	/** Notes the versions the nested unaudit went through. */
	public static class Unaudit extends AbstractOperationServicePlugIn {
		@Override
		public void afterExecuteOperationTransaction(AfterOperationArgs e) {
			for (DynamicObject obj : e.getDataEntities()) {
				// Runs after the unaudit transaction, so only versions the unaudit went through
				// are added.
				UNAUDITED.add(obj.getPkValue());
			}
		}
	}

	@Test
	void unsubmitRefusesADraftAndTakesSubmittedAndAuditedVersionsBackToA() {
		OperationServiceHelper.register("mds_vrds", "unsubmit", VrdsUnsubmitOp.class);
		OperationServiceHelper.register("mds_vrds", "unaudit", Unaudit.class);
		DynamicObject draft = inStatus("A");
		Object submitted = inStatus("B").getPkValue();
		Object audited = inStatus("C").getPkValue();

		// The draft (status A) is first, followed by the submitted (B) and audited (C) versions.
		OperationResult result = run("unsubmit", "mds_vrds", draft.getPkValue(), submitted, audited);

		assertEquals(List.of("需求版本'" + draft.getString("number") + "'不是已提交或已审核状态，不能撤销提交。"),
				result.getMessages());
		assertEquals(List.of(submitted, audited), result.getSuccessPkIds());
		// Both the submitted and the audited version are expected to pass through unaudit, not
		// only the audited one.
		assertEquals(List.of(submitted, audited), UNAUDITED);
		for (Object pk : List.of(submitted, audited)) {
			assertEquals("A", load("mds_vrds", "id", pk)[0].getString("status"));
		}
	}

	/** Refuses the nested unaudit of every version. */
	public static class RefuseUnaudit extends AbstractValidator {
		@Override
		public void validate() {
			for (ExtendedDataEntity version : getDataEntities()) {
				// Refuses every entity, so no version can be unaudited.
				addErrorMessage(version, "in use");
			}
		}
	}

	@Test
	void unsubmitFailsWhenTheNestedUnauditIsRefused() {
		OperationServiceHelper.register("mds_vrds", "unsubmit", VrdsUnsubmitOp.class);
		OperationServiceHelper.register("mds_vrds", "unaudit", RefuseUnaudit.class);
		Object audited = inStatus("C").getPkValue();
		assertEquals("in use",
				assertThrows(IllegalStateException.class, () -> run("unsubmit", "mds_vrds", audited)).getMessage());
		// The refused unsubmit must leave the version audited.
		assertEquals("C", load("mds_vrds", "id", audited)[0].getString("status"));
	}

	private static DynamicObject inStatus(String status) {
		// version() saves the record as audited ("C") first, so the status set here is stored by a
		// second save.
		DynamicObject version = version("0");
		version.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] { version });
		return version;
	}
}
