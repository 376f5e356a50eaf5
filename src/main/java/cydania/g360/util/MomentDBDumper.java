/*
 * Copies the app's database files whose names end in .sdf or .db to a "MomentDBs" folder on
 * external storage. dumpIt locates the database directory as the parent of the first entry in
 * context.databaseList(), lists it through GenericExtFilter and copies each match with
 * FileHelpers.copy. It shows a toast for each copied file. It returns false only when no external
 * storage directory is returned. Otherwise it returns true, even when there is no database or
 * copies fail.
 */
package cydania.g360.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import dravaria.android.aMobis.util.FileHelpers;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MomentDBDumper {

    /**
     * Copies all .sdf and .db database files of the app to the directory "MomentDBs" on the
     * external storage.
     */
    public static boolean dumpIt(Context context) {


        File dstPath = Environment.getExternalStorageDirectory();
        if (dstPath == null) {
            Logger.warning("No external storage (sdcard) installed! DB dump not initialized!");
            return false;
        }

        String[] databaseList = context.databaseList();
        if(databaseList != null && databaseList.length > 0) {

            // All databases are taken to share one directory, so the first database's path is
            // enough to locate it.
            File database = context.getDatabasePath(databaseList[0]);
            if (database != null) {
                File folder = database.getParentFile();
                if (folder != null && folder.isDirectory()) {

                    GenericExtFilter filter = new GenericExtFilter(".sdf");
                    filter.addExt(".db"); //add second extension to filter, we need both

                    File[] dbFiles = folder.listFiles(filter);
                    for (File dbFile : dbFiles) {
                        try {
                            File dstDir = new File(dstPath, "MomentDBs");

                            // The destination folder is created on first use; if it neither exists
                            // nor can be created, that file is skipped without a log entry.
                            if (dstDir.exists() || dstDir.mkdir()) {
                                File copyTo = new File(dstDir, dbFile.getName());
                                FileHelpers.copy(dbFile, copyTo);
                                Toast.makeText(context, dbFile.getName() + " successfully exported!", Toast.LENGTH_SHORT).show();
                            }

                        } catch (IOException e) {
                            // The warning carries only the file name; the IOException itself is
                            // not passed on.
                            Logger.warning("Could not dump db", dbFile.getName());
                        }
                        Logger.info("Database File dumped", dbFile.getName());
                    }
                }
            }
        }
        return true;
    }

    /*
    * Simple generic filter for dbfiles
    */
    public static class GenericExtFilter implements FilenameFilter {

        private List<String> ext = new ArrayList<>();

        public GenericExtFilter(String ext) {
            this.ext.add(ext);
        }

        public void addExt(String ext) {
            this.ext.add(ext);
        }

        @Override
        public boolean accept(File dir, String name) {

            // A name matches when it ends with any registered extension; the comparison is
            // case-sensitive, so "data.DB" is rejected.
            for (String ext : this.ext) {
                if (name.endsWith(ext)) {
                    return true;
                }
            }

            return false;
        }
    }
}
