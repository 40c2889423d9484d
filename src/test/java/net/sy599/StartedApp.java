package net.sy599;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppStart;
import stubs.ReportServer;

/** The app started as AppStart starts it, its reports going to the stand-in, which serves `files`. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
	@Rule
	public TemporaryFolder files = new TemporaryFolder();
	protected ReportServer server;
	protected ActivityController<AppActivity> controller;
	protected AppActivity app;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the server pick a free port, and serve points the HTTP proxy at that port.
		server = AppStart.serve(0, files.getRoot());
		controller = AppStart.launch();
		app = AppActivity.app;
		// Every test starts after the launch's first startup report, so report counts begin from a
		// known point.
		await("startup", 1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits for n reports of the kind and returns them all. */
	protected List<JSONObject> await(String kind, int n) throws Exception {
		// The assertion fails after ten seconds of idling. The list returned may already hold more
		// than n reports.
		assertTrue(kind, AppStart.idleUntil(() -> server.received(kind).size() >= n));
		return server.received(kind);
	}
}
