// Stand-in of the Jira server: loads the plugins the way Jira does and serves them over HTTP on this machine.
package jirahost;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Settings (system properties): {@code jira.port} (2990), {@code jira.data} (stubs/data/jira-data.json),
 * {@code jira.home} (a folder in the temp folder). Arguments: the plugin jars, each with its libraries in a
 * {@code lib} folder beside it; by default the two plugins of this project.
 */
public class Host {
    private static final Logger log = Logger.getLogger(Host.class);

    private final Server server;
    private final List<PluginContainer> plugins = new ArrayList<>();

    public Host(JiraData data, int port, List<ClassLoader> pluginLoaders) throws Exception {
        JiraData.set(data);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(new File(data.dataDir, "web").getAbsolutePath());
        context.addFilter(new FilterHolder(new SignIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        ActionServlet actions = new ActionServlet(plugins);
        context.addServlet(new ServletHolder(actions), "/secure/*");
        for (ClassLoader loader : pluginLoaders) {
            PluginContainer plugin = new PluginContainer(loader);
            plugin.start(data);
            plugins.add(plugin);
            if (plugin.restPath() != null) {
                DefaultResourceConfig config = new DefaultResourceConfig();
                config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
                config.getSingletons().addAll(plugin.restResources());
                config.getSingletons().add(new JacksonJsonProvider());
                context.addServlet(new ServletHolder(new ServletContainer(config)), "/rest" + plugin.restPath() + "/*");
            }
        }
        context.addServlet(new ServletHolder(new org.eclipse.jetty.servlet.DefaultServlet()), "/");
        server.setHandler(context);
    }

    public List<PluginContainer> getPlugins() {
        return plugins;
    }

    public int start() throws Exception {
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        log.info("Jira stand-in serving on http://localhost:" + port + "/");
        return port;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        JiraData data = JiraData.read(new File(System.getProperty("jira.data", "stubs/data/jira-data.json")));
        if (System.getProperty("jira.home") != null) {
            data.home = new File(System.getProperty("jira.home"));
        }
        String[] jars = args.length > 0 ? args : new String[]{"002_plugin/target/pdfview.jar", "001_com/target/betterexcel.jar"};
        List<ClassLoader> loaders = new ArrayList<>();
        for (String jar : jars) {
            File file = new File(jar);
            List<URL> urls = new ArrayList<>();
            urls.add(file.toURI().toURL());
            File[] libraries = new File(file.getParentFile(), "lib").listFiles();
            for (File library : libraries != null ? libraries : new File[0]) {
                urls.add(library.toURI().toURL());
            }
            loaders.add(new URLClassLoader(urls.toArray(new URL[0]), Host.class.getClassLoader()));
        }
        new Host(data, Integer.getInteger("jira.port", 2990), loaders).start();
    }

    /**
     * Stand-in of Jira's sign-in: the {@code os_username} parameter or HTTP Basic names the user for the session;
     * no password is checked. Without one the request is anonymous, which REST refuses.
     */
    static class SignIn implements Filter {
        private final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();

        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest http = (HttpServletRequest) request;
            String name = null;
            // Only the query string is searched for os_username, and the last occurrence wins,
            // unlike Jira, which also takes it from a posted form.
            for (String parameter : http.getQueryString() != null ? http.getQueryString().split("&") : new String[0]) {
                if (parameter.startsWith("os_username=")) {
                    name = URLDecoder.decode(parameter.substring("os_username=".length()), StandardCharsets.UTF_8);
                }
            }
            String authorization = http.getHeader("Authorization");
            if (name == null && authorization != null && authorization.startsWith("Basic ")) {
                name = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
            }
            if (name != null) {
                http.getSession().setAttribute("os_username", name);
            } else if (http.getSession(false) != null) {
                name = (String) http.getSession().getAttribute("os_username");
            }
            ApplicationUser user = JiraData.get().user(name);
            if (user == null && http.getRequestURI().startsWith("/rest/")) {
                // As in Jira, the plugins' REST resources answer signed-in users only.
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in first");
                return;
            }
            authenticationContext.setLoggedInUser(user);
            try {
                chain.doFilter(request, response);
            } finally {
                authenticationContext.setLoggedInUser(null);
            }
        }

        @Override
        public void destroy() {
        }
    }
}
