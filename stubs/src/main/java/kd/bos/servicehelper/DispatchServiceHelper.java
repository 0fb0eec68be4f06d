// Stand-in for the host platform's service dispatch: calls the replacement class kd.bos.servicehelper.dispatch.<cloud>.<app>.<service> by reflection.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... args) {
		String className = "kd.bos.servicehelper.dispatch." + cloudId + "." + appId + "." + serviceName;
		try {
			Class<?> service = Class.forName(className);
			// The first public method with that name and argument count is called on a new
			// instance made for that call; no overload is resolved by argument types.
			for (Method method : service.getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
					return method.invoke(service.getDeclaredConstructor().newInstance(), args);
				}
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new KDException(e.getCause().toString());
		} catch (ReflectiveOperationException e) {
			throw new KDException("service not found: " + className);
		}
		throw new KDException("service method not found: " + className + "." + methodName);
	}
}
