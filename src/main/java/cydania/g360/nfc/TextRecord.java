package cydania.g360.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An NDEF text record (well known type "T"): a status byte (bit 7 set for UTF-16, bits 0-5 the
 * length of the language code), the language code, then the text.
 */
public class TextRecord {

    private final String text;

    private TextRecord(String text) {
        this.text = text;
    }

    public static boolean isText(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
    }

    public static TextRecord parse(NdefRecord record) {
        byte[] payload = record.getPayload();
        Charset encoding = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int languageLength = payload[0] & 0x3F;
        return new TextRecord(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, encoding));
    }

    public String getText() {
        return text;
    }
}
