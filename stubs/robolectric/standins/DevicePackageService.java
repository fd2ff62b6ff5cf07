// Stand-in for the device's package service (ServiceManager "package", the hidden IPackageManager) as the
// shell-side phone server reads it in its app_process JVM: getPackageInfo answers from the installed APK
// files that the process's CLASSPATH names (their manifests read with getPackageArchiveInfo), null for a
// package none of them holds; the other calls are refused, as on a device that closes the hidden API (the
// server then lists packages with `pm`). install(context) registers it before the main runs.
package standins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IInterface;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.robolectric.shadows.ShadowServiceManager;

public final class DevicePackageService implements InvocationHandler {
    private final Context context;

    private DevicePackageService(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public static void install(Context context) throws ClassNotFoundException {
        Class<?> type = Class.forName("android.content.pm.IPackageManager");
        Object service = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new DevicePackageService(context));
        ShadowServiceManager.addBinderService("package", (Class<? extends IInterface>) type, (IInterface) service);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getPackageInfo":
                String classPath = System.getenv("CLASSPATH");
                for (String apk : classPath == null ? new String[0] : classPath.split(":")) {
                    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk, 0);
                    if (info != null && info.packageName.equals(args[0])) return info;
                }
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "DevicePackageService";
            default:
                throw new UnsupportedOperationException(method.getName() + " is closed on this device");
        }
    }
}
