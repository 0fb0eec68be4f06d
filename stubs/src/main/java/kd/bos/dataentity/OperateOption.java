// Stand-in for the host platform's operation options: named text variables of one operation.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new LinkedHashMap<>();

	public Map<String, String> getVariables() {
		return variables;
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public String getVariableValue(String name, String defaultValue) {
		return variables.containsKey(name) ? variables.get(name) : defaultValue;
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
