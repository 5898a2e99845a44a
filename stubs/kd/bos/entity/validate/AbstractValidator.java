// Stand-in of the platform's validator: the operation service hands it the form, the op key and the records.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
	protected String entityKey;
	private String operateKey;
	private ExtendedDataEntity[] dataEntities;
	private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

	public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
		this.entityKey = entityKey;
		this.operateKey = operateKey;
		this.dataEntities = dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	public abstract void validate();

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
	}

	public List<ExtendedDataEntity> getFalseDataEntities() {
		return new ArrayList<>(errors.keySet());
	}

	public Map<ExtendedDataEntity, List<String>> getErrors() {
		return errors;
	}
}
