/*
 * Stand-in for the host that runs the app: a device (Robolectric's shadows) with the game engine
 * on it. It launches the app's launcher activity, with the stand-in server (ReportServer) taking
 * the reports, then makes the calls that the game's JavaScript makes, one a line of the file
 * named by -Dcalls, as jsb.reflection does: class method arguments (the last takes the rest).
 *   mvn -q test -Dtest=AppStart -Dcalls=stubs/calls.txt -Dport=8765 -Dfiles=target
 * The tests start the app through the same methods.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** Starts the stand-in server and points the JVM's HTTP proxy at it. */
	public static ReportServer serve(int port, File folder) throws Exception {
		ReportServer server = new ReportServer(port, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Launches the app as the home screen does, on a device with a phone id and a mounted SD card. */
	public static ActivityController<AppActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	/** Runs the main looper until the condition holds; false after ten seconds. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	public interface Action {
		void run() throws Exception;
	}

	/** Runs the action; returns the status that System.exit was called with, or null if it was not. */
	@SuppressWarnings("removal")
	public static Integer exitStatus(Action action) throws Exception {
		class Exit extends SecurityException {
			final int status;

			Exit(int status) {
				this.status = status;
			}
		}
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			return null;
		} catch (Exit e) {
			return e.status;
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void start() throws Exception {
		ReportServer server = serve(Integer.getInteger("port", 0), new File(System.getProperty("files", "target")));
		launch();
		idleUntil(() -> server.count() >= 2);
		String calls = System.getProperty("calls");
		if (calls != null) {
			Integer status = exitStatus(() -> {
				for (String line : Files.readAllLines(Paths.get(calls))) {
					if (!line.isBlank())
						call(line.split(" ", 2));
					for (int i = 0; i < 50; i++) {
						shadowOf(Looper.getMainLooper()).idle();
						Thread.sleep(20);
					}
				}
			});
			if (status != null)
				System.out.println("[host] the app called System.exit(" + status + ")");
		}
		server.stop();
	}

	private static void call(String[] classAndRest) throws Exception {
		String[] methodAndArgs = classAndRest[1].split(" ", 2);
		for (Method method : Class.forName(classAndRest[0].replace('/', '.')).getMethods()) {
			if (!method.getName().equals(methodAndArgs[0]))
				continue;
			Class<?>[] types = method.getParameterTypes();
			String[] words = types.length == 0 ? new String[0] : methodAndArgs[1].split(" ", types.length);
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++)
				args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i]) : words[i];
			try {
				Object result = method.invoke(null, args);
				System.out.println("[host] " + String.join(" ", classAndRest) + (result == null ? "" : " -> " + result));
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
	}
}
