// Stand-in for the device's app_process: `app_process <dir> <MainClass> args...` runs MainClass.main in
// this separate JVM, inside a Robolectric sandbox (a plain JVM can't run Android code), as the shell user
// (uid 2000), with the CLASSPATH of the command's environment. stdout is the main's; Robolectric's own
// output and the main's log (logcat) go to stderr. The exit code is the main's System.exit, or 0 when main returns.
package adbd;

import android.app.Application;
import android.os.Looper;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppProcessHost {
    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: app_process <dir> <class> [args...]");
            System.exit(1);
        }
        System.setProperty("adbd.main", args[1]);
        System.setProperty("adbd.args", String.join("\u0001", Arrays.copyOfRange(args, 2, args.length)));
        System.setProperty("adbd.argc", Integer.toString(args.length - 2));
        System.setOut(System.err);
        Result result = new JUnitCore().run(Request.method(AppProcessHost.class, "host"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void host() throws Throwable {
        ShadowProcess.setUid(2000);
        ShadowLog.stream = System.err;
        // the device's package service, which PhoneServerMain's identity check asks
        standins.DevicePackageService.install(RuntimeEnvironment.getApplication());
        int argc = Integer.parseInt(System.getProperty("adbd.argc"));
        String[] args = argc == 0 ? new String[0] : System.getProperty("adbd.args").split("\u0001", -1);
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        // app_process runs main on a thread with no Looper yet, and no main Looper in the process.
        Field mainLooper = Looper.class.getDeclaredField("sMainLooper");
        mainLooper.setAccessible(true);
        mainLooper.set(null, null);
        Method main = Class.forName(System.getProperty("adbd.main"), true, getClass().getClassLoader()).getMethod("main", String[].class);
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                main.invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "main");
        thread.start();
        thread.join();
        System.out.flush();
        if (failure[0] != null) throw failure[0];
    }
}
