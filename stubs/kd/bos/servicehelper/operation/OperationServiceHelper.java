// Stand-in of the platform's operation service: runs the plug-ins and validators the host's part
// registered for a form's operation, in the platform's order, then the operation's own effect.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
	private static final Map<String, List<Class<?>>> REGISTERED = new ConcurrentHashMap<>();

	/** The host's part names the plug-ins and validators of a form's operation, as its metadata would. */
	public static void register(String entityName, String operationKey, Class<?>... classes) {
		REGISTERED.put(entityName + "." + operationKey, Arrays.asList(classes));
	}

	/**
	 * The option is ignored in this stub, unlike the platform, where its variables reach the
	 * operation's plug-ins.
	 */
	public static OperationResult executeOperate(String operationKey, String entityName, Object[] records,
			OperateOption option) {
		List<DynamicObject> objs = new ArrayList<>();
		for (Object record : records) {
			objs.add(record instanceof DynamicObject ? (DynamicObject) record
					: BusinessDataServiceHelper.loadSingle(record, entityName));
		}
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		ExtendedDataEntity[] extended = objs.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
		List<AbstractValidator> validators = new ArrayList<>();
		validators.add(new AbstractValidator() {
			@Override
			public void validate() {
			}
		});
		validators.get(0).initialize(entityName, operationKey, extended);
		for (Class<?> type : REGISTERED.getOrDefault(entityName + "." + operationKey, List.of())) {
			Object instance = newInstance(type);
			if (instance instanceof AbstractValidator) {
				validators.add((AbstractValidator) instance);
			} else {
				plugIns.add((AbstractOperationServicePlugIn) instance);
			}
		}
		AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(validators);
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.setBillEntityType(objs.isEmpty() ? new DynamicObjectType(entityName) : objs.get(0).getDynamicObjectType());
			plugIn.onPreparePropertys(new PreparePropertysEventArgs());
			plugIn.onAddValidators(validatorArgs);
		}
		OperationResult result = new OperationResult();
		List<DynamicObject> failed = new ArrayList<>();
		for (AbstractValidator validator : validators) {
			validator.initialize(entityName, operationKey, extended);
			validator.preparePropertys();
			validator.validate();
			validator.getErrors().forEach((entity, messages) -> {
				failed.add(entity.getDataEntity());
				result.getMessages().addAll(messages);
			});
		}
		objs.removeIf(failed::contains);
		if (objs.isEmpty()) {
			return result;
		}
		DynamicObject[] left = objs.toArray(new DynamicObject[0]);
		// These hooks and the save run with no database transaction around them in this stub, so
		// nothing is rolled back if one throws, unlike the platform, which runs these steps in one
		// transaction.
		plugIns.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, left)));
		plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, left)));
		applyOwnEffect(operationKey, entityName, left);
		plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, left)));
		plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, left)));
		objs.forEach(obj -> result.getSuccessPkIds().add(obj.getPkValue()));
		return result;
	}

	private static void applyOwnEffect(String operationKey, String entityName, DynamicObject[] objs) {
		String field;
		String value;
		switch (operationKey) {
		case "save":
			SaveServiceHelper.save(objs);
			return;
		case "delete":
			Arrays.stream(objs).forEach(obj -> ORM.remove(entityName, obj.getPkValue()));
			return;
		case "submit":
		case "unsubmit":
		case "audit":
		case "unaudit":
			field = "billstatus";
			value = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C" : "A";
			break;
		case "enable":
		case "disable":
			field = "enablestatus";
			value = "enable".equals(operationKey) ? "1" : "0";
			break;
		default:
			return;
		}
		for (DynamicObject obj : objs) {
			obj.set(obj.containsProperty(field) ? field : "billstatus".equals(field) ? "status" : "enable", value);
		}
		SaveServiceHelper.save(objs);
	}

	private static Object newInstance(Class<?> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
