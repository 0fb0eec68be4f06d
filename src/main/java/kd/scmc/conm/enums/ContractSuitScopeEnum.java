/*
 * Holds one constant, CHOSENORG, whose getValue gives the code "B".
 */
package kd.scmc.conm.enums;

/**
 * 适用组织范围
 */
public enum ContractSuitScopeEnum {
	CHOSENORG("B");

	private final String value;

	ContractSuitScopeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
