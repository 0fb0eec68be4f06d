// Stand-in for the host platform's app description: the cloud the app belongs to.
package kd.bos.entity;

public class AppInfo {

	private final String cloudId;

	public AppInfo(String cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudId() {
		return cloudId;
	}
}
