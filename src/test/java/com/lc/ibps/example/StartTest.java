/*
 * Boots the example application on a random port, with its pid file directed into a fresh
 * temporary directory. It then checks that the file holds this process's id and that JVM meters
 * carry the application tag.
 */
package com.lc.ibps.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.micrometer.core.instrument.MeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The example service started as the library joins it: the runner writes the pid file and the
 * meters carry the application tag.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = WebEnvironment.RANDOM_PORT)
class StartTest {
	/**
	 * System.nanoTime in the name keeps separate runs apart, and the test itself does not create
	 * the directory.
	 */
	private static final File PID_DIR = new File(System.getProperty("java.io.tmpdir"), "ibps-start-" + System.nanoTime());

	@DynamicPropertySource
	static void pidFilePath(DynamicPropertyRegistry registry) {
		// Registered before the context starts, so start-up reads this path instead of any
		// default.
		registry.add("app.pid-file-path", PID_DIR::getPath);
	}

	@Autowired
	private MeterRegistry meterRegistry;

	@Test
	void startWritesThePidFileAndTagsTheMeters() throws Exception {
		// On HotSpot the RuntimeMXBean name reads pid@host, so the part before @ is the process
		// id.
		String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
		// No pid-file name is set, so the file takes the default name pid, the same default that
		// SettingsTest checks.
		assertThat(new String(Files.readAllBytes(new File(PID_DIR, "pid").toPath()), StandardCharsets.UTF_8)).isEqualTo(pid);
		// Expects the registry to tag jvm.memory.used with application=example.
		assertThat(meterRegistry.find("jvm.memory.used").tag("application", "example").meters()).isNotEmpty();
	}
}
