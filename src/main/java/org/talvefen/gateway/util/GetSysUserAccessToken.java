/*
 * Fetches access tokens for third-party system accounts from the auth service and caches them in
 * memory. Spring injects the AES key and the token request settings through instance setters into
 * static fields, so the static methods see that configuration only after the bean has been
 * created. getAccessToken first checks a map keyed by the prefixed account. On a miss or a stale
 * entry, it AES-encrypts the account and calls post, which sends a blocking form POST to the token
 * endpoint. A successful result is cached together with the current epoch second.
 */
package org.talvefen.gateway.util;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talvefen.core.jwt.AesUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;

/**
 *
 * 获取第三方系统用户的token
 *
 */
@Component
@RefreshScope
public class GetSysUserAccessToken {
    private static final Logger log = LoggerFactory.getLogger(GetSysUserAccessToken.class);

    private static String aesKey;
    private static String authorization;
    private static String grantType;
    private static String scope;

    @Value("${aes.encode.key}")
    public void setAesKey(String aesKey) {
        GetSysUserAccessToken.aesKey = aesKey;
    }

    @Value("${request.token.config.authorization}")
    public void setAuthorization(String authorization) {
        GetSysUserAccessToken.authorization = authorization;
    }

    @Value("${request.token.config.grantType}")
    public void setGrantType(String grantType) {
        GetSysUserAccessToken.grantType = grantType;
    }

    @Value("${request.token.config.scope}")
    public void setScope(String scope) {
        GetSysUserAccessToken.scope = scope;
    }

    /**
     * 以带前缀的账号为key，"token::获取时间(秒)"为value
     */
    private static Map<String, String> requestTokenMap = new ConcurrentHashMap<>();
    private static Map<String, String> requestAccountAesMap = new HashMap<>();


    /**
     * 获取token
     *
     * @param request 请求
     * @param account 账号
     * @return token
     */
    public static String getAccessToken(ServerHttpRequest request, String account) {
        // A blank or null account returns null without touching the cache or the network.
        if (StrUtil.isBlank(account)) {
            return null;
        }

        // 先从缓存里面取，减少对服务器的请求 blade-auth 服务器的压力
        String ACCESS_TOKEN_KEY = "gate_way_token_key:";
        String token = requestTokenMap.get(ACCESS_TOKEN_KEY.concat(account));
        if (StrUtil.isNotEmpty(token)) {
            // Cached values have the form "tokenType accessToken::epochSeconds", so index 0 is the
            // token to return and index 1 is the second at which it was stored.
            String[] split = token.split("::");
            // 时间
            long time = Long.parseLong(split[1]);
            long nowTime = DateUtil.currentSeconds();
            // 距上次获取token过去的秒数
            long date = nowTime - time;
            // 小于3000秒，认为token是还有效的
            if (date < 3000L) {
                // For example, a token stored at second 1000 is reused up to second 3999 (age
                // 2999); at second 4000 the age reaches 3000 and a new token is requested.
                return split[0];
            }
        }

        // Aes加密
        String encryptAccount = AesUtil.aesEncrypt(account, aesKey);

        // current(true) gives a nanosecond reading, so the difference is printed in nanoseconds
        // and divided by 1,000,000 for milliseconds; for example, 45,000,000 ns prints as 45 ms.
        long startTime = DateUtil.current(true);
        String accessToken = post(encryptAccount, grantType, scope);
        long endTime = DateUtil.current(true);
        System.out.println("获取" + account + "的token 耗时：[" + (endTime - startTime) + " ]纳秒,约等于" + (endTime - startTime) / 1000000 + "豪秒");

        // post returns an empty string on failure, so only a non-blank token is cached. A failure
        // returns null and leaves any stale entry in place, so the next call requests a token
        // again.
        if (StrUtil.isNotBlank(accessToken)) {
            long time = DateUtil.currentSeconds();
            // 放入缓存
            requestTokenMap.put(ACCESS_TOKEN_KEY.concat(account), accessToken.concat("::") + time);
            return accessToken;
        }
        return null;
    }

    /**
     * 获取access_token
     *
     * @param account    加密的第三方用户名
     * @param grantType  授权方式
     * @param scope      权限
     * @return "token_type access_token"，获取失败时为空串
     */

    public static String post(String account, String grantType, String scope) {
        // Stays empty unless the response carries both fields, so callers can treat a blank result
        // as failure.
        String token = "";

        FormBody formBody = new FormBody.Builder()
                .add("account", account)
                .add("grant_type", grantType)
                .add("scope", scope)
                .build();

        log.info("开始请求：http://blade-auth:8100/oauth/token");

        // The configured authorization value is appended to "Basic " as-is, so it must already be
        // the encoded credential.
        Request request = new Request.Builder()
                .url("http://blade-auth:8100/oauth/token")
                .addHeader("Authorization", "Basic ".concat(authorization))
                .addHeader("Tenant-Id", "000000")
                .post(formBody)
                .build();
        // A new OkHttpClient is created on every call, and execute blocks the calling thread until
        // the auth service responds.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);

        try {
            Response response = call.execute();
            String result = response.body().string();
            System.out.println("请求token返回的状态码=" + response.code());
            JSONObject jsonObject = JSONUtil.parseObj(result);
            String accessToken = jsonObject.getStr("access_token");
            String tokenType = jsonObject.getStr("token_type");
            if (!StrUtil.hasBlank(accessToken, tokenType)) {
                // For example, token_type "bearer" and access_token "abc" give "bearer abc".
                token = tokenType.concat(" ") + accessToken;
            }
        } catch (IOException e) {
            // Only I/O failures are caught here; the method then returns the empty token.
            e.printStackTrace();
        }

        log.info("结束请求：http://blade-auth:8100/oauth/token");

        return token;
    }
}
