/*
 * Wraps the NFC adapter for one activity and turns each tag delivered to that activity into a
 * read, write or clear result for an INFCActions listener. startListening turns on foreground
 * dispatch so tags come back to the same activity, which hands the intent to handleNFCIntent, and
 * stopListening turns it off again. The mode, text and optional required card ID must be set
 * before a tag arrives, because handleNFCIntent reads them at that moment. Writing builds one
 * text-record payload and sends it through Ndef, NdefFormatable or raw NfcA, depending on what the
 * tag supports.
 */
package cydania.g360.logic.datahandler;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.common.base.Charsets;
import com.google.common.primitives.Bytes;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.nfc.SmartPoster;
import cydania.g360.nfc.TextRecord;
import cydania.g360.nfc.UriRecord;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

public class NFCHandler {

    public static final int NFC_TEXT = 0;
    public static final int NFC_URI = 1;
    public static final int NFC_SMART = 2;
    /**
     * Values for setMode, checked in handleNFCIntent; an unset mode is 0, so a new handler reads.
     */
    public static final int MODE_READ = 0;
    public static final int MODE_CLEAR = 1;
    public static final int MODE_WRITE = 2;
    private static final String TAG = "NFC";
    private NfcAdapter mAdapter;
    private INFCActions actions;
    private int mode;
    private String textToWrite;
    private String requiredCardID;
    /**
     * Must be an Activity, because startListening and stopListening cast it; it is also the toast
     * context and the target class of the pending intent.
     */
    private Context c;

    public NFCHandler(Context pActivity, INFCActions listener) {
        this.c = pActivity;
        this.actions = listener;
        mAdapter = NfcAdapter.getDefaultAdapter(c);
    }

    /**
     * Loading the class throws on platforms without the NFC API, which gives false. Otherwise this
     * returns true whenever a default adapter exists, even if NFC is switched off; use isNFCActive
     * for that.
     */
    public static boolean checkNFCSupport(Context pContext) {
        try {
            ClassLoader.getSystemClassLoader().loadClass("android.nfc.NfcAdapter");
            NfcAdapter a = NfcAdapter.getDefaultAdapter(pContext);
            if (a != null) {
                return true;
            }
        } catch (Exception pE) {
            return false;
        }
        return false;
    }

    /**
     * Linear search with exact, case-sensitive equals. A null or empty array gives false, and a
     * null pMatch never matches.
     */
    public static boolean checkTagSupport(String[] pCard, String pMatch) {
        if (pCard != null && pCard.length > 0) {
            for (String aPCard : pCard) {
                {
                    if (aPCard.equals(pMatch)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Accepts only text that parses as an element named "d" whose property "t" is the integer 2.
     * The GUID is then parsed from its "v" child. Parse failure, another tag name, or a missing or
     * non-numeric "t" gives null.
     */
    public static UUID getUserIdFromText(TextRecord pRecord) {
        kXMLElement xmlString = new kXMLElement();

        try {
            xmlString.parseString(pRecord.getText());
        } catch (kXMLParseException pE) {
            return null;
        }

        try {
            if (xmlString.getTagName().equals("d") && xmlString.getProperty("t") != null && Integer.parseInt(xmlString.getProperty("t")) == 2) {
                return ParserHelper.parseGuid(xmlString.get_childContent("v"));
            }
        } catch (NumberFormatException pE) {
            return null;
        }
        return null;
    }

    /**
     * Only affects tags delivered after this call, since the mode is read per intent.
     */
    public void setMode(int pMode) {
        this.mode = pMode;
    }

    public void setTextToWrite(String pTextToWriteOnNFC) {
        this.textToWrite = pTextToWriteOnNFC;
    }

    public void setActionListener(INFCActions pListener) {
        this.actions = pListener;
    }

    /**
     * When non-null, MODE_CLEAR only clears a tag whose hex ID equals this string. The ID comes
     * from bytesToHexString, which produces lowercase digits, so the value must be lowercase too.
     */
    public void setRequiredCardID(String pCardIDToClear) {
        this.requiredCardID = pCardIDToClear;
    }

    public void startListening() {

        // The pending intent targets the context's own class with FLAG_ACTIVITY_SINGLE_TOP, so a
        // scanned tag is redelivered to the running activity rather than starting a new one. Null
        // filters and tech lists mean every tag is dispatched.
        if (mAdapter != null) {
            // set intent
            PendingIntent mPendingIntent = PendingIntent.getActivity(c, 0, new Intent(c, c.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // enable the foreground dispatch
            mAdapter.enableForegroundDispatch((Activity) c, mPendingIntent, null, null);

            Logger.info("NFC LISTENING STARTED!");
        }
    }

    public void stopListening() {

        // When the adapter is disabled, nothing is undone.
        if (mAdapter != null && mAdapter.isEnabled()) {
            // disable the foreground dispatch
            mAdapter.disableForegroundDispatch((Activity) c);

            Logger.info("NFC LISTENING STOPPED!");
        }

    }

    public void handleNFCIntent(Intent intent) {
        // Assumes the intent carries a tag. tagID becomes null if the tag ID is empty.
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String tagID = bytesToHexString(detectedTag.getId());

        switch (mode) {
            case MODE_READ:
                Logger.info("NFC ID: " + bytesToHexString(detectedTag.getId()));
                // Check whether the tag carries NDEF data
                if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED) || intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
                    // Each parcelable is cast to NdefMessage, so a non-message entry would throw
                    // ClassCastException.
                    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                    if (rawMsgs != null) {
                        NdefMessage[] mMessages = new NdefMessage[rawMsgs.length];
                        for (int i = 0; i < rawMsgs.length; i++) {
                            mMessages[i] = (NdefMessage) rawMsgs[i];
                        }
                        // The first text record found is passed to the listener
                        for (NdefMessage message : mMessages) {
                            NdefRecord[] records = message.getRecords();
                            for (NdefRecord ndefRecord : records) {
                                if (TextRecord.isText(ndefRecord)) {
                                    TextRecord record = TextRecord.parse(ndefRecord);
                                    // Only a listener that is present ends the scan here, which
                                    // also skips the default null call below. With no listener,
                                    // the loop keeps going and URI and smart-poster records are
                                    // only logged.
                                    if (actions != null) {
                                        actions.handleNFCData(tagID, record);
                                        return;
                                    }
                                } else if (UriRecord.isUri(ndefRecord)) {
                                    Logger.info("URL READ: " + UriRecord.parse(ndefRecord).getUri().toString());
                                } else if (SmartPoster.isPoster(ndefRecord)) {
                                    Logger.info("SMART POSTER READ: " + SmartPoster.parse(ndefRecord).getUriRecord().getUri().toString());
                                }
                            }
                        }
                    } else {
                        Logger.warning("NFC CONTENT EMPTY OR NOT READABLE!");
                    }
                } else if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                    Logger.info("UNKNOWN TAG READ: " + printTagList((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)));
                }
                // Default call to listener
                if (actions != null) {
                    // Reached when no text record was handed over, including non-NDEF and unknown
                    // tags, so the listener still learns the tag ID with a null record.
                    actions.handleNFCData(tagID, null);
                }
                break;
            case MODE_WRITE:
                // Write mode without text ignores the tag and does not notify the listener.
                if (textToWrite == null) {
                    break;
                }
                Tag targetTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                boolean result = writeToTag(targetTag, textToWrite);

                actions.handleNFCWrite(tagID, result);
                break;
            case MODE_CLEAR:
                // Clearing overwrites the tag with a text record whose text is empty, so the
                // payload still holds the status byte and the language code.
                Tag clearingTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                boolean clearResult = false;
                // With a required ID set, any other tag is reported as handleNFCClear(null, false)
                // and is not written.
                if (this.requiredCardID != null) {
                    if (this.requiredCardID.equals(tagID)) {
                        clearResult = writeToTag(clearingTag, "");

                        actions.handleNFCClear(tagID, clearResult);
                    } else {
                        actions.handleNFCClear(null, false);
                    }
                } else {
                    clearResult = writeToTag(clearingTag, "");

                    actions.handleNFCClear(tagID, clearResult);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when the chosen technology accepted the data without an exception.
     */
    private boolean writeToTag(Tag pTargetTag, String pTextToWrite) {
        Ndef ndef;
        Locale locale = Locale.getDefault();

        // The language code comes from the default locale, so the written language depends on the
        // device settings.
        byte[] langBytes = locale.getLanguage().getBytes(Charset.defaultCharset());
        byte[] textBytes = pTextToWrite.getBytes(Charsets.UTF_8);
        // status byte: UTF-8 flag not set, followed by the language code length
        char status = (char) langBytes.length;
        // Example: language "en" and text "abc" give data = [0x02, 'e', 'n', 'a', 'b', 'c'], six
        // bytes, because the status byte holds the language length 2.
        byte[] data = Bytes.concat(new byte[]{(byte) status}, langBytes, textBytes);

        NfcA mNFCA = null;
        boolean useNdef = false;

        // NDEF-capable tags are preferred; raw NfcA is used only when neither NDEF technology is
        // offered.
        if ((NdefFormatable.get(pTargetTag) != null) || (Ndef.get(pTargetTag) != null)) {
            useNdef = true;
        } else if (NfcA.get(pTargetTag) != null) {
            mNFCA = NfcA.get(pTargetTag);
        } else {
            Logger.info("TAG NOT SUPPORTED: " + printTagList(pTargetTag));
            return false;
        }

        if (useNdef) {
            NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
            // Size is the serialized record length. The check below is strict, so a record that
            // exactly fills the tag's capacity is refused.
            int size = ndefRecord.toByteArray().length;
            NdefMessage ndefMessage = new NdefMessage(ndefRecord);

            ndef = Ndef.get(pTargetTag);

            if (ndef != null) {
                try {
                    ndef.connect();

                    if (ndef.getMaxSize() > size) {
                        ndef.writeNdefMessage(ndefMessage);
                    } else {
                        Toast.makeText(c, "nicht genug Speicherplatz!", Toast.LENGTH_SHORT).show();
                        // Returning inside try still runs the finally block, so the connection is
                        // closed.
                        return false;
                    }
                    ndef.close();

                    Logger.info("NFC WRITE SUCCESSFULL!");

                    return true;

                } catch (IOException pE) {
                    // Both I/O and format failures show the same read-error message.
                    Toast.makeText(c, ActMoment.getCustomString(c, R.string.NFC_READERROR), Toast.LENGTH_SHORT).show();

                    pE.printStackTrace();

                    return false;
                } catch (FormatException pE) {
                    Toast.makeText(c, ActMoment.getCustomString(c, R.string.NFC_READERROR), Toast.LENGTH_SHORT).show();

                    pE.printStackTrace();

                    return false;
                } finally {
                    // Runs on every path, after the explicit close on success as well. Close
                    // errors are only logged, so they never change the returned result.
                    try {
                        ndef.close();
                    } catch (IOException pE) {
                        Logger.error("NFC CLOSE ERROR", pE);
                    }
                }
            } else {
                // The tag offers NdefFormatable but not Ndef, so the message is written while the
                // tag is formatted. Any exception here yields false.
                NdefFormatable format = NdefFormatable.get(pTargetTag);
                try {
                    format.connect();
                    format.format(ndefMessage);
                    format.close();

                    Toast.makeText(c, ActMoment.getCustomString(c, R.string.NFC_DATA_WRITTEN_OK), Toast.LENGTH_SHORT).show();
                    Logger.info("NFC WRITE SUCCESSFULL!");

                    return true;
                } catch (Exception pE) {
                    Logger.error("NFC WRITE ERROR ", pE);

                    return false;
                } finally {
                    try {
                        format.close();
                    } catch (IOException pE) {
                        Logger.error("NFC CLOSE ERROR", pE);
                    }
                }
            }

        } else if (mNFCA != null) {

            // The payload is sent as a raw NfcA command, not wrapped in an NDEF record. Success
            // only means transceive did not throw, because its response is ignored.
            try {
                mNFCA.connect();
                mNFCA.transceive(data);
                mNFCA.close();
                Toast.makeText(c, ActMoment.getCustomString(c, R.string.NFC_DATA_WRITTEN_OK), Toast.LENGTH_SHORT).show();
                return true;
            } catch (IOException e) {
                Logger.error("NFC WRITE ERROR", e);
                return false;
            } finally {
                try {
                    mNFCA.close();
                } catch (IOException e) {
                    Logger.error("NFC CLOSE ERROR", e);
                }
            }
        }
        return false;
    }

    public boolean isNFCActive() {
        // False when there is no adapter or when NFC is switched off in the settings.
        return (mAdapter != null && mAdapter.isEnabled());
    }

    /**
     * Logs each technology the tag offers and returns them one per line after a header line.
     */
    private String printTagList(Tag pTagID) {
        String result = "Supported Types:\n";
        String[] techList = pTagID.getTechList();
        for (String aTechList : techList) {
            {
                Logger.info("TAG TECHNOLOGY: " + aTechList);
                result = result + aTechList + "\n";
            }
        }
        return result;
    }

    /**
     * Example: {0x04, (byte) 0xA1} gives "04a1". The mask after >>> 4 drops sign-extended bits, so
     * negative bytes still yield two digits. Null or empty input returns null, not "".
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }

        char[] buffer = new char[2];
        for (byte aSrc : src) {
            {
                buffer[0] = Character.forDigit((aSrc >>> 4) & 0x0F, 16);
                buffer[1] = Character.forDigit(aSrc & 0x0F, 16);
                // Logs every byte pair, so each conversion adds one log line per ID byte.
                Logger.info(String.valueOf(buffer));
                stringBuilder.append(buffer);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Informational dialog with a single OK button that only dismisses it.
     */
    public static class ClearNFCDataDialog extends MomentDialogFragment {

        private NFCHandler nfcHandler;

        public static ClearNFCDataDialog newInstance(NFCHandler nfcHandler) {
            ClearNFCDataDialog tmp = new ClearNFCDataDialog();
            tmp.nfcHandler = nfcHandler;
            tmp.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
            // Not cancelable, so back or outside touches do not close it; only the OK button does.
            tmp.setCancelable(false);

            return tmp;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.VAL_DELETE), R.drawable.ic_alert_white_48dp);
            LinearLayout content = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.NFC_ADDITIONAL_DATA), R.drawable.selector_white, R.drawable.ic_information_blue_48dp, false);
            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.T_OK), R.drawable.ic_check_circle_blue_48dp, null, -1);

            // Marks the only button as the chosen one.
            buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
        }

    }
}
