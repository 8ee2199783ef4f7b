/*
 * Part of the stand-in for the SDK backend (see LocalServer): a plain stand-in for the sign-in
 * service, which can't be had. It keeps in memory the users it registers, sends no text message or
 * email (a requested verification code is only kept, and logged, for the account it was asked
 * for: codeSentTo reads it the way a user reads the message), and answers
 * /oauth2/access_token (password, refresh_token, mobile_token and email_token grants, as a plain
 * form) and /v1/user/* (profile, countries, codes, password, binding, avatar) in the shapes that
 * com.melsavio.account reads.
 */
package com.melsavio.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AccountEndpoints {
    /** Seconds before the client may ask for another code. */
    private static final int RATE_LIMIT = 60;
    /** Lifetime of an access token, in seconds. */
    private static final long EXPIRES_IN = 7200;

    private static final String[][] COUNTRIES = {
            {"中国", "China", "CN", "86"},
            {"美国", "United States", "US", "1"},
            {"英国", "United Kingdom", "GB", "44"},
            {"日本", "Japan", "JP", "81"},
            {"德国", "Germany", "DE", "49"},
            {"法国", "France", "FR", "33"},
            {"澳大利亚", "Australia", "AU", "61"},
            {"新加坡", "Singapore", "SG", "65"},
    };

    private static final class User {
        final String id = UUID.randomUUID().toString();
        String name = "";
        String password = "";
        String mobile = "";
        String countryCode = "";
        String countryIsoCode = "";
        String email = "";
        String imageUrl = "";
        byte[] image;
        String lastLoginType = "";
    }

    /** What an access token stands for: a user, or (for scope set_password) a checked account. */
    private static final class Grant {
        User user;
        String scope;
        Code code;
    }

    /** A verification code that was sent, with what it was asked for. */
    private static final class Code {
        String value;
        String scenario;
        String account;
        boolean mobile;
        String countryCode = "";
        String countryIsoCode = "";
    }

    private static final Map<String, User> sUsers = new ConcurrentHashMap<String, User>();
    private static final Map<String, Grant> sAccessTokens = new ConcurrentHashMap<String, Grant>();
    private static final Map<String, User> sRefreshTokens = new ConcurrentHashMap<String, User>();
    private static final Map<String, Code> sCodes = new ConcurrentHashMap<String, Code>();
    private static final AtomicInteger sImageVersion = new AtomicInteger();
    private static final SecureRandom sRandom = new SecureRandom();

    private AccountEndpoints() {
    }

    /** The last code sent to this phone number or email: the message the user would receive. */
    public static String codeSentTo(String account) {
        Code code = sCodes.get(account);
        return code == null ? null : code.value;
    }

    static void register(final LocalServer server) {
        server.register("/oauth2/access_token", (LocalServer.PlainEndpoint) AccountEndpoints::accessToken);
        server.register("/v1/user/profile/info", request -> {
            User user = userOf(request);
            return user == null ? denied() : LocalServer.Reply.ok(profile(user).toString());
        });
        server.register("/v1/user/countries", request -> {
            JSONArray countries = new JSONArray();
            for (String[] c : COUNTRIES) {
                countries.put(new JSONObject().put("country_name", c[0]).put("country_en", c[1])
                        .put("country_code", c[2]).put("phone_code", c[3]));
            }
            return LocalServer.Reply.ok(new JSONObject().put("countries", countries).toString());
        });
        server.register("/v1/user/mobile_token", request -> sendCode(request, true));
        server.register("/v1/user/email_token", request -> sendCode(request, false));
        server.register("/v1/user/password", AccountEndpoints::setPassword);
        server.register("/v1/user/new_password", request -> {
            User user = userOf(request);
            if (user == null) {
                return denied();
            }
            JSONObject body = request.json();
            if (!user.password.equals(body.optString("old_password"))) {
                return error("The current password is wrong", "user.wrong_password");
            }
            user.password = body.optString("new_password");
            return LocalServer.Reply.ok("{}");
        });
        server.register("/v1/user/mobile", request -> bind(request, true));
        server.register("/v1/user/email", request -> bind(request, false));
        server.register("/v1/user/profile/update", request -> {
            User user = userOf(request);
            if (user == null) {
                return denied();
            }
            JSONObject body = request.json();
            if (body.has("name")) {
                user.name = body.getString("name");
            }
            if (body.has("profile_image")) {
                user.image = Base64.getDecoder().decode(body.getString("profile_image"));
                user.imageUrl = server.host() + "/v1/user/avatar?user=" + user.id + "&v=" + sImageVersion.incrementAndGet();
            }
            return LocalServer.Reply.ok(profile(user).toString());
        });
        server.register("/v1/user/avatar", request -> {
            User user = sUsers.get(String.valueOf(request.query.get("user")));
            if (user == null || user.image == null) {
                return LocalServer.Reply.error(404, "{\"error_code\":\"not_found\"}");
            }
            return LocalServer.Reply.raw(200, "image/png", user.image);
        });
    }

    private static LocalServer.Reply accessToken(LocalServer.Request request) throws JSONException {
        Map<String, String> form = parseForm(request.text());
        if (isEmpty(form.get("client_id")) || isEmpty(form.get("client_secret"))) {
            return error("The client is not known", "oauth.invalid_client");
        }
        String grantType = String.valueOf(form.get("grant_type"));
        if ("password".equals(grantType)) {
            String account = String.valueOf(form.get("username"));
            User user = findUser(account);
            if (user == null || !user.password.equals(form.get("password"))) {
                return error("Wrong account or password", "oauth.invalid_grant");
            }
            user.lastLoginType = account.contains("@") ? "email" : "mobile";
            return tokens(user);
        } else if ("refresh_token".equals(grantType)) {
            User user = sRefreshTokens.remove(String.valueOf(form.get("refresh_token")));
            return user == null ? denied() : tokens(user);
        } else if ("mobile_token".equals(grantType) || "email_token".equals(grantType)) {
            Code code = sCodes.get(String.valueOf(form.get("account")));
            if (code == null || !code.value.equals(form.get("token")) || !code.scenario.equals(form.get("scenario"))
                    || code.mobile != "mobile_token".equals(grantType)) {
                return error("The verification code is wrong", "oauth.invalid_grant");
            }
            sCodes.remove(code.account);
            Grant grant = new Grant();
            grant.scope = String.valueOf(form.get("scope"));
            grant.code = code;
            grant.user = findUser(code.account);
            String accessToken = UUID.randomUUID().toString();
            sAccessTokens.put(accessToken, grant);
            return LocalServer.Reply.ok(new JSONObject().put("access_token", accessToken)
                    .put("expires_in", EXPIRES_IN).put("refresh_token", "").toString());
        }
        return error("Unsupported grant type", "oauth.unsupported_grant_type");
    }

    private static LocalServer.Reply sendCode(LocalServer.Request request, boolean mobile) throws JSONException {
        JSONObject body = request.json();
        String scenario = body.optString("scenario");
        String account = mobile ? body.optString("mobile") : body.optString("email");
        User owner = findUser(account);
        if ("register".equals(scenario) || "bind".equals(scenario)) {
            if ("bind".equals(scenario) && userOf(request) == null) {
                return denied();
            }
            if (owner != null) {
                return mobile ? error("This phone number is already registered", "user.mobile_registered")
                        : error("This email is already registered", "user.email_registered");
            }
        } else if ("recover".equals(scenario)) {
            if (owner == null) {
                return error("No account uses " + account, "user.not_found");
            }
        } else {
            return error("Unknown scenario", "user.invalid_scenario");
        }
        Code code = new Code();
        code.value = String.valueOf(100000 + sRandom.nextInt(900000));
        code.scenario = scenario;
        code.account = account;
        code.mobile = mobile;
        code.countryCode = body.optString("country_code");
        code.countryIsoCode = body.optString("country_iso_code");
        sCodes.put(account, code);
        System.out.println("AccountEndpoints: verification code " + code.value + " sent to " + account);
        return LocalServer.Reply.ok(new JSONObject().put("rate_limit", RATE_LIMIT).toString());
    }

    /** Sets the password of the account a code was checked for: a new user on register. */
    private static LocalServer.Reply setPassword(LocalServer.Request request) throws JSONException {
        Grant grant = grantOf(request);
        if (grant == null || grant.code == null || !"set_password".equals(grant.scope)) {
            return denied();
        }
        JSONObject body = request.json();
        Code code = grant.code;
        User user = grant.user;
        if ("register".equals(code.scenario)) {
            if (findUser(code.account) != null) {
                return code.mobile ? error("This phone number is already registered", "user.mobile_registered")
                        : error("This email is already registered", "user.email_registered");
            }
            user = new User();
            user.name = body.optString("name");
            if (code.mobile) {
                user.mobile = code.account;
                user.countryCode = code.countryCode;
                user.countryIsoCode = code.countryIsoCode;
            } else {
                user.email = code.account;
            }
            sUsers.put(user.id, user);
        } else if (user == null) {
            return error("No account uses " + code.account, "user.not_found");
        }
        user.password = body.optString("password");
        user.lastLoginType = code.mobile ? "mobile" : "email";
        sAccessTokens.remove(tokenOf(request));
        return tokens(user);
    }

    private static LocalServer.Reply bind(LocalServer.Request request, boolean mobile) throws JSONException {
        User user = userOf(request);
        if (user == null) {
            return denied();
        }
        JSONObject body = request.json();
        String account = mobile ? body.optString("mobile") : body.optString("email");
        Code code = sCodes.get(account);
        if (code == null || !"bind".equals(code.scenario) || code.mobile != mobile
                || !code.value.equals(body.optString("token"))) {
            return error("The verification code is wrong", "user.invalid_token");
        }
        sCodes.remove(account);
        if (mobile) {
            user.mobile = account;
            user.countryCode = code.countryCode;
            user.countryIsoCode = code.countryIsoCode;
        } else {
            user.email = account;
        }
        return LocalServer.Reply.ok(profile(user).toString());
    }

    private static LocalServer.Reply tokens(User user) throws JSONException {
        Grant grant = new Grant();
        grant.user = user;
        grant.scope = "baseinfo";
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        sAccessTokens.put(accessToken, grant);
        sRefreshTokens.put(refreshToken, user);
        return LocalServer.Reply.ok(new JSONObject().put("access_token", accessToken)
                .put("expires_in", EXPIRES_IN).put("refresh_token", refreshToken).toString());
    }

    private static JSONObject profile(User user) throws JSONException {
        return new JSONObject().put("user_id", user.id).put("mobile", user.mobile)
                .put("country_code", user.countryCode).put("country_iso_code", user.countryIsoCode)
                .put("name", user.name).put("email", user.email).put("profile_image_url", user.imageUrl)
                .put("last_login_type", user.lastLoginType);
    }

    private static User findUser(String account) {
        if (isEmpty(account)) {
            return null;
        }
        for (User user : sUsers.values()) {
            if (account.equals(user.mobile) || account.equals(user.email)) {
                return user;
            }
        }
        return null;
    }

    private static String tokenOf(LocalServer.Request request) {
        String authorization = request.headers.get("authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return authorization.substring("Bearer ".length()).trim();
    }

    private static Grant grantOf(LocalServer.Request request) {
        String token = tokenOf(request);
        return token == null ? null : sAccessTokens.get(token);
    }

    /** The user of a baseinfo token; a set_password token is good for /v1/user/password alone. */
    private static User userOf(LocalServer.Request request) {
        Grant grant = grantOf(request);
        return grant == null || grant.code != null ? null : grant.user;
    }

    /** The id of the user of a baseinfo token, or null: what other endpoints keep a user's data by. */
    static String userIdOf(LocalServer.Request request) {
        User user = userOf(request);
        return user == null ? null : user.id;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static LocalServer.Reply denied() {
        return LocalServer.Reply.error(401,
                "{\"error_code\":\"oauth.access_denied\",\"error\":\"Please log in again\"}");
    }

    private static LocalServer.Reply error(String message, String code) throws JSONException {
        return LocalServer.Reply.error(400, new JSONObject().put("error", message).put("error_code", code).toString());
    }
}
