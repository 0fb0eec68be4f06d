// Stand-in for the host platform's request context: keeps the user of the current run.
package kd.bos.context;

public class RequestContext {

	private static final RequestContext CURRENT = new RequestContext();

	private long userId;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
