/*
 * Tests LDAPUserFinder against an in-memory directory that is loaded from an LDIF file, started
 * once before all tests and shut down after them. Every search goes through the search helper,
 * which also parses the answer as XML, so malformed output fails the test. A log handler keeps a
 * shared count of open connections, which is used to check that a successful search releases them.
 * The failure cases use a wrong password, a port with no listener, and a second server with a
 * different base DN.
 */
package com.brivirex.gpa.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

class LDAPUserFinderTest {

	static final String BIND_DN = "CN=ldapbind,DC=acme,DC=example";
	static InMemoryDirectoryServer server;
	static String url;
	static final AtomicInteger openConnections = new AtomicInteger();

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=acme,DC=example");
		// A null schema turns off schema checking, so the imported entries load as they are.
		config.setSchema(null);
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord record) {
				// Access-log messages mark each connect and disconnect, so the counter returns to
				// zero once every client connection has closed.
				if (record.getMessage().contains("] CONNECT ")) openConnections.incrementAndGet();
				if (record.getMessage().contains("] DISCONNECT ")) openConnections.decrementAndGet();
			}
			public void flush() {}
			public void close() {}
		});
		server = new InMemoryDirectoryServer(config);
		// Passing true clears any existing entries before the import; the path is relative to the
		// working directory.
		server.importFromLDIF(true, "stubs/directory.ldif");
		server.startListening();
		// No port was configured, so the server picks a free one and the URL must be built after
		// listening starts.
		url = "ldap://localhost:" + server.getListenPort();
	}

	@AfterAll
	static void stopDirectory() {
		server.shutDown(true);
	}

	static String search(String userId, String ldapURL, String password) throws Exception {
		String answer = LDAPUserFinder.searchUser(userId, ldapURL, BIND_DN, password);
		// The parsed document is thrown away; parse throws on malformed XML, which fails the
		// calling test.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(answer.getBytes("UTF-8")));
		return answer;
	}

	@Test
	void mainPrintsWhetherSamplesAreWellFormed() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			LDAPUserFinder.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The first output line is skipped, and \R splits on any line-break style.
		String[] lines = captured.toString().split("\\R");
		assertArrayEquals(new String[] { "12-Valid?true", "<data></data>-Valid?true", "<data>-Valid?false", "A-Valid?true", "@3333<-Valid?false" },
				java.util.Arrays.copyOfRange(lines, 1, lines.length));
	}

	@Test
	void echoPrefixesTheText() {
		assertEquals("[Echo]x", LDAPUserFinder.echo("x"));
	}

	@Test
	void existingUserAnswersItsAttributes() throws Exception {
		String answer = search("jperez", url, "bindsecret");
		assertTrue(answer.startsWith("<ldap><result>1</result><user>"), answer);
		assertTrue(answer.contains("<atributo id='sAMAccountName'>jperez</atributo>"), answer);
		assertTrue(answer.contains("<atributo id='mail'>jperez@acme.example</atributo>"), answer);
		assertTrue(answer.contains("<atributo id='displayName'>Juan Pérez</atributo>"), answer);
		assertFalse(answer.contains("objectSid"), answer);
		assertFalse(answer.contains("description"), answer);
		assertTrue(answer.contains("<atributo id='memberOf'>CN=Ventas,DC=acme,DC=example</atributo><atributo id='memberOf'>CN=Soporte,DC=acme,DC=example</atributo>"), answer);
		// Disconnects are logged asynchronously, so this polls every 100 ms, up to 50 times (5 s),
		// before asserting.
		for (int i = 0; i < 50 && openConnections.get() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, openConnections.get(), "directory connections left open");
	}

	@Test
	void unknownUserAnswersCode001() throws Exception {
		// The user id is echoed inside the message with '<' escaped as &lt;, and a bare wildcard
		// must not match any entry.
		assertEquals("<ldap><result code='001' message='Usuario *a&lt;b* no encontrado'>0</result><user/></ldap>", search("a<b", url, "bindsecret"));
		assertTrue(search("*", url, "bindsecret").contains("<result code='001'"));
	}

	@Test
	void failedAccessAnswersCode000() throws Exception {
		String answer = search("jperez", url, "wrong");
		// LDAP result 49 is invalid credentials; the bind DN appears in the message with its
		// quotes escaped as &apos;.
		assertTrue(answer.startsWith("<ldap><result code='000-jperez' message='[LDAP: error code 49 "), answer);
		assertTrue(answer.contains("&apos;" + BIND_DN + "&apos;"), answer);
		assertTrue(answer.endsWith("'>0</result><user/></ldap>"), answer);

		int closedPort;
		// The socket is closed as soon as its port is read, so connecting to that port is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertEquals("<ldap><result code='000-a&lt;b' message='localhost:" + closedPort + "'>0</result><user/></ldap>",
				search("a<b", "ldap://localhost:" + closedPort, "bindsecret"));

		InMemoryDirectoryServerConfig otherConfig = new InMemoryDirectoryServerConfig("DC=other,DC=example");
		// The bind succeeds here, but this directory has a different base DN, so result 32 (no
		// such object) is expected.
		otherConfig.addAdditionalBindCredentials(BIND_DN, "bindsecret");
		InMemoryDirectoryServer other = new InMemoryDirectoryServer(otherConfig);
		other.startListening();
		try {
			answer = search("jperez", "ldap://localhost:" + other.getListenPort(), "bindsecret");
		} finally {
			other.shutDown(true);
		}
		assertTrue(answer.startsWith("<ldap><result code='000-jperez' message='[LDAP: error code 32 "), answer);
	}
}
