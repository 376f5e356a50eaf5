/*
 * Turns blocks of NMEA text from a Bluetooth device into position updates by handing each sentence
 * to a parser chosen by its type code. The constructor registers one shared parser per message
 * kind under the GP, GN and GL talker prefixes in the inherited sentenceParsers map. parse then
 * splits the incoming text into sentences, runs the matching parser for each one and forwards GGA
 * sentences to the listener. It calls sendPosition once at the end for the whole block.
 */
package cydania.g360.cydania.bluetooth;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.util.Logger;

/**
 *
 * Position provider for generic NMEA devices
 *
 */
public class GenericNMEA extends AbstractBluetoothPositionProvider {

    private static final String TAG = "GenericNMEA";

    public GenericNMEA(boolean addGeoid) {
        this.name = "NMEA";
        this.addGeoid = addGeoid;

        // One parser instance serves all three prefixes of a message kind, so any state it keeps
        // is shared between them.
        AbstractBluetoothPositionProvider.GPGGA gpgga = new AbstractBluetoothPositionProvider.GPGGA();
        sentenceParsers.put("GPGGA", gpgga);
        sentenceParsers.put("GNGGA", gpgga);
        sentenceParsers.put("GLGGA", gpgga);

        AbstractBluetoothPositionProvider.GNGST gngst = new AbstractBluetoothPositionProvider.GNGST();
        sentenceParsers.put("GNGST", gngst);
        sentenceParsers.put("GPGST", gngst);
        sentenceParsers.put("GLGST", gngst);

        AbstractBluetoothPositionProvider.GPRMC gprmc = new AbstractBluetoothPositionProvider.GPRMC();
        sentenceParsers.put("GPRMC", gprmc);
        sentenceParsers.put("GNRMC", gprmc);
        sentenceParsers.put("GLRMC", gprmc);

        AbstractBluetoothPositionProvider.GPVTG gpvtg = new AbstractBluetoothPositionProvider.GPVTG();
        sentenceParsers.put("GPVTG", gpvtg);
        sentenceParsers.put("GNVTG", gpvtg);
        sentenceParsers.put("GLVTG", gpvtg);

        AbstractBluetoothPositionProvider.GNGSA gngsa = new AbstractBluetoothPositionProvider.GNGSA();
        sentenceParsers.put("GNGSA", gngsa);
        sentenceParsers.put("GPGSA", gngsa);
        sentenceParsers.put("GLGSA", gngsa);
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.NMEA;
    }

    @Override
    public boolean parse(String nmeaString) {
    	try {
	    	long start = System.currentTimeMillis();
            // remove @ and $
            nmeaString = nmeaString.replaceAll("[@$]", "");
            // Every @ and $ anywhere in the text is removed first, so each sentence starts
            // directly with its type code.
            String[] nmeaSentences = nmeaString.split("\r\n");
    	
    		for(String sentence:nmeaSentences){
    			final String separators = "[,\\*]";
    			// Splitting on commas and the asterisk puts the type first and the checksum last.
    			// For example, 'GPGGA,123519,...*47' gives fields[0] 'GPGGA' and a final field
    			// '47', and the checksum is not verified here.
    			String fields[] = sentence.split(separators);
                String dataType = fields[0];

                // Parse NMEA data with the parser registered for this sentence type
                if (sentenceParsers.containsKey(dataType)) {
                    boolean result = sentenceParsers.get(dataType).parse(fields);
                    // The elapsed time is measured from the start of the whole call, so it grows
                    // across the sentences of one block.
                    Logger.info(result + " | parsing lasts for " + (System.currentTimeMillis()-start) + " ms");
                }

	            // inform position listeners about received sentence
	            if ("GPGGA".equals(dataType) || "GNGGA".equals(dataType) || "GLGGA".equals(dataType)) {
	            	// GLGGA is forwarded here as well. The dollar sign stripped earlier is
	            	// put back.
	            	listener.onSentenceGPGGAReceived("$" + sentence);
	            }
    		}
            // This runs once after the loop, so one position reflects every sentence of the block.
            // An exception in any sentence skips it, and parse returns false.
            sendPosition();
    	} catch (Exception e) {
    		Logger.warning("Parsing Bluetooth-NMEA Error", e);
    		return false;
    	}

        return true;

    }
    
    @Override
    public ExtendedSensorRecord getSensorRecord() {
        // The record carries only the NMEA type and the device name.
        ExtendedSensorRecord sensorRecord = new ExtendedSensorRecord(AbstractSensorRecord.Type.NMEA);
        sensorRecord.deviceName = this.getName();
        return sensorRecord;
    }


}
