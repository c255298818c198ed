/*
 * Integration tests that start the example application on a random port and exercise its three
 * request filters: a log filter, a gateway filter and a client IP white-list filter. The Probe
 * controller counts its calls and returns the MDC map, so each response body shows what the
 * filters recorded for that request. The gateway tests check which secret headers, ignored URLs or
 * disable switch let a request reach the controller. The last test calls the filters directly
 * through a MockFilterChain to check that all per-thread state is gone once the chain returns.
 */
package com.lc.ibps.cloud.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.example.ExampleApplication;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The three request filters as the example application registers them.
 */
@SpringBootTest(classes = { ExampleApplication.class, FilterTest.Probe.class }, webEnvironment = WebEnvironment.RANDOM_PORT,
		properties = { "client.gateway.ignore-urls[0]=/open/**", "ip.white[0]=127.0.0.0,255.0.0.0" })
class FilterTest {
	private static final String ILLEGAL = "{\"state\":403,\"message\":\"非法请求\",\"cause\":\"非法请求\"}";

	@RestController
	static class Probe {
		/**
		 * Static, so the count carries across tests; the tests compare against a value read before
		 * they start, not against zero.
		 */
		static final AtomicInteger calls = new AtomicInteger();

		@GetMapping({ "/probe", "/open/probe" })
		Map<String, String> probe() {
			calls.incrementAndGet();
			// Returns the MDC as the filters left it for this request, so keys such as url,
			// clientip, traceid and method appear in the body.
			return MDC.getCopyOfContextMap();
		}
	}

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private ConfigurableEnvironment env;
	@Autowired
	private LogFilter logFilter;
	@Autowired
	private GatewayFilter gatewayFilter;
	@Autowired
	private ClientWhiteIpFilter clientWhiteIpFilter;

	// Headers are given as name, value pairs, and every request uses basic auth with the example
	// application's user.
	private String get(String url, String... headerPairs) {
		HttpHeaders headers = new HttpHeaders();
		for (int i = 0; i < headerPairs.length; i += 2) {
			headers.add(headerPairs[i], headerPairs[i + 1]);
		}
		return rest.withBasicAuth("ibps", "example-password")
				.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
	}

	@Test
	void gatewayRejectsWithoutSecretAndLetsSecretIgnoredUrlOrDisableThrough() {
		int before = Probe.calls.get();
		// With no header or with a wrong secret the request is turned away before the controller
		// runs, so the call count does not move.
		assertThat(get("/probe")).isEqualTo(ILLEGAL);
		assertThat(get("/probe", "X-Authorization-gateway", "wrong")).isEqualTo(ILLEGAL);
		assertThat(Probe.calls.get()).isEqualTo(before);

		// Either the gateway secret or the inner secret is accepted.
		assertThat(get("/probe", "X-Authorization-gateway", "ibps-gateway-secret")).contains("\"url\":\"/probe\"");
		assertThat(get("/probe", "X-Authorization-inner", "ibps-inner-secret")).contains("\"url\":\"/probe\"");
		// A URL on the ignore list passes with no secret at all.
		assertThat(get("/open/probe")).contains("\"url\":\"/open/probe\"");
		// This is applied to the live environment, so the filter reads the switch on each request;
		// the finally block switches checking back on for the other tests that share this context.
		TestPropertyValues.of("client.gateway.disable=true").applyTo(env);
		try {
			assertThat(get("/probe")).contains("\"url\":\"/probe\"");
		} finally {
			TestPropertyValues.of("client.gateway.disable=false").applyTo(env);
		}
		// Four requests reached the controller: one for each of the two secrets, one for the
		// ignored URL and one while checking was disabled.
		assertThat(Probe.calls.get()).isEqualTo(before + 4);
	}

	@Test
	void whiteListTurnsAwayAnAddressOutsideItsSegment() {
		// The forwarded address lies outside 127/8, so the request is rejected even on an ignored
		// URL.
		assertThat(get("/open/probe", "X-Forwarded-For", "10.1.2.3")).isEqualTo(ILLEGAL);
		// When the header holds a list, the first address is the one checked and the one recorded
		// as clientip.
		assertThat(get("/open/probe", "X-Forwarded-For", "127.8.9.10, 10.1.2.3")).contains("\"clientip\":\"127.8.9.10\"");
	}

	@Test
	void mdcHoldsTraceIdHeadersAndTheClientAddressOnlyFromATrustedCaller() {
		// A caller holding the gateway secret may set the trace id and the client address through
		// headers.
		String trusted = get("/probe", "X-Authorization-gateway", "ibps-gateway-secret", "X-Authorization-traceid", "trace-1",
				"X-Authorization-client", "10.9.9.9", "X-One", "1");
		assertThat(trusted).contains("\"traceid\":\"trace-1\"", "\"clientip\":\"10.9.9.9\"", "\"method\":\"GET\"");
		// Header names appear in the MDC, including the Authorization header that basic auth adds;
		// lower-casing the body makes the check ignore case.
		assertThat(trusted.toLowerCase()).contains("x-one", "x-authorization-traceid", "authorization");

		// Without a secret the client header is ignored and the socket address is used instead,
		// and the earlier trace id does not appear.
		String untrusted = get("/open/probe", "X-Authorization-client", "10.9.9.9");
		assertThat(untrusted).contains("\"clientip\":\"127.0.0.1\"").doesNotContain("trace-1");
	}

	@Test
	void requestStateIsClearedAfterTheChain() throws Exception {
		// logFilter runs first and hands on to a chain made of the other two filters and a servlet
		// that records whether the MDC, RequestLocal and ContextUtil were all set during the call.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/probe");
		request.setRemoteAddr("127.0.0.1");
		request.addHeader("X-Authorization-gateway", "ibps-gateway-secret");
		MockHttpServletResponse response = new MockHttpServletResponse();
		AtomicInteger seen = new AtomicInteger();
		MockFilterChain chain = new MockFilterChain(new HttpServlet() {
			@Override
			public void service(ServletRequest req, ServletResponse res) {
				if (MDC.get("traceid") != null && RequestLocal.current() != null && ContextUtil.getId() != null) {
					seen.incrementAndGet();
				}
			}
		}, gatewayFilter, clientWhiteIpFilter);

		logFilter.doFilter(request, response, chain);

		// The servlet ran once, and all three pieces of state were present at that point.
		assertThat(seen.get()).isEqualTo(1);
		// Once doFilter returns, this same thread holds none of that state, so a reused thread
		// cannot carry one request's data into the next.
		assertThat(MDC.getCopyOfContextMap()).isNullOrEmpty();
		assertThat(RequestLocal.current()).isNull();
		assertThat(ContextUtil.getId()).isNull();
	}
}
