// Stand-in for the host platform's form metadata: the form's entity name and the app that owns it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	private final String appId;

	public MainEntityType(String name, String appId) {
		super(name);
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}
}
