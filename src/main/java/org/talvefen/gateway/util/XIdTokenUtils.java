/*
 * Extracts the subject of a JWT, optionally after checking its RSA signature and expiry against a
 * public key fetched over HTTP. The PEM text lives in a static field shared by all instances.
 * getPublicKey loads it on first use, and getClaimsFromToken refetches it and retries once when
 * parsing fails. When verification is turned off in configuration, getSubject only
 * Base64URL-decodes the payload and reads sub. In the verifying paths, caught exceptions become
 * null, or true for the expiry check.
 */
package org.talvefen.gateway.util;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Base64Utils;

@Configuration
public class XIdTokenUtils {
    private static final Logger log = LoggerFactory.getLogger(XIdTokenUtils.class);

    /**
     * URL that returns the PEM-encoded RSA public key as the response body.
     */
    @Value("${X-Id-Token.publicKeyUrl}")
    private String publicKeyUrl;

    /**
     * When false, getSubject skips both the signature check and the expiry check.
     */
    @Value("${request.token.config.enableVerify}")
    private boolean enableVerify;


    /**
     * Filled by getKeyByUrl and kept until a later fetch succeeds; a blank value makes
     * getPublicKey fetch before converting.
     */
    public static String publicKeyPem = null;

    /**
     * Treats as expired any failure to get claims, a missing expiry (getExpiration gives null and
     * after then throws), or an expiry not strictly after now.
     */
    public boolean isTokenExpired(String token) {
        try {
            Claims claims = getClaimsFromToken(token);
            if (claims == null) {
                return true;
            }
            Date expiration = claims.getExpiration();
            Date now = new Date();
            // 已过期
            if( ! expiration.after(now) ){
                return true;
            }
            log.info(claims.toString());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public String getSubject(String token) {

        // 不校验，那么直接取出sub
        if( ! enableVerify ) {
            // The payload is taken at face value, without any signature or expiry check.
            return getSubjectByNoVerify(token);
        }

        try {
            Claims claims = getClaimsFromToken(token);
            if (claims == null) {
                // getClaimsFromToken gives null only after both of its parse attempts fail.
                return null;
            }
            Date expiration = claims.getExpiration();
            Date now = new Date();
            // 已过期
            if( ! expiration.after(now) ){
                return null;
            }
            log.info(claims.toString());
            return claims.getSubject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getSubjectByNoVerify(String token) {
        String[] split = token.split("\\.");
        // A compact JWS has a header, a payload and a signature; for example, "h.p.s" yields
        // payload "p", while "h.p" or an empty string returns null.
        if (split.length != 3) {
            // 不是一个正规的 token 串，直接返回吧，不需要往后在走了。
            return null;
        }
        // 只解码载荷部分，不校验签名
        byte[] bytes = Base64Utils.decodeFromUrlSafeString(split[1]);
        String str = new String(bytes, StandardCharsets.UTF_8);
        JSONObject jsonObject = JSONUtil.parseObj(str);

        // Returns null when the payload has no sub field.
        return jsonObject.getStr("sub");
    }

    /**
     * 获取 token 中的 claims
     */
    private Claims getClaimsFromToken(String token) {
        // The key is loaded before the try, so an exception while loading it is not covered by the
        // retry below.
        Key publicKey = getPublicKey();
        Claims claims = null;
        try {
            // Any parse failure, such as a signature that does not match the cached key, forces a
            // fresh key fetch and one more attempt; if that also fails, the result is null.
            claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(token).getBody();
        } catch (Exception e) {
            log.error("解析token出异常");
            e.printStackTrace();
            try {
                getKeyByUrl();
                publicKey = getPublicKey();
                claims = Jwts.parser().setSigningKey(publicKey).parseClaimsJws(token).getBody();
            } catch (Exception e2) {
                log.error("重置 public key 后 解析token出异常");
                claims = null;
            }
        }
        return claims;
    }

    /**
     * 从 publicKeyUrl 拉取公钥内容
     */
    public void getKeyByUrl() {
        try {

            System.out.println("*************** 重新 拉取 public key  ***************");
            // 否则没法拿到 public key
            if (!StringUtils.isNotBlank(publicKeyUrl)) {
                throw new RuntimeException("无法获取请求公钥地址 publicKeyUrl");
            }
            URL url = new URL(publicKeyUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();
            // Lines are joined without separators, so a multi-line PEM arrives as a single line.
            String responseStr = ConvertToString(inputStream);

            System.out.println(responseStr);
            // Reached only after a successful read, so any exception above leaves the cached key
            // untouched.
            publicKeyPem = responseStr;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 把InputStream 转换成 String
     *
     * @param inputStream 输入流
     * @return 读取到的内容（不含换行符）
     */
    private String ConvertToString(InputStream
                                           inputStream) {
        // Uses the platform default charset because none is given; text read before an IOException
        // is still returned.
        InputStreamReader inputStreamReader = new
                InputStreamReader(inputStream);
        BufferedReader bufferedReader = new
                BufferedReader(inputStreamReader);
        StringBuilder result = new StringBuilder();
        String line = null;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not reading failed; an exception from one close skips the closes
            // after it.
            try {
                inputStreamReader.close();
                inputStream.close();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * 把一个字符串公钥转换 public key
     */
    public RSAPublicKey stringToPublicKey(String publicKeyPem) throws
            NoSuchAlgorithmException, InvalidKeySpecException {
        // 修复公钥字符串。
        // 去掉头部尾部
        publicKeyPem = publicKeyPem.replaceAll("-----BEGIN PUBLIC KEY-----", "");
        publicKeyPem = publicKeyPem.replaceAll("-----END PUBLIC KEY-----", "");
        // 去掉换行符
        publicKeyPem = publicKeyPem.replaceAll("\n", "");

        // What remains must be the standard-Base64 encoding of an X.509 SubjectPublicKeyInfo
        // structure, the form Java's RSA KeyFactory accepts for public keys.
        X509EncodedKeySpec x509KeySpec = new
                X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyPem));
        KeyFactory x509KeyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey x509PublicKey = (RSAPublicKey)
                x509KeyFactory.generatePublic(x509KeySpec);
        return x509PublicKey;
    }

    /**
     * Returns null when conversion fails with one of the declared exceptions; the parse in
     * getClaimsFromToken then fails inside its try and takes the refetch path.
     */
    public Key getPublicKey() {
        // 第一次需要加载公钥
        if( StringUtils.isBlank(publicKeyPem) ) {
            getKeyByUrl();
        }

        Key publicKey = null;
        try {
            publicKey = stringToPublicKey(publicKeyPem);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    public String getPublicKeyUrl() {
        return publicKeyUrl;
    }

    public void setPublicKeyUrl(String publicKeyUrl) {
        this.publicKeyUrl = publicKeyUrl;
    }

    public boolean isEnableVerify() {
        return enableVerify;
    }

    public void setEnableVerify(boolean enableVerify) {
        this.enableVerify = enableVerify;
    }
}
