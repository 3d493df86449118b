/*
 * Integration tests that run the gateway on a random port against a separate JVM running
 * stubs/Stubs.java. That JVM serves sign-in on 8100, the identity provider on 8101 and an echo
 * service on 8102. Tokens minted on 8101 are sent through the gateway, and the echoed
 * Authorization line shows which account token arrived. Two tests change shared XIdTokenUtils
 * state and rely on it being restored or refetched.
 */
package org.talvefen.gateway;

import cn.hutool.http.HttpUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;
import org.talvefen.core.jwt.AesUtil;
import org.talvefen.gateway.util.XIdTokenUtils;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 经网关的 X-Id-Token 鉴权测试（替身服务由 stubs/Stubs.java 启动）
 *
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GateWayApplicationTest {

	private static Process stubs;

	@Autowired
	private WebTestClient client;
	@Autowired
	private XIdTokenUtils xIdTokenUtils;
	@Value("${aes.encode.key}")
	private String aesKey;
	@Value("${request.token.config.authorization}")
	private String authorization;

	@BeforeAll
	static void startStubs() throws Exception {
		// Uses the test JVM's own java binary to run the single source file, logging to
		// target/stubs.log.
		stubs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Stubs.java")
			.redirectErrorStream(true).redirectOutput(new File("target/stubs.log")).start();
		// Polls 8102, the last server Stubs starts, up to 100 times at 300 ms, about 30 seconds;
		// if none connects the method returns without error.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", 8102)) {
				return;
			} catch (Exception e) {
				Thread.sleep(300);
			}
		}
	}

	@AfterAll
	static void stopStubs() {
		stubs.destroy();
	}

	/**
	 * ttl seconds are added to now for exp, so -60 gives a token that expired a minute ago.
	 */
	private static String idToken(String subject, int ttl) {
		return HttpUtil.get("http://localhost:8101/token?sub=" + subject + "&ttl=" + ttl);
	}

	private String forward(String idToken) {
		return client.get().uri("/blade-demo/hello").header("X-Id-Token", idToken).exchange()
			.expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
	}

	/**
	 * headers(...) lets null be passed; a refusal must be 401 with an empty body.
	 */
	private void assertRefused(String idToken) {
		client.get().uri("/blade-demo/hello").headers(h -> h.set("X-Id-Token", idToken)).exchange()
			.expectStatus().isUnauthorized().expectBody().isEmpty();
	}

	/** 沿用 eve 的签名，载荷换成 mallory：签名与载荷不符 */
	private static String forged() {
		// Keeps the real header and eve's signature but swaps in a mallory payload, so only
		// signature verification can reject it.
		String[] parts = idToken("eve", 60).split("\\.");
		String payload = Base64.getUrlEncoder().withoutPadding()
			.encodeToString("{\"sub\":\"mallory\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8));
		return parts[0] + "." + payload + "." + parts[2];
	}

	@Test
	void validIdTokenReachesServiceWithAccountToken() {
		assertTrue(forward(idToken("alice", 60)).startsWith("GET /hello\nAuthorization: bearer alice."));
	}

	@Test
	void sameAccountReusesCachedToken() {
		String first = forward(idToken("carol", 60));
		assertTrue(first.contains("bearer carol."));
		// Sign-in issues a new UUID per call, so equal bodies prove the second request reused the
		// first token.
		assertEquals(first, forward(idToken("carol", 60)));
	}

	@Test
	void skipUrlPassesWithoutIdToken() {
		// Success proves the skip list bypasses the X-Id-Token check, and the dave. prefix proves
		// the AES account decrypted.
		client.post().uri("/blade-auth/oauth/token").header("Authorization", "Basic " + authorization)
			.body(BodyInserters.fromFormData("account", AesUtil.aesEncrypt("dave", aesKey)).with("grant_type", "x").with("scope", "all"))
			.exchange().expectStatus().isOk().expectBody().jsonPath("$.access_token").value(t -> assertTrue(((String) t).startsWith("dave.")));
	}

	@Test
	void missingExpiredOrForgedIdTokenIsRefused() {
		String expired = idToken("bob", -60);
		assertRefused(null);
		assertRefused(" ");
		assertRefused(expired);
		assertRefused(forged());
		assertRefused("not-a-jwt");
		assertTrue(xIdTokenUtils.isTokenExpired(expired));
		assertFalse(xIdTokenUtils.isTokenExpired(idToken("bob", 60)));
	}

	@Test
	void withoutVerifySubjectIsReadUnchecked() {
		// enableVerify is shared bean state, restored in finally so later tests still verify.
		xIdTokenUtils.setEnableVerify(false);
		try {
			assertTrue(forward(forged()).contains("bearer mallory."));
		} finally {
			xIdTokenUtils.setEnableVerify(true);
		}
	}

	@Test
	void staleKeyIsFetchedAgain() throws Exception {
		String stale = "-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(
			KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()) + "-----END PUBLIC KEY-----";
		// The static key is swapped for one that cannot verify; the request must still pass and
		// the key must be refetched.
		XIdTokenUtils.publicKeyPem = stale;
		assertTrue(forward(idToken("frank", 60)).contains("bearer frank."));
		assertNotEquals(stale, XIdTokenUtils.publicKeyPem);
	}

}
