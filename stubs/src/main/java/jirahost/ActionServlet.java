// Stand-in of Jira's webwork dispatcher: runs the plugins' actions at /secure/<alias>[!<command>].jspa and renders their views.
package jirahost;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import webwork.action.Action;
import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.config.Configuration;
import webwork.config.DefaultConfiguration;
import webwork.multipart.MultiPartRequestWrapper;

public class ActionServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ActionServlet.class);
    private static final int MAX_UPLOAD_SIZE = 50 * 1024 * 1024;

    static {
        // webwork's own defaults name a multipart parser that is not served; uploads go through cos, in UTF-8.
        Map<String, String> settings = new HashMap<>();
        settings.put("webwork.multipart.parser", "cos");
        settings.put("webwork.i18n.encoding", "UTF-8");
        Configuration.setConfiguration(new Configuration() {
            private Configuration defaults;

            @Override
            public synchronized Object getImpl(String name) {
                if (settings.containsKey(name)) {
                    return settings.get(name);
                }
                if (defaults == null) {
                    defaults = new DefaultConfiguration();
                }
                return defaults.getImpl(name);
            }
        });
    }

    private final List<PluginContainer> plugins;
    private final VelocityEngine velocity = new VelocityEngine();

    public ActionServlet(List<PluginContainer> plugins) {
        this.plugins = plugins;
        // Views #parse the shared templates from the plugin's class loader (the thread's while an action runs).
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("input.encoding", "UTF-8");
        velocity.init();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "").replaceFirst("\\.jspa$", "");
        String alias = name.contains("!") ? name.substring(0, name.indexOf('!')) : name;
        for (PluginContainer plugin : plugins) {
            PluginContainer.ActionMapping mapping = plugin.action(alias);
            if (mapping != null) {
                String command = name.contains("!") ? name.substring(name.indexOf('!') + 1) : mapping.command;
                run(plugin, mapping, command, request, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + alias);
    }

    private void run(PluginContainer plugin, PluginContainer.ActionMapping mapping, String command,
                     HttpServletRequest request, HttpServletResponse response) throws IOException {
        String methodName = command == null ? "execute" : "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1);
        Method method;
        try {
            method = mapping.type.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No command " + command);
            return;
        }
        SupportedMethods supported = method.getAnnotation(SupportedMethods.class);
        if (supported == null) {
            supported = mapping.type.getAnnotation(SupportedMethods.class);
        }
        if (supported != null && Arrays.stream(supported.value()).noneMatch(allowed -> allowed.name().equals(request.getMethod()))) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "The action does not accept " + request.getMethod());
            return;
        }
        File uploads = null;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(plugin.getClassLoader());
        try {
            HttpServletRequest actionRequest = request;
            if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
                // Each request saves its files under their own names in a folder of its own, removed afterwards.
                uploads = Files.createTempDirectory("upload").toFile();
                actionRequest = new MultiPartRequestWrapper(request, uploads.getPath(), MAX_UPLOAD_SIZE);
            }
            ActionContext.setContext(new ActionContext());
            ServletActionContext.setContext(actionRequest, response, getServletContext(), mapping.type.getName());
            Object action = plugin.create(mapping.type);
            setParameters(action, actionRequest.getParameterMap());
            if (method.isAnnotationPresent(RequiresXsrfCheck.class)
                    && !((JiraWebActionSupport) action).getXsrfToken().equals(actionRequest.getParameter("atl_token"))) {
                // Jira answers a bad token with its token-error page offering a retry; here it is
                // a bare 403.
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "The request's atl_token is missing or wrong");
                return;
            }
            String result;
            if (action instanceof ActionSupport) {
                ((ActionSupport) action).setCommand(command);
                result = ((ActionSupport) action).execute();
            } else {
                result = (String) method.invoke(action);
            }
            if (result == null || Action.NONE.equals(result)) {
                return;
            }
            String view = mapping.view(command, result);
            if (view == null) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for the result " + result);
                return;
            }
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(render(plugin, view, action, actionRequest));
        } catch (Exception e) {
            log.error("Action " + mapping.type.getName() + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
        } finally {
            thread.setContextClassLoader(previous);
            ActionContext.setContext(null);
            FileUtils.deleteQuietly(uploads);
        }
    }

    private String render(PluginContainer plugin, String view, Object action, HttpServletRequest request) throws IOException {
        String template;
        try (InputStream in = plugin.getClassLoader().getResourceAsStream(view.replaceFirst("^/", ""))) {
            if (in == null) {
                throw new IOException("No view " + view + " in plugin " + plugin.getKey());
            }
            template = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        // Views get only these four entries; Jira's action views also see its default template
        // parameters.
        VelocityContext context = new VelocityContext();
        context.put("action", action);
        context.put("req", request);
        context.put("baseurl", request.getContextPath());
        context.put("i18n", ComponentAccessor.getComponent(JiraAuthenticationContext.class).getI18nHelper());
        // Every value written into a page is HTML-escaped, so names and contents show as they were typed.
        EventCartridge events = new EventCartridge();
        // Unlike here, Jira leaves references whose names end in Html unescaped.
        events.addEventHandler((ReferenceInsertionEventHandler) (reference, value) -> value == null ? null : StringEscapeUtils.escapeHtml(value.toString()));
        events.attachToContext(context);
        StringWriter writer = new StringWriter();
        velocity.evaluate(context, writer, view, template);
        return writer.toString();
    }

    /** Sets each request parameter through the action's setter of that name; repeated ones through an array setter. */
    private static void setParameters(Object action, Map<String, String[]> parameters) throws ReflectiveOperationException {
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String key = parameter.getKey();
            if (key.isEmpty()) {
                continue;
            }
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Method method : action.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    Object value = convert(method.getParameterTypes()[0], parameter.getValue());
                    if (value != null) {
                        method.invoke(action, value);
                        break;
                    }
                }
            }
        }
    }

    private static Object convert(Class<?> type, String[] values) {
        String value = values.length > 0 ? values[0] : null;
        try {
            if (type == String[].class) {
                return values;
            } else if (type == String.class) {
                return value;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(value.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(value.trim()) || "on".equals(value.trim().toLowerCase(Locale.ENGLISH));
            }
        } catch (RuntimeException e) {
            log.debug("Parameter value <" + value + "> does not fit " + type.getSimpleName());
        }
        return null;
    }
}
