/*
 * Looks up display strings by key from MomentAndroidStrings.xml in the app's files directory,
 * parsed with kXMLElement and cached as key/value pairs in a map. The file is read on the first
 * lookup, after clearCache(), or whenever the requested language differs from the one stored at
 * the last load; the language value itself only drives that comparison.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CustomStringHandler {
    private static CustomStringHandler instance;
    public HashMap<String, String> hashMap;
    private String currentLang;

    public static CustomStringHandler getInstance() {
        if (instance == null) {
            instance = new CustomStringHandler();
        }

        return instance;
    }

    public String getStringByKeyAndLanguage(String key, String language, Context context) {
        // A reload replaces the map before loading, so a missing or unreadable file leaves an
        // empty map and get returns null for every key.
        if(hashMap==null||currentLang==null || language.compareTo(currentLang)!=0){
            hashMap = new HashMap<>();
            loadCultureString(language,context);
        }

        return hashMap.get(key);
    }

    public void clearCache()
    {
        hashMap=null;
        currentLang=null;
    }

    private void loadCultureString(String language, Context context) {
        File path = new File(context.getFilesDir(), "MomentAndroidStrings.xml");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        String tmpString = null;
        int readLen = 0;
        byte[] buf = new byte[1024];
        InputStream in = null;
        kXMLElement xmlDoc = new kXMLElement();
        try {
            // When the file is missing this returns before currentLang is set, so the next lookup
            // tries to load again.
            if (!path.exists()) return;
            in = new FileInputStream(path);
            while ((readLen = in.read(buf)) != -1) {
                stream.write(buf, 0, readLen);
            }

            in.close();
            tmpString = stream.toString();
            xmlDoc.parseString(tmpString);
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }


        // Also reached after a caught IOException, marking the language as loaded with whatever
        // children xmlDoc holds. Each child contributes its "name" property as key and its
        // contents as value; a repeated name keeps the last value.
        currentLang = language;
        for (kXMLElement child : xmlDoc.getChildren()
        ) {
            hashMap.put(child.getProperty("name"), child.getContents());
        }
    }

}
