/*
 * Replacement for the app's backend (users, credit, rewards, translation) and for Azure's token
 * (issueToken) and TranslateArray services, which can't be had here. It serves them on
 * http://127.0.0.1:8777/ with the JDK's HTTP server. Translating itself is a plain stand-in: the
 * translation of a text into <to> is "[<to>] <text>". No Android classes: it runs in the same JVM
 * as Robolectric, started by the start launcher and by tests.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.telroro.apptranslator.common.helpers.SecurityHelper;

/**
 * Users are known by the subject of the JWT in the Google-Id-Token header (its signature part is
 * not checked) and created on first sight with the initial bank. State lives in memory, guarded
 * by this instance's lock.
 */
public class BackendServer {

    public static final int PORT = 8777;
    public static final int INITIAL_BANK = 10000;
    public static final int AD_REWARD = 2000;
    public static final int RATE_REWARD = 3000;
    public static final int INVITATION_REWARD = 15000;

    // the app's ErrorElement codes
    private static final int ERROR_CODE_INVALID_REQUEST = 1000;
    private static final int ERROR_CODE_FAILED_VERIFICATION = 1001;
    private static final int ERROR_CODE_INVALID_DATA = 1002;
    private static final int ERROR_CODE_USER_MISMATCH = 1004;

    private static BackendServer instance;

    private final Gson gson = new Gson();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Invitation> invitations = new HashMap<>();
    private final Set<String> creditedAds = new HashSet<>();
    private final Set<String> azureKeys = new HashSet<>();
    private final Set<String> azureTokens = new HashSet<>();
    private List<String> lastTexts;
    private String lastToken;

    /** Serialized as the app's UserResponse. */
    private static class User {
        String email;
        int characterBank = INITIAL_BANK;
        boolean invitationClaimed;
        boolean appRated;
        Set<String> rewardedInvitations = new LinkedHashSet<>();
    }

    private static class Invitation {
        String inviter;
        String claimer;
    }

    private static class Reply {
        final int status;
        final String type;
        final String body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Reply handle(HttpExchange exchange, String body) throws Exception;
    }

    private interface UserHandler {
        Reply handle(HttpExchange exchange, String sub, User user, String body) throws Exception;
    }

    /**
     * Starts the server once per JVM (class loader) and returns it; later calls return the running
     * one. The accepted Azure subscription keys come from the comma-separated system property
     * backend.azureKeys.
     */
    public static synchronized BackendServer start() throws IOException {
        if (instance == null) {
            BackendServer backend = new BackendServer();
            for (String key : System.getProperty("backend.azureKeys", "").split(",")) {
                if (!key.trim().isEmpty()) {
                    backend.acceptAzureKey(key.trim());
                }
            }
            backend.listen();
            instance = backend;
        }
        return instance;
    }

    private void listen() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        userRoute(server, "/user/me", (exchange, sub, user, body) -> json(200, user));
        userRoute(server, "/user/me/viewed_invitation/", this::viewedInvitation);
        userRoute(server, "/reward/ad/claim", this::claimAd);
        userRoute(server, "/reward/rate/claim", this::claimRate);
        userRoute(server, "/reward/invite/create", this::createInvite);
        userRoute(server, "/reward/invite/claim", this::claimInvite);
        userRoute(server, "/reward/iap/claim", (exchange, sub, user, body) ->
                rewardError(ERROR_CODE_FAILED_VERIFICATION, "Purchase not verified: no store key"));
        userRoute(server, "/translation/", this::translate);
        route(server, "/sts/v1.0/issueToken", this::issueToken);
        route(server, "/v2/Http.svc/TranslateArray", this::translateArray);
        server.start();
    }

    //region set-up and state for tests
    public synchronized void acceptAzureKey(String key) {
        azureKeys.add(key);
    }

    /** Expires every Azure token issued so far (Azure's expire after ten minutes). */
    public synchronized void expireAzureTokens() {
        azureTokens.clear();
    }

    /** The user's character bank, or null for a user never seen. */
    public synchronized Integer bank(String sub) {
        User user = users.get(sub);
        return user == null ? null : user.characterBank;
    }

    /** Sets the user's character bank, creating the user if needed. */
    public synchronized void setBank(String sub, int characterBank) {
        user(sub).characterBank = characterBank;
    }

    /** The user's rewarded invitations not viewed yet (empty for a user never seen). */
    public synchronized Set<String> rewardedInvitations(String sub) {
        User user = users.get(sub);
        return user == null ? new HashSet<String>() : new HashSet<>(user.rewardedInvitations);
    }

    /** The subject that created the invitation, or null when it was never created. */
    public synchronized String invitationInviter(String invitationId) {
        Invitation invitation = invitations.get(invitationId);
        return invitation == null ? null : invitation.inviter;
    }

    /** The subject that claimed the invitation, or null while unclaimed. */
    public synchronized String invitationClaimer(String invitationId) {
        Invitation invitation = invitations.get(invitationId);
        return invitation == null ? null : invitation.claimer;
    }

    /** The texts of the last translation request (backend or Azure) that passed authentication. */
    public synchronized List<String> lastTexts() {
        return lastTexts;
    }

    /** Its token: the Google ID token for the backend, the bearer token for Azure. */
    public synchronized String lastToken() {
        return lastToken;
    }
    //endregion

    //region backend
    private Reply viewedInvitation(HttpExchange exchange, String sub, User user, String body) {
        String path = exchange.getRequestURI().getPath();
        user.rewardedInvitations.remove(path.substring(path.lastIndexOf('/') + 1));
        return json(200, user);
    }

    /** The signed text is the adData entries joined in list order. */
    private Reply claimAd(HttpExchange exchange, String sub, User user, String body) throws Exception {
        JsonObject request = object(body);
        List<String> adData = strings(request, "adData");
        String signature = string(request, "dataSignature");
        if (adData.isEmpty() || signature == null) {
            return rewardError(ERROR_CODE_INVALID_REQUEST, "adData and dataSignature are required");
        }
        if (!signature.equals(signature(String.join("", adData), sub))) {
            return rewardError(ERROR_CODE_FAILED_VERIFICATION, "Invalid signature");
        }
        for (String ad : adData) {
            if (creditedAds.add(ad)) {
                user.characterBank += AD_REWARD;
            }
        }
        return rewardSuccess(user);
    }

    private Reply claimRate(HttpExchange exchange, String sub, User user, String body) {
        if (user.appRated) {
            return rewardError(ERROR_CODE_INVALID_REQUEST, "Rate reward already claimed");
        }
        user.appRated = true;
        user.characterBank += RATE_REWARD;
        return rewardSuccess(user);
    }

    private Reply createInvite(HttpExchange exchange, String sub, User user, String body) {
        List<String> ids = strings(object(body), "inviteData");
        if (ids.isEmpty()) {
            return rewardError(ERROR_CODE_INVALID_REQUEST, "inviteData is required");
        }
        for (String id : ids) {
            if (!invitations.containsKey(id)) {
                Invitation invitation = new Invitation();
                invitation.inviter = sub;
                invitations.put(id, invitation);
            }
        }
        return rewardSuccess(user);
    }

    /** The signed text is the invitation id. */
    private Reply claimInvite(HttpExchange exchange, String sub, User user, String body) throws Exception {
        JsonObject request = object(body);
        String id = string(request, "inviteData");
        String signature = string(request, "dataSignature");
        if (id == null || signature == null) {
            return rewardError(ERROR_CODE_INVALID_REQUEST, "inviteData and dataSignature are required");
        }
        if (!signature.equals(signature(id, sub))) {
            return rewardError(ERROR_CODE_FAILED_VERIFICATION, "Invalid signature");
        }
        Invitation invitation = invitations.get(id);
        if (invitation == null) {
            return rewardError(ERROR_CODE_INVALID_DATA, "Unknown invitation");
        }
        if (invitation.inviter.equals(sub)) {
            return rewardError(ERROR_CODE_USER_MISMATCH, "Own invitation");
        }
        if (invitation.claimer != null) {
            return rewardError(ERROR_CODE_INVALID_DATA, "Invitation already claimed");
        }
        invitation.claimer = sub;
        user.invitationClaimed = true;
        user.characterBank += INVITATION_REWARD;
        User inviter = user(invitation.inviter);
        inviter.characterBank += INVITATION_REWARD;
        inviter.rewardedInvitations.add(id);
        return rewardSuccess(user);
    }

    /** Each text costs its length; a batch the bank can't pay in full is refused with 402. */
    private Reply translate(HttpExchange exchange, String sub, User user, String body) {
        String to = exchange.getRequestURI().getPath().split("/")[3];
        List<String> texts = strings(object(body), "texts");
        lastTexts = texts;
        lastToken = exchange.getRequestHeaders().getFirst("Google-Id-Token");
        int total = 0;
        for (String text : texts) {
            total += text.length();
        }
        if (total > user.characterBank) {
            return json(402, error(null, "Not enough credit: " + total + " characters asked, "
                    + user.characterBank + " in the bank"));
        }
        user.characterBank -= total;
        JsonObject response = new JsonObject();
        JsonArray translations = new JsonArray();
        JsonArray costs = new JsonArray();
        for (String text : texts) {
            translations.add("[" + to + "] " + text);
            costs.add(text.length());
        }
        response.add("texts", translations);
        response.add("costs", costs);
        response.addProperty("characterBank", user.characterBank);
        response.add("rewardedInvitations", gson.toJsonTree(user.rewardedInvitations));
        return json(200, response);
    }
    //endregion

    //region Azure
    private Reply issueToken(HttpExchange exchange, String body) {
        String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        if (key == null || !azureKeys.contains(key)) {
            JsonObject error = new JsonObject();
            error.addProperty("statusCode", 401);
            error.addProperty("message", "Access denied due to invalid subscription key.");
            return json(401, error);
        }
        // Azure answers with a JWT access token; here the token is an opaque random UUID, and it
        // stops working only when expireAzureTokens clears the set.
        String token = UUID.randomUUID().toString();
        azureTokens.add(token);
        return new Reply(200, "text/plain; charset=utf-8", token);
    }

    private Reply translateArray(HttpExchange exchange, String body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : null;
        if (!azureTokens.contains(token)) {
            JsonObject detail = new JsonObject();
            detail.addProperty("statusCode", 400);
            detail.addProperty("message", "Invalid authorization token.");
            JsonObject error = new JsonObject();
            error.add("error", detail);
            return json(400, error);
        }
        String to = null;
        for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
            if (parameter.startsWith("to=")) {
                to = parameter.substring(3);
            }
        }
        // the texts are the <string> elements inside <Texts>
        List<String> texts = new ArrayList<>();
        XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(new StringReader(body));
        boolean inTexts = false;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT && reader.getLocalName().equals("Texts")) {
                inTexts = true;
            } else if (event == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("Texts")) {
                inTexts = false;
            } else if (event == XMLStreamConstants.START_ELEMENT && inTexts && reader.getLocalName().equals("string")) {
                texts.add(reader.getElementText());
            }
        }
        lastTexts = texts;
        lastToken = token;
        StringBuilder xml = new StringBuilder("<ArrayOfTranslateArrayResponse"
                + " xmlns=\"http://schemas.datacontract.org/2004/07/Microsoft.MT.Web.Service.V2\""
                + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
        // Each item carries only TranslatedText, whereas Azure's TranslateArrayResponse items also
        // give the detected source language and the original and translated sentence lengths.
        for (String text : texts) {
            xml.append("<TranslateArrayResponse><TranslatedText>")
                    .append(escapeXml("[" + to + "] " + text))
                    .append("</TranslatedText></TranslateArrayResponse>");
        }
        xml.append("</ArrayOfTranslateArrayResponse>");
        return new Reply(200, "application/xml; charset=utf-8", xml.toString());
    }
    //endregion

    //region helpers
    private void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Reply reply;
                try {
                    synchronized (this) {
                        reply = handler.handle(exchange, body);
                    }
                } catch (Exception e) {
                    reply = json(400, error(ERROR_CODE_INVALID_REQUEST, "Invalid request: " + e));
                }
                byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", reply.type);
                exchange.sendResponseHeaders(reply.status, bytes.length);
                exchange.getResponseBody().write(bytes);
            } finally {
                exchange.close();
            }
        });
    }

    /** Routes that need a valid Google ID token; without one they answer 401. */
    private void userRoute(HttpServer server, String path, UserHandler handler) {
        route(server, path, (exchange, body) -> {
            JsonObject payload = payload(exchange.getRequestHeaders().getFirst("Google-Id-Token"));
            if (payload == null) {
                return json(401, error(null, "Missing, malformed or expired Google ID token"));
            }
            String sub = payload.get("sub").getAsString();
            User user = user(sub);
            if (user.email == null && payload.has("email")) {
                user.email = payload.get("email").getAsString();
            }
            return handler.handle(exchange, sub, user, body);
        });
    }

    /**
     * The payload of a JWT "header.payload.signature" (base64url JSON) when it has a sub and an
     * exp still to come, else null.
     */
    private static JsonObject payload(String token) {
        if (token == null || token.split("\\.").length != 3) {
            return null;
        }
        try {
            JsonObject payload = JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!payload.has("sub") || payload.get("exp").getAsLong() * 1000 < System.currentTimeMillis()) {
                return null;
            }
            return payload;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private User user(String sub) {
        User user = users.get(sub);
        if (user == null) {
            user = new User();
            users.put(sub, user);
        }
        return user;
    }

    /** What the app sends as dataSignature: SecurityHelper.encrypt(text, sub) in unpadded base64url. */
    private static String signature(String text, String sub) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(SecurityHelper.encrypt(text, sub));
    }

    private static JsonObject object(String body) {
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static List<String> strings(JsonObject object, String name) {
        List<String> result = new ArrayList<>();
        JsonElement element = object.get(name);
        if (element != null && element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                result.add(item.getAsString());
            }
        }
        return result;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body));
    }

    /** {"error":{"errorCode":code,"errorMessage":message}}, the code left out when null. */
    private static JsonObject error(Integer code, String message) {
        JsonObject error = new JsonObject();
        if (code != null) {
            error.addProperty("errorCode", code);
        }
        error.addProperty("errorMessage", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    /** Reward refusals travel in a 200 answer, as the app reads them from RewardResponse.error. */
    private Reply rewardError(int code, String message) {
        return json(200, error(code, message));
    }

    private Reply rewardSuccess(User user) {
        JsonObject success = new JsonObject();
        success.addProperty("characterBank", user.characterBank);
        JsonObject body = new JsonObject();
        body.add("success", success);
        return json(200, body);
    }
    //endregion
}
