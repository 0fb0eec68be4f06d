// Stand-in for the host platform's operation validator base: holds what the platform hands a validator and collects its messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;
	protected String entityKey;
	private String operateKey;
	private String operationName;
	private OperateOption option = new OperateOption();
	private Map<String, Object> validation = new HashMap<>();
	private ValidateContext validateContext;
	private final List<Message> messages = new ArrayList<>();

	public abstract void validate();

	public Set<String> preparePropertys() {
		return new HashSet<>();
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public void setEntityKey(String entityKey) {
		this.entityKey = entityKey;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public Map<String, Object> getValidation() {
		return validation;
	}

	public void setValidation(Map<String, Object> validation) {
		this.validation = validation;
	}

	public ValidateContext getValidateContext() {
		return validateContext;
	}

	public void setValidateContext(ValidateContext validateContext) {
		this.validateContext = validateContext;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(ExtendedDataEntity data, String text) {
		addMessage(data, text, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity data, String text, ErrorLevel level) {
		messages.add(new Message(data, text, level));
	}

	public void addErrorMessage(ExtendedDataEntity data, String text) {
		addMessage(data, text, ErrorLevel.Error);
	}

	/** One message that the validator added for a bill. */
	public static class Message {
		public final ExtendedDataEntity data;
		public final String text;
		public final ErrorLevel level;

		Message(ExtendedDataEntity data, String text, ErrorLevel level) {
			this.data = data;
			this.text = text;
			this.level = level;
		}
	}
}
