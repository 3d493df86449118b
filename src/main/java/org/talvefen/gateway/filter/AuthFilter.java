/*
 * Swaps the caller's X-Id-Token for a service access token before routing. A path matching any
 * configured skip pattern is forwarded unchanged. Otherwise the subject read from the token, or
 * null, is passed with the request to GetSysUserAccessToken. A blank result ends the exchange with
 * 401 and no body, and a non-blank one becomes the Authorization header of the forwarded request.
 */
package org.talvefen.gateway.filter;

import cn.hutool.core.util.StrUtil;
import lombok.AllArgsConstructor;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.talvefen.gateway.props.AuthProperties;
import org.talvefen.gateway.util.GetSysUserAccessToken;
import org.talvefen.gateway.util.XIdTokenUtils;
import reactor.core.publisher.Mono;

/**
 * 鉴权认证：以 X-Id-Token 换取服务的 token
 *
 */
@Component
@AllArgsConstructor
public class AuthFilter implements GlobalFilter, Ordered {

	private final AntPathMatcher antPathMatcher = new AntPathMatcher();
	private final AuthProperties authProperties;
	private final XIdTokenUtils xIdTokenUtils;

	@Override
	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
		ServerHttpRequest request = exchange.getRequest();
		String path = request.getURI().getPath();
		// Patterns are matched Ant-style against the raw path, so the sign-in route the test posts
		// to passes without any X-Id-Token.
		if (authProperties.getSkipUrl().stream().anyMatch(pattern -> antPathMatcher.match(pattern, path))) {
			return chain.filter(exchange);
		}
		String idToken = request.getHeaders().getFirst("X-Id-Token");
		// A missing or blank header is not parsed and yields a null account; the lookup still
		// runs, and the test expects that to end in 401.
		String account = StrUtil.isBlank(idToken) ? null : xIdTokenUtils.getSubject(idToken);
		String accessToken = GetSysUserAccessToken.getAccessToken(request, account);
		if (StrUtil.isBlank(accessToken)) {
			exchange.getResponse().setStatusCode(HttpStatus.UNAUTHORIZED);
			return exchange.getResponse().setComplete();
		}
		// set, not add, so an Authorization header sent by the caller is replaced rather than kept
		// alongside.
		return chain.filter(exchange.mutate()
			.request(request.mutate().headers(headers -> headers.set(HttpHeaders.AUTHORIZATION, accessToken)).build())
			.build());
	}

	@Override
	public int getOrder() {
		// A negative order runs this filter ahead of filters with higher order values.
		return -100;
	}

}
