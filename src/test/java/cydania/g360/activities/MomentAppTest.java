package cydania.g360.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cydania.g360.config.MomentConfig;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MomentApp.class)
public class MomentAppTest {

	@Test
	public void getBooleanSettingReadsWhatMomentConfigWrote() throws Exception {
		Context context = RuntimeEnvironment.getApplication();

		new MomentConfig(context).initConfig();
		assertTrue(MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_TASK_ACTIVE, context));

		// the server's settings file switches the module off
		Files.write(new File(context.getFilesDir(), "MomentAndroidSettings.xml").toPath(),
				("<MomentConfig><GENERAL><MODULE_TASK_ACTIVE>false</MODULE_TASK_ACTIVE></GENERAL></MomentConfig>")
						.getBytes(StandardCharsets.UTF_8));
		new MomentConfig(context).initConfig();
		assertFalse(MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_TASK_ACTIVE, context));

		// a setting that was never written is off
		assertFalse(MomentApp.getBooleanSetting("NOT_A_SETTING", context));
	}

	@Test
	public void bindServiceStartsTheControllerOnTheDownloadedConfigAndSends24() {
		MomentApp app = (MomentApp) RuntimeEnvironment.getApplication();
		final List<Integer> received = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.what);
			}
		};

		app.bindService(handler);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(new File(app.getDir("config", Context.MODE_PRIVATE), "MobisConfig.xml").getPath(),
				Controller.ConfigurationFilePath);
		assertEquals(Controller.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(app.isServiceBound());
		assertEquals(1, received.size());
		assertEquals(24, (int) received.get(0));
	}
}
