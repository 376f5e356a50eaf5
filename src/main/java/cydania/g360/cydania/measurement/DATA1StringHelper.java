package cydania.g360.cydania.measurement;

import android.text.TextUtils;

public class DATA1StringHelper {

    /**
     * Transform the characters of the DATA1-String and return the value as a String
     *
     * @param DATA1String the transmitted DATA1-String
     * @param postion search after the value in this position
     * @return the value in the given position of the DATA1-String
     */
    public static String getValue(final String DATA1String, final int postion) {

        // Returned when no line starts with "<position>;".
        String result = "not found";

        final String key = postion + ";";

        // Splits on both LF and CRLF line ends.
        String[] charData = DATA1String.split("\\r?\\n");

        for (String line : charData) {

            if (line.startsWith(key)) {

                result = getValue(line, key);
                break;
            }
        }

        return result;
    }

    /**
     * Translates a part of the data1 string (a line) into its value
     *
     * @param line a line of a data1 string
     * @param key the key (starting chars) to identify the value
     * @return the value of the data1 string as in string format
     */
    public static String getValue(String line, String key) {

        if(TextUtils.isEmpty(line) || TextUtils.isEmpty(key)) {

            return "";
        }

        // Precondition: line starts with key, because the key length is cut off without checking.
        // For "5; 12.3 ;" with key "5;" the result is "12.3". For "5;7" it is "7".
        int startIndex = line.indexOf(";");
        int endIndex = line.lastIndexOf(";");

        if (endIndex != -1 && startIndex != endIndex) {

            return line.substring(key.length(), endIndex).trim();

        } else {

            return line.substring(key.length()).trim();
        }
        
    }

}
