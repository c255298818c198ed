/*
 * Starts a small non-web application whose @ShutdownHook names a recording HookThread subclass,
 * with an in-memory GreenMail SMTP server receiving its mail. The test takes the hook off the
 * JVM's shutdown list and runs it by hand to check the offline notice sent to each configured
 * recipient. It then relies on closing the context to run the AbstractDisposableBean.
 */
package com.lc.ibps.cloud.shutdown;

import static org.assertj.core.api.Assertions.assertThat;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.config.MailProperties;
import com.lc.ibps.cloud.dispose.AbstractDisposableBean;
import com.lc.ibps.cloud.shutdown.annotation.ShutdownHook;
import com.lc.ibps.cloud.shutdown.runtime.HookThread;

import java.util.Arrays;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The shutdown hook that an application registers, its mail notice, and AbstractDisposableBean.
 */
class ShutdownTest {

	public static class RecordingHook extends HookThread {
		/**
		 * Set by the constructor so the test can reach the instance that the library created.
		 */
		static RecordingHook last;

		public RecordingHook(ApplicationConfig appConfig, MailProperties mailProperties) {
			super(appConfig, mailProperties);
			last = this;
		}
	}

	static class Cleanup extends AbstractDisposableBean {
		/**
		 * Static, so the test can still read it after the context has closed.
		 */
		static boolean executed;

		@Override
		protected void execute() {
			executed = true;
		}
	}

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@ShutdownHook(hook = RecordingHook.class)
	static class App {
		@Bean
		Cleanup cleanup() {
			return new Cleanup();
		}
	}

	/** The recipients of the last message that the server received, one message per recipient. */
	private static String lastRecipients(GreenMail greenMail, int received) throws Exception {
		MimeMessage[] messages = greenMail.getReceivedMessages();
		// The count check comes first, so a run that sends nothing leaves both the count and the
		// last message as they were.
		assertThat(messages).hasSize(received);
		return Arrays.toString(messages[received - 1].getAllRecipients());
	}

	@Test
	void theNamedHookMailsEachAddressAndDisposableBeansRunOnClose() throws Exception {
		// dynamicPort picks a free port, which is passed to the application as mail.port.
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).run(
				"--spring.main.web-application-type=none", "--spring.application.name=hooked", "--app.id=svc-1",
				"--spring.cloud.client.ip-address=10.0.0.9", "--server.port=8123", "--mail.host=localhost",
				"--mail.port=" + greenMail.getSmtp().getPort(), "--mail.mail-address=notice@ibps.local",
				"--mail.notify-to=a@ibps.local, b@ibps.local")) {
			HookThread hook = RecordingHook.last;
			// Removal returns true only if the hook had been registered, and removing it keeps the
			// hook from mailing again when the JVM exits.
			assertThat(Runtime.getRuntime().removeShutdownHook(hook)).isTrue();

			hook.run();
			// A list separated by a comma and a space yields two recipients, and so two messages
			// arrive.
			assertThat(lastRecipients(greenMail, 2)).isEqualTo("[a@ibps.local, b@ibps.local]");
			MimeMessage notice = greenMail.getReceivedMessages()[0];
			// The subject carries the app id, the application name, the IP and the port, along
			// with the offline text.
			assertThat(notice.getSubject()).contains("svc-1", "hooked", "10.0.0.9", "8123", "已下线");
			Multipart parts = (Multipart) notice.getContent();
			// The first body part is an attached .log file.
			assertThat(parts.getBodyPart(0).getFileName()).endsWith(".log");

			// Semicolons also separate addresses, and since the hook reads the property again on
			// each run, the change reaches the running hook.
			TestPropertyValues.of("mail.notify-to=c@ibps.local;d@ibps.local").applyTo(context);
			hook.run();
			assertThat(lastRecipients(greenMail, 4)).isEqualTo("[c@ibps.local, d@ibps.local]");

			// An empty list sends nothing, so the count stays at 4.
			TestPropertyValues.of("mail.notify-to=").applyTo(context);
			hook.run();
			assertThat(lastRecipients(greenMail, 4)).isEqualTo("[c@ibps.local, d@ibps.local]");
			// Disposable beans do not run while the context is open.
			assertThat(Cleanup.executed).isFalse();
		} finally {
			greenMail.stop();
		}
		// Closing the context at the end of try-with-resources is what ran execute.
		assertThat(Cleanup.executed).isTrue();
	}
}
