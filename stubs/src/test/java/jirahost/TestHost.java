package jirahost;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

/**
 * The host started once per test run with the plugin of the test's module (from the test class path) and the
 * demo data, on a free port of this machine.
 */
public final class TestHost {
    private static Host host;
    private static int port;

    private TestHost() {
    }

    public static synchronized Host get() {
        if (host == null) {
            try {
                JiraData data = JiraData.read(new File("../stubs/data/jira-data.json"));
                host = new Host(data, 0, Collections.singletonList(TestHost.class.getClassLoader()));
                port = host.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** The plugin of the test's module, as the host started it. */
    public static PluginContainer plugin() {
        return get().getPlugins().get(0);
    }

    /** Signs the user in on this thread, for calls made straight to the plugin's classes. */
    public static void signIn(String userName) {
        new JiraAuthenticationContext().setLoggedInUser(JiraData.get().user(userName));
    }

    /** The user's token against forged requests, which commands marked RequiresXsrfCheck take as atl_token. */
    public static String xsrfToken(String userName) {
        get();
        signIn(userName);
        return new JiraWebActionSupport().getXsrfToken();
    }

    public static String url(String path) {
        get();
        return "http://localhost:" + port + path;
    }

    /** A GET request as the user (anonymous for null), answered without following redirects. */
    public static HttpResponse<byte[]> httpGet(String path, String userName) throws Exception {
        return send(HttpRequest.newBuilder(signedIn(path, userName)).GET().build());
    }

    /** A form POST as the user, signed in with HTTP Basic. */
    public static HttpResponse<byte[]> postForm(String path, String form, String userName) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url(path)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((userName + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build());
    }

    public static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    public static HttpResponse<byte[]> send(HttpRequest request) throws Exception {
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    public static URI signedIn(String path, String userName) {
        String url = url(path);
        return URI.create(userName == null ? url : url + (url.contains("?") ? "&" : "?") + "os_username=" + userName);
    }
}
