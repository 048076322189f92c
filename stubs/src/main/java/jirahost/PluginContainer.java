// Stand-in of Jira's plugin system: one plugin read from its atlassian-plugin.xml, with its components made by constructor injection.
package jirahost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PluginContainer {
    private static final Logger log = Logger.getLogger(PluginContainer.class);

    private final ClassLoader loader;
    private final Element descriptor;
    private final String key;
    private final ActiveObjects activeObjects = new ActiveObjects();
    /** Declared components by class, and the interfaces they are offered under. */
    private final Map<Class<?>, Object> components = new LinkedHashMap<>();
    private final Map<Class<?>, Class<?>> declared = new LinkedHashMap<>();
    private final Map<String, ActionMapping> actions = new HashMap<>();

    /** Reads the plugin's descriptor through its own class loader. */
    public PluginContainer(ClassLoader loader) throws Exception {
        this.loader = loader;
        URL url = findOwnResource("atlassian-plugin.xml");
        if (url == null) {
            throw new IllegalArgumentException("No atlassian-plugin.xml in " + loader);
        }
        try (InputStream in = url.openStream()) {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            descriptor = document.getDocumentElement();
        }
        key = descriptor.getAttribute("key");
        for (Element component : children(descriptor, "component")) {
            Class<?> type = loader.loadClass(component.getAttribute("class"));
            declared.put(type, type);
            for (Element offered : children(component, "interface")) {
                declared.put(loader.loadClass(offered.getTextContent().trim()), type);
            }
        }
        for (Element webwork : children(descriptor, "webwork1")) {
            for (Element actionsElement : children(webwork, "actions")) {
                for (Element action : children(actionsElement, "action")) {
                    ActionMapping mapping = new ActionMapping(loader.loadClass(action.getAttribute("name")), null, action, null);
                    actions.put(action.getAttribute("alias"), mapping);
                    for (Element command : children(action, "command")) {
                        if (command.hasAttribute("alias")) {
                            actions.put(command.getAttribute("alias"), new ActionMapping(mapping.type, command.getAttribute("name"), action, command));
                        }
                    }
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    public ClassLoader getClassLoader() {
        return loader;
    }

    public ActiveObjects getActiveObjects() {
        return activeObjects;
    }

    /**
     * Starts the plugin as Jira does: brings its stored data up to date, creates its components and offers the
     * public ones to other plugins.
     */
    public void start(JiraData data) throws Exception {
        upgrade(data);
        for (Class<?> type : new ArrayList<>(declared.values())) {
            component(type);
        }
        ComponentAccessor.getComponent(PluginAccessor.class).addPlugin(new Plugin(key, loader));
        for (Element component : children(descriptor, "component")) {
            if ("true".equals(component.getAttribute("public"))) {
                ComponentAccessor.register(component(loader.loadClass(component.getAttribute("class"))));
            }
        }
        log.info(String.format("Plugin <%s> started with components %s", key, components.keySet()));
    }

    /** Reads the plugin's stored tables and runs its upgrade tasks above the stored model version, in order. */
    public void upgrade(JiraData data) throws Exception {
        JiraData.StoredTables stored = data.activeObjects.get(key);
        if (stored != null) {
            activeObjects.setModelVersion(ModelVersion.valueOf(String.valueOf(stored.modelVersion)));
            for (Map.Entry<String, List<Map<String, Object>>> table : stored.tables.entrySet()) {
                for (Map<String, Object> row : table.getValue()) {
                    activeObjects.addRow(table.getKey(), row);
                }
            }
        }
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element ao : children(descriptor, "ao")) {
            for (Element task : children(ao, "upgradeTask")) {
                tasks.add((ActiveObjectsUpgradeTask) create(loader.loadClass(task.getTextContent().trim())));
            }
        }
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (task.getModelVersion().compareTo(activeObjects.getModelVersion()) > 0) {
                log.info(String.format("Plugin <%s>: upgrading the stored data from model version %s to %s with %s",
                        key, activeObjects.getModelVersion(), task.getModelVersion(), task.getClass().getSimpleName()));
                task.upgrade(activeObjects.getModelVersion(), activeObjects);
                activeObjects.setModelVersion(task.getModelVersion());
            }
        }
    }

    /** The plugin's declared component offered under that type, made once. */
    public synchronized <T> T component(Class<T> type) {
        Class<?> implementation = declared.get(type);
        if (implementation == null) {
            return null;
        }
        Object component = components.get(implementation);
        if (component == null) {
            component = create(implementation);
            components.put(implementation, component);
        }
        return type.cast(component);
    }

    /**
     * Creates an instance through its public constructor with the most parameters, each filled with the plugin's
     * component of that type, its ActiveObjects, or Jira's service of that type.
     */
    public <T> T create(Class<T> type) {
        Constructor<?> constructor = null;
        // The public constructor with the most parameters is chosen. On a tie the first one seen
        // wins, and Java gives getConstructors in no set order.
        for (Constructor<?> candidate : type.getConstructors()) {
            if (constructor == null || candidate.getParameterCount() > constructor.getParameterCount()) {
                constructor = candidate;
            }
        }
        if (constructor == null) {
            throw new IllegalStateException("No public constructor in " + type.getName());
        }
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            arguments[i] = resolve(parameterTypes[i], type);
        }
        try {
            return type.cast(constructor.newInstance(arguments));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to create " + type.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    private Object resolve(Class<?> type, Class<?> requiredBy) {
        if (type == ActiveObjects.class) {
            return activeObjects;
        }
        Object found = component(type);
        if (found == null) {
            found = jiraService(type);
        }
        if (found == null) {
            throw new IllegalStateException(String.format("No component of type %s for %s", type.getName(), requiredBy.getName()));
        }
        return found;
    }

    /** Jira's stand-in service of that type, made on first use and shared by every plugin. */
    private static synchronized Object jiraService(Class<?> type) {
        Object found = ComponentAccessor.getOSGiComponentInstanceOfType(type);
        // Any concrete com.atlassian class that no one registered is built on demand with its
        // first public constructor, filling each argument the same way, and is then registered for
        // every plugin. Jira supplies only the services it actually has.
        if (found == null && type.getName().startsWith("com.atlassian.") && !type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
            Constructor<?> constructor = type.getConstructors().length > 0 ? type.getConstructors()[0] : null;
            if (constructor == null) {
                return null;
            }
            Object[] arguments = new Object[constructor.getParameterCount()];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = jiraService(constructor.getParameterTypes()[i]);
            }
            try {
                found = constructor.newInstance(arguments);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to create " + type.getName(), e);
            }
            ComponentAccessor.register(found);
        }
        return found;
    }

    /** The REST resources of the plugin's rest module: the classes with @Path in its packages. */
    public List<Object> restResources() throws IOException, URISyntaxException, ClassNotFoundException {
        List<Object> resources = new ArrayList<>();
        for (Element rest : children(descriptor, "rest")) {
            for (Element pkg : children(rest, "package")) {
                for (String className : classesIn(pkg.getTextContent().trim())) {
                    Class<?> type = loader.loadClass(className);
                    if (type.isAnnotationPresent(Path.class)) {
                        resources.add(create(type));
                    }
                }
            }
        }
        return resources;
    }

    /** The path of the REST module, e.g. "/com.galbevel.jira.plugin.betterexcel/1.0". */
    public String restPath() {
        for (Element rest : children(descriptor, "rest")) {
            return rest.getAttribute("path") + "/" + rest.getAttribute("version");
        }
        return null;
    }

    public ActionMapping action(String alias) {
        return actions.get(alias);
    }

    private List<String> classesIn(String packageName) throws IOException, URISyntaxException {
        String path = packageName.replace('.', '/');
        List<String> names = new ArrayList<>();
        Enumeration<URL> urls = loader.getResources(path);
        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            if ("jar".equals(url.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                    String name = entry.getName();
                    if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
                        names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            } else {
                for (File file : new File(url.toURI()).listFiles()) {
                    if (file.getName().endsWith(".class")) {
                        names.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
                    }
                }
            }
        }
        return names;
    }

    /** A resource of this plugin alone, not one its parent loader also sees. */
    private URL findOwnResource(String name) throws IOException {
        List<URL> all = Collections.list(loader.getResources(name));
        if (loader.getParent() != null) {
            all.removeAll(Collections.list(loader.getParent().getResources(name)));
        }
        return all.isEmpty() ? loader.getResource(name) : all.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /** An action alias: the action class, the command it runs, and where its views are named. */
    public static class ActionMapping {
        public final Class<?> type;
        public final String command;
        private final Element action;
        private final Element commandElement;

        ActionMapping(Class<?> type, String command, Element action, Element commandElement) {
            this.type = type;
            this.command = command;
            this.action = action;
            this.commandElement = commandElement;
        }

        /** The view of a result: the command's own first, then the action's. */
        public String view(String command, String result) {
            for (Element scope : new Element[]{command != null && command.equals(this.command) ? commandElement : null, action}) {
                if (scope == null) {
                    continue;
                }
                if (scope == action && command != null) {
                    for (Element other : children(action, "command")) {
                        if (other.getAttribute("name").equals(command)) {
                            String view = viewIn(other, result);
                            if (view != null) {
                                return view;
                            }
                        }
                    }
                }
                String view = viewIn(scope, result);
                if (view != null) {
                    return view;
                }
            }
            return null;
        }

        private static String viewIn(Element scope, String result) {
            for (Element view : children(scope, "view")) {
                if (view.getAttribute("name").equals(result)) {
                    return view.getTextContent().trim();
                }
            }
            return null;
        }
    }
}
