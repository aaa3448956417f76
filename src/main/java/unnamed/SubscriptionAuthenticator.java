/*
 * Authenticates client connections and manages their sessions in the database through stored
 * procedures on the handle returned by AppConfig. handleAuthRequest and handleLoginRequest parse a
 * request made of numbered key/value fields and copy identity values onto the ClientConnection
 * when it is new. Depending on ServerConfig flags, they then answer locally, forward the request
 * onto a queue tagged with the connection's clientKey, or send a fixed acceptance. Local answers
 * come from authenticateTwrLogin, validateProSsoSession, authenticateCmrLogin and smaller
 * builders, which turn procedure outputs into numbered reply fields. The shared instance from
 * getInstance must exist before handleAuthRequest runs, because that method locks on it, and
 * loginTimes and dateFormat are shared by every call on that instance.
 */
package unnamed;

import com.pelrivo.regional.listener.SharedMethods;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session validation and client authentication.
 */
public class SubscriptionAuthenticator {

    /**
     * Single shared instance, created lazily by getInstance. handleAuthRequest also uses it as its
     * lock object, so it must already be set when that method is entered; synchronizing on a null
     * reference throws NullPointerException.
     */
    private static SubscriptionAuthenticator sessionInstance = null;
    /**
     * Milliseconds in one day (24 * 60 * 60 * 1000 = 86,400,000). minutesUntil divides by it, so
     * its result counts days rather than minutes.
     */
    private static long millisPerDay = 24 * 60 * 60 * 1000;
    private static long lastCheckTime = 0L;

    /**
     * One formatter shared by every reply built on this instance. It renders the expiry timestamp
     * into field 36 in both validateProSsoSession and authenticateTwrLogin.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Maps an SSO user identifier (institution 2) to the last session-count string accepted for
     * that user. handleLoginRequest reads it to reject a count lower than the stored one, and
     * writes the new count after each authentication attempt. The map lives as long as this
     * instance and is never cleared in this class.
     */
    private Hashtable<String, String> loginTimes;

    /**
     * Constructor SubscriptionAuthenticator
     */
    public SubscriptionAuthenticator() {
        dateFormat = new SimpleDateFormat("");
        loginTimes = new Hashtable<String, String>();
    }

    /**
     * Method getInstance
     *
     * @return SubscriptionAuthenticator
     */
    public static SubscriptionAuthenticator getInstance() {
        // The null check and assignment are not locked, so the first caller creates the instance
        // and later callers get the same object back.
        if (sessionInstance == null) {
            sessionInstance = new SubscriptionAuthenticator();
        }
        return sessionInstance;
    }

    /**
     * Method isValidSession
     *
     * @param sessionKey String
     * @return int
     */
    public int isValidSession(String sessionKey) {
        // Runs SMM_IS_VALID_SESSION with the session key and returns the procedure's integer
        // output as it stands. buildSessionList uses this value as the per-session status number
        // in field 39 of a CM login reply.
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        CallableStatement callableStatement = null;
        int checkState = 0;

        try {
            callableStatement = dbConnector.prepareCall("{call SMM_IS_VALID_SESSION(?,?)}");
            callableStatement.setString(1, sessionKey);
            callableStatement.registerOutParameter(2, Types.INTEGER);

            callableStatement.execute();
            checkState = callableStatement.getInt(2);
        } catch (Exception e) {
            // Any failure, whether in preparing, binding, executing or reading, reports 0, so
            // callers cannot tell a database error apart from a 0 returned by the procedure.
            checkState = 0;
        } finally {
            try {
                // If prepareCall threw, callableStatement is still null here; the
                // NullPointerException from close is swallowed by the empty catch, so the method
                // still returns checkState.
                callableStatement.close();
            } catch (Exception ignored) {
            }
            callableStatement = null;
            dbConnector = null;
        }
        return checkState;
    }

    /**
     * Method handleAuthRequest
     *
     * @param request String
     * @param pointer ClientSession
     * @param bIsNew  boolean
     */
    public void handleAuthRequest(String request, ClientConnection pointer, boolean bIsNew) {
        // Locks on the shared instance, so auth requests from all connections run one at a time
        // through this method. handleLoginRequest instead locks only on its connection.
        synchronized (sessionInstance) {
            // Each field is parsed as a key, START_OF_TEXT, then a value; keys must be decimal
            // integers.
            KeyValuePair parser = new KeyValuePair(ProtocolConstants.START_OF_TEXT);
            String loginName = null;
            String password = null;
            String sessionKey = null;
            byte clientType = 0;
            String clientBuild = null;
            String clientVersion = null;
            String authRestFrame = "";
            String clientHash = null;
            String clientIP = null;
            String refGuid = null;
            int ddeUser = 0;
            int sessionMode = 0;
            int loginId = 0;

            try {
                // The inner try makes a bad field cost only itself. A non-numeric key, or a value
                // that fails Integer.parseInt or Byte.parseByte, skips that field and leaves the
                // variable at its default. For example, "24<STX>300" overflows a byte, so
                // clientType stays 0. The outer try only guards the split itself.
                String[] authFrameComps = request.split(ProtocolConstants.FIELD_SEPARATOR);
                for (int i = 0; i < authFrameComps.length; i++) {
                    try {
                        parser.parseUntrimmed(authFrameComps[i]);
                        int key = Integer.parseInt(parser.getKey());
                        String value = parser.getValue();
                        switch (key) {
                            case 7:
                                // Key 7 fields are re-serialised in arrival order as
                                // "7<STX>value<FS>". On a non-new connection they are prefixed to
                                // the reply, so the reply carries the same routing fields back.
                                authRestFrame += 7 + ProtocolConstants.START_OF_TEXT + value + ProtocolConstants.FIELD_SEPARATOR;
                                break;
                            case 20:
                                // Login name and password arrive escaped and are stored unescaped.
                                // Field 21 is unescaped even when its value is empty, unlike in
                                // handleLoginRequest.
                                loginName = UnicodeEscapes.unescape(value);
                                break;
                            case 21:
                                password = UnicodeEscapes.unescape(value);
                                break;
                            case 22:
                                sessionKey = value;
                                break;
                            case 23:
                                clientBuild = value;
                                break;
                            case 24:
                                clientType = Byte.parseByte(value);
                                break;
                            case 25:
                                clientVersion = value;
                                break;
                            case 26:
                                clientHash = value;
                                break;
                            case 27:
                                ddeUser = Integer.parseInt(value);
                                break;
                            case 28:
                                refGuid = value;
                                break;
                            case 29:
                                clientIP = value;
                                break;
                            case 35:
                                loginId = Integer.parseInt(value);
                                break;
                            case 100:
                                sessionMode = Integer.parseInt(value);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            // Only new connections take their identity from the request. For these, the
            // client-sent fields 28, 29 and 27 are discarded and replaced below with this server's
            // reference, the socket's remote address and ServerConfig.ddeUser. Non-new requests
            // keep the values they arrived with.
            if (bIsNew) {
                pointer.userName = loginName;
                pointer.password = password;
                pointer.terminalId = sessionKey;
                pointer.clientBuild = clientBuild;
                pointer.clientType = clientType;
                pointer.clientVersion = clientVersion;
                pointer.sessionMode = sessionMode;
                pointer.sessionNumber2 = loginId;
                // The reference becomes the bare cmId, or "parent|cmId" when a parent server is
                // configured. For example, parentServerId "P1" and cmId "C7" give "P1|C7".
                if (ServerConfig.parentServerId == null) {
                    refGuid = ServerConfig.cmId;    //assign to this session
                } else {
                    refGuid = ServerConfig.parentServerId + "|" + ServerConfig.cmId;
                }
                clientIP = pointer.getRemoteAddress();
                ddeUser = ServerConfig.ddeUser;
            }

            // The three modes are checked in this order, so localAuthentication wins over
            // encryptionEnabled when both are set.
            if (ServerConfig.localAuthentication) {    //Local Authentication
                if (bIsNew) {
                    // A new connection gets a simple acceptance, and every field of it is recorded
                    // through addExchanges. A non-new one gets the key 7 routing fields in front
                    // of the same reply, and nothing is recorded.
                    String resultString = buildSimpleReply(sessionKey, pointer.clientType);
                    pointer.writeFrame(resultString);
                    pointer.addExchanges(resultString.split(ProtocolConstants.FIELD_SEPARATOR));
                } else {
                    pointer.writeFrame(authRestFrame + buildSimpleReply(sessionKey, pointer.clientType));
                }
            } else if (ServerConfig.encryptionEnabled) {    //Remote Authentication

                if (bIsNew) {    //Before forwarding, embed the source IP and reference into the request
                    request = request + ProtocolConstants.FIELD_SEPARATOR + 27 + ProtocolConstants.START_OF_TEXT + ddeUser + ProtocolConstants.FIELD_SEPARATOR + 29 + ProtocolConstants.START_OF_TEXT + clientIP;
                    if (refGuid != null) {
                        request = request + ProtocolConstants.FIELD_SEPARATOR + 28 + ProtocolConstants.START_OF_TEXT + refGuid;
                    }
                }

                // A connection gets its clientKey once and keeps it across later requests;
                // registering it again on each request maps the same key to the same connection.
                if (pointer.clientKey == null) {
                    pointer.clientKey = ClientRegistry.nextUniqueId();
                }
                ClientRegistry.getInstance().registerKey(pointer.clientKey, pointer);
                // The queued message is field 7 holding the clientKey followed by the whole
                // request. Auth requests go to the session queue, while handleLoginRequest
                // forwards to either the auth or the session queue depending on the branch.
                QueueRegistry.getSessionQueue().add("7" + ProtocolConstants.START_OF_TEXT + pointer.clientKey + ProtocolConstants.FIELD_SEPARATOR + request);

            } else {    //CM is authentication master
                String resultString = "";
                pointer.writeFrame(resultString);
                pointer.addExchanges(resultString.split(ProtocolConstants.FIELD_SEPARATOR));
            }
        }
    }

    /**
     * Method handleLoginRequest
     *
     * @param request String
     * @param pointer ClientSession
     * @param bIsNew  boolean
     */
    public void handleLoginRequest(String request, ClientConnection pointer, boolean bIsNew) {
        // Locks only this connection, so logins on different connections can run at the same time.
        // They share loginTimes and dateFormat on this instance.
        synchronized (pointer) {
            KeyValuePair parser = new KeyValuePair(ProtocolConstants.START_OF_TEXT);
            String loginName = null;
            String password = null;
            String sessionKey = null;
            byte clientType = 0;
            String clientBuild = null;
            String clientVersion = null;
            String authRestFrame = "";
            String clientHash = null;
            String clientIP = null;
            String refGuid = null;
            boolean isSso = false;
            boolean safeMode = false;
            boolean extendedLogin = false;
            int ddeUser = 0;
            int sessionMode = 0;
            int loginId = 0;
            // -1 means no market limit was sent. Any positive value switches on the per-symbol
            // parameter in field 39, skips truncation of symbol details, and makes the reply carry
            // field 119 instead of 112.
            int allowedMarkets = -1;
            int institution = 0;
            String modifiedClientVersion = null;
            boolean uplusFrame = false;
            // Used when field 102 is absent; it is passed on as the session count argument of
            // authenticateTwrLogin. Institution 2 SSO logins pass 3 instead.
            int noSessions = 1;    // Default

            try {
                String[] authFrameComps = request.split(ProtocolConstants.FIELD_SEPARATOR);
                for (int i = 0; i < authFrameComps.length; i++) {
                    try {
                        parser.parseUntrimmed(authFrameComps[i]);
                        int key = Integer.parseInt(parser.getKey());
                        String value = parser.getValue();
                        switch (key) {
                            case 7: {
                                // Key 7 routing fields are collected in arrival order for replies
                                // on non-new connections, using the same layout as
                                // handleAuthRequest: "7<STX>value<FS>".
                                TextBuffer frame = new TextBuffer();
                                frame.append(authRestFrame);
                                frame.append(Short.valueOf((short) 7));
                                frame.append(ProtocolConstants.START_OF_TEXT);
                                frame.append(value);
                                frame.append(ProtocolConstants.FIELD_SEPARATOR);
                                authRestFrame = frame.toString();
                                break;
                            }
                            // Only the value 1 turns SSO on. Anything else, including text that
                            // does not parse, leaves it off.
                            case 9:
                                try {
                                    isSso = Integer.parseInt(value) == 1;
                                } catch (Exception e) {
                                    isSso = false;
                                }
                                break;
                            case 20:
                                loginName = UnicodeEscapes.unescape(value);
                                break;
                            case 21:
                                // An empty or missing password leaves password null instead of
                                // unescaping it. authenticateTwrLogin checks for null before
                                // upper-casing it.
                                if ((value != null) && (!value.equals(""))) {
                                    password = UnicodeEscapes.unescape(value);
                                }
                                break;
                            case 22:
                                sessionKey = value;
                                break;
                            case 23:
                                clientBuild = value;
                                break;
                            case 24:
                                clientType = Byte.parseByte(value);
                                break;
                            case 25:
                                clientVersion = value;
                                break;
                            case 26:
                                clientHash = value;
                                break;
                            case 27:
                                ddeUser = Integer.parseInt(value);
                                break;
                            case 28:
                                refGuid = value;
                                break;
                            case 29:
                                clientIP = value;
                                break;
                            case 33:
                                // Field 33 is recorded on the connection while parsing, before any
                                // authentication result exists.
                                pointer.addExchangeString(value);
                                break;
                            case 35:
                                loginId = Integer.parseInt(value);
                                break;
                            case 92:
                                try {
                                    institution = Integer.parseInt(value);
                                } catch (Exception ignored) {
                                }
                                break;
                            case 100:
                                sessionMode = Integer.parseInt(value);
                                break;
                            case 102:
                                noSessions = Integer.parseInt(value);
                                break;
                            case 103:
                                // Applied to the connection at once, even for non-new requests.
                                // Later, it also decides whether field 103 is added to a local
                                // reply on a new connection.
                                extendedLogin = Integer.parseInt(value) == 1;
                                pointer.extendedLogin = extendedLogin;
                                break;
                            case 123:
                                // Both flags are set during parsing. On a new connection the
                                // logged userName is still the value from before this request,
                                // because userName is assigned further down.
                                pointer.newsEnabled = Integer.parseInt(value) == 1;
                                LogManager.logClient("<SM> News Enable Status : " + pointer.userName + " " + value);
                                break;
                            case 124:
                                pointer.announcementsEnabled = Integer.parseInt(value) == 1;
                                LogManager.logClient("<SM> Anns Enable Status : " + pointer.userName + " " + value);
                                break;
                            case 150:
                                try {
                                    // An unparsable value resets the limit to -1, the same as an
                                    // absent field.
                                    allowedMarkets = Integer.parseInt(value);
                                } catch (Exception ignored) {
                                    allowedMarkets = -1;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            // Marks eight client types as one user group, and only on a new connection, so a later
            // request cannot change the flag.
            switch (clientType) {
                case 1:
                case 13:
                case 15:
                case 16:
                case 18:
                case 22:
                case 25:
                case 30:
                    if (bIsNew) {
                        pointer.twUser = true;
                    }
                    break;
                default:
                    break;
            }
            // A subset of the previous types (1, 18, 25, 30) also gets the account-array flag on
            // new connections. uplusFrame is set for them on every request, and it routes them to
            // authenticateTwrLogin or the SSO checks below.
            switch (clientType) {
                case 1:
                case 18:
                case 25:
                case 30:
                    if (bIsNew) {
                        pointer.accountArrayUser = true;
                    }
                    uplusFrame = true;
                    break;
                default:
                    break;
            }

            if (bIsNew) {
                pointer.userName = loginName;
                pointer.password = password;
                pointer.terminalId = sessionKey;
                pointer.clientBuild = clientBuild;
                try {
                    if (clientType == 1 || clientType == 30) {
                        // Types 1 and 30 compare only the first eight characters of the build. A
                        // shorter build throws StringIndexOutOfBoundsException and the whole build
                        // is used instead. For other types, modifiedClientVersion stays null.
                        modifiedClientVersion = clientBuild.substring(0, 8);    // Compare the first 8 letters of the TW client build
                    }
                } catch (Exception ex) {
                    modifiedClientVersion = clientBuild;
                }

                pointer.clientType = clientType;

                // String.compareTo orders the values character by character, not numerically. For
                // example, "20120301" against a minimum of "20110101" gives a positive result,
                // which turns marketCheck on.
                if ((clientType == 1 || clientType == 30) && modifiedClientVersion.compareTo(ServerConfig.minMarketCheckVersion) >= 0) {
                    pointer.marketCheck = true;
                }
                if ((clientType == 1 || clientType == 30) && modifiedClientVersion.compareTo(ServerConfig.minMacCheckVersion) >= 0) {
                    pointer.macCheck = true;
                }
                // Type 8 compares its full build with minPrimeVersion to decide subscriptionBased.
                if (clientType == 8 && clientBuild.compareTo(ServerConfig.minPrimeVersion) >= 0) {
                    pointer.subscriptionBased = true;
                }
                //Net Plus users are handled as type 1
                if (clientType == 15) {
                    // Only the connection is rewritten to type 1. The local clientType stays 15,
                    // so the branches below still choose buildNetPlusSessionResponse for this
                    // user, while code reading pointer.clientType, such as the hash selection,
                    // sees 1.
                    pointer.clientType = 1;
                    pointer.netPlusUser = true;
                }

                pointer.clientVersion = clientVersion;
                pointer.sessionMode = sessionMode;
                pointer.sessionNumber2 = loginId;

                // A type 6 peer keeps the reference it sent in field 28, and its login name is
                // stored as remoteUser. That name later becomes the serverId for its procedure
                // calls.
                if (clientType == 6) {
                    pointer.remoteUser = pointer.userName;
                } else if (ServerConfig.parentServerId == null) {
                    refGuid = ServerConfig.cmId;    //assign to this session
                } else {
                    refGuid = ServerConfig.parentServerId + "|" + ServerConfig.cmId;
                }

                // The client IP and ddeUser are replaced on every new connection, including type
                // 6. The refGuid replacement above is skipped only for type 6.
                clientIP = pointer.getRemoteAddress();
                ddeUser = ServerConfig.ddeUser;
            }

            // Requires a user name on the connection. For a new connection that means field 20;
            // for a later request it means the name stored earlier. Without one the connection is
            // dropped; type 16 first gets a fixed placeholder name.
            if (pointer.userName == null) {
                if (pointer.clientType == 16) {
                    pointer.userName = "MNetUser";
                }
                pointer.disconnect("LOGIN NAME IS NOT AVAILABLE; Type = " + pointer.clientType + ", Login ID = " + pointer.sessionNumber2);
                return;
            }

            String serverId;
            // A type 6 peer is identified by its remoteUser; every other type uses this server's
            // cmId.
            if (pointer.clientType == 6) {
                serverId = pointer.remoteUser;
            } else {
                serverId = ServerConfig.cmId;
            }

            // When either flag is set and the news connection reports authenticated, the request
            // is forwarded onto the auth queue and the method returns. If that connection is not
            // authenticated, only a console line is printed and processing falls through to the
            // mode checks below.
            if ((ServerConfig.localAuthServerEnabled) || (ServerConfig.forwardToMap)) {
                if (AppConfig.getInstance().newsConnection.isAuthenticated()) {
                    if (bIsNew) {    //Before forwarding, embed the source IP and reference into the request
                        TextBuffer forwardRequest = new TextBuffer();
                        forwardRequest.append(request);
                        forwardRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                        forwardRequest.append(Short.valueOf((short) 27));
                        forwardRequest.append(ProtocolConstants.START_OF_TEXT);
                        forwardRequest.append(Integer.valueOf(ddeUser));
                        forwardRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                        forwardRequest.append(Short.valueOf((short) 29));
                        forwardRequest.append(ProtocolConstants.START_OF_TEXT);
                        forwardRequest.append(clientIP);
                        request = forwardRequest.toString();
                        if (refGuid != null) {
                            TextBuffer refRequest = new TextBuffer();
                            refRequest.append(request);
                            refRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                            refRequest.append(Short.valueOf((short) 28));
                            refRequest.append(ProtocolConstants.START_OF_TEXT);
                            refRequest.append(refGuid);
                            request = refRequest.toString();
                        }
                    }

                    if (pointer.clientKey == null) {
                        pointer.clientKey = ClientRegistry.nextUniqueId();
                    }
                    ClientRegistry.getInstance().registerKey(pointer.clientKey, pointer);

                    TextBuffer remoteAuthRequest = new TextBuffer();
                    remoteAuthRequest.append(Short.valueOf((short) 7));
                    remoteAuthRequest.append(ProtocolConstants.START_OF_TEXT);
                    remoteAuthRequest.append(pointer.clientKey);
                    remoteAuthRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                    remoteAuthRequest.append(request);
                    // The return leaves the reply to whatever consumes the auth queue; no local
                    // reply is written for this request.
                    QueueRegistry.getAuthQueue().add(remoteAuthRequest.toString());
                    return;
                }
                System.out.println("<SM> Auth connection not authenticated...");
            }

            // Any DecryptionException from the branches below, which authenticateTwrLogin raises
            // for status 2, ends in the catch at the bottom. There the request is forwarded as a
            // new-card login instead of being answered.
            if (ServerConfig.localAuthentication) {    //Local Authentication
                try {
                    if (bIsNew) {
                        String resultString;
                        if (uplusFrame) {
                            if (isSso) {    //SSO Authentication
                                String stitchedData;
                                if (institution == 1) {
                                    // Institution 1 decrypts the login field with mode 1 and
                                    // authenticates the result with the password as sent.
                                    stitchedData = SsoConnector.getInstance().decrypt(1, institution, loginName);
                                    resultString = authenticateTwrLogin(stitchedData, password, ddeUser, clientBuild, refGuid, clientVersion, clientIP, clientHash, clientType, sessionKey, serverId, pointer, isSso, allowedMarkets, noSessions);
                                    if (clientType == 1) {
                                        LogManager.logClient("\tAuthenticate TW : " + resultString);
                                    } else if (clientType == 30) {
                                        LogManager.logClient("\tAuthenticate TW_V9 : " + resultString);
                                    } else if (clientType == 25) {
                                        LogManager.logClient("\tAuthenticate PELRIVO_OMS_CLIENT : " + resultString);
                                    } else if (clientType == 18) {
                                        LogManager.logClient("\tAuthenticate PRO_PLUS : " + resultString);
                                    }
                                } else if (institution == 2) {
                                    String userIdentifier = null;
                                    String sessionCount = null;
                                    // Institution 2 decrypts with mode 3 into tokens read three at
                                    // a time: identifier, session count, and an unused group name.
                                    // The loop keeps the last triple. A token count that is not a
                                    // multiple of three makes nextToken throw
                                    // NoSuchElementException, which is not caught in this method.
                                    stitchedData = SsoConnector.getInstance().decrypt(3, institution, loginName);
                                    StringTokenizer userData = new StringTokenizer(stitchedData, "");
                                    while (userData.hasMoreTokens()) {
                                        userIdentifier = userData.nextToken();
                                        sessionCount = userData.nextToken();
                                        userData.nextToken();    // group name not used
                                    }
                                    long previousLoginStamp = 0;
                                    try {
                                        // With an empty map the previous count is 0. For a user
                                        // not yet in a non-empty map, Long.parseLong(null) throws
                                        // NumberFormatException, which is caught and leaves 0, so
                                        // a first login for that user always passes the check
                                        // below.
                                        if (loginTimes.size() > 0) {
                                            previousLoginStamp = Long.parseLong(loginTimes.get(userIdentifier));
                                        } else {
                                            previousLoginStamp = 0;
                                        }
                                    } catch (NumberFormatException e) {
                                    }

                                    long currentLoginStamp = Long.parseLong(sessionCount);
                                    // Rejects a count lower than the stored one. For example,
                                    // stored "12" and incoming "11" disconnect the user, while
                                    // "12" or "13" pass. The new count is stored after
                                    // authenticateTwrLogin returns, whatever its status, but not
                                    // when that call throws.
                                    if (currentLoginStamp < previousLoginStamp) {
                                        pointer.disconnect("User Already Logged; Type = " + pointer.clientType + ", Login ID = " + pointer.sessionNumber2);
                                        return;
                                    }
                                    // The identifier is passed as both login and password, and the
                                    // session count argument is fixed at 3 instead of noSessions.
                                    resultString = authenticateTwrLogin(userIdentifier, userIdentifier, ddeUser, clientBuild, refGuid, clientVersion, clientIP, clientHash, clientType, sessionKey, serverId, pointer, isSso, allowedMarkets, 3);
                                    loginTimes.put(userIdentifier, sessionCount);

                                    if (clientType == 1) {
                                        LogManager.logClient("\tAuthenticate TW : " + resultString);
                                    } else if (clientType == 30) {
                                        LogManager.logClient("\tAuthenticate TW_V9 : " + resultString);
                                    } else if (clientType == 25) {
                                        LogManager.logClient("\tAuthenticate PELRIVO_OMS_CLIENT : " + resultString);
                                    } else if (clientType == 18) {
                                        LogManager.logClient("\tAuthenticate PRO_PLUS : " + resultString);
                                    }
                                } else {
                                    // For other institutions the login field holds three parts.
                                    // The first replaces the session key, the second turns safe
                                    // mode on when it parses to 1, and the third is the user
                                    // identifier.
                                    String[] clientData = loginName.split("");
                                    sessionKey = clientData[0];
                                    safeMode = SharedMethods.getIntValue(clientData[1], 0) == 1;
                                    stitchedData = clientData[2];
                                    // On a new connection the third argument, which
                                    // validateProSsoSession binds and echoes as the reference, is
                                    // serverId. The non-new branch below passes refGuid there
                                    // instead.
                                    resultString = validateProSsoSession(stitchedData, sessionKey, serverId, pointer, safeMode, ddeUser, clientIP, serverId, clientHash, allowedMarkets);
                                }
                                LogManager.logSso("" + stitchedData + ", Institution = " + institution + ", SessID = " + sessionKey + ", Safe Mode = " + safeMode);
                            } else {
                                resultString = authenticateTwrLogin(loginName, password, ddeUser, clientBuild, refGuid, clientVersion, clientIP, clientHash, clientType, sessionKey, serverId, pointer, isSso, allowedMarkets, noSessions);
                                if (clientType == 1) {
                                    LogManager.logClient("\tAuthenticate TW : " + resultString);
                                } else if (clientType == 30) {
                                    LogManager.logClient("\tAuthenticate TW_V9 : " + resultString);
                                } else if (clientType == 25) {
                                    LogManager.logClient("\tAuthenticate PELRIVO_OMS_CLIENT : " + resultString);
                                } else if (clientType == 18) {
                                    LogManager.logClient("\tAuthenticate PRO_PLUS : " + resultString);
                                }
                            }
                        } else if (clientType == 15) {    //NetPlus Single Authentication
                            // Type 15 is checked here by its local value, which was not rewritten
                            // to 1.
                            resultString = buildNetPlusSessionResponse(loginName, password, sessionKey, refGuid);
                            LogManager.logClient("\tAuthenticate NET PLUS : " + resultString);
                        } else if (clientType == 16) {    //Pelrivo Dotnet Single Authentication
                            resultString = buildPelrivoNetResponse(loginName, password, sessionKey, refGuid);
                            LogManager.logClient("\tAuthenticate Pelrivo NET : " + resultString);
                        } else if (clientType == 6) {
                            resultString = authenticateCmrLogin(loginName, 0, clientBuild, refGuid, clientVersion, clientIP, sessionKey, serverId);
                            LogManager.logClient("\tAuthenticate Remote CM : " + resultString);
                        } else if (clientType == 22) {
                            // Type 22 gets the simple acceptance, which for this type also lists
                            // every symbol in the market data cache.
                            resultString = buildSimpleReply(sessionKey, clientType);
                            LogManager.logClient("\tAuthenticate Symbol Driven CM : " + resultString);
                        } else {
                            resultString = authenticateCmrLogin(loginName, ddeUser, clientBuild, refGuid, clientVersion, clientIP, sessionKey, serverId);
                            // Other types authenticate through the CM procedure with the client's
                            // ddeUser, while type 6 above passes 0. Their subscription flag comes
                            // from a separate procedure call.
                            pointer.subscriptionBased = isSubscriptionBaseScm(loginName);
                            LogManager.logClient("\tAuthenticate SCM : " + resultString);
                        }

                        if (extendedLogin && ServerConfig.dataCompressionEnabled) {
                            // Compression is offered only when the client asked for extended login
                            // and the server has compression enabled; field 103 with value 1 is
                            // appended to the reply.
                            resultString = resultString + 103 + ProtocolConstants.START_OF_TEXT + 1 + ProtocolConstants.FIELD_SEPARATOR;
                        }

                        // The reply is written first and only then recorded through addExchanges,
                        // so a failed write still records its fields.
                        pointer.writeAuthFrame(resultString);
                        pointer.addExchanges(resultString.split(ProtocolConstants.FIELD_SEPARATOR));

                        // If the connection closed during the write, the session the procedure
                        // just opened is logged out. The key comes from field 22 and the login id
                        // from field 35 of the reply. With no field 22 the key is null and
                        // userLogout does nothing. With no field 35 the id is -1, which userLogout
                        // only logs.
                        if (!pointer.isConnected()) {
                            userLogout(findSessionIdField(resultString.split(ProtocolConstants.FIELD_SEPARATOR)), clientType, findIntegerField(resultString.split(ProtocolConstants.FIELD_SEPARATOR)));
                        }
                    } else {
                        // Non-new requests repeat the same dispatch, but every reply is prefixed
                        // with the key 7 routing fields and is not recorded through addExchanges.
                        String resultString;
                        if (uplusFrame) {
                            if (isSso) {    // SSO Auth validations
                                String stitchedData;
                                if (institution == 1) {
                                    stitchedData = SsoConnector.getInstance().decrypt(1, institution, loginName);
                                    resultString = authRestFrame + authenticateTwrLogin(stitchedData, password, ddeUser, clientBuild, refGuid, clientVersion, clientIP, clientHash, clientType, sessionKey, serverId, pointer, isSso, allowedMarkets, noSessions);
                                    if (clientType == 1) {
                                        LogManager.logClient("\tAuthenticate TW : " + resultString);
                                    } else if (clientType == 30) {
                                        LogManager.logClient("\tAuthenticate TW_V9 : " + resultString);
                                    } else if (clientType == 25) {
                                        LogManager.logClient("\tAuthenticate PELRIVO_OMS_CLIENT : " + resultString);
                                    } else if (clientType == 18) {
                                        LogManager.logClient("\tAuthenticate PRO_PLUS : " + resultString);
                                    }
                                } else if (institution == 2) {
                                    String userIdentifier = null;
                                    String sessionCount = null;
                                    stitchedData = SsoConnector.getInstance().decrypt(3, institution, loginName);
                                    StringTokenizer userData = new StringTokenizer(stitchedData, "");    //Assign tokens to variables
                                    while (userData.hasMoreTokens()) {
                                        userIdentifier = userData.nextToken();
                                        sessionCount = userData.nextToken();
                                        userData.nextToken();    // No use of group name yet
                                    }
                                    long previousLoginStamp = 0;
                                    try {
                                        if (loginTimes.size() > 0) {
                                            previousLoginStamp = Long.parseLong(loginTimes.get(userIdentifier));
                                        } else {
                                            previousLoginStamp = 0;
                                        }
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }

                                    long currentLoginStamp = Long.parseLong(sessionCount);
                                    if (currentLoginStamp < previousLoginStamp) {
                                        pointer.disconnect("User Already Logged; Type = " + pointer.clientType + ", Login ID = " + pointer.sessionNumber2);
                                        return;
                                    }
                                    resultString = authRestFrame + authenticateTwrLogin(userIdentifier, userIdentifier, ddeUser, clientBuild, refGuid, clientVersion, clientIP, clientHash, clientType, sessionKey, serverId, pointer, isSso, allowedMarkets, 3);
                                    loginTimes.put(userIdentifier, sessionCount);
                                    if (clientType == 1) {
                                        LogManager.logClient("\tAuthenticate TW : " + resultString);
                                    } else if (clientType == 30) {
                                        LogManager.logClient("\tAuthenticate TW_V9 : " + resultString);
                                    } else if (clientType == 25) {
                                        LogManager.logClient("\tAuthenticate PELRIVO_OMS_CLIENT : " + resultString);
                                    } else if (clientType == 18) {
                                        LogManager.logClient("\tAuthenticate PRO_PLUS : " + resultString);
                                    }
                                } else {
                                    String[] clientData = loginName.split("");
                                    sessionKey = clientData[0];
                                    safeMode = SharedMethods.getIntValue(clientData[1], 0) == 1;    // Integer value
                                    stitchedData = clientData[2];
                                    resultString = authRestFrame + validateProSsoSession(stitchedData, sessionKey, refGuid, pointer, safeMode, ddeUser, clientIP, serverId, clientHash, allowedMarkets);
                                }
                                LogManager.logSso("" + stitchedData + ", Institution = " + institution + ", SessID = " + sessionKey + ", Safe Mode = " + safeMode);
                            } else {
                                resultString = authRestFrame + authenticateTwrLogin(loginName, password, ddeUser, clientBuild, refGuid, clientVersion, clientIP, clientHash, clientType, sessionKey, serverId, pointer, isSso, allowedMarkets, noSessions);
                                if (clientType == 1) {
                                    LogManager.logClient("" + resultString);
                                } else if (clientType == 30) {
                                    LogManager.logClient("\tAuthenticate TW_V9 : " + resultString);
                                } else if (clientType == 25) {
                                    LogManager.logClient("\t<Auth : PELRIVO_OMS_CLIENT> : " + resultString);
                                } else if (clientType == 18) {
                                    LogManager.logClient("\t<Auth : PRO_PLUS> " + resultString);
                                }
                            }
                        } else if (clientType == 15) {    //NetPlus Authentication
                            resultString = authRestFrame + buildNetPlusSessionResponse(loginName, password, sessionKey, refGuid);
                            LogManager.logClient("\t<Auth : NET PLUS> " + resultString);
                        } else if (clientType == 16) {    //Pelrivo Dotnet Authentication
                            resultString = authRestFrame + buildPelrivoNetResponse(loginName, password, sessionKey, refGuid);
                            LogManager.logClient("\t<Auth : Pelrivo Net> " + resultString);
                        } else if (clientType == 6) {    //cm request
                            resultString = authRestFrame + authenticateCmrLogin(loginName, 0, clientBuild, refGuid, clientVersion, clientIP, sessionKey, serverId);
                            LogManager.logClient("\t<Auth : Remote CM> " + resultString);
                        } else if (clientType == 22) {
                            resultString = authRestFrame + buildSimpleReply(sessionKey, clientType);
                            LogManager.logClient("\tAuthenticate Symbol Driven CM : " + resultString);
                        } else {
                            resultString = authRestFrame + authenticateCmrLogin(loginName, ddeUser, clientBuild, refGuid, clientVersion, clientIP, sessionKey, serverId);
                            pointer.subscriptionBased = isSubscriptionBaseScm(loginName);
                            LogManager.logClient("" + resultString);
                        }

                        pointer.writeAuthFrame(resultString);

                        if (!pointer.isConnected()) {
                            userLogout(findSessionIdField(resultString.split(ProtocolConstants.FIELD_SEPARATOR)), clientType, findIntegerField(resultString.split(ProtocolConstants.FIELD_SEPARATOR)));
                        }
                    }
                } catch (DecryptionException decEx) {
                    //New card user: forward the request to the MAP
                    LogManager.logClient("New Card user Login : " + loginName);
                    sendNewCardNotice(bIsNew, request, ddeUser, clientIP, refGuid, pointer);
                }
            } else if (ServerConfig.encryptionEnabled) {    //Remote Authentication

                // In remote mode, type 16 is still answered locally by buildPelrivoNetResponse and
                // the method returns, so it is never queued.
                if (clientType == 16) {    // Pelrivo.NET from SCM Auth requests
                    String resultString = authRestFrame + buildPelrivoNetResponse(loginName, password, sessionKey, refGuid);
                    LogManager.logClient("\t<Auth From SCM : Pelrivo Net> " + resultString);
                    pointer.writeAuthFrame(resultString);
                    pointer.addExchanges(resultString.split(ProtocolConstants.FIELD_SEPARATOR));
                    return;
                }

                // Type 22 gets the simple acceptance without routing fields, even on non-new
                // requests. All other types are forwarded to the session queue, not to the auth
                // queue used by the forwarding branch above.
                if (clientType == 22) {
                    String resultString = buildSimpleReply(sessionKey, clientType);
                    pointer.writeFrame(resultString);
                    pointer.addExchanges(resultString.split(ProtocolConstants.FIELD_SEPARATOR));
                } else {
                    if (bIsNew) {    //Before forwarding, embed the source IP and reference into the request
                        TextBuffer forwardRequest = new TextBuffer();
                        forwardRequest.append(request);
                        forwardRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                        forwardRequest.append(Short.valueOf((short) 27));
                        forwardRequest.append(ProtocolConstants.START_OF_TEXT);
                        forwardRequest.append(Integer.valueOf(ddeUser));
                        forwardRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                        forwardRequest.append(Short.valueOf((short) 29));
                        forwardRequest.append(ProtocolConstants.START_OF_TEXT);
                        forwardRequest.append(clientIP);
                        request = forwardRequest.toString();
                        if (refGuid != null) {
                            request = request + ProtocolConstants.FIELD_SEPARATOR + 28 + ProtocolConstants.START_OF_TEXT + refGuid;
                        }
                    }

                    if (pointer.clientKey == null) {
                        pointer.clientKey = ClientRegistry.nextUniqueId();
                    }
                    ClientRegistry.getInstance().registerKey(pointer.clientKey, pointer);

                    TextBuffer remoteAuthRequest = new TextBuffer();
                    remoteAuthRequest.append(Short.valueOf((short) 7));
                    remoteAuthRequest.append(ProtocolConstants.START_OF_TEXT);
                    remoteAuthRequest.append(pointer.clientKey);
                    remoteAuthRequest.append(ProtocolConstants.FIELD_SEPARATOR);
                    remoteAuthRequest.append(request);
                    QueueRegistry.getSessionQueue().add(remoteAuthRequest.toString());
                }
            } else {    //CM is authentication master
                // Without local or remote authentication, every login is accepted: field 30 is 1,
                // field 32 carries a fixed message, and field 33 lists every symbol in the cache.
                // No credentials are checked.
                TextBuffer resultString = new TextBuffer();
                resultString.append(Short.valueOf((short) 30));
                resultString.append(ProtocolConstants.START_OF_TEXT);
                resultString.append("1");
                resultString.append(ProtocolConstants.FIELD_SEPARATOR);
                resultString.append(Short.valueOf((short) 32));
                resultString.append(ProtocolConstants.START_OF_TEXT);
                resultString.append("Authentication Succesful... Connected Live!");
                resultString.append(ProtocolConstants.FIELD_SEPARATOR);
                resultString.append(Short.valueOf((short) 33));
                resultString.append(ProtocolConstants.START_OF_TEXT);
                resultString.append(MarketDataCache.getInstance().getAllSymbols());
                pointer.writeAuthFrame(resultString.toString());
                pointer.addExchanges(resultString.toString().split(ProtocolConstants.FIELD_SEPARATOR));
            }
        }
    }

    /**
     * Returns true only when SMM_IS_SUBSCRIPTION_BASE_SCM outputs 1. The try-with-resources closes
     * the statement on every path. A failed read of the output leaves 0, and any other exception
     * also yields false.
     */
    private final boolean isSubscriptionBaseScm(String loginName) {
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        int checkState = 0;

        try (CallableStatement callableStatement = dbConnector.prepareCall("{call SMM_IS_SUBSCRIPTION_BASE_SCM(?,?)}")) {
            callableStatement.setString(1, loginName);
            callableStatement.registerOutParameter(2, Types.INTEGER);

            callableStatement.execute();
            try {
                checkState = callableStatement.getInt(2);
            } catch (SQLException e) {
            }

            if (checkState != 1) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pro-Plus SSO authentication (normal and safe mode).
     */
    private final String validateProSsoSession(String userIdentifier,
                                               String sessionId,
                                               String refGuid,
                                               ClientConnection pointer,
                                               boolean safeMode,
                                               int ddeUser,
                                               String clientIP,
                                               String serverId,
                                               String clientHash,
                                               int allowedMarkets) {
        TextBuffer stringBuilder = new TextBuffer();
        DbConnector dbConnector = null;
        CallableStatement callableStatement = null;

        try {
            // Safe mode answers without touching the database. It returns status 2, a blank
            // message, field 31 as 0 and the user identifier, plus the institution code and
            // reference when set. It applies when the server-wide diagnostics flag is on, or when
            // the client's own flag was 1.
            if (ServerConfig.safeModeDiagnostics || safeMode) {    //safe mode
                TextBuffer safeReply = new TextBuffer();
                if (ServerConfig.institutionCode != null) {
                    safeReply.append(Short.valueOf((short) 150));
                    safeReply.append("");
                    safeReply.append(ServerConfig.institutionCode);
                    safeReply.append("");
                }
                safeReply.append(Short.valueOf((short) 30));
                safeReply.append("");
                safeReply.append(Short.valueOf((short) 2));
                safeReply.append("");
                if (refGuid != null) {
                    safeReply.append(Short.valueOf((short) 28));
                    safeReply.append("");
                    safeReply.append(refGuid);
                    safeReply.append("");
                }
                safeReply.append(Short.valueOf((short) 32));
                safeReply.append("");
                safeReply.append(" ");
                safeReply.append("");
                safeReply.append(Short.valueOf((short) 31));
                safeReply.append("");
                safeReply.append("0");
                safeReply.append("");
                safeReply.append(Short.valueOf((short) 20));
                safeReply.append("");
                safeReply.append(userIdentifier);
                safeReply.append("");

                LogManager.logClient("Safe Mode Triggerred for User = " + userIdentifier + ", with Session = " + sessionId);

                return safeReply.toString();
            }

            dbConnector = AppConfig.getInstance().getListener().getSmmDb();

            // Both modes call a procedure with the same 22 parameters; only the procedure name
            // differs.
            if (ServerConfig.oracleMode) {
                callableStatement = dbConnector.prepareCall("{call SP_SMM_VALIDATE_PRO_SSO_SESSION(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)}");
            } else {
                callableStatement = dbConnector.prepareCall("{call SMM_VALIDATE_PRO_SSO_SESSION(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?)}");
            }
            // The identifier is upper-cased before binding. A null identifier throws
            // NullPointerException, which the generic catch below turns into a status 2 reply.
            callableStatement.setString(1, userIdentifier.toUpperCase());
            callableStatement.setString(2, sessionId);
            callableStatement.setInt(3, ddeUser);
            callableStatement.setString(4, refGuid);
            callableStatement.setString(5, clientIP);
            callableStatement.setString(6, serverId);

            //Output fields
            callableStatement.registerOutParameter(7, Types.INTEGER);                //Result
            // Outputs as read below: 7 status, 8 login id, 9 expiry, 10 symbols, 11 symbol list,
            // 12 message, 13 failure code, 14 count, 16 stored password, 17 setup list, 18 the
            // value kept in extraTwo, 19 content host, 20 fault list, 21 chart level, 22 name
            // list. Outputs 15 is registered but not read here.
            callableStatement.registerOutParameter(8, Types.INTEGER);
            callableStatement.registerOutParameter(9, Types.TIMESTAMP);
            callableStatement.registerOutParameter(10, Types.VARCHAR);            //Symbols
            callableStatement.registerOutParameter(11, Types.VARCHAR);
            callableStatement.registerOutParameter(12, Types.VARCHAR);                //Error message
            callableStatement.registerOutParameter(13, Types.INTEGER);
            callableStatement.registerOutParameter(14, Types.VARCHAR);
            callableStatement.registerOutParameter(15, Types.VARCHAR);
            callableStatement.registerOutParameter(16, Types.VARCHAR);
            callableStatement.registerOutParameter(17, Types.VARCHAR);
            callableStatement.registerOutParameter(18, Types.VARCHAR);
            callableStatement.registerOutParameter(19, Types.VARCHAR);
            callableStatement.registerOutParameter(20, Types.VARCHAR);
            callableStatement.registerOutParameter(21, Types.INTEGER);
            callableStatement.registerOutParameter(22, Types.VARCHAR);

            callableStatement.execute();

            int authStatus = callableStatement.getInt(7);            //output
            // extraTwo is copied to the connection before the status is checked, so it is updated
            // even on a failed login.
            pointer.extraTwo = callableStatement.getString(18);

            // On success the reply starts with the optional institution code, then status, session
            // id and message. After these come the symbol metadata (39) and symbol details (33),
            // then the optional fields, and finally the configuration fields.
            if (authStatus == 1) {
                if (ServerConfig.institutionCode != null) {
                    stringBuilder.append(Short.valueOf((short) 150));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.institutionCode);
                    stringBuilder.append("");
                }
                // Output 10 is split on '|' into rows. A null value throws NullPointerException,
                // which turns the whole reply into the generic status 2 failure.
                TextBuffer[] stringBuilders = buildSymbolSummaries(callableStatement.getString(10).split("\\|"), clientHash, allowedMarkets);

                stringBuilder.append(Short.valueOf((short) 30));
                stringBuilder.append("" + authStatus);
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 22));
                stringBuilder.append("");
                stringBuilder.append(sessionId);
                stringBuilder.append("");

                // Field 32 is always present; a null message becomes a single space.
                if (callableStatement.getString(12) == null) {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(" ");
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(callableStatement.getString(12));
                    stringBuilder.append("");
                }

                stringBuilder.append(Short.valueOf((short) 39));
                stringBuilder.append("");
                stringBuilder.append(stringBuilders[1].toString());
                stringBuilder.append("");

                stringBuilder.append(Short.valueOf((short) 33));
                stringBuilder.append("");
                stringBuilder.append(stringBuilders[0].toString());
                stringBuilder.append("");

                String symbolListResult = callableStatement.getString(11);
                // A value of "null" in any letter case, after trimming, is treated the same as a
                // missing value, so field 34 is left out. Fields 37, 119, 112 and 121 follow the
                // same rule.
                if ((symbolListResult != null) && (!symbolListResult.trim().equalsIgnoreCase("null"))) {
                    stringBuilder.append(Short.valueOf((short) 34));
                    stringBuilder.append("");
                    stringBuilder.append(symbolListResult);
                    stringBuilder.append("");
                }

                stringBuilder.append(Short.valueOf((short) 35));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(callableStatement.getInt(8)));
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 113));
                stringBuilder.append("");
                stringBuilder.append(pointer.extraTwo);
                stringBuilder.append("");

                if (refGuid != null) {
                    stringBuilder.append(Short.valueOf((short) 28));
                    stringBuilder.append("");
                    stringBuilder.append(refGuid);
                    stringBuilder.append("");
                }

                // A null timestamp throws NullPointerException and fails the whole reply. Only a
                // time after the epoch adds field 36, the formatted date, and field 38, the day
                // count from minutesUntil. For example, an expiry 10 days ahead gives 10, and one
                // 2 days past gives -2.
                long time = callableStatement.getTimestamp(9).getTime();
                if (time > 0) {
                    stringBuilder.append(Short.valueOf((short) 36));
                    stringBuilder.append("");
                    stringBuilder.append(dateFormat.format(new Date(time)));
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 38));
                    stringBuilder.append("");
                    stringBuilder.append(Integer.valueOf(minutesUntil(time)));
                    stringBuilder.append("");
                }

                String noCount = callableStatement.getString(14);
                if ((noCount != null) && (!noCount.trim().equalsIgnoreCase("null"))) {
                    stringBuilder.append(Short.valueOf((short) 37));
                    stringBuilder.append("");
                    stringBuilder.append(noCount);
                    stringBuilder.append("");
                }

                // Field 110 carries the stored password with a hash chosen by connection type:
                // type 18 uses getPronetHash, type 30 uses getTwV9Hash, and every other type uses
                // getTwHash. A type 15 connection reads as 1 here. The field is skipped when the
                // hash call throws or returns null.
                String storedPassword = callableStatement.getString(16);
                if (pointer.clientType != 18) {
                    if (pointer.clientType == 30) {
                        String parsedPass;
                        try {
                            parsedPass = UpdateManager.getTwV9Hash(storedPassword);
                        } catch (Exception ignored) {
                            parsedPass = null;
                        }
                        if (parsedPass != null) {
                            stringBuilder.append(Short.valueOf((short) 110));
                            stringBuilder.append("");
                            stringBuilder.append(storedPassword);
                            stringBuilder.append("");
                            stringBuilder.append(parsedPass);
                            stringBuilder.append("");
                        }
                    } else {
                        String parsedPass;
                        try {
                            parsedPass = UpdateManager.getTwHash(storedPassword);
                        } catch (Exception ignored) {
                            parsedPass = null;
                        }
                        if (parsedPass != null) {
                            stringBuilder.append(Short.valueOf((short) 110));
                            stringBuilder.append("");
                            stringBuilder.append(storedPassword);
                            stringBuilder.append("");
                            stringBuilder.append(parsedPass);
                            stringBuilder.append("");
                        }
                    }
                } else {
                    String parsedPass;
                    try {
                        parsedPass = UpdateManager.getPronetHash(storedPassword);
                    } catch (Exception ignored) {
                        parsedPass = null;
                    }
                    if (parsedPass != null) {
                        stringBuilder.append(Short.valueOf((short) 110));
                        stringBuilder.append("");
                        stringBuilder.append(storedPassword);
                        stringBuilder.append("");
                        stringBuilder.append(parsedPass);
                        stringBuilder.append("");
                    }
                }

                // With a positive market limit, field 119 carries the name list rewritten by
                // BuildNameList. Otherwise field 112 carries the setup list as returned.
                if (allowedMarkets > 0) {
                    String nameList = callableStatement.getString(22);
                    if ((nameList != null) && (!nameList.trim().equalsIgnoreCase("null"))) {
                        stringBuilder.append(Short.valueOf((short) 119));
                        stringBuilder.append("");
                        stringBuilder.append(BuildNameList(nameList));
                        stringBuilder.append("");
                    }
                } else {
                    String setupList = callableStatement.getString(17);
                    if ((setupList != null) && (!setupList.trim().equalsIgnoreCase("null"))) {
                        stringBuilder.append(Short.valueOf((short) 112));
                        stringBuilder.append("");
                        stringBuilder.append(setupList);
                        stringBuilder.append("");
                    }
                }

                // The content host falls back to ServerConfig.defaultContentHost when the output
                // is null or cannot be read. Field 93 is sent as "host:port" only when some host
                // is known.
                String contentHost;
                try {
                    contentHost = callableStatement.getString(19);
                    if (contentHost == null) {
                        contentHost = ServerConfig.defaultContentHost;
                    }
                } catch (Exception ignored) {
                    contentHost = ServerConfig.defaultContentHost;
                }
                if (contentHost != null) {
                    stringBuilder.append(Short.valueOf((short) 93));
                    stringBuilder.append("");
                    stringBuilder.append(contentHost);
                    stringBuilder.append(":");
                    stringBuilder.append(Integer.valueOf(ServerConfig.contentPort));
                    stringBuilder.append("");
                }

                // These four fields come from configuration and the cache, not from the procedure,
                // and are added to every successful reply.
                stringBuilder.append(Short.valueOf((short) 114));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.autocompleteUrl);
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 116));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.slimModelsUrl);
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 118));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.logoutUrl);
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 115));
                stringBuilder.append("");
                stringBuilder.append(MarketDataCache.getInstance().getSupportedLanguages());
                stringBuilder.append("");

                String faultList = callableStatement.getString(20);
                if ((faultList != null) && (!faultList.trim().equalsIgnoreCase("null"))) {
                    stringBuilder.append(Short.valueOf((short) 121));
                    stringBuilder.append("");
                    stringBuilder.append(faultList);
                    stringBuilder.append("");
                }

                // A chart level that cannot be read or parsed becomes 0. Field 120 is always sent
                // on success.
                int multiLevelcharts;
                try {
                    multiLevelcharts = SharedMethods.intValue(callableStatement.getString(21));
                } catch (Exception ex) {
                    multiLevelcharts = 0;
                }
                stringBuilder.append(Short.valueOf((short) 120));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(multiLevelcharts));
                stringBuilder.append("");

                LogManager.logClient("Auth String : " + stringBuilder.toString());

            } else {
                // On a non-1 status the reply carries the status itself, the message or a space,
                // and field 31 from output 13. None of the symbol or configuration fields are
                // added.
                if (ServerConfig.institutionCode != null) {
                    stringBuilder.append(Short.valueOf((short) 150));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.institutionCode);
                    stringBuilder.append("");
                }
                stringBuilder.append(Short.valueOf((short) 30));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(authStatus));
                stringBuilder.append("");

                if (callableStatement.getString(12) == null) {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(" ");
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(callableStatement.getString(12));
                    stringBuilder.append("");
                }

                stringBuilder.append(Short.valueOf((short) 31));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(callableStatement.getInt(13)));
                stringBuilder.append("");
            }

        } catch (SQLException e) {
            // A database failure resets the shared connection, throws away any partly built reply,
            // and answers with status 2. That is the same reply as safe mode, without the user
            // field, which is appended after the finally block.
            e.printStackTrace();
            dbConnector.resetConnection(e.getMessage());
            stringBuilder = new TextBuffer();
            if (ServerConfig.institutionCode != null) {
                stringBuilder.append(Short.valueOf((short) 150));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.institutionCode);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 2));
            stringBuilder.append("");
            if (refGuid != null) {
                stringBuilder.append(Short.valueOf((short) 28));
                stringBuilder.append("");
                stringBuilder.append(refGuid);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append(" ");
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 31));
            stringBuilder.append("");
            stringBuilder.append("0");
            stringBuilder.append("");
            LogManager.logClient("Server SSO Authentication Error 1 !" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            dbConnector.resetConnection(e.getMessage());
            stringBuilder = new TextBuffer();
            if (ServerConfig.institutionCode != null) {
                stringBuilder.append(Short.valueOf((short) 150));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.institutionCode);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 2));
            stringBuilder.append("");
            if (refGuid != null) {
                stringBuilder.append(Short.valueOf((short) 28));
                stringBuilder.append("");
                stringBuilder.append(refGuid);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append(" ");
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 31));
            stringBuilder.append("");
            stringBuilder.append("0");
            stringBuilder.append("");
            LogManager.logClient("Server SSO Authentication Error 2 !" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            stringBuilder = new TextBuffer();
            if (ServerConfig.institutionCode != null) {
                stringBuilder.append(Short.valueOf((short) 150));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.institutionCode);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 2));
            stringBuilder.append("");
            if (refGuid != null) {
                stringBuilder.append(Short.valueOf((short) 28));
                stringBuilder.append("");
                stringBuilder.append(refGuid);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append(" ");
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 31));
            stringBuilder.append("");
            stringBuilder.append("0");
            stringBuilder.append("");
            LogManager.logClient("Server SSO Authentication Error 3 !" + e.getMessage());
        } finally {
            try {
                // The null check covers safe mode and failures before prepareCall, where no
                // statement exists.
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } catch (SQLException ignored) {
            }
            callableStatement = null;
            dbConnector = null;
        }

        // Every path except safe mode ends the reply with field 20 holding the user identifier;
        // safe mode returns earlier with its own field 20.
        stringBuilder.append(Short.valueOf((short) 20));
        stringBuilder.append("");
        stringBuilder.append(userIdentifier);
        stringBuilder.append("");
        return stringBuilder.toString();
    }

    /**
     * Forwards a new-card login to the auth queue the same way the forwarding branch of
     * handleLoginRequest does. New connections first get fields 27, 29 and 28 appended. The
     * connection's key is assigned if needed and registered, and the queued message is field 7
     * with the key followed by the request.
     */
    private final void sendNewCardNotice(boolean bIsNew, String request, int ddeUser, String clientIP, String refGuid, ClientConnection pointer) {
        if (bIsNew) {        //Before forwarding, embed the source IP and reference into the request
            TextBuffer forwardRequest = new TextBuffer();
            forwardRequest.append(request);
            forwardRequest.append("");
            forwardRequest.append(Short.valueOf((short) 27));
            forwardRequest.append("");
            forwardRequest.append(Integer.valueOf(ddeUser));
            forwardRequest.append("");
            forwardRequest.append(Short.valueOf((short) 29));
            forwardRequest.append("");
            forwardRequest.append(clientIP);
            request = forwardRequest.toString();
            if (refGuid != null) {
                TextBuffer refRequest = new TextBuffer();
                refRequest.append(request);
                refRequest.append("");
                refRequest.append(Short.valueOf((short) 28));
                refRequest.append("");
                refRequest.append(refGuid);
                request = refRequest.toString();
            }
        }

        if (pointer.clientKey == null) {
            pointer.clientKey = ClientRegistry.nextUniqueId();
        }
        ClientRegistry.getInstance().registerKey(pointer.clientKey, pointer);
        TextBuffer remoteAuthRequest = new TextBuffer();
        remoteAuthRequest.append(Short.valueOf((short) 7));
        remoteAuthRequest.append("");
        remoteAuthRequest.append(pointer.clientKey);
        remoteAuthRequest.append("");
        remoteAuthRequest.append(request);
        QueueRegistry.getAuthQueue().add(remoteAuthRequest.toString());
    }

    /**
     * Method buildNetPlusSessionResponse
     *
     * @param inputLogin  String
     * @param inputPass   String
     * @param sessionId   String
     * @param goldSession String
     * @return String
     */
    private final String buildNetPlusSessionResponse(String inputLogin, String inputPass, String sessionId, String goldSession) {
        // Validates the session with NPLUS_IS_VALID_SESSION using the upper-cased login, and the
        // password upper-cased, escaped and hex-digested. Any failure, including a null login or
        // password, leaves authStatus at 0.
        TextBuffer stringBuilder = new TextBuffer();
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        CallableStatement callableStatement = null;
        int authStatus = 0;
        try {
            callableStatement = dbConnector.prepareCall("{call NPLUS_IS_VALID_SESSION(?,?,?,?)}");

            callableStatement.setString(1, inputLogin.toUpperCase());                //Login ID
            callableStatement.setString(2, digestToHex(UnicodeEscapes.escape(inputPass.toUpperCase())));    //password
            callableStatement.setString(3, sessionId);
            callableStatement.registerOutParameter(4, Types.INTEGER);                //Result

            callableStatement.execute();
            authStatus = callableStatement.getInt(4);

        } catch (Exception e) {
            e.printStackTrace();
            LogManager.logServer("Error Authenticating NetPlus user with SessionID " + sessionId + " - " + e.toString());
        } finally {
            try {
                if (callableStatement != null) callableStatement.close();
            } catch (SQLException ignored) {
            }
            callableStatement = null;
            dbConnector = null;
        }
        // authStatus chooses which branch builds the reply. Each branch includes the session id
        // and, when it is not null, the reference passed as goldSession.
        if (authStatus == 1) {
            stringBuilder.append("");
            stringBuilder.append("" + sessionId + "");
            stringBuilder.append("");
            if (goldSession != null) {
                stringBuilder.append("" + goldSession + "");
            }
        } else {
            stringBuilder.append("");
            stringBuilder.append("" + sessionId + "");
            stringBuilder.append("");
            if (goldSession != null) {
                stringBuilder.append("" + goldSession + "");
            }
        }
        return stringBuilder.toString();
    }

    private final String buildAuthResponse(String inputLogin, String inputPass, String sessionId, String goldSession) {
        TextBuffer stringBuilder = new TextBuffer();
        stringBuilder.append("");
        stringBuilder.append("" + sessionId + "");
        stringBuilder.append("");
        if (goldSession != null) {
            stringBuilder.append("" + goldSession + "");
        }
        return stringBuilder.toString();
    }

    /**
     * Makes no database check; the reply is built only from sessionId and goldSession, and the
     * login and password arguments are not read.
     */
    private final String buildPelrivoNetResponse(String inputLogin, String inputPass, String sessionId, String goldSession) {
        TextBuffer stringBuilder = new TextBuffer();
        stringBuilder.append("");
        stringBuilder.append("" + sessionId + "");
        stringBuilder.append("");
        if (goldSession != null) {
            stringBuilder.append("" + goldSession + "");
        }
        return stringBuilder.toString();
    }

    /**
     * Scans reply fields in order and returns the value of the first field with key 22, or null if
     * there is none. A field whose key is not a number throws NumberFormatException, which is not
     * caught here.
     */
    public String findSessionIdField(String[] fields) {
        KeyValuePair parser = new KeyValuePair(ProtocolConstants.START_OF_TEXT);
        int i = 0;
        while (i < fields.length) {
            parser.parse(fields[i]);
            int key = Integer.parseInt(parser.getKey());
            parser.getValue();
            switch (key) {
                case 22:
                    return parser.getValue();
                default:
                    i++;
                    continue;
            }
        }
        return null;
    }

    /**
     * Returns the first key 35 value as an int, or -1 when absent. A non-numeric key or value
     * throws NumberFormatException to the caller.
     */
    public int findIntegerField(String[] fields) {
        KeyValuePair parser = new KeyValuePair(ProtocolConstants.START_OF_TEXT);
        int i = 0;
        while (i < fields.length) {
            parser.parse(fields[i]);
            int key = Integer.parseInt(parser.getKey());
            parser.getValue();
            switch (key) {
                case 35:
                    return Integer.parseInt(parser.getValue());
                default:
                    i++;
                    continue;
            }
        }
        return -1;
    }

    /**
     * Does nothing for a null key, a key shorter than two characters, or client type 15. It also
     * returns early when the local auth server is enabled, before any database call or keep-alive
     * removal.
     */
    public void userLogout(String sessionKey, int clientType, int loginId) {
        if (sessionKey != null && sessionKey.length() >= 2) {
            if (clientType != 15 && clientType != 15) {
                if (ServerConfig.localAuthServerEnabled) {
                    return;
                }
                DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
                CallableStatement callableStatement = null;
                LogManager.logClient("<SubscriptionManager> userLogout : " + sessionKey + ", User Type = " + clientType + ", LoginID = " + loginId);
                try {
                    if (ServerConfig.oracleMode) {
                        callableStatement = dbConnector.prepareCall("");
                    } else {
                        // SMM_TWR_LOGOUT receives the session key and client type. The login id is
                        // only written to the log.
                        callableStatement = dbConnector.prepareCall("{call SMM_TWR_LOGOUT(?,?)}");
                    }
                    callableStatement.setString(1, sessionKey);
                    callableStatement.setInt(2, clientType);
                    callableStatement.execute();
                    // The session is removed from SessionKiller only after the procedure succeeds.
                    // Removal from SessionKeepAlive below happens even when the procedure fails.
                    SessionKiller.removeSession(sessionKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogManager.logServer("Error Logging out user with SessionID " + sessionKey + " - " + e.toString());
                } finally {
                    try {
                        // If prepareCall threw, closing the null statement raises
                        // NullPointerException, which the empty catch swallows.
                        callableStatement.close();
                    } catch (Exception ignored) {
                    }
                }
                SessionKeepAlive.getInstance().removeSession(sessionKey);
            }
        }
    }

    /**
     * Marks the session invalid with a logout time in S15_USR_SESSIONS. When isScm is 1, it also
     * logs out every still-valid session tied to scmId through userLogout. Connections registered
     * as net-plus users are skipped entirely, so not even keep-alive removal happens for them.
     */
    public void clientLogout(String sessionKey, int isScm, int scmId) {
        ResultSet rsSet = null;
        if (sessionKey != null && sessionKey.length() >= 2) {
            ClientConnection client = ClientRegistry.getInstance().getByKey(sessionKey);
            if (client != null && client.netPlusUser) {
                return;
            }
            DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
            Statement statement = null;
            try {
                PreparedStatement updateStatement = dbConnector.getConnection().prepareStatement("update S15_USR_SESSIONS set S15_IsValid=0, S15_Logout_Time = getDate() where S15_SESSION_ID = convert(uniqueidentifier, ?)");
                statement = updateStatement;
                updateStatement.setString(1, sessionKey);
                updateStatement.executeUpdate();
                if (isScm == 1) {
                    try {
                        statement = dbConnector.getConnection().createStatement();
                        // scmId is an int, so concatenating it can only insert digits into the
                        // query text.
                        rsSet = statement.executeQuery("Select S15_SESSION_ID, S15_ISSCM, S15_LOGIN_ID from S15_USR_SESSIONS where S15_SCM_ID = "
                                + scmId + " and S15_ISVALID = 1");
                        while (rsSet.next()) {
                            rsSet.getInt("S15_ISSCM");
                            rsSet.getInt("S15_LOGIN_ID");
                            // Each child session is logged out with its own stored type and login
                            // id. userLogout may return early for it, for example when the local
                            // auth server is enabled.
                            userLogout(rsSet.getString("S15_SESSION_ID"), rsSet.getInt("S15_ISSCM"), rsSet.getInt("S15_LOGIN_ID"));
                        }
                    } catch (Exception e) {
                        LogManager.logServer("SCM : Error Logging out Client with SessionID " + sessionKey + " - " + e.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManager.logServer("Error Logging out Client with SessionID " + sessionKey + " - " + e.toString());
            } finally {
                try {
                    // rsSet is null when isScm is not 1 or the query failed; the
                    // NullPointerException from close is swallowed.
                    rsSet.close();
                } catch (Exception ignored) {
                }
                try {
                    statement.close();
                } catch (Exception ignored) {
                }
            }
            // Removal from the keep-alive list happens even when the update failed.
            SessionKeepAlive.getInstance().removeSession(sessionKey);
        }
    }

    public void onSessionClosed(String sessionKey) {
    }

    /**
     * Both passwords are unescaped, upper-cased, escaped again and hex-digested before
     * SMM_UPDATE_PASSWORD, or its SP_ variant, compares and stores them. The procedure's integer
     * result is returned as decimal text. On any exception, such as a null argument or digest
     * failure, the stack trace is printed and the catch's fixed string is returned.
     */
    public String updatePassword(String userId, String sOld, String sNew) {
        String perviousPsw = UnicodeEscapes.unescape(sOld);
        String newPsw = UnicodeEscapes.unescape(sNew);
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        try {
            CallableStatement callableStatement;
            if (ServerConfig.oracleMode) {
                callableStatement = dbConnector.prepareCall("{call SP_SMM_UPDATE_PASSWORD(?,?,?,?)}");
            } else {
                callableStatement = dbConnector.prepareCall("{call SMM_UPDATE_PASSWORD(?,?,?,?)}");
            }
            callableStatement.setString(1, userId);
            callableStatement.setString(2, digestToHex(UnicodeEscapes.escape(perviousPsw.toUpperCase())));
            callableStatement.setString(3, digestToHex(UnicodeEscapes.escape(newPsw.toUpperCase())));
            callableStatement.registerOutParameter(4, Types.INTEGER); //Result

            callableStatement.execute();

            int resultRow = callableStatement.getInt(4);
            return "" + resultRow;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Method buildSymbolSummaries
     *
     * @param stringRows     String[]
     * @param clientVer      String
     * @param allowedMarkets int
     * @return TextBuffer[] (exchange symbols, symbol meta)
     */
    private final TextBuffer[] buildSymbolSummaries(String[] stringRows, String clientVer, int allowedMarkets) {
        // Builds two parallel strings from symbol rows whose first comma field is an exchange
        // code. Element 0 joins each row with its cache details using '|'. Element 1 starts with a
        // leading entry and adds "|code,version" per row, plus ",parameter" when the market limit
        // is positive. For example, rows "E1,x" and "E2,y" give element 0 "E1,x,d1|E2,y,d2".
        TextBuffer[] result = new TextBuffer[2];
        // Element 0 stays null only if the rows array is empty. That happens when the input string
        // held nothing but '|' characters, since split then drops every element; the caller's
        // toString then throws and the reply becomes a failure.
        result[0] = null;
        result[1] = new TextBuffer();
        result[1].append("");
        result[1].append(",");
        result[1].append(MarketDataCache.getInstance().getVersionFor("", clientVer));
        for (int i = 0; i < stringRows.length; i++) {
            // Only the first comma field of a row is used as a key; the whole row is copied into
            // element 0 unchanged.
            String[] inner = stringRows[i].split(",");
            if (result[0] == null) {
                result[0] = new TextBuffer();
                result[0].append(stringRows[i]);
                result[0].append(",");
                result[0].append(truncateToLimit(MarketDataCache.getInstance().getDetails(inner[0]), allowedMarkets));
            } else {
                result[0].append("|");
                result[0].append(stringRows[i]);
                result[0].append(",");
                result[0].append(truncateToLimit(MarketDataCache.getInstance().getDetails(inner[0]), allowedMarkets));
            }
            result[1].append("|");
            result[1].append(inner[0]);
            result[1].append(",");
            result[1].append(MarketDataCache.getInstance().getVersionFor(inner[0], clientVer));

            // The per-symbol parameter goes only to clients with a positive market limit, matching
            // the choice between fields 119 and 112 in the callers.
            if (allowedMarkets > 0) {
                result[1].append(",");
                result[1].append(MarketDataCache.getInstance().getParameter(inner[0], clientVer));
            }
        }
        return result;
    }

    /**
     * Method truncateToLimit
     *
     * @return the symbol list limited to the allowed symbol count
     */
    private final String truncateToLimit(String sString, int allowedMarkets) {
        // Trims a comma-separated detail list to at most SubscribedSymbolsList.SYMBOLS_ADCOL items
        // unless the market limit is positive. A null input returns an empty string.
        StringBuffer formatedSymbolList = new StringBuffer();

        if (allowedMarkets > 0) { // send all subscribed symbols
            return sString;
        }

        if (sString != null) {
            String[] oSymbolList = sString.split("[,]");
            // Lists at or under the limit are returned unchanged. Because split drops trailing
            // empty items, "A,B,," counts as two items.
            if (oSymbolList.length <= SubscribedSymbolsList.SYMBOLS_ADCOL) { // below the limit, no need to filter
                return sString;
            }

            // Keeps the first SYMBOLS_ADCOL items, joined by commas with no trailing comma. If the
            // limit were 3, "A,B,C,D,E" would become "A,B,C".
            for (int j = 0; j < SubscribedSymbolsList.SYMBOLS_ADCOL; j++) {
                formatedSymbolList.append(oSymbolList[j]);
                if (j != (SubscribedSymbolsList.SYMBOLS_ADCOL - 1)) {
                    formatedSymbolList.append(",");
                }
            }
        }
        return formatedSymbolList.toString();
    }

    /**
     * Method buildSimpleReply
     *
     * @param sessionKey String
     * @param clientType int
     * @return String
     */
    private final String buildSimpleReply(String sessionKey, int clientType) {
        // Builds a status 1 acceptance with the session key. Only client type 22 also gets every
        // symbol from the cache, and a cache failure there prints the trace and returns the reply
        // without the symbols.
        TextBuffer stringBuilder = new TextBuffer();
        stringBuilder.append("" + 1 + "");
        stringBuilder.append("" + sessionKey + "");
        try {
            if (clientType == 22) {
                stringBuilder.append("" + MarketDataCache.getInstance().getAllSymbols() + "");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Method authenticateTwrLogin
     *
     * @return String
     * @throws DecryptionException for a new card user
     */
    private final String authenticateTwrLogin(String inputLogin, String inputPass, int ddeUser, String clientBuild, String refGuid, String clientVersion, String clientIP, String clientHash, int clientType, String sessionKey, String serverId, ClientConnection pointer, boolean isSso, int allowedMarkets, int noSessions) throws DecryptionException {
        TextBuffer stringBuilder = new TextBuffer();
        DbConnector dbConnector = null;
        CallableStatement callableStatement = null;

        try {
            // Here only the server-wide diagnostics flag triggers safe mode; there is no
            // per-client flag as in validateProSsoSession. The canned reply has status 2 and ends
            // with field 20.
            if (ServerConfig.safeModeDiagnostics) {    //diagnostic mode, always fail with safe mode
                TextBuffer safeReply = new TextBuffer();
                if (ServerConfig.institutionCode != null) {
                    safeReply.append(Short.valueOf((short) 150));
                    safeReply.append("");
                    safeReply.append(ServerConfig.institutionCode);
                    safeReply.append("");
                }
                safeReply.append(Short.valueOf((short) 30));
                safeReply.append("");
                safeReply.append(Short.valueOf((short) 2));
                safeReply.append("");
                if (refGuid != null) {
                    safeReply.append(Short.valueOf((short) 28));
                    safeReply.append("");
                    safeReply.append(refGuid);
                    safeReply.append("");
                }
                safeReply.append(Short.valueOf((short) 32));
                safeReply.append("");
                safeReply.append(" ");
                safeReply.append("");
                safeReply.append(Short.valueOf((short) 31));
                safeReply.append("");
                safeReply.append("0");
                safeReply.append("");
                safeReply.append(Short.valueOf((short) 20));
                safeReply.append("");
                safeReply.append(inputLogin);
                safeReply.append("");
                LogManager.logClient("Safe Mode Triggerred!");
                return safeReply.toString();
            }

            dbConnector = AppConfig.getInstance().getListener().getSmmDb();

            // Both branches prepare the same procedure text with 33 parameters, so oracleMode does
            // not change this call.
            if (ServerConfig.oracleMode) {
                callableStatement = dbConnector.prepareCall("{call SMM_IS_VALID_TWR_LOGIN_v9(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)}");
            } else {
                callableStatement = dbConnector.prepareCall("{call SMM_IS_VALID_TWR_LOGIN_v9(?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?, ?,?,?)}");
            }
            callableStatement.setString(1, inputLogin.toUpperCase());
            // The password is upper-cased only when present. Its escaped, hex-digested form is
            // what the procedure compares, so case differences in the password do not matter.
            callableStatement.setString(2, digestToHex(UnicodeEscapes.escape(inputPass == null ? null : inputPass.toUpperCase())));
            callableStatement.setInt(3, 1);
            callableStatement.setInt(4, ddeUser);
            callableStatement.setString(5, clientBuild);
            callableStatement.setString(6, refGuid);
            callableStatement.setString(7, clientVersion);
            callableStatement.setString(8, clientIP);
            callableStatement.setString(9, serverId);
            callableStatement.setString(10, clientHash);
            callableStatement.setInt(11, clientType);
            // Parameter 12 is both input and output. The session key goes in, and whatever the
            // procedure returns there is sent back to the client in field 22.
            callableStatement.setString(12, sessionKey);
            callableStatement.registerOutParameter(12, Types.VARCHAR);

            // Output fields
            callableStatement.registerOutParameter(13, Types.INTEGER);                //Result
            callableStatement.registerOutParameter(14, Types.INTEGER);
            callableStatement.registerOutParameter(15, Types.TIMESTAMP);
            callableStatement.registerOutParameter(16, Types.VARCHAR);            //Symbols
            callableStatement.registerOutParameter(17, Types.VARCHAR);
            callableStatement.registerOutParameter(18, Types.VARCHAR);                //Error message
            callableStatement.registerOutParameter(19, Types.INTEGER);
            callableStatement.registerOutParameter(20, Types.VARCHAR);
            callableStatement.registerOutParameter(21, Types.VARCHAR);
            callableStatement.registerOutParameter(22, Types.VARCHAR);
            callableStatement.registerOutParameter(23, Types.VARCHAR);
            callableStatement.registerOutParameter(24, Types.VARCHAR);
            callableStatement.registerOutParameter(25, Types.VARCHAR);
            // Parameters 26, 30 and 33 are inputs placed among the outputs: the SSO flag, the
            // allowed session count, and the login encrypted by encryptDesEde, which is null if
            // encryption failed.
            callableStatement.setBoolean(26, isSso);
            callableStatement.registerOutParameter(27, Types.VARCHAR);
            callableStatement.registerOutParameter(28, Types.INTEGER);
            callableStatement.registerOutParameter(29, Types.VARCHAR);
            callableStatement.setInt(30, noSessions);
            callableStatement.registerOutParameter(31, Types.VARCHAR);
            callableStatement.registerOutParameter(32, Types.VARCHAR);
            callableStatement.setString(33, encryptDesEde(inputLogin.toUpperCase()));
            callableStatement.execute();

            // Outputs read below: 13 status, 14 login id, 15 expiry, 16 symbols, 17 symbol list,
            // 18 message, 19 failure code, 20 count, 22 stored password, 23 setup list, 24 the
            // value kept in extraTwo, 25 content host, 27 fault list, 28 chart level, 29 name
            // list, 31 account array, 32 finance settings.
            int authStatus = callableStatement.getInt(13);            //output
            pointer.extraTwo = callableStatement.getString(24);
            String twUserAccountArray = callableStatement.getString(31);
            String twUserFinanceSettings = callableStatement.getString(32);

            if (authStatus == 1) {
                if (ServerConfig.institutionCode != null) {
                    stringBuilder.append(Short.valueOf((short) 150));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.institutionCode);
                    stringBuilder.append("");
                }

                // A returned account array, when accountArrayMode is not 1, turns a status 1
                // result into a status 0 reply. That reply carries the finance settings in field
                // 32 and field 31 set to 1, with no session id or symbol data.
                if (twUserAccountArray != null && ServerConfig.accountArrayMode != 1) {
                    stringBuilder.append(Short.valueOf((short) 30));
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 0));
                    stringBuilder.append("");
                    if (refGuid != null) {
                        stringBuilder.append(Short.valueOf((short) 28));
                        stringBuilder.append("");
                        stringBuilder.append(refGuid);
                        stringBuilder.append("");
                    }
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(twUserFinanceSettings);
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 31));
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 1));
                    stringBuilder.append("");
                } else {
                    // Otherwise the full success reply is built the same way as in
                    // validateProSsoSession, with output positions shifted and the session id
                    // taken from output 12.
                    TextBuffer[] stringBuilders = buildSymbolSummaries(callableStatement.getString(16).split("\\|"), clientHash, allowedMarkets);

                    stringBuilder.append(Short.valueOf((short) 30));
                    stringBuilder.append("" + authStatus);
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 22));
                    stringBuilder.append("");
                    stringBuilder.append(callableStatement.getString(12));
                    stringBuilder.append("");

                    if (callableStatement.getString(18) == null) {
                        stringBuilder.append(Short.valueOf((short) 32));
                        stringBuilder.append("");
                        stringBuilder.append(" ");
                        stringBuilder.append("");
                    } else {
                        stringBuilder.append(Short.valueOf((short) 32));
                        stringBuilder.append("");
                        stringBuilder.append(callableStatement.getString(18));
                        stringBuilder.append("");
                    }

                    stringBuilder.append(Short.valueOf((short) 39));
                    stringBuilder.append("");
                    stringBuilder.append(stringBuilders[1].toString());
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 33));
                    stringBuilder.append("");
                    stringBuilder.append(stringBuilders[0].toString());
                    stringBuilder.append("");

                    String symbolListResult = callableStatement.getString(17);
                    if ((symbolListResult != null) && (!symbolListResult.trim().equalsIgnoreCase("null"))) {
                        stringBuilder.append(Short.valueOf((short) 34));
                        stringBuilder.append("");
                        stringBuilder.append(symbolListResult);
                        stringBuilder.append("");
                    }

                    stringBuilder.append(Short.valueOf((short) 35));
                    stringBuilder.append("");
                    stringBuilder.append(Integer.valueOf(callableStatement.getInt(14)));
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 113));
                    stringBuilder.append("");
                    stringBuilder.append(pointer.extraTwo);
                    stringBuilder.append("");
                    if (refGuid != null) {
                        stringBuilder.append(Short.valueOf((short) 28));
                        stringBuilder.append("");
                        stringBuilder.append(refGuid);
                        stringBuilder.append("");
                    }
                    long time = callableStatement.getTimestamp(15).getTime();
                    if (time > 0) {
                        stringBuilder.append(Short.valueOf((short) 36));
                        stringBuilder.append("");
                        stringBuilder.append(dateFormat.format(new Date(time)));
                        stringBuilder.append("");
                        stringBuilder.append(Short.valueOf((short) 38));
                        stringBuilder.append("");
                        stringBuilder.append(Integer.valueOf(minutesUntil(time)));
                        stringBuilder.append("");
                    }

                    String noCount = callableStatement.getString(20);
                    if ((noCount != null) && (!noCount.trim().equalsIgnoreCase("null"))) {
                        stringBuilder.append(Short.valueOf((short) 37));
                        stringBuilder.append("");
                        stringBuilder.append(noCount);
                        stringBuilder.append("");
                    }

                    // The hash for field 110 is chosen by pointer.clientType, not the clientType
                    // argument: type 18 uses getPronetHash, type 30 uses getTwV9Hash, and others
                    // use getTwHash. A rewritten type 15 connection reads as 1 here.
                    String storedPassword = callableStatement.getString(22);
                    if (pointer.clientType != 18) {
                        if (pointer.clientType == 30) {
                            String parsedPass;
                            try {
                                parsedPass = UpdateManager.getTwV9Hash(storedPassword);
                            } catch (Exception ignored) {
                                parsedPass = null;
                            }
                            if (parsedPass != null) {
                                stringBuilder.append(Short.valueOf((short) 110));
                                stringBuilder.append("");
                                stringBuilder.append(storedPassword);
                                stringBuilder.append("");
                                stringBuilder.append(parsedPass);
                                stringBuilder.append("");
                            }
                        } else {
                            String parsedPass;
                            try {
                                parsedPass = UpdateManager.getTwHash(storedPassword);
                            } catch (Exception ignored) {
                                parsedPass = null;
                            }
                            if (parsedPass != null) {
                                stringBuilder.append(Short.valueOf((short) 110));
                                stringBuilder.append("");
                                stringBuilder.append(storedPassword);
                                stringBuilder.append("");
                                stringBuilder.append(parsedPass);
                                stringBuilder.append("");
                            }
                        }
                    } else {
                        String parsedPass;
                        try {
                            parsedPass = UpdateManager.getPronetHash(storedPassword);
                        } catch (Exception ignored) {
                            parsedPass = null;
                        }
                        if (parsedPass != null) {
                            stringBuilder.append(Short.valueOf((short) 110));
                            stringBuilder.append("");
                            stringBuilder.append(storedPassword);
                            stringBuilder.append("");
                            stringBuilder.append(parsedPass);
                            stringBuilder.append("");
                        }
                    }

                    if (allowedMarkets > 0) {
                        String nameList = callableStatement.getString(29);
                        if ((nameList != null) && (!nameList.trim().equalsIgnoreCase("null"))) {
                            stringBuilder.append(Short.valueOf((short) 119));
                            stringBuilder.append("");
                            stringBuilder.append(BuildNameList(nameList));
                            stringBuilder.append("");
                        }
                    } else {
                        String setupList = callableStatement.getString(23);
                        if ((setupList != null) && (!setupList.trim().equalsIgnoreCase("null"))) {
                            stringBuilder.append(Short.valueOf((short) 112));
                            stringBuilder.append("");
                            stringBuilder.append(setupList);
                            stringBuilder.append("");
                        }
                    }

                    String contentHost;
                    try {
                        contentHost = callableStatement.getString(25);
                        if (contentHost == null) {
                            contentHost = ServerConfig.defaultContentHost;
                        }
                    } catch (Exception ignored) {
                        contentHost = ServerConfig.defaultContentHost;
                    }
                    if (contentHost != null) {
                        stringBuilder.append(Short.valueOf((short) 93));
                        stringBuilder.append("");
                        stringBuilder.append(contentHost);
                        stringBuilder.append(":");
                        stringBuilder.append(Integer.valueOf(ServerConfig.contentPort));
                        stringBuilder.append("");
                    }

                    stringBuilder.append(Short.valueOf((short) 114));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.autocompleteUrl);
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 116));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.slimModelsUrl);
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 118));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.logoutUrl);
                    stringBuilder.append("");
                    stringBuilder.append(Short.valueOf((short) 115));
                    stringBuilder.append("");
                    stringBuilder.append(MarketDataCache.getInstance().getSupportedLanguages());
                    stringBuilder.append("");

                    String faultList = callableStatement.getString(27);
                    if ((faultList != null) && (!faultList.trim().equalsIgnoreCase("null"))) {
                        stringBuilder.append(Short.valueOf((short) 121));
                        stringBuilder.append("");
                        stringBuilder.append(faultList);
                        stringBuilder.append("");
                    }

                    int multiLevelcharts;
                    try {
                        multiLevelcharts = SharedMethods.intValue(callableStatement.getString(28));
                    } catch (Exception ex) {
                        multiLevelcharts = 0;
                    }
                    stringBuilder.append(Short.valueOf((short) 120));
                    stringBuilder.append("");
                    stringBuilder.append(Integer.valueOf(multiLevelcharts));
                    stringBuilder.append("");

                    // Unlike the SSO reply, this one also carries the account-array mode (125),
                    // the account array (126) and finance settings (127) when present, and the
                    // settings version (128).
                    stringBuilder.append(Short.valueOf((short) 125));
                    stringBuilder.append("");
                    stringBuilder.append(Integer.valueOf(ServerConfig.accountArrayMode));
                    stringBuilder.append("");
                    if (twUserAccountArray != null) {
                        stringBuilder.append(Short.valueOf((short) 126));
                        stringBuilder.append("");
                        stringBuilder.append(twUserAccountArray);
                        stringBuilder.append("");
                    }
                    if (twUserFinanceSettings != null) {
                        stringBuilder.append(Short.valueOf((short) 127));
                        stringBuilder.append("");
                        stringBuilder.append(twUserFinanceSettings);
                        stringBuilder.append("");
                    }
                    stringBuilder.append(Short.valueOf((short) 128));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.settingsVersion);
                    stringBuilder.append("");

                    LogManager.logClient("Auth String : " + stringBuilder.toString());
                }
            } else {
                // Status 2 is raised as DecryptionException instead of becoming a reply. The catch
                // below rethrows it past the generic handler, the finally still closes the
                // statement, and the trailing field 20 is not added.
                if (authStatus == 2) {    // New card user
                    throw new DecryptionException("New Card user found for user [" + inputLogin + "]");
                }

                if (ServerConfig.institutionCode != null) {
                    stringBuilder.append(Short.valueOf((short) 150));
                    stringBuilder.append("");
                    stringBuilder.append(ServerConfig.institutionCode);
                    stringBuilder.append("");
                }
                stringBuilder.append(Short.valueOf((short) 30));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(authStatus));
                stringBuilder.append("");

                if (callableStatement.getString(18) == null) {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(" ");
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(callableStatement.getString(18));
                    stringBuilder.append("");
                }

                stringBuilder.append(Short.valueOf((short) 31));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(callableStatement.getInt(19)));
                stringBuilder.append("");
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // A database failure resets the shared connection and answers with status 2, the
            // reference when set, a blank message and field 31 as 0. Field 20 is still appended
            // after the finally block.
            dbConnector.resetConnection(e.getMessage());
            stringBuilder = new TextBuffer();
            if (ServerConfig.institutionCode != null) {
                stringBuilder.append(Short.valueOf((short) 150));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.institutionCode);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 2));
            stringBuilder.append("");
            if (refGuid != null) {
                stringBuilder.append(Short.valueOf((short) 28));
                stringBuilder.append("");
                stringBuilder.append(refGuid);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append(" ");
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 31));
            stringBuilder.append("");
            stringBuilder.append("0");
            stringBuilder.append("");
            LogManager.logClient("Server Authentication Error 1 !" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            dbConnector.resetConnection(e.getMessage());
            stringBuilder = new TextBuffer();
            if (ServerConfig.institutionCode != null) {
                stringBuilder.append(Short.valueOf((short) 150));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.institutionCode);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 2));
            stringBuilder.append("");
            if (refGuid != null) {
                stringBuilder.append(Short.valueOf((short) 28));
                stringBuilder.append("");
                stringBuilder.append(refGuid);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append(" ");
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 31));
            stringBuilder.append("");
            stringBuilder.append("0");
            stringBuilder.append("");
            LogManager.logClient("Server Authentication Error 2 !" + e.getMessage());
        } catch (DecryptionException decEx) {
            throw decEx;
        } catch (Exception e) {
            // Other exceptions, such as a null login hitting toUpperCase or a null output hitting
            // split or getTime, get the same status 2 reply without a connection reset.
            e.printStackTrace();
            stringBuilder = new TextBuffer();
            if (ServerConfig.institutionCode != null) {
                stringBuilder.append(Short.valueOf((short) 150));
                stringBuilder.append("");
                stringBuilder.append(ServerConfig.institutionCode);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 2));
            stringBuilder.append("");
            if (refGuid != null) {
                stringBuilder.append(Short.valueOf((short) 28));
                stringBuilder.append("");
                stringBuilder.append(refGuid);
                stringBuilder.append("");
            }
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append(" ");
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 31));
            stringBuilder.append("");
            if (isSso) {
                stringBuilder.append("0");
            } else {
                stringBuilder.append("0");
            }
            stringBuilder.append("");
            LogManager.logClient("Server Authentication Error 3 !" + e.getMessage());
        } finally {
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
            } catch (SQLException ignored) {
            }
            callableStatement = null;
            dbConnector = null;
        }
        // Reached by every path except safe mode and the rethrown new-card exception.
        stringBuilder.append(Short.valueOf((short) 20));
        stringBuilder.append("");
        stringBuilder.append(inputLogin);
        stringBuilder.append("");

        return stringBuilder.toString();
    }

    /**
     * Method minutesUntil
     *
     * @return whole days from now until the given time
     */
    private final int minutesUntil(long futureTime) {
        // Integer division by millisPerDay truncates toward zero, so the count is in whole days.
        // For example, 36 hours ahead is 129,600,000 / 86,400,000 = 1, and 12 hours past gives 0.
        int currentTime = 0;
        return (int) ((futureTime - System.currentTimeMillis()) / millisPerDay);
    }

    /**
     * Method authenticateCmrLogin
     *
     * @param inputLogin  String
     * @param ddeUser     int
     * @param clientBuild String
     * @param refGuid     String
     * @param clientVer   String
     * @param sourceip    String
     * @param sessionKey  String
     * @param serverId    String
     * @return String
     */
    public String authenticateCmrLogin(String inputLogin, int ddeUser, String clientBuild, String refGuid, String clientVer, String sourceip, String sessionKey, String serverId) {
        // Authenticates a CM-style login through SMM_IS_VALID_CMR_LOGIN_V9 or its SP_ variant.
        // Unlike authenticateTwrLogin, the login is not upper-cased and no password is sent. All
        // inputs are logged first.
        TextBuffer stringBuilder = new TextBuffer();
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        CallableStatement callableStatement = null;
        LogManager.logClient("PelrivoServerAuthentication : " + inputLogin + " " + ddeUser + " " + clientBuild + " " + refGuid
                + " " + clientVer + " " + sourceip + " " + ServerConfig.cmId + " " + sessionKey);

        try {
            if (ServerConfig.oracleMode) {
                callableStatement = dbConnector.prepareCall("{call SP_SMM_IS_VALID_CMR_LOGIN_V9(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)}");
            } else {
                callableStatement = dbConnector.prepareCall("{call SMM_IS_VALID_CMR_LOGIN_V9(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)}");
            }
            //Input part
            callableStatement.setString(1, inputLogin);            // UserName
            callableStatement.setInt(2, 1);
            callableStatement.setInt(3, ddeUser);
            callableStatement.setString(4, clientBuild);
            callableStatement.setString(5, refGuid);
            callableStatement.setString(6, clientVer);
            callableStatement.setString(7, sourceip);
            callableStatement.setString(8, serverId);
            callableStatement.setString(9, sessionKey);
            // Parameter 9 is both input and output. The session key goes in, and the procedure's
            // value is sent back in field 22.
            callableStatement.registerOutParameter(9, Types.VARCHAR);

            //Output part
            callableStatement.registerOutParameter(10, Types.INTEGER);                //Result
            // Outputs read below: 10 status, 11 login id, 12 session list, 13 message, 14 the
            // value sent in field 117, 16 the password for field 111, 17 password settings, 18
            // server control, 20 the value for field 112. Outputs 15 and 19 are registered but not
            // read.
            callableStatement.registerOutParameter(11, Types.INTEGER);
            callableStatement.registerOutParameter(12, Types.VARCHAR);
            callableStatement.registerOutParameter(13, Types.VARCHAR);
            callableStatement.registerOutParameter(14, Types.INTEGER);
            callableStatement.registerOutParameter(15, Types.INTEGER);
            callableStatement.registerOutParameter(16, Types.VARCHAR);
            callableStatement.registerOutParameter(17, Types.VARCHAR);
            callableStatement.registerOutParameter(18, Types.VARCHAR);
            callableStatement.registerOutParameter(19, Types.VARCHAR);
            callableStatement.registerOutParameter(20, Types.VARCHAR);
            callableStatement.execute();

            int authStatus = callableStatement.getInt(10);            //output

            // A failed status produces only field 30 and field 32; a null message becomes a fixed
            // failure text and is logged.
            if (authStatus == 1) {
                stringBuilder.append(Short.valueOf((short) 30));
                stringBuilder.append("" + authStatus);
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 22));
                stringBuilder.append("");
                stringBuilder.append(callableStatement.getString(9));
                stringBuilder.append("");

                if (callableStatement.getString(13) == null) {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(" ");
                    stringBuilder.append("");
                } else {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(callableStatement.getString(13));
                    stringBuilder.append("");
                }

                String sessionList = callableStatement.getString(12);
                // The session list goes into field 33 only when it is set, is not the text "null",
                // and is longer than one character after trimming. Field 39 below is built from it
                // regardless; a null list makes buildSessionList return null.
                if ((sessionList != null) && (!sessionList.trim().equalsIgnoreCase("null")) && (sessionList.trim().length() > 1)) {
                    stringBuilder.append(Short.valueOf((short) 33));
                    stringBuilder.append("");
                    stringBuilder.append(sessionList);
                    stringBuilder.append("");
                }
                stringBuilder.append(Short.valueOf((short) 35));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(callableStatement.getInt(11)));
                stringBuilder.append("");
                stringBuilder.append(Short.valueOf((short) 117));
                stringBuilder.append("");
                stringBuilder.append(Integer.valueOf(callableStatement.getInt(14)));
                stringBuilder.append("");

                if (refGuid != null) {
                    stringBuilder.append(Short.valueOf((short) 28));
                    stringBuilder.append("");
                    stringBuilder.append(refGuid);
                    stringBuilder.append("");
                }

                String passwordSettings = callableStatement.getString(17);
                TextBuffer oBufferPass = new TextBuffer();
                oBufferPass.append("");

                try {
                    // A comma means the settings hold entries separated by '|', each
                    // "type,password". Types 1, 18 and 30 each get their own hash and collect into
                    // one field 110 entry. Without a comma the whole value is one password hashed
                    // with getTwHash. For example, "1,abc|30,def" yields an entry for abc with
                    // type 1 and one for def with type 30.
                    if (passwordSettings.indexOf(',') > -1) {    // comma separated password settings per client type
                        String[] passwordLst = passwordSettings.split("[|]");
                        for (int i = 0; i < passwordLst.length; i++) {
                            String[] password = passwordLst[i].split("[,]");
                            int iServer_Version = Integer.parseInt(password[0].trim());

                            switch (iServer_Version) {
                                case 1: {
                                    String hash = UpdateManager.getTwHash(password[1].trim());
                                    if (hash != null) {
                                        oBufferPass.append(password[1].trim());
                                        oBufferPass.append("");
                                        oBufferPass.append(hash);
                                        oBufferPass.append("");
                                        oBufferPass.append(Integer.valueOf(iServer_Version));
                                        oBufferPass.append("");
                                    }
                                    break;
                                }
                                case 18: {
                                    String hash = UpdateManager.getPronetHash(password[1].trim());
                                    if (hash != null) {
                                        oBufferPass.append(password[1].trim());
                                        oBufferPass.append("");
                                        oBufferPass.append(hash);
                                        oBufferPass.append("");
                                        oBufferPass.append(Integer.valueOf(iServer_Version));
                                        oBufferPass.append("");
                                    }
                                    break;
                                }
                                case 30: {
                                    String hash = UpdateManager.getTwV9Hash(password[1].trim());
                                    if (hash != null) {
                                        oBufferPass.append(password[1].trim());
                                        oBufferPass.append("");
                                        oBufferPass.append(hash);
                                        oBufferPass.append("");
                                        oBufferPass.append(Integer.valueOf(iServer_Version));
                                        oBufferPass.append("");
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } else {
                        String encryptedPass;
                        try {
                            encryptedPass = UpdateManager.getTwHash(passwordSettings);
                        } catch (Exception ignored) {
                            encryptedPass = null;
                        }
                        if (encryptedPass != null) {
                            stringBuilder.append(Short.valueOf((short) 110));
                            stringBuilder.append("");
                            stringBuilder.append(passwordSettings);
                            stringBuilder.append("");
                            stringBuilder.append(encryptedPass);
                            stringBuilder.append("");
                        }
                    }
                } catch (Exception ignored) {
                }

                if (oBufferPass.toString().indexOf("") > -1) {
                    stringBuilder.append(Short.valueOf((short) 110));
                    stringBuilder.append(oBufferPass.toString());
                    stringBuilder.append("");
                }

                // Field 111 carries this output with its getScmHash result, and is skipped when
                // hashing fails or returns null.
                String scmPassword = callableStatement.getString(16);
                String scmHash;
                try {
                    scmHash = UpdateManager.getScmHash(scmPassword);
                } catch (Exception ignored) {
                    scmHash = null;
                }
                if (scmHash != null) {
                    stringBuilder.append(Short.valueOf((short) 111));
                    stringBuilder.append("");
                    stringBuilder.append(scmPassword);
                    stringBuilder.append("");
                    stringBuilder.append(scmHash);
                    stringBuilder.append("");
                }
                stringBuilder.append(Short.valueOf((short) 115));
                stringBuilder.append("");
                stringBuilder.append(MarketDataCache.getInstance().getSupportedLanguages());
                stringBuilder.append("");

                String serverControl = callableStatement.getString(18);
                if (serverControl != null) {
                    stringBuilder.append(Short.valueOf((short) 122));
                    stringBuilder.append("");
                    stringBuilder.append(serverControl);
                    stringBuilder.append("");
                }

                stringBuilder.append(Short.valueOf((short) 39));
                stringBuilder.append("");
                stringBuilder.append(buildSessionList(sessionList));
                stringBuilder.append("");

                stringBuilder.append(Short.valueOf((short) 112));
                stringBuilder.append("");
                stringBuilder.append(callableStatement.getString(20));
                stringBuilder.append("");

            } else {
                stringBuilder.append(Short.valueOf((short) 30));
                stringBuilder.append("");
                stringBuilder.append(authStatus + "");

                if (callableStatement.getString(13) == null) {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append("Server Authentication Failed!");
                    stringBuilder.append("");
                    LogManager.logClient("Server Authentication Failed! 1");
                } else {
                    stringBuilder.append(Short.valueOf((short) 32));
                    stringBuilder.append("");
                    stringBuilder.append(callableStatement.getString(13));
                    stringBuilder.append("");
                }
            }
        } catch (SQLException e) {
            // A database failure resets the shared connection and returns status 0 with a fixed
            // error message.
            dbConnector.resetConnection(e.getMessage());
            stringBuilder = new TextBuffer();
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Integer.valueOf(0));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append("Server Authentication Error !");
            stringBuilder.append("");
            LogManager.logClient("<CM> Server Authentication Error! 1 " + e.getMessage());
        } catch (IOException e) {
            // The IOException reply also resets the connection, but it carries no field 32
            // message.
            dbConnector.resetConnection(e.getMessage());
            stringBuilder = new TextBuffer();
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Integer.valueOf(0));
            stringBuilder.append("");
            stringBuilder.append("");
            LogManager.logClient("<CM> Server Authentication Error! 2 " + e.getMessage());
        } catch (Exception e) {
            // Any other exception returns status 0 with a client error message and no connection
            // reset.
            stringBuilder = new TextBuffer();
            stringBuilder.append(Short.valueOf((short) 30));
            stringBuilder.append("");
            stringBuilder.append(Integer.valueOf(0));
            stringBuilder.append("");
            stringBuilder.append(Short.valueOf((short) 32));
            stringBuilder.append("");
            stringBuilder.append("Client Authentication Error !");
            stringBuilder.append("");
            LogManager.logClient("<CM> Server Authentication Error! 3 " + e.getMessage());
        } finally {
            try {
                if (callableStatement != null) callableStatement.close();
            } catch (SQLException ignored) {
            }
            callableStatement = null;
            dbConnector = null;
        }

        return stringBuilder.toString();
    }

    /**
     * Method digestToHex
     *
     * @param sPasword String
     * @return upper case hex digest
     */
    public static String digestToHex(String sPasword) {
        try {
            // Each digest byte is masked to 0..255 and written as two hex digits, zero-padded,
            // then the whole string is upper-cased. For example, byte 0x0A becomes "0a" and then
            // "0A", and byte -1 becomes 255, written "ff" and then "FF". The input bytes use the
            // platform default charset.
            byte[] digest = MessageDigest.getInstance("").digest(sPasword.getBytes());
            TextBuffer output = new TextBuffer();
            for (int i = 0; i < digest.length; i++) {
                String s = Integer.toHexString(0xff & digest[i]);
                if (s.length() == 1) {
                    output.append("0");
                    output.append(s);
                } else {
                    output.append(s);
                }
            }
            return output.toString().toUpperCase();
        } catch (NoSuchAlgorithmException ex) {
            // An unknown algorithm returns null. A null input is not caught and throws
            // NullPointerException to the caller.
            return null;
        }
    }

    public void insertDdeMonitor(String sessionKey) {
        // Records the session id with the database's current time; all failures are swallowed, so
        // callers get no signal.
        String queryStr = "INSERT INTO S34_DDE_MONITOR (S14_SESSION_ID, S14_START_TIME) VALUES ( convert(uniqueidentifier, ?), getDate())";
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        PreparedStatement stmQuery = null;
        try {
            stmQuery = dbConnector.getConnection().prepareStatement(queryStr);
            stmQuery.setString(1, sessionKey);
            stmQuery.executeQuery();
        } catch (Exception ignored) {
        } finally {
            try {
                // If prepareStatement threw, stmQuery is null and the NullPointerException from
                // close is swallowed.
                stmQuery.close();
            } catch (Exception ignored) {
            }
            stmQuery = null;
        }
        queryStr = null;
        dbConnector = null;
    }

    public void deleteDdeMonitor(String sessionKey) {
        // Removes the monitor row for this session id; failures are swallowed the same way as in
        // insertDdeMonitor.
        String queryStr = "DELETE FROM S34_DDE_MONITOR WHERE S14_SESSION_ID = convert(uniqueidentifier, ?)";
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        PreparedStatement stmQuery = null;
        try {
            stmQuery = dbConnector.getConnection().prepareStatement(queryStr);
            stmQuery.setString(1, sessionKey);
            stmQuery.executeQuery();
        } catch (Exception ignored) {
        } finally {
            try {
                stmQuery.close();
            } catch (Exception ignored) {
            }
            stmQuery = null;
        }
        queryStr = null;
        dbConnector = null;
    }

    /**
     * Returns one "code,expiry|" entry per exchange row; the date is written only when the
     * timestamp is after the epoch. For example, rows X with an expiry and Y at epoch 0 give
     * "X,<date>|Y,|". A non-numeric clientType or a null timestamp ends in the catch, which
     * returns its fixed string.
     */
    public String getExchangeList(String clientType) {
        StringBuffer retVal = new StringBuffer();
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        SimpleDateFormat dtFormat = new SimpleDateFormat("");
        try {
            ResultSet rsResult;
            if (ServerConfig.oracleMode) {
                CallableStatement callableStatement = dbConnector.prepareCall("{call SP_SMM_EXCHANGE_LIST(?,?)}");
                callableStatement.setInt(1, Integer.parseInt(clientType));
                // With oracleMode, output 2 is registered with type code -10 and read back with
                // getObject as a ResultSet. The other mode reads the result set from executeQuery
                // directly.
                callableStatement.registerOutParameter(2, -10);    // cursor output
                callableStatement.executeQuery();
                rsResult = (ResultSet) callableStatement.getObject(2);
            } else {
                CallableStatement callableStatement = dbConnector.prepareCall("{call SMM_EXCHANGE_LIST(?)}");
                callableStatement.setInt(1, Integer.parseInt(clientType));
                rsResult = callableStatement.executeQuery();
            }
            while (rsResult.next()) {
                retVal.append(rsResult.getString("EXCHANGECODE"));
                retVal.append(",");
                long exchExpries = rsResult.getTimestamp("EXPIRY_DATE").getTime();
                if (exchExpries > 0) {
                    retVal.append(dtFormat.format(new Date(exchExpries)));
                }
                retVal.append("|");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }

        return retVal.toString();
    }

    /**
     * Returns S15_LOGIN_ID from the first row of SMM_GET_USER_ID, or null when there is no row or
     * any error occurs. The statement is closed by try-with-resources.
     */
    public String getUserLoginId(String sessionKey) {
        DbConnector dbConnector = AppConfig.getInstance().getListener().getSmmDb();
        String loginId = null;
        try (CallableStatement callableStatement = dbConnector.prepareCall("{call SMM_GET_USER_ID(?)}")) {
            callableStatement.setString(1, sessionKey);

            ResultSet rsSet = callableStatement.executeQuery();

            if (rsSet.next()) {
                loginId = rsSet.getString("S15_LOGIN_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginId;
    }

    /**
     * Encrypts the text with Triple DES in CBC mode with PKCS5 padding, using the fixed key and IV
     * from ProtocolConstants. The result is Base64-encoded. Input bytes use the platform default
     * charset, and any failure, including null input, returns null.
     */
    private final String encryptDesEde(String inputText) {
        String sRetVal = null;
        try {
            byte[] byteInputData = inputText.getBytes();
            Cipher desCipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            desCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ProtocolConstants.DES_KEY, "DESede"), new IvParameterSpec(ProtocolConstants.DES_IV));

            byte[] encryptedData = desCipher.doFinal(byteInputData);
            java.util.Base64.Encoder codec = java.util.Base64.getEncoder();
            sRetVal = new String(codec.encode(encryptedData));
        } catch (Exception ignored) {
        }
        return sRetVal;
    }

    /**
     * Method buildSessionList
     *
     * @param sEncryptedSession comma separated session ids
     * @return String
     */
    private final String buildSessionList(String sEncryptedSession) {
        // Expands a comma-separated list of session ids into "id,loginId,status" entries joined by
        // '|'. Each entry makes two database calls, getUserLoginId and isValidSession. A null list
        // returns null.
        TextBuffer stringBuilder = new TextBuffer();

        if (sEncryptedSession == null) {
            return null;
        }

        int userBlockKey = 0;
        try {
            String[] sessionNameList = sEncryptedSession.split(",");
            String userId = null;

            for (int j = 0; j < sessionNameList.length; j++) {
                String sSessionId = sessionNameList[j];
                if (sSessionId != null) {
                    try {
                        userId = getUserLoginId(sSessionId);
                    } catch (Exception ignored) {
                    }
                    try {
                        userBlockKey = isValidSession(sSessionId);
                    } catch (Exception ignored) {
                    }

                    // Every entry is written with a leading '|', which is removed once at the end.
                    // A missing login id is appended as the text "null". For example, sessions
                    // "a,b" could give "a,u1,1|b,null,0".
                    stringBuilder.append("|");
                    stringBuilder.append(sSessionId);
                    stringBuilder.append(",");
                    stringBuilder.append(userId);
                    stringBuilder.append(",");
                    stringBuilder.append(Integer.valueOf(userBlockKey));
                    // Both values are reset after each entry, so a failed lookup cannot carry the
                    // previous session's values into the next one.
                    userId = null;
                    userBlockKey = 0;
                }
            }

            // The check keeps deleteCharAt from running on an empty buffer, since an empty input
            // string produces no entries.
            if (stringBuilder.length() > 1) {
                stringBuilder.deleteCharAt(0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Method BuildNameList
     *
     * @param sEncryptedUserName pipe separated entries
     * @return String
     */
    private final String BuildNameList(String sEncryptedUserName) {
        // Rewrites '|'-separated entries of the form "code,old,rest...". The second field is
        // replaced by the cache's news content address for the code, and fields from index 2
        // onward are kept. For example, "E1,x,p|E2,y" becomes "E1,<ip1>,p|E2,<ip2>". Any exception
        // stops processing and returns what was built so far.
        TextBuffer stringBuilder = new TextBuffer();

        if (sEncryptedUserName == null) {
            return null;
        }

        boolean isFirstAdd = true;

        try {
            String[] sessionNameList = sEncryptedUserName.split("\\|");
            for (int j = 0; j < sessionNameList.length; j++) {
                if (sessionNameList[j] != null) {
                    if (!isFirstAdd) {
                        stringBuilder.append("|");
                    }
                    String[] buff = sessionNameList[j].split(",");
                    if (buff[0] != null) {
                        String userId = MarketDataCache.getInstance().getNewsContentIp(buff[0]);
                        stringBuilder.append(buff[0]);
                        stringBuilder.append(",");
                        stringBuilder.append(userId);
                    }
                    for (int k = 2; k < buff.length; k++) {
                        stringBuilder.append(",");
                        stringBuilder.append(buff[k]);
                    }
                }
                // The flag is cleared after the first entry whether or not it was written, so
                // every later entry is preceded by '|'.
                isFirstAdd = false;
            }
        } catch (Exception ignored) {
        }
        return stringBuilder.toString();
    }

}
