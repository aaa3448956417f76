package unnamed;

import java.io.Serializable;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Alert implements AlertConstants, Cloneable, Serializable {
    ////////////////////////////////////////
    // Alert Specific Attributes
    ////////////////////////////////////////
    private String clientAlertId = null;
    private String serverAlertId = null;
    private String type = null;
    private short dataType = -1;
    private String symbol = null;
    private String exchange = null;
    ////////////////////////////////////////
    // Message Specific Attributes
    ////////////////////////////////////////
    private int loginId = -1;
    private String path = null;
    private int fieldId = -1;
    private float value = -1.0F;
    private int criteria = -1;
    private int sendMethod = -1;
    private String lastTriggered = null;
    private int expiration = -1;
    private int validity = -1;
    private int alertStatus = -1;
    private int enabled = -1;
    private String insertDate = null;
    private float trValue = -1.0F;
    private short state = SHORT_FLAG_ON;
    private String rawMessage; // the pipe-delimited text this alert was parsed from
    public long timestamp = 0;
    public static int defaultLimit = 10;
    public int counter = 0;
    public static final int DEFAULT_FLAG = 0;
    public static final int DEFAULT_MODE = 0;
    ////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////
    public Alert() {
    }

    public Alert(String rawMessage) {
        this.rawMessage = rawMessage;
        // parse the alert message
        fillFromArray(rawMessage.split("\\" + String.valueOf(AlertUtils.PIPE_CHAR), 100));
    }

    public Alert(String[] information) {
        fillFromArray(information);
    }

    public Alert(ResultSet rs) {
        try {
            clientAlertId = rs.getString(CLIENT_ALERT_ID_COLUMN);
            serverAlertId = rs.getString(SERVER_ALERT_ID_COLUMN);
            type = rs.getString(TYPE_COLUMN);
            dataType = rs.getShort(DATA_TYPE_COLUMN);
            symbol = rs.getString(SYMBOL_COLUMN);
            exchange = rs.getString(EXCHANGE_COLUMN);
            fieldId = rs.getInt(FIELD_ID_COLUMN);
            loginId = rs.getInt(LOGIN_ID_COLUMN);
            criteria = rs.getInt(CRITERIA_COLUMN);
            value = rs.getFloat(VALUE_COLUMN);
            sendMethod = rs.getInt(SEND_METHOD_COLUMN);
            lastTriggered = formatDate(rs.getTimestamp(LAST_TRIGGERED_COLUMN));
            expiration = rs.getInt(EXPIRATION_COLUMN);
            validity = rs.getInt(VALIDITY_COLUMN);
            alertStatus = Integer.parseInt(rs.getString(ALERT_STATUS_COLUMN));
            enabled = Integer.parseInt(rs.getString(ENABLED_COLUMN));
            insertDate = formatDate(rs.getTimestamp(INSERT_DATE_COLUMN));
            trValue = rs.getFloat(TR_VALUE_COLUMN);
            path = rs.getString(PATH_COLUMN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = STATE_NEW;
    }
    public static String formatDate(Date date) {
        String dateStr = null;
        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            dateStr = formatter.format(date);
        }
        return dateStr;
    }
    private final void fillFromArray(String[] information) {
        try {
            ////////////////////////////////////////
            // Alert Specific Attributes
            ////////////////////////////////////////
            clientAlertId = information[INDEX_0];
            if (!information[INDEX_1].equals("")) {
                serverAlertId = information[INDEX_1];
            }
            type = information[INDEX_2];
            if (!information[INDEX_3].equals("")) {
                dataType = AlertUtils.parseShortOrZero(information[INDEX_3]);
            }
            if (!information[INDEX_4].equals("")) {
                symbol = information[INDEX_4];
            }
            if (!information[INDEX_5].equals("")) {
                exchange = information[INDEX_5];
            }
            ////////////////////////////////////////
            // Message Specific Attributes
            ////////////////////////////////////////
            if (!information[INDEX_6].equals("")) {
                loginId = parseIntOrKeep(information[INDEX_6], loginId);
            }
            if (!information[INDEX_7].equals("")) {
                path = information[INDEX_7];
            }
            if (!information[INDEX_0 + 8].equals("")) {
                fieldId = parseIntOrKeep(information[INDEX_0 + 8], fieldId);
            }
            if (!information[INDEX_0 + 9].equals("")) {
                value = AlertUtils.parseFloatOrZero(information[INDEX_0 + 9]);
            }
            if (!information[INDEX_0 + 10].equals("")) {
                criteria = parseIntOrKeep(information[INDEX_0 + 10], criteria);
            }
            if (!information[INDEX_0 + 11].equals("")) {
                sendMethod = parseIntOrKeep(information[INDEX_0 + 11], sendMethod);
            }
            if (!information[INDEX_0 + 12].equals("")) {
                lastTriggered = information[INDEX_0 + 12];
            }
            if (!information[INDEX_0 + 13].equals("")) {
                expiration = parseIntOrKeep(information[INDEX_0 + 13], expiration);
            }
            if (!information[INDEX_0 + 14].equals("")) {
                validity = parseIntOrKeep(information[INDEX_0 + 14], validity);
            }
            if (!information[INDEX_0 + 15].equals("")) {
                alertStatus = parseIntOrKeep(information[INDEX_0 + 15], alertStatus);
            }
            if (!information[INDEX_0 + 16].equals("")) {
                enabled = parseIntOrKeep(information[INDEX_0 + 16], enabled);
            }
            if (!information[INDEX_0 + 17].equals("")) {
                insertDate = information[INDEX_0 + 17];
            }
            if (!information[INDEX_0 + 18].equals("")) {
                trValue = AlertUtils.parseFloatOrZero(information[INDEX_0 + 18]);
            }
            if (!information[INDEX_0 + 19].equals("")) {
                state = Short.parseShort(information[INDEX_0 + 19]);
            }
        } catch (Exception e) {
            // missing or malformed trailing fields keep their defaults
        }
    }
    private static int parseIntOrKeep(String text, int current) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return current;
        }
    }
    /////////////////////////////////////////////////////////
    // ML Methods
    /////////////////////////////////////////////////////////
    public String toWireFormat() {
        TextBuffer buffer = new TextBuffer();
        try {
            buffer.append("\u001b");
            buffer.append("119");
            buffer.append("\u0019");
            buffer.append(getClientAlertId());
            buffer.append('|');
            buffer.append("DS");
            buffer.append(this.toString());
            buffer.append("\u001a");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }
    public String toAckMessage() {
        TextBuffer buffer = new TextBuffer();
        buffer.append("68");
        buffer.append("\u0002");
        buffer.append(this.toString());
        buffer.append("\n");
        return buffer.toString();
    }
    @Override
    public String toString() {
        TextBuffer buffer = new TextBuffer();
        ////////////////////////////////////////
        // Alert Specific Attributes
        ////////////////////////////////////////
        buffer.append(clientAlertId);
        buffer.append('|');
        if (serverAlertId != null) {
            buffer.append(serverAlertId);
        }
        buffer.append('|');
        buffer.append(type);
        buffer.append('|');
        if (dataType != -1) {
            buffer.append("" + dataType);
        }
        buffer.append('|');
        if (symbol != null) {
            buffer.append(symbol);
        }
        buffer.append('|');
        if (exchange != null) {
            buffer.append(exchange);
        }
        ////////////////////////////////////////
        // Message Specific Attributes
        ////////////////////////////////////////
        buffer.append('|');
        if (loginId != -1) {
            buffer.append("" + loginId);
        }
        buffer.append('|');
        if (path != null) {
            buffer.append("" + path);
        }
        buffer.append('|');
        if (fieldId != -1) {
            buffer.append("" + fieldId);
        }
        buffer.append('|');
        if (value != -1) {
            buffer.append("" + value);
        }
        buffer.append('|');
        if (criteria != -1) {
            buffer.append("" + criteria);
        }
        buffer.append('|');
        if (sendMethod != -1) {
            buffer.append("" + sendMethod);
        }
        buffer.append('|');
        if (lastTriggered != null) {
            buffer.append(lastTriggered);
        }
        buffer.append('|');
        if (expiration != -1) {
            buffer.append("" + expiration);
        }
        buffer.append('|');
        if (validity != -1) {
            buffer.append("" + validity);
        }
        buffer.append('|');
        if (alertStatus != -1) {
            buffer.append("" + alertStatus);
        }
        buffer.append('|');
        if (enabled != -1) {
            buffer.append("" + enabled);
        }
        buffer.append('|');
        if (insertDate != null) {
            buffer.append(insertDate);
        }
        buffer.append('|');
        if (trValue != -1) {
            buffer.append("" + trValue);
        }
        buffer.append('|');
        buffer.append("" + state);
        return buffer.toString();
    }
    /**
     * Parses a yyyyMMddHHmmss string into epoch milliseconds.
     *
     * @param timeStr
     */
    public static long parseTimestamp(String timeStr) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        if (timeStr != null) {
            calendar.set(Integer.parseInt(timeStr.substring(0, 4)), // year
                    Integer.parseInt(timeStr.substring(4, 6)) - 1, // month
                    Integer.parseInt(timeStr.substring(6, 8)), // day
                    Integer.parseInt(timeStr.substring(8, 10)), // hrs(24)
                    Integer.parseInt(timeStr.substring(10, 12)), // min
                    Integer.parseInt(timeStr.substring(12, 14))); // sec
        }
        return calendar.getTime().getTime();
    }
    /**
     * Parses a yyyyMMddHHmm prefix into epoch milliseconds, ignoring seconds.
     *
     * @param timeStr
     */
    public static long parseShortTimestamp(String timeStr) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(0);
        if (timeStr != null) {
            calendar.set(Integer.parseInt(timeStr.substring(0, 4)), // year
                    Integer.parseInt(timeStr.substring(4, 6)) - 1, // month
                    Integer.parseInt(timeStr.substring(6, 8)), // day
                    Integer.parseInt(timeStr.substring(8, 10)), // hrs(24)
                    Integer.parseInt(timeStr.substring(10, 12))); // min
        }
        return calendar.getTime().getTime();
    }
    private final ExpiryRecord buildSnapshot() {
        return new ExpiryRecord(symbol, exchange, fieldId, value, serverAlertId, clientAlertId, criteria, dataType, sendMethod, parseShortTimestamp(insertDate), expiration, validity, loginId);
    }
    public String getRawMessage() {
        return rawMessage;
    }
    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }
    public String getServerAlertId() {
        return serverAlertId;
    }
    public void setServerAlertId(String serverAlertId) {
        this.serverAlertId = serverAlertId;
    }
    public ExpiryRecord getSnapshot() {
        return buildSnapshot();
    }
    public short getDataType() {
        return dataType;
    }
    public void setDataType(short dataType) {
        this.dataType = dataType;
    }
    public int getFieldId() {
        return fieldId;
    }
    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }
    public float getValue() {
        return value;
    }
    public void setValue(float value) {
        this.value = value;
    }
    public String getSymbol() {
        return symbol;
    }
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
    public int getCriteria() {
        return criteria;
    }
    public void setCriteria(int criteria) {
        this.criteria = criteria;
    }
    public String getClientAlertId() {
        return clientAlertId;
    }
    public void setClientAlertId(String clientAlertId) {
        this.clientAlertId = clientAlertId;
    }
    public int getSendMethod() {
        return sendMethod;
    }
    public void setSendMethod(int sendMethod) {
        this.sendMethod = sendMethod;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public int getExpiration() {
        return expiration;
    }
    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }
    public int getValidity() {
        return validity;
    }
    public void setValidity(int validity) {
        this.validity = validity;
    }
    public int getEnabled() {
        return enabled;
    }
    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
    public String getLastTriggered() {
        return lastTriggered;
    }
    public void setLastTriggered(String lastTriggered) {
        this.lastTriggered = lastTriggered;
    }
    public String getInsertDate() {
        return insertDate;
    }
    public void setInsertDate(String insertDate) {
        this.insertDate = insertDate;
    }
    public float getTrValue() {
        return trValue;
    }
    public void setTrValue(float trValue) {
        this.trValue = trValue;
    }
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
    public String getExchange() {
        return exchange;
    }
    public void setExchange(String exchange) {
        this.exchange = exchange;
    }
    public int getLoginId() {
        return loginId;
    }
    public void setLoginId(int loginId) {
        this.loginId = loginId;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    // second accessor pair for sendMethod
    public int getSendMethodAlias() {
        return sendMethod;
    }
    public void setSendMethodAlias(int sendMethod) {
        this.sendMethod = sendMethod;
    }
    // second accessor pair for expiration
    public int getExpirationAlias() {
        return expiration;
    }
    public void setExpirationAlias(int expiration) {
        this.expiration = expiration;
    }
    // second accessor pair for validity
    public int getValidityAlias() {
        return validity;
    }
    public void setValidityAlias(int validity) {
        this.validity = validity;
    }
    public int getAlertStatus() {
        return alertStatus;
    }
    public void setAlertStatus(int alertStatus) {
        this.alertStatus = alertStatus;
    }
    // second accessor pair for enabled
    public int getEnabledAlias() {
        return enabled;
    }
    public void setEnabledAlias(int enabled) {
        this.enabled = enabled;
    }
    // second accessor pair for trValue
    public float getTrValueAlias() {
        return trValue;
    }
    public void setTrValueAlias(float trValue) {
        this.trValue = trValue;
    }
    public short getState() {
        return state;
    }
    public void setState(short state) {
        this.state = state;
    }
    /**
     * Takes out the first node of the path (nodes separated by the 0x1E character),
     * keeps the remaining nodes as the new path and returns the removed node.
     */
    public String takeFirstPathSegment() {
        // check for null
        if (this.getPath() == null) {
            return null;
        }

        String firstSegment = "";
        String[] nodes = this.getPath().split("\u001E");
        // decision to split again or not
        if (nodes.length > 1) {
            // re-build path
            TextBuffer buf = new TextBuffer();
            buf.append(nodes[1]);
            for (int i = 2; i < nodes.length; i++) {
                buf.append("\u001E" + nodes[i]);
            }
            // set new path
            this.setPath(buf.toString());
            buf = null;
        } else {
            this.setPath(null);
        }
        // get first path segment
        firstSegment = nodes[0];
        nodes = null;
        // return the segment
        return firstSegment;
    }
}
