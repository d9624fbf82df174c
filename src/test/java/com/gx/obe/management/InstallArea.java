/*
 * Makes InternalPlatform report dir as its install location outside an OSGi runtime. set builds a
 * proxy Location that answers getURL with dir, wraps it in a ServiceTracker that returns it
 * directly, and writes both into private fields of the platform singleton. Call it before any code
 * asks the platform for its install location.
 */
package com.gx.obe.management;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * 宿主的安装目录（Platform.getInstallLocation，步骤模板在其下）：测试不在 Equinox 中，由这里让平台答出 dir
 */
public class InstallArea {

	public static void set(File dir) throws ReflectiveOperationException {
		Location location = (Location) Proxy.newProxyInstance(Location.class.getClassLoader(), new Class<?>[] { Location.class },
				(proxy, method, args) -> "getURL".equals(method.getName()) ? dir.toURI().toURL() : null);
		BundleContext context = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		set("installLocation", new ServiceTracker<Location, Location>(context, Location.class.getName(), null) {
			@Override
			public Location getService() {
				return location;
			}
		});
		set("initialized", true);
	}

	private static void set(String name, Object value) throws ReflectiveOperationException {
		Field field = InternalPlatform.class.getDeclaredField(name);
		field.setAccessible(true);
		// Writes through reflection to the instance that getDefault returns; a renamed field fails
		// with NoSuchFieldException.
		field.set(InternalPlatform.getDefault(), value);
	}
}
