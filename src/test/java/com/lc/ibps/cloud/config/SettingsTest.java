/*
 * Unit tests for ApplicationConfig, AuthorizationConfig and GatewayConfig that run without a
 * Spring context. Each config gets a MockEnvironment placed into its env field and is then
 * queried. Several tests change the environment after the config already exists and see the new
 * values, which shows that these configs read their properties on every call rather than once.
 */
package com.lc.ibps.cloud.config;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The settings classes' rules, each on a MockEnvironment.
 */
class SettingsTest {

	/**
	 * Sets the private env field by reflection, so the configs need no Spring wiring; the call
	 * fails if no field is named env.
	 */
	private static <T> T withEnv(T config, MockEnvironment env) {
		ReflectionTestUtils.setField(config, "env", env);
		return config;
	}

	@Test
	void orderedWeightPutsLocalHostsFirstThenConfiguredByWeightUpToTheFirstGap() {
		// Index 2 is left out, so list binding stops after index 1 and never reaches the entry at
		// index 3.
		MockEnvironment env = new MockEnvironment()
				.withProperty("app.weights[0].host", "10.0.0.1").withProperty("app.weights[0].weight", "5")
				.withProperty("app.weights[1].host", "10.0.0.2").withProperty("app.weights[1].weight", "9")
				.withProperty("app.weights[3].host", "10.0.0.4").withProperty("app.weights[3].weight", "99");
		ApplicationConfig config = withEnv(new ApplicationConfig(), env);

		// The two local hosts take the first two places, so the configured hosts sit at positions
		// 2 and 3, ordered by descending weight: the weight-9 host comes before the weight-5 host.
		assertThat(new ArrayList<>(config.getOrderedWeight().keySet()).subList(2, 4)).containsExactly("10.0.0.2", "10.0.0.1");
		// Local hosts get Integer.MAX_VALUE, which keeps them ahead of any configured weight; a
		// size of 4 confirms that the host after the gap was dropped.
		assertThat(config.getOrderedWeight()).containsEntry("localhost", Integer.MAX_VALUE)
				.containsEntry("127.0.0.1", Integer.MAX_VALUE).hasSize(4);
	}

	@Test
	void vpnHostsAndPropertiesWinOverFieldDefaults() {
		// The host list repeats one value, ribbon-proxy is switched off, and ribbon-local-proxy is
		// left unset.
		MockEnvironment env = new MockEnvironment()
				.withProperty("app.vpn.server.host[0]", "vpn-a").withProperty("app.vpn.server.host[1]", "vpn-b")
				.withProperty("app.vpn.server.host[2]", "vpn-a").withProperty("app.ribbon-proxy", "false");
		ApplicationConfig config = withEnv(new ApplicationConfig(), env);

		// The duplicate collapses, leaving two distinct hosts.
		assertThat(config.getVpnServerHosts()).containsExactlyInAnyOrder("vpn-a", "vpn-b");
		assertThat(config.isRibbonProxy()).isFalse();
		// Only the property that was set changes; the unset one keeps its default of true.
		assertThat(config.isRibbonLocalProxy()).isTrue();
	}

	@Test
	void pidFileFullPathTrimsOneTrailingSlashAndUsesTheConfiguredName() {
		// One trailing slash is trimmed before the file name is appended, and with no pid-file set
		// the name defaults to pid.
		MockEnvironment env = new MockEnvironment().withProperty("app.pid-file-path", "/opt/app/");
		ApplicationConfig config = withEnv(new ApplicationConfig(), env);
		assertThat(config.getPidFileFullPath()).isEqualTo("/opt/app/pid");

		// This is set after the config was built, and the next call already picks it up.
		env.setProperty("app.pid-file", "service.pid");
		assertThat(config.getPidFileFullPath()).isEqualTo("/opt/app/service.pid");
	}

	@Test
	void authorizationUrlsMatchAntPatternsAndConfiguredEntries() {
		// The configured patterns are added to built-in lists; the built-in lists are what let the
		// login URL and the menu-data URL through below.
		MockEnvironment env = new MockEnvironment().withProperty("authorization.ignore-urls[0]", "/open/**")
				.withProperty("authorization.secret-urls[0]", "/**/secret");
		AuthorizationConfig config = withEnv(new AuthorizationConfig(), env);

		assertThat(config.isIgnoreUrl("/ibps/platform/v3/user/login")).isTrue();
		assertThat(config.isIgnoreUrl("/open/a/b")).isTrue();
		assertThat(config.isIgnoreUrl("/user/list")).isFalse();
		// Actuator and env paths are not ignored by default.
		assertThat(config.isIgnoreUrl("/actuator/env")).isFalse();
		assertThat(config.isIgnoreUrl("/env")).isFalse();
		assertThat(config.isSecretUrl("/a/b/secret")).isTrue();
		// Ant matching works on whole segments, so a last segment of secrets does not match a
		// pattern that ends in secret.
		assertThat(config.isSecretUrl("/a/b/secrets")).isFalse();
		assertThat(config.isIgnorePermissionUrl("/auth/resources/getMenuData")).isTrue();
		// A URL that is ignored also skips the permission check, as this path, covered only by
		// ignore-urls, shows.
		assertThat(config.isIgnorePermissionUrl("/open/x")).isTrue();
		assertThat(config.isIgnorePermissionUrl("/auth/resources/save")).isFalse();
	}

	@Test
	void noDefaultAccountUnlessConfigured() {
		MockEnvironment env = new MockEnvironment();
		AuthorizationConfig config = withEnv(new AuthorizationConfig(), env);
		// With no properties there is no fallback account: both getters return null until the two
		// properties exist.
		assertThat(config.getDefaultUsername()).isNull();
		assertThat(config.getDefaultPassword()).isNull();

		env.withProperty("authorization.default-username", "ops").withProperty("authorization.default-password", "s3cret");
		assertThat(config.getDefaultUsername()).isEqualTo("ops");
		assertThat(config.getDefaultPassword()).isEqualTo("s3cret");
	}

	@Test
	void accessTokenUrlIsBoundFromTheTokenSettings() {
		MockEnvironment env = new MockEnvironment();
		AuthorizationConfig config = withEnv(new AuthorizationConfig(), env);
		// The defaults give plain http on the loopback address at port 5200, followed by the fixed
		// /authentication/apply path.
		assertThat(config.getHttpAccessTokenUrl()).isEqualTo("http://127.0.0.1:5200/authentication/apply");

		// Host, port and the https switch each replace one part of the URL.
		env.withProperty("authorization.token.host", "auth.local").withProperty("authorization.token.port", "8443")
				.withProperty("authorization.https.enable", "true");
		assertThat(config.getHttpAccessTokenUrl()).isEqualTo("https://auth.local:8443/authentication/apply");
	}

	@Test
	void gatewayIgnoreListAddsConfiguredUrlsToTheDefaults() {
		// A single comma-separated value binds as a list, and it extends the built-in list rather
		// than replacing it, since /health stays in.
		MockEnvironment env = new MockEnvironment().withProperty("client.gateway.ignore-urls", "/ping,/status/**");
		GatewayConfig config = withEnv(new GatewayConfig(), env);

		assertThat(config.getIgnoreUrls()).contains("/health", "/ping", "/status/**");
		// The gateway check stays on unless disable is set.
		assertThat(config.isDisable()).isFalse();
	}
}
