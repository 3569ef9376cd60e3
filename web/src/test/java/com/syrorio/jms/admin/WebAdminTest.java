/*
 * Starts one JMS server with security on and one embedded Jetty serving the admin web application
 * on a loopback port, both once for the whole class, and stops them after the last test. Each test
 * works through Browser instances, each keeping its own session cookie, which post the web forms
 * and check the page text they get back. The server and Jetty are shared, so objects one test
 * creates (webq, carol, readers, readAcl, dave, impq) stay for the tests after it, and each test
 * uses its own names. Some tests also check the effect outside the web pages: through a JMS
 * connection, through the XML export, and through JMQConfig run in a child JVM against a second
 * server.
 */
package com.syrorio.jms.admin;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import org.apache.struts.action.ActionServlet;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The web application (src/main/webapp) in an embedded Jetty 9.4, driven over HTTP as a browser
 * drives it, against a JMS server with security on (user admin/admin).
 */
public class WebAdminTest {
    /**
     * Created once in start and used by every test and by Browser.login, which always posts this
     * server's port.
     */
    private static TestServer server;
    private static Server jetty;
    /**
     * Root URL with a trailing slash; Browser paths such as "menu.do?action=queue" are appended to
     * it as given.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // With security on, the login that connect.do forwards is checked, which the
        // wrong-password case of loginShowsTheMenuOrTheError relies on.
        server = new TestServer("msgsvc.security.enable=true");
        jetty = new Server();
        ServerConnector http = new ServerConnector(jetty);
        // No port is set, so Jetty binds a free one, which is read back once Jetty has started.
        http.setHost("127.0.0.1");
        jetty.addConnector(http);
        // Serves the web application straight from its source directory, so no war has to be built
        // before the test runs.
        WebAppContext app = new WebAppContext("src/main/webapp", "/jmsadmin");
        // The JSP engine's initializer and the Struts TLDs are in jars of the class path, not in
        // WEB-INF/lib. Jetty looks for them in the class path and in the URLs of the class loaders
        // above the web application's; under surefire the class path is one manifest-only jar, so
        // a loader above it names the two jars (their classes still come from the class path).
        URL[] jars = { ActionServlet.class.getProtectionDomain().getCodeSource().getLocation(),
            JettyJasperInitializer.class.getProtectionDomain().getCodeSource().getLocation() };
        app.setClassLoader(new WebAppClassLoader(new URLClassLoader(jars, WebAdminTest.class.getClassLoader()), app));
        // Only jars whose path matches apache-jsp-*.jar or struts-*.jar are scanned for TLDs and
        // initializers; the other container jars are skipped.
        app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
            ".*/apache-jsp-[^/]*\\.jar$|.*/struts-[^/]*\\.jar$");
        // the annotation step runs the JSP engine's initializer
        Configuration.ClassList.setServerDefault(jetty).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        // Every setting above must be made before start; the handler and class list are read when
        // Jetty starts.
        jetty.setHandler(app);
        jetty.start();
        // getLocalPort gives the bound port only after start, which is why base is built last.
        base = "http://127.0.0.1:" + http.getLocalPort() + "/jmsadmin/";
    }

    @AfterClass
    public static void stop() throws Exception {
        // The null checks let stop run when start failed partway, for example when TestServer
        // threw before Jetty was created.
        if (jetty != null)
            jetty.stop();
        if (server != null)
            server.close();
    }

    /** A browser: its own session cookie; answers the page text and keeps the status. */
    private static final class Browser {
        /**
         * Each Browser has its own CookieManager, so its session is shared with no other Browser;
         * a new Browser has no session and is not logged in.
         */
        private final HttpClient _http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /**
         * Status of the last response; every send overwrites it.
         */
        int status;

        String get(String path) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(base + path)).build());
        }

        /** A form posted with these names and values. */
        String post(String path, String... form) throws Exception {
            StringBuilder body = new StringBuilder();
            // form alternates names and values, so its length must be even; for ("a", "x y") the
            // body is a=x+y, because only the values are URL-encoded.
            for (int i = 0; i < form.length; i += 2)
                body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
        }

        /** A multipart form with one file field, "file". */
        String upload(String path, String fileName, String content) throws Exception {
            // The fixed boundary must not occur in content; the XML the tests upload does not
            // contain it.
            String boundary = "jmsadmin-boundary";
            String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/xml\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
            return send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build());
        }

        private String send(HttpRequest request) throws Exception {
            // A status such as 403 does not throw here; it is only recorded in status, which the
            // stranger check relies on.
            HttpResponse<String> response = _http.send(request, HttpResponse.BodyHandlers.ofString());
            status = response.statusCode();
            return response.body();
        }

        String login(String host, String user, String password) throws Exception {
            return post("connect.do", "hostName", host, "hostPort", Integer.toString(server.port),
                "userName", user, "password", password);
        }
    }

    /**
     * Returns a logged-in Browser and fails the calling test at once if the login does not show
     * the menu.
     */
    private static Browser admin() throws Exception {
        Browser b = new Browser();
        String menu = b.login("localhost", "admin", "admin");
        // The Queues link appears only on the menu after a successful connect, so it is the sign
        // of a good login.
        assertTrue(menu, menu.contains("action=queue\">Queues"));
        return b;
    }

    private static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void loginShowsTheMenuOrTheError() throws Exception {
        Browser b = new Browser();
        // A wrong password, then an empty host, then a menu page show that a session stays
        // disconnected after failed logins; only the last login succeeds.
        assertTrue(b.get("").contains("Connect to a JMS server"));
        String page = b.login("localhost", "admin", "wrong");
        assertTrue(page, page.contains("Invalid user name or password"));
        page = b.login("", "admin", "admin");
        assertTrue(page, page.contains("Enter the host name of the JMS server."));
        page = b.get("menu.do?action=queue");
        assertTrue(page, page.contains("Connect to a JMS server first."));
        page = b.login("localhost", "admin", "admin");
        assertTrue(page, page.contains("JMS server localhost:" + server.port));
        assertTrue(page, page.contains("action=acl\">Access control lists"));
    }

    @Test
    public void queueCreatedListedUsedAndDeleted() throws Exception {
        Browser b = admin();
        assertTrue(b.get("menu.do?action=topic").contains("value=\"topic0\""));
        String list = b.get("menu.do?action=queue");
        assertTrue(list, list.contains("value=\"queue0\""));
        // The New button answers a blank form carrying action=new, the same value changeDest.do
        // then receives.
        String form = b.post("modifyDest.do", "destinationType", "queue", "newButton", "New");
        assertTrue(form, form.contains("name=\"action\" value=\"new\""));
        String[] webq = { "action", "new", "destinationType", "queue", "destinationName", "webq", "acl", "none",
            "durableAllowed", "true", "enableSend", "true", "enableReceive", "true", "maxConsumerNum", "10",
            "maxMessageSize", "500", "maxUnconsumedMsgNum", "100", "maxUnconsumedMsgBytes", "100000", "messageExpiration", "0" };
        // The same webq form is posted twice: the first post creates the queue and answers the
        // list, the second hits the duplicate-name check.
        list = b.post("changeDest.do", webq);
        assertTrue(list, list.contains("value=\"webq\""));
        form = b.post("changeDest.do", webq);
        assertTrue(form, form.contains("That name is already in use."));
        form = b.post("modifyDest.do", "destinationType", "queue", "destinationName", "webq", "editButton", "Edit");
        assertTrue(form, form.contains("name=\"maxMessageSize\" value=\"500\""));

        // A JMS connection over IIOP to the same server shows that the settings made in the web
        // pages are used by the server.
        QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port)
            .createQueueConnection("admin", "admin");
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = session.createSender(session.createQueue("webq"));
            sender.send(session.createTextMessage("small"));
            try {
                // "small" fits under the maxMessageSize of 500 set above, while 1000 characters
                // exceed it, so only this send must be refused.
                sender.send(session.createTextMessage("x".repeat(1000)));
                fail("a message over the queue's maximum size was sent");
            } catch (JMSException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("exceeds maximum size"));
            }

            // The queue is deleted in the web pages while the JMS session is still open; the next
            // send to webq must then throw InvalidDestinationException.
            list = b.post("modifyDest.do", "destinationType", "queue", "destinationName", "webq", "deleteButton", "Delete");
            assertFalse(list, list.contains("webq"));
            try {
                session.createSender(session.createQueue("webq")).send(session.createTextMessage("lost"));
                fail("sent to a deleted queue");
            } catch (InvalidDestinationException e) {
            }
        } finally {
            // Closed in finally, so a failed assertion does not leave the connection open.
            conn.close();
        }
    }

    @Test
    public void usersGroupsAndAclsCreatedListedAndExported() throws Exception {
        Browser b = admin();
        // Each section first opens its menu page, as a browser would, before it posts that
        // section's forms.
        b.get("menu.do?action=user");
        String form = b.post("modifySecurity.do", "securityType", "user", "newButton", "New");
        assertTrue(form, form.contains("name=\"passwordAgain\""));
        String list = b.post("changeUser.do", "action", "new", "userName", "carol", "password", "pw1", "passwordAgain", "pw1");
        assertTrue(list, list.contains("value=\"carol\""));
        form = b.post("changeUser.do", "action", "new", "userName", "carol", "password", "pw1", "passwordAgain", "pw1");
        assertTrue(form, form.contains("That name is already in use."));

        b.get("menu.do?action=group");
        // WORLD is a built-in group, so the delete is refused and the error is shown on the list
        // page.
        list = b.post("modifySecurity.do", "securityType", "group", "securityName", "WORLD", "deleteButton", "Delete");
        assertTrue(list, list.contains("This group is built in and cannot be deleted."));
        list = b.post("changeGroup.do", "action", "new", "groupName", "readers", "userList", "carol");
        assertTrue(list, list.contains("value=\"readers\""));
        form = b.post("modifySecurity.do", "securityType", "group", "securityName", "readers", "editButton", "Edit");
        assertTrue(form, form.contains("name=\"userList\" size=\"60\" value=\"carol\""));

        b.get("menu.do?action=acl");
        // The principal list is name-permission pairs joined by colons; the permissions are given
        // in lower case and shown in upper case when the ACL is edited.
        list = b.post("changeAcl.do", "action", "new", "aclName", "readAcl", "principalList", "readers-consume:carol-produce");
        assertTrue(list, list.contains("value=\"readAcl\""));
        form = b.post("modifySecurity.do", "securityType", "aclonly", "securityName", "readAcl", "editButton", "Edit");
        assertTrue(form, form.contains("readers-CONSUME") && form.contains("carol-PRODUCE"));
        // An update replaces the whole list, so carol's entry goes; the count of 1 in the export
        // confirms this.
        b.post("changeAcl.do", "action", "update", "aclName", "readAcl", "principalList", "readers-CONSUME");
        form = b.post("modifySecurity.do", "securityType", "aclonly", "securityName", "readAcl", "editButton", "Edit");
        assertTrue(form, form.contains("name=\"principalList\" size=\"60\" value=\"readers-CONSUME\""));

        // what jmqconfig -save finds
        Document config = xml(b.get("export"));
        // The export is checked as XML, by element path, rather than as text.
        XPath xpath = XPathFactory.newInstance().newXPath();
        assertEquals("carol", xpath.evaluate("//user[name='carol']/name", config));
        assertEquals("carol", xpath.evaluate("//group[name='readers']/members/member", config));
        assertEquals("CONSUME", xpath.evaluate("//acl[name='readAcl']//principal[name='readers']/permission", config));
        assertEquals("1", xpath.evaluate("count(//acl[name='readAcl']//principal)", config));
    }

    @Test
    public void exportLoadsWithJmqconfigAndImportAddsAFile() throws Exception {
        Browser b = admin();
        String export = b.get("export");
        // A logged-in Browser gets the export with status 200; the stranger below gets 403.
        assertEquals(200, b.status);
        assertEquals("topic0", XPathFactory.newInstance().newXPath().evaluate("//topic[name='topic0']/name", xml(export)));
        // The export is written into the first server's directory so that the child JVM can read
        // it by its path.
        File file = new File(server.dir, "export.xml");
        Files.writeString(file.toPath(), export);
        // The export is loaded into a second server by JMQConfig -load in a child JVM;
        // try-with-resources closes both even when an assertion fails.
        try (TestServer other = new TestServer("msgsvc.security.enable=true");
             ChildJVM jmqconfig = new ChildJVM(other.dir, "com.syrorio.jms.server.JMQConfig", "-load", file.getPath(),
                 "-user", "admin", "-password", "admin", "-port", Integer.toString(other.port), "-verbose")) {
            StringBuilder out = new StringBuilder();
            // The output collected in out serves as the failure message when the exit code is not
            // 0.
            assertEquals(out.toString(), 0, jmqconfig.exitValue(out));
            assertTrue(out.toString(), out.toString().contains("loaded"));
        }
        // A new Browser has no session cookie, so the export is refused with 403.
        Browser stranger = new Browser();
        stranger.get("export");
        assertEquals(403, stranger.status);

        // The upload holds one user and one queue; a successful import answers the menu page, and
        // both then appear in their lists.
        String page = b.upload("import.do", "dave.xml", "<jbrokerMQ>"
            + "<users><user><name>dave</name><password>pw</password></user></users>"
            + "<queues><queue><name>impq</name><property><name>destination.maxMessageSize</name><value>700</value></property></queue></queues>"
            + "</jbrokerMQ>");
        assertTrue(page, page.contains("action=queue\">Queues"));
        assertTrue(b.get("menu.do?action=user").contains("value=\"dave\""));
        assertTrue(b.get("menu.do?action=queue").contains("value=\"impq\""));
        // Unfinished XML must give the import failure message on a page, not the menu.
        page = b.upload("import.do", "bad.xml", "<jbrokerMQ>");
        assertTrue(page, page.contains("The import failed: "));
    }
}
