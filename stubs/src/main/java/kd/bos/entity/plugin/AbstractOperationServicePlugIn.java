// Stand-in for the host platform's operation plug-in base: the platform calls it before the operation's transaction.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

public abstract class AbstractOperationServicePlugIn {

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}
}
