package cydania.g360.nfc;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * An NDEF URI record: well known type "U" (prefix code and rest of the URI) or an absolute URI.
 */
public class UriRecord {

    private final Uri uri;

    private UriRecord(Uri uri) {
        this.uri = uri;
    }

    public static boolean isUri(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
                || (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI));
    }

    public static UriRecord parse(NdefRecord record) {
        // NdefRecord.toUri expands the prefix code of a "U" record
        return new UriRecord(record.toUri());
    }

    public Uri getUri() {
        return uri;
    }
}
