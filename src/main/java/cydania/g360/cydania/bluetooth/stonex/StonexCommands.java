package cydania.g360.cydania.bluetooth.stonex;

/**
 * Command key names and numeric result codes of the receiver protocol.
 */
public final class StonexCommands {
        /**
         * Names use '$' where the command text uses '.', because '.' cannot appear in a Java
         * identifier; command() converts them back.
         */
        public enum  COMMAND_DICTIONARY {
              DEVICE$INFO$SERIAL
            , DEVICE$INFO$MODEL
            , DEVICE$INFO$FIRMWARE_VER
            , DEVICE$EXPIRE_DATE
            , DEVICE$STATUS         // ENUM { EXPIRED / ERROR_SENSOR / ALMANAC / OK } Result will be OK
            , DEVICE$CUR_DATALINK   // ENUM { BLE / NETWORK / DOWNLOAD / RADIO } Result will be OK
            , DEVICE$SYS_MODE       // ENUM { ROVER / BASE }
            , DEVICE$POWER_LEVEL    // INT POWER IN PERCENT Result will be 0-100%
            , NETWORK$MODE          // ENUM { NONE / RTK / NTRIP }
            , ANTENNA$TYPE          // ENUM { NONE / MEMSGNSS15C / MEMSGNSS17 / SENSORONLY15 / SENSORONLY17 / DUALGNSSONLY15 / DUALGNSSONLY17 / VEXXISGNSS15 / VEXXISGNSS17 / GEOTRACK / OTHERS }
            , ANTENNA$HL1           // FLOAT ANT AT HL1 Result will be 1.02m
            , ANTENNA$H             // FLOAT ANT AT H Result will be 1.02m
            , RADIO$CHANNEL         // INT CHANNEL Result will be 0-1000
            //      2004 – 2403.5MHz
            //      2005 – 2405MHz
            //      2006 to 2009 – 2406.5 to 2409.5MHz respectively with a step of 1.5MHz
            //      3000 – 2425MHz
            //      3001 – 2427MHz
            //      3002 to 3004 – 2428 to 2430MHz respectively with a step of 1MHz
            //      3005 – 2432MHz
            //      3006 to 3015 – 2433 to 2442MHz respectively with a step of 1MHz
            //      3016 – 2445MHz
            //      3017 to 3018 – 2446 to 2447MHz respectively with a step of 1MHz
            //      3019 – 2449MHz
            //      3020 to 3022 – 2450 to 2452MHz respectively with a step of 1MHz
            //      3023 – 2455MHz
            //      3024 to 3035 – 2456 to 2467MHz respectively with a step of 1MHz
            //      3036 – 2469MHz
            //      3037 to 3038 – 2470 to 2471MHz respectively with a step of 1MHz
            //      3039 – 2473MHz
            //      3040 to 3042 – 2474 to 2476MHz respectively with a step of 1MHz
            //      3043 – 2479MHz
            //      3044 – 2480MHz
            //      3045 to 3052 – 2478 to 2490MHz respectively with a step of 3MHz
            , RADIO$FREQUENCY       // ENUM { ENGLISH / ENGLISH_VOICE / GERMAN / GERMAN_VOICE / FRENCH / CHIN_SIMPLE / CHINESE }
                                    // Result will be OK or ERROR_CMD_ERROR
            , NETWORK$SIGNAL_LEVEL  // INT 0 - 5 Result will be 0 - 5
            , NETWORK$STATUS        // ENUM { OFFLINE / ONLINE } Result will be ONLINE / OFFLINE
            , NETWORK$DISCONNECT    // Result will be OK
            , NETWORK$RECONNECT     // Result will be OK
            , NETWORK$MOUNTPOINTLIST// List of mountpoints(string array) Result will be html list
            , SENSOR$INFO$MODEL     // ENUM { MEMSOnly / GNSSOnly / MEMS+GNSS / Unknown } Result will be MEMS+GNSS or MEMSOnly
            , SENSOR$POLE_LEN       // Rod length in cm Result will be 182
            , UNLOGALL
            , NETWORK$ERRORCODE     // { 404 ...}
            , DEVICE$ANT_HEIGHT;

            public String command() {
                // E.g. DEVICE$INFO$SERIAL gives DEVICE.INFO.SERIAL. The '$' sits in a character
                // class because a bare '$' in a regex is an end-of-input anchor, not the
                // character.
                return name().replaceAll("[$]", ".");
            }
         };
        
        /**
         * The codes have gaps (409, 424 to 429, 438, 439), so one code cannot be found from
         * another by arithmetic.
         */
        public static final int ERROR_GPRS_INITIATION               = 401;
        public static final int ERROR_GPRS_NOT_READY                = 402;
        public static final int ERROR_SIM_CARD_NOT_READY            = 403;
        public static final int ERROR_GPRS_NETWORK_ERROR            = 404;
        public static final int ERROR_GPRS_REGISTER_ERROR           = 405;
        public static final int ERROR_COMMAND_IN_PROCESS            = 406;
        public static final int ERROR_CMD_ERROR                     = 407;
        public static final int ERROR_UNKNOWN_CMD                   = 408;
        public static final int ERROR_CONNECTING_SERVER             = 410;
        public static final int ERROR_CONNECTION_TIMEOUT            = 411;
        public static final int ERROR_SENDING_DATA                  = 412;
        public static final int ERROR_GPRS_NETWORK_NOT_READY        = 413;
        public static final int ERROR_SMS_ERROR                     = 414;
        public static final int ERROR_SETMODE_FAIL                  = 415;
        public static final int ERROR_SETMODE_ERROR                 = 416;
        public static final int ERROR_NO_MOUNTPOINT_LIST_AVAILABLE  = 417;
        /**
         * These two statuses sit among the error codes, so a value in this range is not by itself
         * an error.
         */
        public static final int STATUS_CONNECTED                    = 418;
        public static final int STATUS_RECONNECT                    = 419;
        public static final int ERROR_NTRIP_UNAUTHORIZED            = 420;
        public static final int ERROR_MOUNTPOINT_UNACCEPTED         = 421;
        public static final int ERROR_NETWORK_ROAMING_FORBID        = 422;
        public static final int ERROR_NETWORK_BUSY                  = 423;
        public static final int CMD_GPRS_INITIATING                 = 430;
        public static final int CMD_GPRS_READY                      = 431;
        public static final int CMD_GPRS_INITIATION_FAIL            = 432;
        public static final int CMD_ESTABLISHING_CONNECTION         = 433;
        public static final int CMD_CONNECTION_FAIL                 = 434;
        public static final int CMD_SOCKET_CONNECTED                = 435;
        public static final int CMD_PROTOCOL_ERROR                  = 436;
        public static final int CMD_TRANSFERING                     = 437;
        public static final int CMD_MODULE_OFF                      = 440;
}
