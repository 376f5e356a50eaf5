package cydania.g360.db;

import android.content.Context;

import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.db.mosys.Column;
import dravaria.android.aMobis.db.mosys.DBTable;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the Controller service with a config that names no server and no sync object, gives it a
 * user whose parkey the DAOs write, and registers a Mosys database "MosysController" holding the
 * given tables as the sync would create them (merge mode, with the dirty triggers).
 */
public final class MosysTestSupport {

	private static ServiceController<Controller> service;

	public static final UUID PARKEY = UUID.fromString("6f1d1c2e-0b7a-4a57-9a43-2d1e5c3b4a10");

	public static MosysDB start(Context context, DBTable... tables) throws Exception {
		File config = new File(context.getFilesDir(), "TestMobisConfig.xml");
		Files.write(config.toPath(), ("<MobisConfig><Application><ID>1</ID><Name>test</Name></Application>"
				+ "<WebService><Url>http://127.0.0.1:9/</Url></WebService></MobisConfig>").getBytes(StandardCharsets.UTF_8));
		Controller.ConfigurationFilePath = config.getAbsolutePath();
		// the clock of a previous test's Controller must stop first
		if (service != null) {
			service.destroy();
		}
		service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);

		kXMLElement user = new kXMLElement();
		user.parseString("<UserData><UserId>1</UserId><Login>test</Login><User2>x</User2><ForeignKey>{" + PARKEY + "}</ForeignKey></UserData>");
		Controller.get().userData_getUD().SaveUserSettings(user);

		DBHandler handler = new DBHandler("mosys_test.db", 1);
		handler.open(context, Controller.DatabaseMode.Default, null);
		MosysDB db = new MosysDB("MosysController", handler);
		Controller.get().addDBHandler("MosysController", handler);
		ArrayList<DBTable> list = new ArrayList<DBTable>();
		for (DBTable table : tables) {
			list.add(table);
		}
		db.ResetAlterCmds();
		db.createTables(list, 1, false);
		db.endTransaction(true);
		return db;
	}

	/** A table keyed by oid; each column is "name:sqlservertype". */
	public static DBTable table(String name, String... columns) {
		ArrayList<Column> cols = new ArrayList<Column>();
		for (String column : columns) {
			String[] c = column.split(":");
			cols.add(new Column(c[0], "sqlserver", c[1], !c[0].equals("oid"), false, c[0].equals("oid"), true, null));
		}
		return new DBTable(cols, null, name, "dbo", "merge", null, null);
	}
}
