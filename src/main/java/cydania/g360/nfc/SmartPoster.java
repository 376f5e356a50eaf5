/*
 * Checks whether an NDEF record is a smart poster and extracts a URI record from its payload,
 * which is read as a nested NDEF message. A malformed payload and a poster without a URI record
 * both end in IllegalArgumentException.
 */
package cydania.g360.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * An NDEF smart poster (well known type "Sp"): a nested NDEF message holding a URI record.
 */
public class SmartPoster {

    private final UriRecord uriRecord;

    private SmartPoster(UriRecord uriRecord) {
        this.uriRecord = uriRecord;
    }

    public static boolean isPoster(NdefRecord record) {
        return record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER);
    }

    public static SmartPoster parse(NdefRecord record) {
        try {
            // The first record passing UriRecord.isUri wins; later URI records and other records,
            // such as titles, are ignored.
            for (NdefRecord inner : new NdefMessage(record.getPayload()).getRecords()) {
                if (UriRecord.isUri(inner)) {
                    return new SmartPoster(UriRecord.parse(inner));
                }
            }
        } catch (FormatException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("smart poster without URI record");
    }

    public UriRecord getUriRecord() {
        return uriRecord;
    }
}
