package com.common.host;

import com.common.config.RunStatus;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.server.LockServer;

/**
 * The MQTT broker for tests: an in-process Moquette on 127.0.0.1 (a free port), TLS only, that
 * requires a client certificate chaining to the stand-ins' CA. Key material: the server keystore
 * the HTTPS stand-in uses (tools/make-certs.sh). start() points the app at it (setting host.mqtt).
 */
public final class Broker {
	private static Server server;
	private static int port; // kept, so a restart listens where the app already connects
	/** Topic filters subscribed and "topic payload" lines published, as the broker saw them. */
	public static final List<String> subscribed = new CopyOnWriteArrayList<>(), published = new CopyOnWriteArrayList<>();

	private Broker() {
	}

	/** Starts the broker once (on a free port, the same one again after stop()); returns its TLS port. */
	public static synchronized int start() throws Exception {
		if (server == null) {
			char[] pw = LockServer.KEYSTORE_PASSWORD.toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(LockServer.KEYSTORE)) {
				ks.load(in, pw);
			}
			// the JVM's own providers (under Robolectric: Conscrypt first)
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SslContext ssl = SslContextBuilder.forServer(kmf).trustManager(tmf).clientAuth(ClientAuth.REQUIRE)
					.sslProvider(SslProvider.JDK).build();

			Properties p = new Properties();
			p.setProperty("host", "127.0.0.1");
			p.setProperty("port", "disabled");
			p.setProperty("ssl_port", String.valueOf(port));
			p.setProperty("need_client_auth", "true");
			p.setProperty("allow_anonymous", "true");
			p.setProperty("persistence_enabled", "false");
			p.setProperty("telemetry_enabled", "false");
			Server s = new Server();
			InterceptHandler recorder = new AbstractInterceptHandler() {
				@Override
				public String getID() {
					return "recorder";
				}

				@Override
				public void onSessionLoopError(Throwable error) {
				}

				@Override
				public void onSubscribe(InterceptSubscribeMessage msg) {
					subscribed.add(msg.getTopicFilter());
				}

				@Override
				public void onPublish(InterceptPublishMessage msg) {
					published.add(msg.getTopicName() + " " + msg.getPayload().toString(StandardCharsets.UTF_8));
				}
			};
			s.startServer(new MemoryConfig(p), Collections.singletonList(recorder), () -> ssl, null, null);
			server = s;
			// the bound port is recorded from the acceptor's event loop, shortly after startServer returns
			for (int i = 0; i < 250 && s.getSslPort() == 0; i++) {
				Thread.sleep(20);
			}
			port = s.getSslPort();
			System.setProperty("host.mqtt", "ssl://127.0.0.1:" + port);
		}
		return port;
	}

	/** Waits until the app's MQTT session is up: it subscribes to its own server topic on connect. */
	public static boolean appSessionUp() {
		return AppHost.waitFor(() -> subscribed.contains("server/" + RunStatus.userInfo.id + "/urc"), 10000);
	}

	/** Publishes a message as another client of the broker would (QoS 1, not retained). */
	public static void publish(String topic, String payload) {
		server.internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_LEAST_ONCE)
				.payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "another-client");
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stopServer();
			server = null;
		}
	}
}
