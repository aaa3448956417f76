/*
 * Runs a background thread that reads framed messages from the shared server connection one byte
 * at a time while it reports connected, and sleeps for a second between checks otherwise. Each
 * frame's numeric type selects a handler: login result, exchange reset, exchange update, quote
 * reply, symbol mapping, or discard. Quote replies are matched against pending requests taken from
 * PollingThread.cache, stored in MarketDataCache by symbol, and queued to the requester. The
 * constructor starts the thread itself.
 */
package unnamed;

import java.io.IOException;

public class MarketDataReader extends Thread {

    private ServerConnection serverConnection;

    public MarketDataReader(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        // The priority is set before start(). Because the constructor already calls start(),
        // callers must not call it again, or Thread throws IllegalThreadStateException.
        setPriority(8);
        start();
    }

    @Override
    public void run() {
        System.out.println("<MarketDataReader> run");
        // Counted once per reader, when its thread begins.
        ThreadCounter.threadCount++;
        // Neither loop has an exit, so run never returns normally.
        while (true) {
            do {
                if (serverConnection.connected) {
                    readMessages();
                } else {
                    sleepMillis(1000);
                }
            } while (true);
        }
    }

    /**
     * Frame layout: a start byte 27, then the type's decimal digits up to byte 25, then a body up
     * to byte 26. The 'd' frame is the exception, and its body may also end at 25. The method
     * returns only when the connected flag is found false at the top of the loop.
     */
    private final void readMessages() {
        String messageType;
        String mfirst;
        String msecond;
        String mrequestID;
        int messageCode;
        do {
            if (!serverConnection.connected) {
                break;
            }
            int ch;
            try {
                ch = serverConnection.readByte();
            } catch (IOException se) {
                serverConnection.disconnect("IO EXCEPTION while Reading Data from Server Real Time Port");
                // The continue passes the always-true loop condition and returns to the connected
                // check. That check is what ends this method after a disconnect.
                continue;
            } catch (Exception se) {
                LogManager.logServer("Error - Formating data from Server Market Data Port.");
                continue;
            }
            // Any byte other than 27 is dropped, so after a bad frame the reader resynchronises on
            // the next start byte.
            if (ch == 27) {
                mfirst = null;
                msecond = null;
                mrequestID = null;
                try {
                    TextBuffer messageTypeBuf = new TextBuffer();
                    for (ch = serverConnection.readByte(); ch != 25; ch = serverConnection.readByte()) {
                        messageTypeBuf.append((char) ch);
                    }

                    // For example, the digit bytes "81" give code 81, a quote reply. Non-numeric
                    // digits throw, and the generic catch below logs the error. The frame's
                    // remaining bytes are then skipped by the start-byte scan.
                    messageCode = Integer.parseInt(messageTypeBuf.toString());
                    messageType = null;
                    switch (messageCode) {
                        case 84: // 'T'
                            TextBuffer authmsg = new TextBuffer();
                            for (ch = serverConnection.readByte(); ch != 26; ch = serverConnection.readByte()) {
                                authmsg.append((char) ch);
                            }

                            String messages[] = authmsg.toString().split(ProtocolConstants.FIELD_DELIMITER);
                            // Body fields are the status, the user name and the user id. A status
                            // of 98 means success, which stores the id globally and opens a new
                            // LoginSession.
                            if (Byte.parseByte(messages[0]) == 98) {
                                serverConnection.setAuthenticated(true);
                                String userName = messages[1];
                                ServerConfig.userId = messages[2];
                                new LoginSession(serverConnection, userName);
                            } else {
                                serverConnection.setAuthenticated(false);
                                if (ServerConfig.consoleOutputEnabled) {
                                    System.out.println("SCM Authentication Failed...");
                                }
                            }
                            authmsg = null;
                            break;

                        case 100: // 'd'
                            // The first body byte is read before the loop so the terminator test
                            // applies to it as well.
                            ch = serverConnection.readByte();
                            TextBuffer exchangeCodeBuf = new TextBuffer();
                            while (ch != 25 && ch != 26) {
                                exchangeCodeBuf.append((char) ch);
                                ch = serverConnection.readByte();
                            }
                            // Unmapped names yield null from getCode, and that null is what gets
                            // passed to resetExchange.
                            String tradableExchange = SymbolMap2.getCode(exchangeCodeBuf.toString());
                            MarketDataCache.getInstance().resetExchange(tradableExchange);
                            break;

                        case 0: // '\0'
                        case 1: // '\001'
                        case 2: // '\002'
                        case 3: // '\003'
                        case 4: // '\004'
                        case 6: // '\006'
                        case 26: // '\032'
                        case 7: // '\007'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                        case 13: // '\r'
                        case 14: // '\016'
                            TextBuffer buf = new TextBuffer();
                            for (ch = serverConnection.readByte(); ch != 26; ch = serverConnection.readByte()) {
                                buf.append((char) ch);
                            }

                            // All of these codes share one handler, which receives the code itself
                            // along with the split body fields.
                            MarketDataCache.getInstance().applyExchangeUpdate(messageCode, buf.toString().split(ProtocolConstants.FIELD_DELIMITER));
                            break;

                        case 81: // 'Q'
                            TextBuffer messageStringBuffer = new TextBuffer();
                            for (ch = serverConnection.readByte(); ch != 26; ch = serverConnection.readByte()) {
                                messageStringBuffer.append((char) ch);
                            }

                            publishQuotes(messageStringBuffer.toString());
                            break;

                        case 74: // 'J'
                            TextBuffer msg2 = new TextBuffer();
                            for (ch = serverConnection.readByte(); ch != 26; ch = serverConnection.readByte()) {
                                msg2.append((char) ch);
                            }

                            SymbolMap2.loadMapping(msg2.toString());
                            break;

                        default:
                            // unknown message types are read up to their terminator and dropped
                            TextBuffer msg3 = new TextBuffer();
                            // The body is still consumed to its terminator so the next frame
                            // starts cleanly.
                            for (ch = serverConnection.readByte(); ch != 26; ch = serverConnection.readByte()) {
                                msg3.append((char) ch);
                            }
                            break;
                    }
                } catch (IOException se) {
                    // An I/O error mid-frame drops the partial message, and the outer loop then
                    // re-checks the connection.
                    serverConnection.disconnect("IO EXCEPTION while Reading Data from Server Real Time Port");
                } catch (Exception se) {
                    LogManager.logServer("Error - Formating data from Server Market Data Port.");
                }
            }
        } while (true);
        mfirst = null;
        msecond = null;
        mrequestID = null;

    }

    public void sleepMillis(int howLong) {
        try {
            // Interruption is swallowed, so the caller cannot tell a full sleep from an
            // interrupted one.
            Thread.sleep(howLong);
        } catch (Exception e) {
        }
    }

    /**
     * Field 0 is the request id and field 1 is the symbol. Each following record takes five
     * fields: market-data exchange, tradable exchange, a description field, and two skipped
     * fields. For example, [id, IBM, A, B, C, x, y] yields one entry for IBM. If the last record
     * is short, an index exception propagates to readMessages, which logs it.
     */
    private final void publishQuotes(String quoteStr) {
        String msgLines[] = quoteStr.split(ProtocolConstants.FIELD_DELIMITER);
        // Removing the pending request means each request is answered at most once. With no match,
        // the quote is still cached but sent nowhere.
        SubscriptionRecord sr = (SubscriptionRecord) (PollingThread.cache.remove(msgLines[0]));
        String symbol = msgLines[1];
        TextBuffer msgbuf = new TextBuffer();

        int i = 2;
        // The reply header is built as "63", then START_OF_TEXT, then the request's value. The
        // request name is prefixed when the reply is enqueued.
        String header = sr == null ? null : "63" + ProtocolConstants.START_OF_TEXT + sr.value;
        while (i < msgLines.length) {
            String marketDataExchangeCode = msgLines[i++];
            String tradableExchangeCode = msgLines[i++];
            String description = msgLines[i] + "|" + msgLines[i];
            // the rest of the record is skipped
            i += 3;

            // Each record becomes one entry led by FIELD_DELIMITER, with its parts separated by
            // SUBFIELD_DELIMITER.
            msgbuf.append(new StringBuilder()
                    .append(ProtocolConstants.FIELD_DELIMITER)
                    .append(tradableExchangeCode)
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append(symbol)
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append(marketDataExchangeCode)
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append("N/A")
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append(description)
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append("N/A")
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append("USD")
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append(symbol)
                    .append(ProtocolConstants.SUBFIELD_DELIMITER)
                    .append(symbol)
                    .append("|")
                    .append(symbol)
                    .toString());
        }

        String quoteStr1 = msgbuf.toString();
        // A newer quote for the same symbol replaces the cached one.
        MarketDataCache.getInstance().putValue(symbol, quoteStr1);
        if (sr != null) {
            sr.info.enqueueOutput(sr.name + header + quoteStr1);
        }

        quoteStr1 = null;
        symbol = null;
        msgbuf = null;
        msgLines = null;
        sr = null;
        header = null;
    }

}
