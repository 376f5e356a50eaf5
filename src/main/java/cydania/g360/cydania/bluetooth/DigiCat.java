package cydania.g360.cydania.bluetooth;

import android.text.TextUtils;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

import java.util.Date;

/**
 * Provides access to DigiCat measurement data.
 *
 * Sentences starting with "DV" are parsed with protocol version 1, all others
 * with protocol version 2. The fields of a sentence are separated by two
 * upper case letters.
 */
public class DigiCat extends AbstractBluetoothDataCollector {


	/**
	 * Holds the model from the first parsed sentence or the value given to setName. While it is
	 * empty, static fields are parsed again on every sentence.
	 */
	private volatile String model;

	private double software;

	private Date dateTime;

	private MODE mode;

	private int signalStrength;

	private String unit;

	private float depth;

	private short batteryLevel;


	/**
	 * Default constructor
	 */
	public DigiCat() {
		name = getType().getReadableName();
	}


	public String getModel() {
		return model;
	}

	public double getSoftware() {
		return software;
	}

	public MODE getMode() {
		return mode;
	}

	public int getSignalStrength() {
		return signalStrength;
	}

	public String getUnit() {
		return unit;
	}

	public float getDepth() {
		return depth;
	}

	@Override
	public String getName() {
		// A null model yields "DIGICatnull", since string concatenation writes null literally.
		return "DIGICat" + getModel();
	}

	@Override
	public void setName(String name) {
        // Writes the model, not the name field, so a name set here also stops parseStatic from
        // running.
        this.model = name;
	}

	@Override
	public AbstractBluetoothGeoDevice.Type getType() {
		return AbstractBluetoothGeoDevice.Type.DIGICAT;
	}


	/**
	 * Parses a DigiCat sentence and collects the data if parsing succeeded.
	 *
	 * @param sentence the received sentence
	 * @return true if the sentence was parsed successfully
	 */
	@Override
	public boolean parse(final String sentence) {

		boolean parsingOK;
		String data = sentence;

		// A single upper-case unit letter after the UM marker would be read as part of the next
		// two-letter separator and shift every later field. Lower-case values survive the split.
		data = data.replace("UMM", "UMm");
		data = data.replace("UMI","UMimperial");

		// sentences starting with "DV" use protocol version 1, all others version 2
		int protocolId = 1;
		if (!data.startsWith("DV")) {
			protocolId = 2;
		}

		// split up sentence and skip sentence identifier
		String [] splitData = data.substring(2).split("[A-Z]{2}");
		// malformed sentence
		if (splitData.length < 1) {
			// Reached when the body holds only separators, since split drops trailing empty
			// strings. A sentence shorter than two characters throws in substring before this
			// check.
			return false;

		}

        if (protocolId == 1) {
            parsingOK = parseProtocolBT1(splitData);
        }
        else {
        	parsingOK = parseProtocolBT2(splitData);
        }

        // if sentence parsing went good, add current raw data to sensor value container
        if (parsingOK) {
            collectData();
        }

		return parsingOK;
	}


    private boolean parseProtocolBT1(String[] splitData) {

        // Fields up to index 11 are read below, so shorter sentences are rejected first.
        if (splitData.length < 12) {
            return false;
        }

        // parse static values if not done yet
        if (TextUtils.isEmpty(getModel())) {
            parseStatic(1, splitData);
        }

        // parse common fields
        dateTime = DateHelpers.getDateFromString(splitData[4] + " " + splitData[3], "dd/MM/yy HH:mm");
        batteryLevel = (short) ParserHelper.parseInt(splitData[7]);
        mode = MODE.get(ParserHelper.parseInt(splitData[8]));
        signalStrength = ParserHelper.parseInt(splitData[9]);
        unit = splitData[10];
        // set depth value
        depth = ParserHelper.parseFloat(splitData[11], -1);

		// A sentence counts as valid only with a known mode and a parsed depth. A real depth of
		// exactly -1 is rejected too, because it equals the parse default.
		return ! (mode == MODE.NOT_SUPPORTED || depth == -1);
    }


    private boolean parseProtocolBT2(String[] splitData) {

        if (splitData.length < 12) {
            return false;
        }

        // parse static values if not done yet
        if (TextUtils.isEmpty(getModel())) {
            parseStatic(2, splitData);
        }

		// signal/depth mode
		// 0 = Power Mode
		// 1 = Funk Mode
		// 2 = 8kHz Mode
		// 3 = 33kHz Mode
		// 4 = Auto Mode

        depth = ParserHelper.parseFloat(splitData[0], -1);
        unit = splitData[1];
		// Version 2 puts depth and unit first, then mode and signal, with the date in field 10 and
		// the time in field 11.
		mode = MODE.get(ParserHelper.parseInt(splitData[2]));
		signalStrength = ParserHelper.parseInt(splitData[3]);
		batteryLevel = (short) ParserHelper.parseInt(splitData[7]);
		// date and time are given in separate fields
        dateTime = DateHelpers.getDateFromString(splitData[10] + " " + splitData[11], "dd/MM/yy HH:mm");

		return ! (mode == MODE.NOT_SUPPORTED || depth == -1);
    }


    // model and software version are stored, the remaining static values are only parsed
    private void parseStatic(int protocolId, String[] splitData) {

        // The field positions of model and software differ per protocol version.
        if (protocolId == 1) {
            model = splitData[0];
            ParserHelper.parseInt(splitData[1]);
            software = ParserHelper.parseDouble(splitData[2]);
            ParserHelper.parseInt(splitData[5]);
            ParserHelper.parseBoolean(ParserHelper.parseInt(splitData[6]));
        } else {
            model = splitData[4];
            ParserHelper.parseInt(splitData[5]);
            ParserHelper.parseInt(splitData[6]);
            ParserHelper.parseBoolean(ParserHelper.parseInt(splitData[8]));
            software = ParserHelper.parseDouble(splitData[9]);
        }
    }


	@Override
	public ExtendedSensorRecord getSensorRecord() {
		ExtendedSensorRecord sensorRecord = super.getSensorRecord();
		sensorRecord.deviceModel = "Leica Digicat";
		sensorRecord.deviceName = this.getName();
		sensorRecord.signalStrength_dB = this.getSignalStrength();
		sensorRecord.depth_m = this.getDepth();
		// Mode is only set by parse, so this expects at least one parsed sentence.
		sensorRecord.mode = this.getMode().toString();
		return sensorRecord;
	}


	public enum MODE {

        POWER, FUNK, KHZ8, KHZ33, AUTO,
		/**
		 * Indicates that the signal mode is not part of our enum
		 */
		NOT_SUPPORTED;

        /**
         * Every index below the last constant maps to that constant, so NOT_SUPPORTED must stay
         * last. With six constants, 0 to 4 give POWER to AUTO and 5 or more give NOT_SUPPORTED. A
         * negative value throws.
         */
        public static MODE get(int value) {
            return value < MODE.values().length - 1 ? MODE.values()[value] : NOT_SUPPORTED;
        }

		@Override
		public String toString() {
			// These labels become the mode text of the sensor record.
			switch (this) {
				case POWER:
					return "POWER";
				case FUNK:
					return "FUNK";
				case KHZ8:
					return "8 kHz";
				case KHZ33:
					return "33 kHz";
				case AUTO:
					return "AUTO";
				default:
					return super.toString();
			}
		}
	}
}
