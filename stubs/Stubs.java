/*
 * Stand-ins for the servers the gateway talks to, which can't be had here (JDK only; run: java stubs/Stubs.java):
 *  - 8100: blade-auth's sign-in endpoint POST /oauth/token (checks the Basic client, decrypts the AES account,
 *          answers a fresh token for that account at each call). A plain sign-in stand-in, nothing more.
 *  - 8101: the identity provider: GET /publickey (RSA public key as PEM, a new pair at each start) and
 *          GET /token?sub=<subject>&ttl=<seconds> (an RS256 JWT for that subject; a negative ttl gives an expired one).
 *  - 8102: a service behind the gateway: answers any request with its method, path and Authorization header.
 * The AES key and the client must match aes.encode.key and request.token.config.authorization in application.yml.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Stubs {
	static final String AES_KEY = "talvefen-aes-key";
	static final String CLIENT = "gateway:gateway_secret";

	public static void main(String[] args) throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		serve(8100, ex -> {
			Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String basic = "Basic " + Base64.getEncoder().encodeToString(CLIENT.getBytes(StandardCharsets.UTF_8));
			if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, "{\"error\":\"unauthorized_client\"}");
				return;
			}
			try {
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
				String account = new String(aes.doFinal(Base64.getDecoder().decode(form.get("account"))), StandardCharsets.UTF_8);
				reply(ex, 200, "{\"access_token\":\"" + account + "." + UUID.randomUUID() + "\",\"token_type\":\"bearer\"}");
			} catch (Exception e) {
				reply(ex, 400, "{\"error\":\"invalid_account\"}");
			}
		});
		serve(8101, ex -> {
			if (ex.getRequestURI().getPath().equals("/publickey")) {
				String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPublic().getEncoded());
				reply(ex, 200, "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----\n");
				return;
			}
			Map<String, String> query = params(ex.getRequestURI().getRawQuery());
			long now = System.currentTimeMillis() / 1000;
			long exp = now + Long.parseLong(query.getOrDefault("ttl", "3600"));
			String content = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "."
				+ base64Url("{\"sub\":\"" + query.get("sub") + "\",\"iat\":" + now + ",\"exp\":" + exp + "}");
			try {
				Signature rsa = Signature.getInstance("SHA256withRSA");
				rsa.initSign(keys.getPrivate());
				rsa.update(content.getBytes(StandardCharsets.UTF_8));
				reply(ex, 200, content + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(rsa.sign()));
			} catch (Exception e) {
				reply(ex, 500, e.toString());
			}
		});
		serve(8102, ex -> reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
			+ "\nAuthorization: " + ex.getRequestHeaders().getFirst("Authorization") + "\n"));
		System.out.println("stubs up: blade-auth 8100, identity provider 8101, service 8102");
	}

	static void serve(int port, HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
	}

	static Map<String, String> params(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	static String base64Url(String json) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
