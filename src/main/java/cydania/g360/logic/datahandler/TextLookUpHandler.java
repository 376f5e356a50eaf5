package cydania.g360.logic.datahandler;

import android.util.Log;

import cydania.g360.data.translation.TextLookup;
import cydania.g360.db.daos.DaoFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * singleton for the translations of the TextLookups
 */
public class TextLookUpHandler {

    /**
     * Empty until loadTextLookups runs, so lookups before that return null.
     */
    private List<TextLookup> texts = new ArrayList<TextLookup>();
    private static TextLookUpHandler instance;

    /**
     * Context values used as the type argument of getStringForLanguageAndContext.
     */
    public static String KEY_FORM = "Form";
    public static String KEY_MODEL = "Model";
    public static String KEY_TASK = "Task";

    /**
     * Singleton
     *
     * @return Instance
     */
    public static TextLookUpHandler getInstance() {

        if (instance == null)
            instance = new TextLookUpHandler();

        return instance;
    }

    public void loadTextLookups() {
        // Replaces the whole list with the current database contents. Entries are not merged.
        texts = DaoFactory.getInstance().createTextLookupDao().getAll();
    }

    /**
     * Amount of translations saved to this resource
     *
     * @return
     */
    public int countTranslations() {
        return texts.size();
    }

    /**
     * get the correct translation for a specific context,
     * falls back to any translation for the language
     *
     * @param language
     * @param type
     * @param original
     * @return
     */
    public String getStringForLanguageAndContext(String language, String type, String original) {

        long start = System.currentTimeMillis();

        // Linear scan. The first entry matching original text, language and context wins.
        for (TextLookup lkp : texts)
            if (lkp.getText_original().equals(original) &&
                    lkp.getText_language().equals(language) &&
                    lkp.getText_context().equals(type)) {

                long end = System.currentTimeMillis();
                Log.i("TEXTLOOKUP", "DURATION: " + (end - start) + " MS");

                return lkp.getText_translated();
            }

        // Fallback: the first translation in that language from any context, or null if there is
        // none.
        String stringForLanguage = getStringForLanguage(language, original);
        long end = System.currentTimeMillis();
        Log.i("TEXTLOOKUP", "DURATION: " + (end - start) + " MS");

        return stringForLanguage;
    }

    private String getStringForLanguage(String language, String original) {

        for (TextLookup lkp : texts)
            if (lkp.getText_original().equals(original) &&
                    lkp.getText_language().equals(language))
                return lkp.getText_translated();

        // no translation found
        return null;
    }
}
