package unnamed;

import java.util.ArrayList;

public class ClientRequestHandler {
    public DbConnector priceDb = null;
    public DbConnector fundDb = null;
    public DbConnector smmDb = null;
    public DbConnector vasDb = null;
    public DbConnector historyDb = null;
    public DbConnector contentDb = null;
    public ArrayList dataList = null;
    public ClientListener dataStore = null;
    private boolean enabled = true;
    public static int sequenceCount = 0;
    public static int errorCount = 0;

    public String createTimestampToken() {
        return "0\u0002" + System.currentTimeMillis();
    }

    public String createTimestampTokenFor(String str) {
        return "0\u0002" + System.currentTimeMillis();
    }

    public String createTimestampTokenAlt() {
        return "0\u0002" + System.currentTimeMillis();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public String getUserIdMessage() {
        return "22\u0002" + ServerConfig.userId;
    }

    public String getUserIdRequest() {
        return "22\u0002" + ServerConfig.userId;
    }

    public void authenticateRealTime(String sRequest, ClientConnection session) {
        if (sRequest == null) {
            session.disconnect("Real Time Authentication Frame is NULL");
            return;
        }
        try {
            SubscriptionAuthenticator.getInstance().handleLoginRequest(sRequest, session, true);
        } catch (Exception e) {
            session.disconnect("Error Authenticating RealTime Connection : " + e.toString());
        }
    }

    public void authenticateBackLog(String sRequest, ClientConnection session) {
        if (sRequest == null) {
            session.disconnect("Back Log Authentication Frame is NULL");
            return;
        }
        KeyValuePair lRequest = new KeyValuePair("\u0002");
        try {
            String[] requestesFrame = sRequest.split("\u001c");
            for (int i = 0; i < requestesFrame.length; i++) {
                lRequest.parseUntrimmed(requestesFrame[i]);
                int code = Integer.parseInt(lRequest.getKey());
                String sValue = lRequest.getValue();
                switch (code) {
                    case 22:
                        session.terminalId = sValue;
                        break;
                    case 24:
                        session.setClientType(Integer.parseInt(sValue));
                        break;
                }
            }
            // the backlog connection is registered under a freshly generated key
            session.clientKey = ClientRegistry.nextUniqueId();
            session.terminalId = session.clientKey;
            ClientRegistry.getInstance().registerSecondaryKey(session.terminalId, session);
            session.markLoggedIn();
            session.writeFrame("30\u00021");
        } catch (Exception e) {
            session.disconnect("Error Authenticating BackLog Connection : " + e.toString());
        }
    }

    public boolean parseAuthResponse(String sRequest) {
        boolean lConnected = false;
        if (sRequest == null) {
            return false;
        }
        KeyValuePair lRequest = new KeyValuePair("\u0002");
        LogManager.logClient("Auth Response : " + sRequest);
        try {
            String[] requestesFrame = sRequest.split("\u001c");
            for (int i = 0; i < requestesFrame.length; i++) {
                lRequest.parseUntrimmed(requestesFrame[i]);
                int code = Integer.parseInt(lRequest.getKey());
                String sValue = lRequest.getValue();
                switch (code) {
                    case 22:
                        ServerConfig.userId = sValue;
                        break;
                    case 28:
                        ServerConfig.clientKey = sValue;
                        break;
                    case 30:
                        lConnected = Integer.parseInt(sValue) == 1;
                        break;
                    case 32:
                        ServerConfig.authFailureReason = sValue;
                        break;
                    case 33:
                        MarketDataCache.getInstance().setSubscribedExchanges(sValue);
                        break;
                    case 35:
                        ServerConfig.errorCount = Integer.parseInt(sValue);
                        break;
                    case 39:
                        MarketDataCache.getInstance().setDefaultFlags(sValue);
                        break;
                    case 110:
                        System.out.println("TW_VERSION sValue = " + sValue);
                        if (sValue.indexOf("\u001e") <= -1) {
                            UpdateManager.registerProductUpdate(sValue);
                            break;
                        } else {
                            String[] updates = sValue.split("\u001e");
                            for (int i2 = 0; i2 < updates.length; i2++) {
                                UpdateManager.registerProductUpdate(updates[i2]);
                            }
                            break;
                        }
                    case 111:
                        UpdateManager.registerScmUpdate(sValue);
                        break;
                    case 112:
                        MarketDataCache.getInstance().setOwnProviderFlags(sValue);
                        break;
                    case 115:
                        MarketDataCache.getInstance().setLanguages(sValue);
                        break;
                    case 117:
                        ServerConfig.scmLevel = Integer.parseInt(sValue);
                        LogManager.logServer("<MS> SCM Level is set to " + ServerConfig.scmLevel);
                        break;
                }
            }
        } catch (Exception e) {
            LogManager.logClient("Error Parsing ClientRealTimeRequest : " + e.toString());
        }
        return lConnected;
    }

    /**
     * Handles a real-time client frame. Fields are separated by \u001c and each field is
     * "code\u0002value". Requests not served here are wrapped in a code 7 frame carrying the
     * terminal id and put on a forwarding queue.
     */
    public void dispatchRequest(String sRequest, ClientConnection session) {
        if (sRequest == null || sRequest.trim().length() < 1) {
            return;
        }
        KeyValuePair lRequest = new KeyValuePair("\u0002");
        String sTime = "";
        String str = null;
        String str2 = null;
        try {
            String[] requestesFrame = sRequest.split("\u001c");
            for (int i = 0; i < requestesFrame.length; i++) {
                lRequest.parseUntrimmed(requestesFrame[i]);
                int nextSeq = Integer.parseInt(lRequest.getKey());
                String nextInd = lRequest.getValue();
                switch (nextSeq) {
                    case 0:
                        TextBuffer cBuffer = new TextBuffer();
                        cBuffer.append((short) 0);
                        cBuffer.append("\u0002");
                        cBuffer.append(nextInd);
                        session.enqueueOutput(cBuffer.toString());
                        str = null;
                        break;
                    case 7:
                        if (!ServerConfig.verboseLogging) {
                            TextBuffer dataQueue = new TextBuffer();
                            dataQueue.append((short) 7);
                            dataQueue.append("\u0002");
                            dataQueue.append(session.terminalId);
                            dataQueue.append("\u001c");
                            dataQueue.append(sRequest);
                            QueueRegistry.getSessionQueue().add(dataQueue.toString());
                            str = null;
                            return;
                        }
                        TextBuffer cBuffer2 = new TextBuffer();
                        cBuffer2.append(sTime);
                        cBuffer2.append((short) 7);
                        cBuffer2.append("\u0002");
                        cBuffer2.append(nextInd);
                        cBuffer2.append("\u001c");
                        sTime = cBuffer2.toString();
                        str = null;
                        break;
                    case 13:
                        MessageFrame messageFrame = new MessageFrame();
                        messageFrame.parseFrame(nextInd);
                        messageFrame.decrementRetries();
                        if (messageFrame.retries <= 0) {
                            AppConfig.getInstance().getListener().getDataStore().onReply(messageFrame);
                            break;
                        } else {
                            QueueRegistry.getSessionQueue().add(messageFrame.serialize());
                            break;
                        }
                    case 20:
                        if (ServerConfig.verboseLogging) {
                            try {
                                SubscriptionAuthenticator.getInstance().handleLoginRequest(sRequest, session, false);
                                return;
                            } catch (Exception e) {
                                session.disconnect("Error Authenticating Connection : " + e.toString());
                                return;
                            }
                        }
                        break;
                    case 22:
                        if (ServerConfig.verboseLogging) {
                            SubscriptionAuthenticator.getInstance().handleAuthRequest(sRequest, session, false);
                            return;
                        }
                        break;
                    case 40:
                        session.hasKeyHandler(nextInd);
                        break;
                    case 41:
                        session.handleUnsubscribe(nextInd);
                        break;
                    case 50:
                    case 500:
                        MarketDataCache.getInstance().sendExchangeRange(session, nextInd.split("\u0019"), nextSeq);
                        break;
                    case 60:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile = nextInd.split("\u0019")[0];
                            TextBuffer txtBuffer = new TextBuffer();
                            txtBuffer.append((short) 7);
                            txtBuffer.append("\u0002");
                            txtBuffer.append(session.terminalId);
                            txtBuffer.append("\u001c");
                            txtBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(txtBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile = null;
                                txtBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(txtBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile = null;
                                txtBuffer = null;
                                return;
                            }
                        } else {
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().processAnnouncementBody(nextInd.split("\u0019")));
                            return;
                        }
                    case 61:
                        if (!ServerConfig.remoteCmMode && !ServerConfig.localAuthServerEnabled) {
                            if (ServerConfig.verboseLogging) {
                                String[] _sVal = nextInd.split("\u0018");
                                session.enqueueOutput(sTime + SubscriptionAuthenticator.getInstance().updatePassword(_sVal[0], _sVal[1], _sVal[2]));
                                if (ServerConfig.failoverEnabled && AppConfig.getInstance().newsConnection.isAuthenticated()) {
                                    String switchSessionId = SubscriptionAuthenticator.getInstance().getUserLoginId(_sVal[0]);
                                    if (switchSessionId != null) {
                                        TextBuffer relayBuffer = new TextBuffer();
                                        relayBuffer.append((short) 61);
                                        relayBuffer.append("\u0002");
                                        relayBuffer.append(switchSessionId);
                                        relayBuffer.append("\u0018");
                                        relayBuffer.append(_sVal[1]);
                                        relayBuffer.append("\u0018");
                                        relayBuffer.append(_sVal[2]);
                                        QueueRegistry.getAuthQueue().add(relayBuffer.toString());
                                        LogManager.logClient("Send PW change to the relay for [" + switchSessionId + "]");
                                        relayBuffer = null;
                                    } else {
                                        LogManager.logClient("No User ID found for session Id [" + _sVal[0] + "]");
                                    }
                                    switchSessionId = null;
                                }
                                _sVal = null;
                                return;
                            }
                            TextBuffer dataQueue2 = new TextBuffer();
                            dataQueue2.append((short) 7);
                            dataQueue2.append("\u0002");
                            dataQueue2.append(session.terminalId);
                            dataQueue2.append("\u001c");
                            dataQueue2.append(sRequest);
                            QueueRegistry.getSessionQueue().add(dataQueue2.toString());
                            str = null;
                            return;
                        }
                        if (AppConfig.getInstance().newsConnection.isAuthenticated()) {
                            TextBuffer relayBuffer2 = new TextBuffer();
                            relayBuffer2.append((short) 7);
                            relayBuffer2.append("\u0002");
                            relayBuffer2.append(session.terminalId);
                            relayBuffer2.append("\u001c");
                            relayBuffer2.append(sRequest);
                            QueueRegistry.getAuthQueue().add(relayBuffer2.toString());
                            str = null;
                            return;
                        }
                        TextBuffer pwBuffer = new TextBuffer();
                        pwBuffer.append(sTime);
                        pwBuffer.append((short) 61);
                        pwBuffer.append("\u0002");
                        pwBuffer.append(0);
                        session.enqueueOutput(pwBuffer.toString());
                        str = null;
                        return;
                    case 62:
                        LogManager.logClient("<PriceServer> LOG_OUT " + nextInd);
                        if (ServerConfig.remoteCmMode) {
                            String[] _sVal2 = nextInd.split("\u0019");
                            if (AppConfig.getInstance().newsConnection.isAuthenticated()) {
                                TextBuffer relayBuffer3 = new TextBuffer();
                                relayBuffer3.append((short) 62);
                                relayBuffer3.append("\u0002");
                                relayBuffer3.append(_sVal2[0]);
                                relayBuffer3.append("\u0019");
                                relayBuffer3.append(_sVal2[1]);
                                relayBuffer3.append("\u0019");
                                relayBuffer3.append(_sVal2[2]);
                                QueueRegistry.getAuthQueue().add(relayBuffer3.toString());
                                relayBuffer3 = null;
                            }
                            SubscriptionAuthenticator.getInstance().userLogout(_sVal2[0], Integer.parseInt(_sVal2[1]), Integer.parseInt(_sVal2[2]));
                            _sVal2 = null;
                            return;
                        }
                        if (ServerConfig.verboseLogging) {
                            String[] _sVal3 = nextInd.split("\u0019");
                            SubscriptionAuthenticator.getInstance().userLogout(_sVal3[0], Integer.parseInt(_sVal3[1]), Integer.parseInt(_sVal3[2]));
                            _sVal3 = null;
                            return;
                        }
                        QueueRegistry.getSessionQueue().add(sRequest);
                        return;
                    case 63:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile2 = nextInd.split("\u0019")[2];
                            TextBuffer txtBuffer2 = new TextBuffer();
                            txtBuffer2.append((short) 7);
                            txtBuffer2.append("\u0002");
                            txtBuffer2.append(session.terminalId);
                            txtBuffer2.append("\u001c");
                            txtBuffer2.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(txtBuffer2.toString());
                                str = null;
                                str2 = null;
                                companyProfile2 = null;
                                txtBuffer2 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(txtBuffer2.toString());
                                str = null;
                                str2 = null;
                                companyProfile2 = null;
                                txtBuffer2 = null;
                                return;
                            }
                        } else {
                            if (ServerConfig.traceEnabled) {
                                MarketDataQueries.getInstance().queueSymbolSearch(session, sTime, nextInd.split("\u0019"));
                                return;
                            }
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().validateSymbolRequest(nextInd.split("\u0019")));
                            return;
                        }
                    case 64:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile3 = nextInd.split("\u0019")[0];
                            TextBuffer dataQueue3 = new TextBuffer();
                            dataQueue3.append((short) 7);
                            dataQueue3.append("\u0002");
                            dataQueue3.append(session.terminalId);
                            dataQueue3.append("\u001c");
                            dataQueue3.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue3.toString());
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue3.toString());
                            }
                            str = null;
                            str2 = null;
                            companyProfile3 = null;
                            dataQueue3 = null;
                            break;
                        } else {
                            sRequest += TopStockLoader.getInstance().buildRequest(nextInd.split("\u0019"), session);
                            session.enqueueOutput(sRequest);
                            break;
                        }
                    case 65:
                        sRequest += TradeFileManager.getInstance().describeFiles(nextInd);
                        session.enqueueOutput(sRequest);
                        break;
                    case 67:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile4 = nextInd.split("\u0019")[1];
                            TextBuffer dataQueue4 = new TextBuffer();
                            dataQueue4.append((short) 7);
                            dataQueue4.append("\u0002");
                            dataQueue4.append(session.terminalId);
                            dataQueue4.append("\u001c");
                            dataQueue4.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue4.toString());
                                str = null;
                                str2 = null;
                                companyProfile4 = null;
                                dataQueue4 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue4.toString());
                                str = null;
                                str2 = null;
                                companyProfile4 = null;
                                dataQueue4 = null;
                                return;
                            }
                        } else {
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().announcementSearch(nextInd.split("\u0019")));
                            return;
                        }
                    case 68:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer cBuffer3 = new TextBuffer();
                            cBuffer3.append((short) 7);
                            cBuffer3.append("\u0002");
                            cBuffer3.append(session.terminalId);
                            cBuffer3.append("\u001c");
                            cBuffer3.append(sRequest);
                            QueueRegistry.getSessionQueue().add(cBuffer3.toString());
                            str = null;
                            cBuffer3 = null;
                            return;
                        } else {
                            if (AppConfig.getInstance().alertLink.authenticated) {
                                QueueRegistry.getAlertQueue().add("68\u0002" + nextInd);
                                break;
                            } else {
                                Alert alert = new Alert(nextInd);
                                if (!alert.getType().equalsIgnoreCase("RH")) {
                                    alert.setType("R");
                                    session.enqueueOutput(sTime + alert.toAckMessage());
                                    LogManager.logClient("<PriceServer> REJECT ALERT : " + alert.toAckMessage());
                                }
                                alert = null;
                                break;
                            }
                        }
                    case 69:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile5 = nextInd.split("\u0019")[0];
                            TextBuffer dataQueue5 = new TextBuffer();
                            dataQueue5.append((short) 7);
                            dataQueue5.append("\u0002");
                            dataQueue5.append(session.terminalId);
                            dataQueue5.append("\u001c");
                            dataQueue5.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue5.toString());
                                str = null;
                                str2 = null;
                                companyProfile5 = null;
                                dataQueue5 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue5.toString());
                                str = null;
                                str2 = null;
                                companyProfile5 = null;
                                dataQueue5 = null;
                                return;
                            }
                        } else {
                            if (ServerConfig.traceEnabled) {
                                MarketDataQueries.getInstance().queueIntlSymbolSearch(session, sTime, nextInd.split("\u0019"));
                                return;
                            }
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().symbolSearch(nextInd.split("\u0019")));
                            return;
                        }
                    case 73:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer cBuffer4 = new TextBuffer();
                            cBuffer4.append((short) 7);
                            cBuffer4.append("\u0002");
                            cBuffer4.append(session.terminalId);
                            cBuffer4.append("\u001c");
                            cBuffer4.append(sRequest);
                            QueueRegistry.getSessionQueue().add(cBuffer4.toString());
                            return;
                        }
                        session.saveSupportMail(sTime, nextInd.split("\u0019"));
                        return;
                    case 76:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile6 = nextInd.split("\u0019")[0];
                            TextBuffer dataQueue6 = new TextBuffer();
                            dataQueue6.append((short) 7);
                            dataQueue6.append("\u0002");
                            dataQueue6.append(session.terminalId);
                            dataQueue6.append("\u001c");
                            dataQueue6.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue6.toString());
                                str = null;
                                str2 = null;
                                companyProfile6 = null;
                                dataQueue6 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue6.toString());
                                str = null;
                                str2 = null;
                                companyProfile6 = null;
                                dataQueue6 = null;
                                return;
                            }
                        } else {
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().getCompanyProfile(nextInd));
                            return;
                        }
                    case 77:
                        String[] requestIdStrArray = nextInd.split("\u0019");
                        boolean lSub = true;
                        String sReqId = requestIdStrArray[0].trim();
                        try {
                            if (Integer.parseInt(requestIdStrArray[1]) == 0) {
                                lSub = false;
                            }
                        } catch (Exception e2) {
                        }
                        if (lSub) {
                            NewsStore.getInstance().sendNewsForSymbol(session, nextInd);
                            if (ServerConfig.localMode) {
                                StatusRegistry.getInstance().subscribeWithSource(nextInd, sReqId);
                            }
                        } else {
                            if (ServerConfig.localMode) {
                                StatusRegistry.getInstance().unsubscribeWithSource(nextInd, sReqId);
                            }
                            session.keyTable.remove("77\u0019" + requestIdStrArray[0].toUpperCase());
                        }
                        str = null;
                        requestIdStrArray = null;
                        sReqId = null;
                        break;
                    case 78:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer dataQueue7 = new TextBuffer();
                            dataQueue7.append((short) 7);
                            dataQueue7.append("\u0002");
                            dataQueue7.append(session.terminalId);
                            dataQueue7.append("\u001c");
                            dataQueue7.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue7.toString());
                                str = null;
                                dataQueue7 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue7.toString());
                                str = null;
                                dataQueue7 = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsBodyToClient(sTime, session, nextInd);
                            return;
                        }
                    case 79:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer cBuffer5 = new TextBuffer();
                            cBuffer5.append((short) 7);
                            cBuffer5.append("\u0002");
                            cBuffer5.append(session.terminalId);
                            cBuffer5.append("\u001c");
                            cBuffer5.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(cBuffer5.toString());
                                str = null;
                                cBuffer5 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(cBuffer5.toString());
                                str = null;
                                cBuffer5 = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsBody(sTime, session, nextInd);
                            return;
                        }
                    case 80:
                        session.handleSubscribe(nextInd);
                        if (!ServerConfig.verboseLogging || ServerConfig.debugSql) {
                            StatusRegistry.getInstance().subscribe(nextInd);
                        }
                        if (ServerConfig.localMode) {
                            StatusRegistry.getInstance().subscribeFields(nextInd);
                        }
                        break;
                    case 81:
                        session.handleRemoveSubscribe(nextInd);
                        if (!ServerConfig.verboseLogging || ServerConfig.debugSql) {
                            StatusRegistry.getInstance().unsubscribe(nextInd);
                        }
                        if (ServerConfig.localMode) {
                            StatusRegistry.getInstance().unsubscribeFields(nextInd);
                        }
                        break;
                    case 82:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile7 = nextInd.split("\u0019")[0];
                            TextBuffer dataQueue8 = new TextBuffer();
                            dataQueue8.append((short) 7);
                            dataQueue8.append("\u0002");
                            dataQueue8.append(session.terminalId);
                            dataQueue8.append("\u001c");
                            dataQueue8.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue8.toString());
                                str = null;
                                str2 = null;
                                companyProfile7 = null;
                                dataQueue8 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue8.toString());
                                str = null;
                                str2 = null;
                                companyProfile7 = null;
                                dataQueue8 = null;
                                return;
                            }
                        } else {
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().sendAnnouncementBody(nextInd.split("\u0019")));
                            return;
                        }
                    case 83:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile8 = nextInd.split("\u0019")[0].split("\u0002")[0];
                            TextBuffer dataQueue9 = new TextBuffer();
                            dataQueue9.append((short) 7);
                            dataQueue9.append("\u0002");
                            dataQueue9.append(session.terminalId);
                            dataQueue9.append("\u001c");
                            dataQueue9.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getDataQueue().add(dataQueue9.toString());
                                str = null;
                                str2 = null;
                                companyProfile8 = null;
                                dataQueue9 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue9.toString());
                                str = null;
                                str2 = null;
                                companyProfile8 = null;
                                dataQueue9 = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsSearchForSymbol(sTime, session, nextInd);
                            return;
                        }
                    case 84:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile9 = nextInd.split("\u0019")[0];
                            TextBuffer txtBuffer3 = new TextBuffer();
                            txtBuffer3.append((short) 7);
                            txtBuffer3.append("\u0002");
                            txtBuffer3.append(session.terminalId);
                            txtBuffer3.append("\u001c");
                            txtBuffer3.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                System.out.println("Added to SecScm 1" + txtBuffer3.toString());
                                QueueRegistry.getDataQueue().add(txtBuffer3.toString());
                                str = null;
                                str2 = null;
                                companyProfile9 = null;
                                txtBuffer3 = null;
                                return;
                            } else {
                                QueueRegistry.getSessionQueue().add(txtBuffer3.toString());
                                str = null;
                                str2 = null;
                                companyProfile9 = null;
                                txtBuffer3 = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsSearch(sTime, session, nextInd);
                            return;
                        }
                    case 86:
                        if (ServerConfig.remoteCmMode) {
                            if (AppConfig.getInstance().newsConnection.isAuthenticated()) {
                                QueueRegistry.getAuthQueue().add(sRequest);
                            }
                            SubscriptionAuthenticator.getInstance().insertDdeMonitor(nextInd);
                            return;
                        } else if (ServerConfig.verboseLogging) {
                            String[] _sVal4 = nextInd.split("\u0019");
                            SubscriptionAuthenticator.getInstance().insertDdeMonitor(nextInd);
                            _sVal4 = null;
                            return;
                        } else {
                            QueueRegistry.getSessionQueue().add(sRequest);
                            return;
                        }
                    case 87:
                        if (ServerConfig.remoteCmMode) {
                            if (AppConfig.getInstance().newsConnection.isAuthenticated()) {
                                QueueRegistry.getAuthQueue().add(sRequest);
                            }
                            SubscriptionAuthenticator.getInstance().deleteDdeMonitor(nextInd);
                            return;
                        } else if (ServerConfig.verboseLogging) {
                            String[] _sVal5 = nextInd.split("\u0019");
                            SubscriptionAuthenticator.getInstance().deleteDdeMonitor(nextInd);
                            _sVal5 = null;
                            return;
                        } else {
                            QueueRegistry.getSessionQueue().add(sRequest);
                            return;
                        }
                    case 90:
                        session.sendPing(nextInd);
                        break;
                    case 91:
                        session.sendNotice(nextInd);
                        break;
                    case 93:
                        if (ServerConfig.verboseLogging) {
                            if (ServerConfig.serverLinkEnabled) {
                                NetMonClient.getInstance().processMessages(nextInd);
                            }
                            break;
                        } else {
                            TextBuffer dataQueue10 = new TextBuffer();
                            dataQueue10.append((short) 7);
                            dataQueue10.append("\u0002");
                            dataQueue10.append(session.terminalId);
                            dataQueue10.append("\u001c");
                            dataQueue10.append(sRequest);
                            QueueRegistry.getSessionQueue().add(dataQueue10.toString());
                            str = null;
                            dataQueue10 = null;
                            break;
                        }
                    case 97:
                        if (ServerConfig.verboseLogging) {
                            if (AppConfig.getInstance().alertLink.authenticated) {
                                QueueRegistry.getAlertQueue().add("97\u0002" + nextInd);
                            }
                            break;
                        } else {
                            TextBuffer cBuffer6 = new TextBuffer();
                            cBuffer6.append((short) 7);
                            cBuffer6.append("\u0002");
                            cBuffer6.append(session.terminalId);
                            cBuffer6.append("\u001c");
                            cBuffer6.append(sRequest);
                            QueueRegistry.getSessionQueue().add(cBuffer6.toString());
                            str = null;
                            cBuffer6 = null;
                            return;
                        }
                    case 99:
                        sRequest = sRequest + MarketDataCache.getInstance().getExchangeInfoByIndex(nextInd.split("\u0019"));
                        session.enqueueOutput(sRequest);
                        break;
                    case 100:
                        TextBuffer dataQueue11 = new TextBuffer();
                        dataQueue11.append((short) 7);
                        dataQueue11.append("\u0002");
                        dataQueue11.append(session.terminalId);
                        dataQueue11.append("\u001c");
                        dataQueue11.append(sRequest);
                        QueueRegistry.getSessionQueue().add(dataQueue11.toString());
                        str = null;
                        dataQueue11 = null;
                        break;
                    case 101:
                        if (ServerConfig.serverType == 5) {
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().symbolDetail(nextInd.split("\u0019")));
                            return;
                        }
                        String companyProfile10 = nextInd.split("\u0019")[0];
                        TextBuffer txtBuffer4 = new TextBuffer();
                        txtBuffer4.append((short) 7);
                        txtBuffer4.append("\u0002");
                        txtBuffer4.append(session.terminalId);
                        txtBuffer4.append("\u001c");
                        txtBuffer4.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getDataQueue().add(txtBuffer4.toString());
                            str = null;
                            str2 = null;
                            companyProfile10 = null;
                            txtBuffer4 = null;
                            return;
                        } else {
                            QueueRegistry.getSessionQueue().add(txtBuffer4.toString());
                            str = null;
                            str2 = null;
                            companyProfile10 = null;
                            txtBuffer4 = null;
                            return;
                        }
                    case 102:
                        if (ServerConfig.serverType == 5) {
                            session.enqueueOutput(sTime + MarketDataQueries.getInstance().symbolEntries(nextInd.split("\u0019")));
                            return;
                        }
                        String companyProfile11 = nextInd.split("\u0019")[0];
                        TextBuffer cBuffer7 = new TextBuffer();
                        cBuffer7.append((short) 7);
                        cBuffer7.append("\u0002");
                        cBuffer7.append(session.terminalId);
                        cBuffer7.append("\u001c");
                        cBuffer7.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getDataQueue().add(cBuffer7.toString());
                            str = null;
                            str2 = null;
                            companyProfile11 = null;
                            cBuffer7 = null;
                            return;
                        } else {
                            QueueRegistry.getSessionQueue().add(cBuffer7.toString());
                            str = null;
                            str2 = null;
                            companyProfile11 = null;
                            cBuffer7 = null;
                            return;
                        }
                    case 112:
                        String replyStr = session.handleLookupRequest(nextInd);
                        if (replyStr != null) {
                            session.enqueueOutput(sTime + replyStr);
                        }
                        replyStr = null;
                        break;
                    case 113:
                        if (ServerConfig.verboseLogging) {
                            session.sendSecureToken(sTime, nextInd.trim());
                        } else {
                            TextBuffer dataQueue12 = new TextBuffer();
                            dataQueue12.append((short) 7);
                            dataQueue12.append("\u0002");
                            dataQueue12.append(session.terminalId);
                            dataQueue12.append("\u001c");
                            dataQueue12.append(sRequest);
                            if (ServerConfig.remoteCmMode || ServerConfig.localAuthServerEnabled) {
                                QueueRegistry.getAuthQueue().add(dataQueue12.toString());
                            } else {
                                QueueRegistry.getSessionQueue().add(dataQueue12.toString());
                            }
                        }
                        str = null;
                        break;
                    case 160:
                        session.handleBulkSubscribe(nextInd);
                        if (ServerConfig.verboseLogging && !ServerConfig.debugSql) {
                            break;
                        } else {
                            StatusRegistry.getInstance().subscribeBatch(nextInd);
                            break;
                        }
                    case 161:
                        session.handleBulkUnsubscribe(nextInd);
                        if (ServerConfig.verboseLogging && !ServerConfig.debugSql) {
                            break;
                        } else {
                            StatusRegistry.getInstance().unsubscribeBatch(nextInd);
                            break;
                        }
                    case 217:
                        session.handleStatusSubscribe(nextInd);
                        if (ServerConfig.verboseLogging && !ServerConfig.debugSql) {
                            break;
                        } else {
                            StatusRegistry.getInstance().subscribeWithPrefix(nextInd);
                            break;
                        }
                    case 218:
                        session.handleStatusUnsubscribe(nextInd);
                        if (ServerConfig.verboseLogging && !ServerConfig.debugSql) {
                            break;
                        } else {
                            StatusRegistry.getInstance().unsubscribeWithPrefix(nextInd);
                            break;
                        }
                    case 220:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer dataQueue13 = new TextBuffer();
                            dataQueue13.append((short) 7);
                            dataQueue13.append("\u0002");
                            dataQueue13.append(session.terminalId);
                            dataQueue13.append("\u001c");
                            dataQueue13.append(sRequest);
                            QueueRegistry.getSessionQueue().add(dataQueue13.toString());
                            str = null;
                            dataQueue13 = null;
                            return;
                        } else {
                            if (AppConfig.getInstance().dispatchLink.authenticated) {
                                QueueRegistry.getDispatchQueue().add("220\u0002" + nextInd);
                                break;
                            } else {
                                TaggedMessage tgMessage = new TaggedMessage();
                                tgMessage.parseTags(nextInd.split("\u0019"));
                                if (!tgMessage.getTagD().equalsIgnoreCase("RH")) {
                                    tgMessage.setTagO("R".charAt(0));
                                    tgMessage.setTagS("-1010");
                                    session.enqueueOutput(sTime + tgMessage.toPacket());
                                }
                                tgMessage = null;
                                break;
                            }
                        }
                    case 501:
                        MarketDataCache.getInstance().sendExchangeFiles(session, nextInd.split("\u0019"), nextSeq);
                        break;
                    case 507:
                        MarketDataCache.getInstance().sendAvgOhlcHistory(session, nextInd.split("\u0019"), nextSeq);
                        break;
                }
            }
        } catch (Exception e) {
            LogManager.logClient("Error Processing ClientRealTimeRequest : " + e.toString());
        } finally {
            lRequest = null;
            sTime = null;
            str = null;
        }
    }

    /**
     * Handles a backlog client frame; same frame layout as the real-time requests, but replies
     * are written directly and forwarded requests go to the client and list queues.
     */
    public void dispatchLegacyRequest(String sRequest, ClientConnection session) {
        if (sRequest == null || sRequest.trim().length() < 1) {
            return;
        }
        KeyValuePair lRequest = new KeyValuePair("\u0002");
        String sTime = "";
        String str = null;
        String str2 = null;
        try {
            String[] requestesFrame = sRequest.split("\u001c");
            for (int i = 0; i < requestesFrame.length; i++) {
                lRequest.parseUntrimmed(requestesFrame[i]);
                int nextSeq = Integer.parseInt(lRequest.getKey());
                String nextInd = lRequest.getValue();
                switch (nextSeq) {
                    case 0:
                        session.writeFrame("0\u0002" + nextInd);
                        break;
                    case 7:
                        if (!ServerConfig.verboseLogging) {
                            TextBuffer dataQueue2 = new TextBuffer();
                            dataQueue2.append((short) 7);
                            dataQueue2.append("\u0002");
                            dataQueue2.append(session.terminalId);
                            dataQueue2.append("\u001c");
                            dataQueue2.append(sRequest);
                            QueueRegistry.getClientQueue().add(dataQueue2.toString());
                            return;
                        }
                        TextBuffer cBuffer = new TextBuffer();
                        cBuffer.append(sTime);
                        cBuffer.append((short) 7);
                        cBuffer.append("\u0002");
                        cBuffer.append(nextInd);
                        cBuffer.append("\u001c");
                        sTime = cBuffer.toString();
                        break;
                    case 40:
                        session.hasKeyHandler(nextInd);
                        break;
                    case 41:
                        session.handleUnsubscribe(nextInd);
                        break;
                    case 50:
                    case 500:
                        MarketDataCache.getInstance().sendExchangeRange(session, nextInd.split("\u0019"), nextSeq);
                        break;
                    case 51:
                        MarketDataCache.getInstance().sendExchangeField(session, nextInd.split("\u0019"));
                        break;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 127:
                    case 510:
                        MarketDataCache.getInstance().sendBacklogZip(session, nextSeq, nextInd.split("\u0019"));
                        break;
                    case 56:
                        MarketDataCache.getInstance().sendPropertyFile(session, nextInd.split("\u0019"));
                        break;
                    case 59:
                        session.sendZipRaw(0, null, "BACKLOG_TEST_FILE", 59, null);
                        break;
                    case 60:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile = nextInd.split("\u0019")[0];
                            TextBuffer jBuffer = new TextBuffer();
                            jBuffer.append((short) 7);
                            jBuffer.append("\u0002");
                            jBuffer.append(session.terminalId);
                            jBuffer.append("\u001c");
                            jBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(jBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile = null;
                                jBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(jBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile = null;
                                jBuffer = null;
                                return;
                            }
                        } else {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().processAnnouncementBody(nextInd.split("\u0019")));
                            return;
                        }
                    case 63:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile2 = nextInd.split("\u0019")[2];
                            TextBuffer jBuffer2 = new TextBuffer();
                            jBuffer2.append((short) 7);
                            jBuffer2.append("\u0002");
                            jBuffer2.append(session.terminalId);
                            jBuffer2.append("\u001c");
                            jBuffer2.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(jBuffer2.toString());
                                str = null;
                                str2 = null;
                                companyProfile2 = null;
                                jBuffer2 = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(jBuffer2.toString());
                                str = null;
                                str2 = null;
                                companyProfile2 = null;
                                jBuffer2 = null;
                                return;
                            }
                        } else {
                            if (ServerConfig.traceEnabled) {
                                MarketDataQueries.getInstance().queueSymbolSearch(session, sTime, nextInd.split("\u0019"));
                                return;
                            }
                            session.writeFrame(sTime + MarketDataQueries.getInstance().validateSymbolRequest(nextInd.split("\u0019")));
                            return;
                        }
                    case 65:
                        TradeFileManager.getInstance().sendTradeFile(session, nextInd.split("\u0019"));
                        break;
                    case 67:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile3 = nextInd.split("\u0019")[1];
                            TextBuffer cnBuffer = new TextBuffer();
                            cnBuffer.append((short) 7);
                            cnBuffer.append("\u0002");
                            cnBuffer.append(session.terminalId);
                            cnBuffer.append("\u001c");
                            cnBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(cnBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile3 = null;
                                cnBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(cnBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile3 = null;
                                cnBuffer = null;
                                return;
                            }
                        } else {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().announcementSearch(nextInd.split("\u0019")));
                            return;
                        }
                    case 68:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer alertBuffer = new TextBuffer();
                            alertBuffer.append((short) 7);
                            alertBuffer.append("\u0002");
                            alertBuffer.append(session.terminalId);
                            alertBuffer.append("\u001c");
                            alertBuffer.append(sRequest);
                            QueueRegistry.getClientQueue().add(alertBuffer.toString());
                            str = null;
                            alertBuffer = null;
                            return;
                        } else {
                            if (AppConfig.getInstance().alertLink.authenticated) {
                                QueueRegistry.getAlertQueue().add("68\u0002" + nextInd);
                                break;
                            } else {
                                Alert alert = new Alert(nextInd);
                                if (!alert.getType().equalsIgnoreCase("RH")) {
                                    alert.setType("R");
                                    session.writeFrame(sTime + alert.toAckMessage());
                                    LogManager.logClient("<PriceServer> REJECT ALERT : " + alert.toAckMessage());
                                }
                                alert = null;
                                break;
                            }
                        }
                    case 69:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile4 = nextInd.split("\u0019")[0];
                            TextBuffer sBuffer = new TextBuffer();
                            sBuffer.append((short) 7);
                            sBuffer.append("\u0002");
                            sBuffer.append(session.terminalId);
                            sBuffer.append("\u001c");
                            sBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(sBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile4 = null;
                                sBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(sBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile4 = null;
                                sBuffer = null;
                                return;
                            }
                        } else {
                            if (ServerConfig.traceEnabled) {
                                MarketDataQueries.getInstance().queueIntlSymbolSearch(session, sTime, nextInd.split("\u0019"));
                                return;
                            }
                            session.writeFrame(sTime + MarketDataQueries.getInstance().symbolSearch(nextInd.split("\u0019")));
                            return;
                        }
                    case 70:
                        MarketDataCache.getInstance().sendExchangeSnapshot(session, nextInd);
                        break;
                    case 72:
                        System.out.println(session.clientType + " TW_AUTOUPDATE_FILE " + sRequest);
                        UpdateManager.sendProductUpdate(session, nextInd.split("\u0019"), 72);
                        break;
                    case 75:
                        System.out.println(session.clientType + " SCM_AUTOUPDATE_FILE " + sRequest);
                        UpdateManager.sendScmUpdate(session, nextInd.split("\u0019"));
                        break;
                    case 76:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile5 = nextInd.split("\u0019")[0];
                            TextBuffer lookupBuffer = new TextBuffer();
                            lookupBuffer.append((short) 7);
                            lookupBuffer.append("\u0002");
                            lookupBuffer.append(session.terminalId);
                            lookupBuffer.append("\u001c");
                            lookupBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(lookupBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile5 = null;
                                lookupBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(lookupBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile5 = null;
                                lookupBuffer = null;
                                return;
                            }
                        } else {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().getCompanyProfile(nextInd));
                            return;
                        }
                    case 78:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer lookupBuffer2 = new TextBuffer();
                            lookupBuffer2.append((short) 7);
                            lookupBuffer2.append("\u0002");
                            lookupBuffer2.append(session.terminalId);
                            lookupBuffer2.append("\u001c");
                            lookupBuffer2.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(lookupBuffer2.toString());
                                str = null;
                                lookupBuffer2 = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(lookupBuffer2.toString());
                                str = null;
                                lookupBuffer2 = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsBodyToClient(sTime, session, nextInd);
                            return;
                        }
                    case 79:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer sBuffer2 = new TextBuffer();
                            sBuffer2.append((short) 7);
                            sBuffer2.append("\u0002");
                            sBuffer2.append(session.terminalId);
                            sBuffer2.append("\u001c");
                            sBuffer2.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(sBuffer2.toString());
                                str = null;
                                sBuffer2 = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(sBuffer2.toString());
                                str = null;
                                sBuffer2 = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsBody(sTime, session, nextInd);
                            return;
                        }
                    case 80:
                        session.responsePrefix = sTime;
                        session.handleSubscribe(nextInd);
                        break;
                    case 81:
                        session.handleRemoveSubscribe(nextInd);
                        break;
                    case 82:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile6 = nextInd.split("\u0019")[0];
                            TextBuffer sBuffer3 = new TextBuffer();
                            sBuffer3.append((short) 7);
                            sBuffer3.append("\u0002");
                            sBuffer3.append(session.terminalId);
                            sBuffer3.append("\u001c");
                            sBuffer3.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(sBuffer3.toString());
                                str = null;
                                str2 = null;
                                companyProfile6 = null;
                                sBuffer3 = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(sBuffer3.toString());
                                str = null;
                                str2 = null;
                                companyProfile6 = null;
                                sBuffer3 = null;
                                return;
                            }
                        } else {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().sendAnnouncementBody(nextInd.split("\u0019")));
                            return;
                        }
                    case 83:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile7 = nextInd.split("\u0019")[0].split("\u0002")[0];
                            TextBuffer shBuffer = new TextBuffer();
                            shBuffer.append((short) 7);
                            shBuffer.append("\u0002");
                            shBuffer.append(session.terminalId);
                            shBuffer.append("\u001c");
                            shBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(shBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile7 = null;
                                shBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(shBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile7 = null;
                                shBuffer = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsSearchForSymbol(sTime, session, nextInd);
                            return;
                        }
                    case 84:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile8 = nextInd.split("\u0019")[2];
                            TextBuffer rBuffer = new TextBuffer();
                            rBuffer.append((short) 7);
                            rBuffer.append("\u0002");
                            rBuffer.append(session.terminalId);
                            rBuffer.append("\u001c");
                            rBuffer.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(rBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile8 = null;
                                rBuffer = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(rBuffer.toString());
                                str = null;
                                str2 = null;
                                companyProfile8 = null;
                                rBuffer = null;
                                return;
                            }
                        } else {
                            NewsStore.getInstance().sendNewsSearch(sTime, session, nextInd);
                            return;
                        }
                    case 97:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            TextBuffer dBuffer = new TextBuffer();
                            dBuffer.append((short) 7);
                            dBuffer.append("\u0002");
                            dBuffer.append(session.terminalId);
                            dBuffer.append("\u001c");
                            dBuffer.append(sRequest);
                            QueueRegistry.getClientQueue().add(dBuffer.toString());
                            str = null;
                            dBuffer = null;
                            return;
                        } else {
                            if (AppConfig.getInstance().alertLink.authenticated) {
                                QueueRegistry.getAlertQueue().add("97\u0002" + nextInd);
                            }
                            break;
                        }
                    case 101:
                        if (ServerConfig.serverType == 5) {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().symbolDetail(nextInd.split("\u0019")));
                            return;
                        }
                        String companyProfile9 = nextInd.split("\u0019")[0];
                        TextBuffer sBuffer4 = new TextBuffer();
                        sBuffer4.append((short) 7);
                        sBuffer4.append("\u0002");
                        sBuffer4.append(session.terminalId);
                        sBuffer4.append("\u001c");
                        sBuffer4.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getListQueue().add(sBuffer4.toString());
                            str = null;
                            str2 = null;
                            companyProfile9 = null;
                            sBuffer4 = null;
                            return;
                        } else {
                            QueueRegistry.getClientQueue().add(sBuffer4.toString());
                            str = null;
                            str2 = null;
                            companyProfile9 = null;
                            sBuffer4 = null;
                            return;
                        }
                    case 102:
                        if (ServerConfig.serverType == 5) {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().symbolEntries(nextInd.split("\u0019")));
                            return;
                        }
                        String companyProfile10 = nextInd.split("\u0019")[0];
                        TextBuffer rdBuffer = new TextBuffer();
                        rdBuffer.append((short) 7);
                        rdBuffer.append("\u0002");
                        rdBuffer.append(session.terminalId);
                        rdBuffer.append("\u001c");
                        rdBuffer.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getListQueue().add(rdBuffer.toString());
                            str = null;
                            str2 = null;
                            companyProfile10 = null;
                            rdBuffer = null;
                            return;
                        } else {
                            QueueRegistry.getClientQueue().add(rdBuffer.toString());
                            str = null;
                            str2 = null;
                            companyProfile10 = null;
                            rdBuffer = null;
                            return;
                        }
                    case 202:
                        if (!ServerConfig.verboseLogging && !ServerConfig.remoteCmMode) {
                            String companyProfile11 = nextInd.split("\u0019")[0].split("\u0002")[0];
                            TextBuffer rdBuffer2 = new TextBuffer();
                            rdBuffer2.append((short) 7);
                            rdBuffer2.append("\u0002");
                            rdBuffer2.append(session.terminalId);
                            rdBuffer2.append("\u001c");
                            rdBuffer2.append(sRequest);
                            if (ServerConfig.connectedToSecondaryScm) {
                                QueueRegistry.getListQueue().add(rdBuffer2.toString());
                                str = null;
                                str2 = null;
                                companyProfile11 = null;
                                rdBuffer2 = null;
                                return;
                            } else {
                                QueueRegistry.getClientQueue().add(rdBuffer2.toString());
                                str = null;
                                str2 = null;
                                companyProfile11 = null;
                                rdBuffer2 = null;
                                return;
                            }
                        } else {
                            MarketDataQueries.getInstance().sendStockReports(sTime, session, nextInd);
                            return;
                        }
                    case 205:
                        if (ServerConfig.verboseLogging) {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().corpActionSearch(nextInd.split("\u0019")));
                            break;
                        }
                        String companyProfile12 = nextInd.split("\u0019")[0];
                        TextBuffer imBuffer = new TextBuffer();
                        imBuffer.append((short) 7);
                        imBuffer.append("\u0002");
                        imBuffer.append(session.terminalId);
                        imBuffer.append("\u001c");
                        imBuffer.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getListQueue().add(imBuffer.toString());
                        } else {
                            QueueRegistry.getClientQueue().add(imBuffer.toString());
                        }
                        str = null;
                        str2 = null;
                        companyProfile12 = null;
                        imBuffer = null;
                        break;
                    case 206:
                        if (ServerConfig.verboseLogging) {
                            session.writeFrame(sTime + MarketDataQueries.getInstance().corpActionBody(nextInd.split("\u0019")));
                            break;
                        }
                        TextBuffer nwBuffer = new TextBuffer();
                        nwBuffer.append((short) 7);
                        nwBuffer.append("\u0002");
                        nwBuffer.append(session.terminalId);
                        nwBuffer.append("\u001c");
                        nwBuffer.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getListQueue().add(nwBuffer.toString());
                        } else {
                            QueueRegistry.getClientQueue().add(nwBuffer.toString());
                        }
                        str = null;
                        nwBuffer = null;
                        break;
                    case 207:
                        if (ServerConfig.verboseLogging) {
                            MarketDataQueries.getInstance().sendCalendarInfo(sTime, session, nextInd);
                            break;
                        }
                        TextBuffer lkBuffer = new TextBuffer();
                        lkBuffer.append((short) 7);
                        lkBuffer.append("\u0002");
                        lkBuffer.append(session.terminalId);
                        lkBuffer.append("\u001c");
                        lkBuffer.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getListQueue().add(lkBuffer.toString());
                        } else {
                            QueueRegistry.getClientQueue().add(lkBuffer.toString());
                        }
                        str = null;
                        lkBuffer = null;
                        break;
                    case 216:
                        if (ServerConfig.verboseLogging) {
                            session.writeFrame(sTime + session.handleQueryRequest(nextInd));
                            break;
                        }
                        String companyProfile15 = nextInd.split("\u0019")[0];
                        TextBuffer moBuffer = new TextBuffer();
                        moBuffer.append((short) 7);
                        moBuffer.append("\u0002");
                        moBuffer.append(session.terminalId);
                        moBuffer.append("\u001c");
                        moBuffer.append(sRequest);
                        if (ServerConfig.connectedToSecondaryScm) {
                            QueueRegistry.getListQueue().add(moBuffer.toString());
                        } else {
                            QueueRegistry.getClientQueue().add(moBuffer.toString());
                        }
                        str = null;
                        str2 = null;
                        companyProfile15 = null;
                        moBuffer = null;
                        break;
                    case 208:
                        MarketDataCache.getInstance().sendExchangePropertyFile(session, nextInd.split("\u0019"));
                        break;
                    case 212:
                        System.out.println(session.clientType + " PROPLUS_AUTOUPDATE_FILE " + sRequest);
                        UpdateManager.sendProductUpdate(session, nextInd.split("\u0019"), 212);
                        break;
                    case 501:
                        MarketDataCache.getInstance().sendExchangeFiles(session, nextInd.split("\u0019"), nextSeq);
                        break;
                    case 507:
                        MarketDataCache.getInstance().sendAvgOhlcHistory(session, nextInd.split("\u0019"), nextSeq);
                        break;
                    case 508:
                        MarketDataCache.getInstance().sendOhlcHistory(session, nextInd.split("\u0019"), nextSeq);
                        break;
                    case 511:
                        MarketDataCache.getInstance().sendExchangeArchiveList(session, nextInd.split("\u0019"));
                        break;
                    case 512:
                        MarketDataCache.getInstance().sendExchangeHeader(session, nextInd.split("\u0019"));
                        break;
                    case 513:
                        System.out.println(session.clientType + " TWV9_AUTOUPDATE_FILE " + sRequest);
                        UpdateManager.sendProductUpdate(session, nextInd.split("\u0019"), 513);
                        break;
                }
            }
        } catch (Exception e) {
            LogManager.logClient("Error Processing ClientBackLogRequest : " + e.toString());
        } finally {
            lRequest = null;
            sTime = null;
            str = null;
            str2 = null;
        }
    }

    public void routePacket(ClientConnection session, ItemRecord jpVal) {
        try {
            if (session.getClientType() == 3) {
                switch (jpVal.kind) {
                    case 10:
                        if (session.containsExchange(jpVal.title)) {
                            session.enqueueOutput(jpVal.venue);
                            break;
                        }
                        break;
                    default:
                        if (!session.containsExchange(jpVal.title)) {
                            session.enqueueOutput(jpVal.venue);
                            break;
                        }
                        break;
                }
            } else if (session.trusted) {
                session.enqueueOutput(jpVal.venue);
            } else {
                switch (jpVal.kind) {
                    case 10:
                        if (session.getClientType() == 9) {
                            session.enqueueOutput(jpVal.venue);
                            break;
                        }
                        break;
                    default:
                        session.enqueueOutput(jpVal.venue);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DbConnector getPriceDb() {
        StatusReporter.setValue("PROP;DB", "0\n", null);
        if (this.priceDb == null) {
            this.priceDb = new DbConnector(ServerConfig.priceDbDriver, "PRICE_DB_CONENCTION", ServerConfig.priceDbUrl, ServerConfig.priceDbUser, ServerConfig.priceDbPassword, ServerConfig.oracleMode);
        }
        if (this.priceDb != null) {
            StatusReporter.setValue("PROP;DB", "1\n", null);
        }
        return this.priceDb;
    }

    public DbConnector getFundDb() {
        StatusReporter.setValue("PROP;DB", "0\n", null);
        if (this.fundDb == null) {
            this.fundDb = new DbConnector(ServerConfig.fundDbDriver, "FUND_DB_CONENCTION", ServerConfig.fundDbUrl, ServerConfig.fundDbUser, ServerConfig.fundDbPassword, ServerConfig.oracleMode);
        }
        if (this.fundDb != null) {
            StatusReporter.setValue("PROP;DB", "1\n", null);
        }
        return this.fundDb;
    }

    public DbConnector getSmmDb() {
        if (this.smmDb == null) {
            this.smmDb = new DbConnector(ServerConfig.smmDbDriver, "SMM_DB_CONENCTION", ServerConfig.smmDbUrl, ServerConfig.smmDbUser, ServerConfig.smmDbPassword, ServerConfig.oracleMode);
        }
        return this.smmDb;
    }

    public ArrayList getDataList() {
        if (this.dataList == null) {
            this.dataList = new ArrayList();
        }
        return this.dataList;
    }

    public DbConnector getVasDb() {
        if (this.vasDb == null) {
            this.vasDb = new DbConnector(ServerConfig.vasDbDriver, "VAS_DB_CONENCTION", ServerConfig.vasDbUrl, ServerConfig.vasDbUser, ServerConfig.vasDbPassword, ServerConfig.oracleMode);
        }
        return this.vasDb;
    }

    public DbConnector getHistoryDb() {
        if (this.historyDb == null) {
            this.historyDb = new DbConnector(ServerConfig.historyDbDriver, "HISTORY_DB_CONENCTION", ServerConfig.historyDbUrl, ServerConfig.historyDbUser, ServerConfig.historyDbPassword, ServerConfig.oracleMode);
        }
        return this.historyDb;
    }

    public ClientListener getDataStore() {
        if (this.dataStore == null) {
            this.dataStore = new DataStoreImpl();
        }
        return this.dataStore;
    }

    public DbConnector getContentDb() {
        if (this.contentDb == null) {
            this.contentDb = new DbConnector(ServerConfig.contentDbDriver, "CONTENT_DB_CONENCTION", ServerConfig.contentDbUrl, ServerConfig.contentDbUser, ServerConfig.contentDbPassword, ServerConfig.oracleMode);
        }
        return this.contentDb;
    }
}
