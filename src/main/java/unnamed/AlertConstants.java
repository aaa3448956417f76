/*
 * Shared constants for alert handling: state codes, one-letter message types, on/off flags,
 * database column and table names, and array positions. Classes that implement the interface, as
 * Alert and AlertUtils do, use these names unqualified. Alert(ResultSet) reads every field by the
 * column names here. Alert.fillFromArray reads the split message fields by the INDEX_ positions.
 */
package unnamed;

public interface AlertConstants {
    ////////////////////////////////////////
    // Status Constants
    ////////////////////////////////////////
    public static final int STATE_NEW = 0;
    public static final int STATE_SENT = 1;
    public static final int STATE_ACKED = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_CLOSED = 4;
    ////////////////////////////////////////
    // Other Constants
    ////////////////////////////////////////
    public static final String TYPE_ADD = "A";
    public static final String TYPE_UPDATE = "U";
    public static final String TYPE_DELETE = "D";
    public static final String TYPE_TRIGGER = "T";
    public static final int FLAG_ON = 1;
    public static final int FLAG_OFF = 0;
    /**
     * These are short copies of the flags. A new Alert's state starts at SHORT_FLAG_ON, and
     * AlertUtils.parseDownFlag returns SHORT_FLAG_OFF only for the DOWN key.
     */
    public static final short SHORT_FLAG_ON = 1;
    public static final short SHORT_FLAG_OFF = 0;
    ////////////////////////////////////////
    // DB Fields Constants
    ////////////////////////////////////////
    public static final String SERVER_ALERT_ID_COLUMN = "Server_Alert_ID";
    public static final String DATA_TYPE_COLUMN = "DataType";
    public static final String SYMBOL_COLUMN = "Symbol";
    public static final String EXCHANGE_COLUMN = "Exchange";
    public static final String TYPE_COLUMN = "Type";
    public static final String EXPIRATION_COLUMN = "Expiration";
    public static final String FIELD_ID_COLUMN = "Field_ID";
    public static final String LOGIN_ID_COLUMN = "Login_ID";
    public static final String CRITERIA_COLUMN = "Criteria";
    public static final String VALUE_COLUMN = "Value";
    public static final String INSERT_DATE_COLUMN = "Insert_Date";
    public static final String LAST_TRIGGERED_COLUMN = "Last_triggered";
    public static final String SEND_METHOD_COLUMN = "Send_Method";
    public static final String SEND2AM_COLUMN = "Send2AM";
    public static final String ENABLED_COLUMN = "Enabled";
    public static final String CLIENT_ALERT_ID_COLUMN = "Client_Alert_ID";
    public static final String ALERT_STATUS_COLUMN = "Alert_Status";
    public static final String DELIVERED_COLUMN = "Delivered";
    public static final String SOURCE_COLUMN = "Source";
    public static final String DESTINATION_COLUMN = "Destination";
    public static final String IS_EMM_COLUMN = "IsEmm";
    public static final String TTL_COLUMN = "TTL";
    public static final String VALIDITY_COLUMN = "Validity";
    public static final String DIRECTION_COLUMN = "Direction";
    public static final String TR_VALUE_COLUMN = "TR_Value";
    public static final String PATH_COLUMN = "Path";
    public static final String IS_FROM_AM_COLUMN = "isFromAM";
    ////////////////////////////////////////
    // Table Names
    ////////////////////////////////////////
    public static final String EMM_ALERTS_TABLE = "EMM_Alerts";
    public static final String EMM_OUT_MESSAGES_TABLE = "EMM_Out_Messages";
    ////////////////////////////////////////
    // Indexes
    ////////////////////////////////////////
    public static final int INDEX_0 = 0;
    public static final int INDEX_1 = 1;
    public static final int INDEX_2 = 2;
    public static final int INDEX_3 = 3;
    public static final int INDEX_4 = 4;
    public static final int INDEX_5 = 5;
    public static final int INDEX_6 = 6;
    public static final int INDEX_7 = 7;
    ////////////////////////////////////////
    // Misc
    ////////////////////////////////////////
    public static final short SHORT_ZERO_A = 0;
    public static final short SHORT_ONE_A = 1;
    public static final short SHORT_ZERO_B = 0;
    public static final short SHORT_ONE_B = 1;
    public static final int INVALID_CODE = -2;
    public static final int DEFAULT_CODE = 0;
}
// AlertConstants
