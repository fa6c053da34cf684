/*
 * Runs a prosody process once per class in a temporary directory, with a self-signed certificate
 * for localhost, two registered users and a JVM trust store holding that certificate.
 * XMPPNotificationService is then started through Robolectric. A second Smack client, logged in as
 * "acs", sends a connection request IQ to the device's full JID and expects a result and an
 * Inform. The same test checks that the service logs in again after the link is cut, closes on
 * destroy and logs in again when restarted. The other test shows that a missing intent or a
 * missing XMPP domain makes the service stop itself. The directory, process and port are static so
 * @BeforeClass, the tests and @AfterClass share them.
 */
package com.cydalor.torrofen.android.cnr;

import android.content.Intent;

import com.cydalor.torrofen.android.Agent;
import com.cydalor.torrofen.android.utils.UserCredentials;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.DnssecMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.DNSResolver;
import org.jivesoftware.smack.util.dns.HostAddress;
import org.jivesoftware.smack.util.dns.SRVRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.minidns.dnsname.DnsName;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The XMPP connection request against a real XMPP server on this machine: Debian's prosody, started
 * here with TLS on a free loopback port, with the users "device" and "acs".
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPNotificationServiceTest {
    /**
     * Working directory for the certificate, config, data, logs and trust store; deleted in
     * stopProsody.
     */
    private static File dir;
    /**
     * The background server, destroyed in stopProsody.
     */
    private static Process prosody;
    /**
     * Loopback port prosody listens on for client connections; also handed to the service's
     * credentials.
     */
    private static int port;

    /**
     * An IQ of type get using CNRHandler's element name and namespace, with username "cr" and
     * password "crpass" as children, sent the way the ACS client sends a connection request.
     */
    static class ConnectionRequest extends IQ {
        ConnectionRequest() {
            super(CNRHandler.ELEMENT, CNRHandler.NAMESPACE);
            setType(Type.get);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            // Closes the opening tag so the child elements that follow land inside it.
            xml.rightAngleBracket();
            xml.element("username", "cr");
            xml.element("password", "crpass");
            return xml;
        }
    }

    /**
     * Runs a setup tool in dir with its output merged into setup.log and fails with the full
     * command line as message unless it exits 0, so setup stops at the first failing step.
     */
    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "setup.log")).start();
        assertEquals(String.join(" ", command), 0, p.waitFor());
    }

    @BeforeClass
    public static void startProsody() throws Exception {
        dir = Files.createTempDirectory("prosody").toFile();
        // Port 0 picks a free loopback port; the socket is closed at once so prosody can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Self-signed RSA certificate for CN localhost, valid two days, with an unencrypted key;
        // the subjectAltName lets TLS hostname checks for "localhost" pass.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost", "-keyout", "localhost.key", "-out", "localhost.crt");
        String config = """
                local dir = "%s"
                data_path = dir .. "/data"; certificates = dir; pidfile = dir .. "/pid"; run_as_root = true
                interfaces = { "127.0.0.1" }; c2s_ports = { %d }; c2s_require_encryption = true
                modules_enabled = { "roster", "saslauth", "tls", "ping" }; modules_disabled = { "s2s" }
                authentication = "internal_hashed"; log = { info = dir .. "/prosody.log" }
                VirtualHost "localhost"
                    ssl = { certificate = dir .. "/localhost.crt", key = dir .. "/localhost.key" }
                """.formatted(dir.getAbsolutePath(), port);
        // The data directory must exist before prosodyctl registers users into it.
        new File(dir, "data").mkdir();
        Files.writeString(new File(dir, "prosody.cfg.lua").toPath(), config);
        // Same config file as the server, so the accounts device/devicepass and acs/acspass land
        // where prosody will look for them.
        run("prosodyctl", "--config", "prosody.cfg.lua", "register", "device", "localhost", "devicepass");
        run("prosodyctl", "--config", "prosody.cfg.lua", "register", "acs", "localhost", "acspass");

        // An in-memory PKCS12 store holding only the new certificate, saved to disk and set as the
        // JVM's default trust store, so both the service's and the test's TLS connections accept
        // the self-signed server.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (FileInputStream in = new FileInputStream(new File(dir, "localhost.crt"))) {
            trust.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        File store = new File(dir, "truststore.p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        // Started in the background with its own output in stdout.log.
        prosody = new ProcessBuilder("prosody", "--config", "prosody.cfg.lua").directory(dir)
                .redirectErrorStream(true).redirectOutput(new File(dir, "stdout.log")).start();
        File log = new File(dir, "prosody.log");
        // Waits up to 100 × 100 ms = 10 s for prosody to log that its c2s listener is on; if it
        // never does, the loop just ends and the first connect fails.
        for (int i = 0; i < 100 && !(log.exists() && Files.readString(log.toPath()).contains("'c2s' on")); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopProsody() throws Exception {
        prosody.destroy();
        prosody.waitFor();
        // Reverse path order puts files before their directories, so each directory is empty by
        // the time it is deleted.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void answersTheAcsConnectionRequestAndKeepsTheConnection() throws Exception {
        // host names resolved by this JVM: no DNS query leaves the machine
        SmackConfiguration.getVersion();
        // Returns an empty SRV list for every name, so no DNS lookup is made and the configured
        // host and port are used.
        DNSUtil.setDNSResolver(new DNSResolver(false) {
            @Override
            protected List<SRVRecord> lookupSRVRecords0(DnsName name, List<HostAddress> failed, DnssecMode mode) {
                return new ArrayList<>();
            }
        });
        Agent.start();
        try {
            XMPPNotificationService.start(Agent.context(), "calveLia",
                    new UserCredentials("localhost", "cpe", "127.0.0.1", port, "device", "devicepass", 1000));
            // Robolectric records startService instead of running it, so the intent built by start
            // is taken from the shadow application and used to build the service.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            int mark = CoreLog.mark();
            ServiceController<XMPPNotificationService> service =
                    Robolectric.buildService(XMPPNotificationService.class, intent).create().startCommand(0, 1);
            CoreLog.await(mark, "Authenticated into the XMPP server");

            // The acs account logs in with TLS required, trusting prosody's certificate through
            // the trust store set in startProsody.
            XMPPTCPConnection acs = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain("localhost").setResource("acs").setHost("127.0.0.1").setPort(port)
                    .setUsernameAndPassword("acs", "acspass")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
            acs.connect().login();
            mark = CoreLog.mark();
            ConnectionRequest request = new ConnectionRequest();
            request.setTo(JidCreate.from("device@localhost/cpe"));
            // Blocks until the device answers and throws on an error IQ or a timeout; a result
            // type means the service accepted the request.
            IQ answer = acs.createStanzaCollectorAndSend(request).nextResultOrThrow();
            assertEquals(IQ.Type.result, answer.getType());
            // The accepted request must also start a session with the CONNECTION REQUEST event.
            CoreLog.await(mark, "Inform: 6 CONNECTION REQUEST");
            acs.disconnect();

            // the connection is lost: the next keep-alive ping fails and the service logs in again
            XMPP.getInstance().disconnect();
            assertFalse(XMPP.getInstance().isConnected());
            mark = CoreLog.mark();
            CoreLog.await(mark, "Authenticated into the XMPP server");

            mark = CoreLog.mark();
            // Keeps the instance from before destroy so the check afterwards applies to the
            // connection that was open.
            XMPP first = XMPP.getInstance();
            service.destroy();
            CoreLog.await(mark, "Connection with XMPP server closed");
            assertFalse(first.isConnected());

            // started again in the same process, it logs in again
            mark = CoreLog.mark();
            // A new start id, 2, in the same JVM after destroy; the service must log in again
            // rather than reuse the closed connection.
            service = Robolectric.buildService(XMPPNotificationService.class, intent).create().startCommand(0, 2);
            CoreLog.await(mark, "Authenticated into the XMPP server");
            mark = CoreLog.mark();
            service.destroy();
            CoreLog.await(mark, "Connection with XMPP server closed");
        } finally {
            // Runs even when an await fails, so the next test starts with a closed agent.
            Agent.close();
        }
    }

    @Test
    public void withoutUsableCredentialsTheServiceStopsItself() throws Exception {
        Agent.start();
        try {
            // a sticky restart hands no intent
            ServiceController<XMPPNotificationService> service =
                    Robolectric.buildService(XMPPNotificationService.class, null).create().startCommand(0, 1);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();

            // no XMPP domain: the connection cannot be made
            Intent intent = new Intent().putExtra("credentials",
                    new UserCredentials(null, "cpe", "127.0.0.1", port, "device", "devicepass", 1000));
            service = Robolectric.buildService(XMPPNotificationService.class, intent).create().startCommand(0, 1);
            // Here the stop follows the failed connection attempt and may come later, so this
            // polls up to 50 × 100 ms.
            for (int i = 0; i < 50 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        } finally {
            Agent.close();
        }
    }
}
