/*
 * Integration tests for the load-balancing rule. A client named svc is pointed at two in-JVM HTTP
 * servers that each answer with their own name, and each test checks which one answered. The
 * caller address kept in RequestLocal, the configured weights and the ribbon-local-proxy switch
 * decide the pick, and with no request state the plain random choice applies. The Spring context
 * and the test thread are shared between tests, so an @AfterEach resets both RequestLocal and the
 * switch.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.lc.ibps.example.ExampleApplication;
import com.netflix.loadbalancer.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * The application's load-balanced RestTemplate over two instances on this machine: "A" at
 * localhost, "B" at 127.0.0.1. A configured weight puts localhost last.
 */
@SpringBootTest(classes = { ExampleApplication.class, RibbonTest.Relay.class }, webEnvironment = WebEnvironment.RANDOM_PORT,
		properties = { "app.weights[0].host=localhost", "app.weights[0].weight=0",
				"logging.level.com.lc.ibps.cloud.ribbon=debug" })
class RibbonTest {
	// Both servers start when the class loads, before Spring does, so their ports are already
	// known when the property source below is read.
	private static final HttpServer A = instance("A");
	private static final HttpServer B = instance("B");

	private static HttpServer instance(String name) {
		try {
			// Port 0 takes any free port.
			HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
			server.createContext("/who", exchange -> {
				byte[] body = name.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void servers(DynamicPropertyRegistry registry) {
		// This is Ribbon's static server list for the client named svc; A is reached by host name
		// and B by the loopback IP, so a caller address can match exactly one of them.
		registry.add("svc.ribbon.listOfServers",
				() -> "localhost:" + A.getAddress().getPort() + ",127.0.0.1:" + B.getAddress().getPort());
	}

	@AfterAll
	static void stop() {
		// stop(0) shuts the server down without waiting for open exchanges.
		A.stop(0);
		B.stop(0);
	}

	@RestController
	static class Relay {
		@Autowired
		private RestTemplate restTemplate;

		@GetMapping("/relay")
		String relay() {
			// Makes two calls within one request; the test below expects both of them to reach the
			// same instance.
			return restTemplate.getForObject("http://svc/who", String.class) + "," + restTemplate.getForObject("http://svc/who", String.class);
		}
	}

	@Autowired
	private RestTemplate restTemplate;
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private ConfigurableEnvironment env;
	@Autowired
	private BasicLoadBalancerRandomRule rule;

	private String call() {
		return restTemplate.getForObject("http://svc/who", String.class);
	}

	private static RequestLocalModel request(String ip) {
		RequestLocalModel current = new RequestLocalModel();
		current.setIp(ip);
		RequestLocal.setCurrent(current);
		return current;
	}

	@AfterEach
	void reset() {
		// Both are reset because the thread and the context outlive each test.
		RequestLocal.remove();
		TestPropertyValues.of("app.ribbon-local-proxy=true").applyTo(env);
	}

	@Test
	void aRequestThroughTheGatewayKeepsBothCallsOnTheCallersInstance() {
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Authorization-gateway", "ibps-gateway-secret");
		headers.add("X-Authorization-client", "127.0.0.1");
		// The caller address, passed in through the gateway's client header, matches B's host, so
		// both relayed calls go to B.
		assertThat(rest.withBasicAuth("ibps", "example-password")
				.exchange("/relay", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody()).isEqualTo("B,B");
	}

	@Test
	void callerHostThenWeightsPickAndAnEarlierPickStaysWithinTheRequest() {
		// A caller at localhost gets A, whose host matches it, even though localhost carries
		// weight 0.
		request("localhost");
		assertThat(call()).isEqualTo("A");

		// With local proxy off, the choice already kept in this request state still sends the call
		// to A.
		TestPropertyValues.of("app.ribbon-local-proxy=false").applyTo(env);
		assertThat(call()).isEqualTo("A");

		// A fresh request state holds no earlier choice, so the weights decide: localhost with
		// weight 0 ranks last, and B wins.
		request("localhost");
		assertThat(call()).isEqualTo("B");
	}

	@Test
	void withoutARequestTheRandomPickStands() {
		Set<String> seen = new HashSet<>();
		// Forty calls with no request state, and both instances must show up; random picks give
		// only one instance with a chance of 2 × 0.5^40, about 1.8e-12.
		for (int i = 0; i < 40; i++) {
			seen.add(call());
		}
		assertThat(seen).containsExactlyInAnyOrder("A", "B");
	}

	@Test
	void whenNoWeightedHostIsAliveTheRandomPickStands() {
		// These servers are built by hand, and only the third is alive; the first two hosts are
		// the ones ranked first and last.
		Server first = new Server("127.0.0.1", 1);
		Server last = new Server("localhost", 2);
		Server random = new Server("10.0.0.3", 3);
		random.setAlive(true);
		// This caller address matches none of the three hosts.
		request("10.9.9.9");

		// With no live weighted host, a live random pick is returned unchanged, and a dead pick is
		// replaced by the live server.
		assertThat(rule.proxy(Arrays.asList(first, last, random), random)).isSameAs(random);
		assertThat(rule.proxy(Arrays.asList(first, last, random), first)).isSameAs(random);
	}
}
