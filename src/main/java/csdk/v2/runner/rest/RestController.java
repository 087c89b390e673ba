package csdk.v2.runner.rest;

import csdk.v2.runner.CSDKLogger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Configuration;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.model.ModelProcessor;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.server.model.ResourceModel;
import org.glassfish.jersey.server.spi.Container;
import org.glassfish.jersey.server.spi.ContainerLifecycleListener;

/**
 * Process-wide owner of the Grizzly server and the Jersey container. Application instances are
 * kept per prefix and re-registered every time the config is rebuilt.
 */
public class RestController {
    private static RestController instance;
    private ResourceConfig resourceConfig;
    private HttpServer httpServer;
    private Container container;
    private final List<String> resourcePackages = new ArrayList<>();
    private final List<Class<?>> serviceClasses = new ArrayList<>();
    private final Map<String, Set<Object>> instancesByPrefix;
    private final Map<Class<?>, String> prefixByResourceClass;
    private boolean shouldReload;
    private int httpPort;

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 15000;

    public static RestController getInstance() {

        if (instance == null)
            instance = new RestController();

        return instance;
    }

    /**
     * Port 0 lets the OS pick a free port, and the socket is closed again before returning.
     * Returns -1 if no socket could be opened.
     */
    private static int getAvailablePort() {
        ServerSocket socket = null;
        int port = -1;

        try {
            socket = new ServerSocket(0);
            port = socket.getLocalPort();
        } catch (IOException e) {
        } finally {

            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
					e.printStackTrace();
                }
            }
        }
        return port;
    }

    private RestController() {
        resourcePackages.add("csbase.client.rest.resources");
        instancesByPrefix = new HashMap<>();
        prefixByResourceClass = new HashMap<>();
    }

    public void stopServer() {
        // Holds the lock reloadContainer reloads under, so the stop never overlaps a reload, and
        // clears the container, so a reload that comes after the stop leaves it alone.
        synchronized (ReloadFilter.getCounter().getLock()) {
            container = null;
            if (httpServer != null && httpServer.isStarted())
                httpServer.shutdownNow();
        }
    }

    public void startServer() {
        try{
            // Tries the fixed port 15000 first.
            startServer(DEFAULT_HOST, DEFAULT_PORT);
        } catch (ProcessingException ex) {
            startServer(DEFAULT_HOST, getAvailablePort());
        }
        // Startup failures are logged, not thrown, so fall back to a free port here
        if (httpServer == null || !httpServer.isStarted()) {
            startServer(DEFAULT_HOST, getAvailablePort());
        }
    }


    public void startServer(int port) {
        startServer(DEFAULT_HOST, port);
    }

    public void startServer(String host, int port) {
        // Recorded before startup, but getPort reports it only once the server is running.
        httpPort = port;
            try {
                // Create a resource config that scans for JAX-RS resources and providers
                // in the rest resources package
                resourceConfig = buildResourceConfig();
                // Captures the container on startup. Before that, container is null, so the reload
                // paths only record state, and buildResourceConfig picks it up when the server
                // starts.
                resourceConfig.registerInstances(new ContainerLifecycleListener() {
                    @Override
                    public void onStartup(Container cont) {
                        container = cont;
                    }

                    @Override
                    public void onReload(Container cont) {
                    }

                    @Override
                    public void onShutdown(Container cont) {
                    }
                });
                // Create and start a new instance of grizzly http server
                // exposing the Jersey application at baseURL

                String baseURL = "http://" + host + ":" + port + "/";
                httpServer = GrizzlyHttpServerFactory.createHttpServer(URI.create(baseURL), resourceConfig);
				CSDKLogger logger = CSDKLogger.getInstance();
                logger.log("REST Server started at {0}", baseURL);

            } catch (Exception ex) {
				CSDKLogger logger = CSDKLogger.getInstance();
                logger.logException(ex);

            }
    }


    /**
     * Add resources to the application resource after deployment
     */
    public void addResourcePackages(String... packages) {
        resourcePackages.addAll(Arrays.asList(packages));
        // Before startup, the packages are only recorded for the next buildResourceConfig.
        if (container != null) {
            resourceConfig = buildResourceConfig();
            container.reload(resourceConfig);
        }
    }

    /**
     * Add resources of the resource class
     * @param classes
     */
    public void registerService(Class<?>[] classes) {
        // Kept like the packages, so every later rebuild from buildResourceConfig includes them.
        serviceClasses.addAll(Arrays.asList(classes));
        if (container != null) {
            resourceConfig = buildResourceConfig();
            container.reload(resourceConfig);
        }
    }

    /**
     * Add resource for a given application prefix
     *
     * @param prefix
     * @param config
     */
    public void addApplicationResources(String prefix, ResourceConfig config) {
        Set<Object> instances = config.getInstances();
		CSDKLogger logger = CSDKLogger.getInstance();

        // Changes the maps under the lock that reloadContainer rebuilds the config under.
        synchronized (ReloadFilter.getCounter().getLock()) {
            for (Object i : instances) {
                // A class registered under two prefixes keeps only the last one.
                prefixByResourceClass.put(i.getClass(), prefix);
                logger.log("Registering REST resource {0}", i.getClass());
            }

            // Registering the same prefix again replaces its previous instances.
            instancesByPrefix.put(prefix, instances);
            shouldReload = true;
            reloadContainer();
        }
    }

    /**
     * This method listens to incoming requests and whenever active requests become zero (or when they were already zero) it settles
     * the service reload and runs within a synchronized block.
     * This assures that autoreload shall occur just after one request is finished.
     * <p>
     * Whenever reload is scheduled while there are pending requests, a wait time of 300ms will be added before the next
     * reload attempt
     */
    private void reloadContainer() {
        ReloadFilter.RequestCounter counter = ReloadFilter.getCounter();
        // inc and dec lock the same object. While the reload runs, new requests block in the
        // filter and cannot be counted mid-reload.
        synchronized (counter.getLock()) {
            if (shouldReload) {
                if (counter.isZero()) {
                    if (container != null) {
                        resourceConfig = this.buildResourceConfig();
                        container.reload(resourceConfig);
                    }
                    // Reached even when container is null, so a request made before startup is not
                    // retried.
                    shouldReload = false;
                } else {
                    //300 should be sufficient to settle most requests that are being processed.
                    Timer timer = new Timer("RestController reload timer", true);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Its one task has run, so the timer's thread ends.
                            timer.cancel();
                            reloadContainer();
                        }
                    };
                    // Each retry creates its own daemon timer thread, which does not keep the process
                    // alive. shouldReload stays true and retries repeat every 300 ms until the count
                    // reaches zero.
                    timer.schedule(timerTask, 300);
                }
            }
        }
    }

    /**
     * Remove resources of the corresponding application.
     *
     * @param prefix the Application prefix
     */
    public void removeApplicationResources(String prefix) {
        synchronized (ReloadFilter.getCounter().getLock()) {
            instancesByPrefix.remove(prefix);
            // Removes every class mapped to this prefix. Classes of other prefixes stay.
            prefixByResourceClass.entrySet().removeIf(entry -> entry.getValue().equals(prefix));
            shouldReload = true;
            reloadContainer();
        }
    }

    public int getPort() {
        if (httpServer != null && httpServer.isStarted()) {
            return httpPort;
        }

        // -999 means no server is running.
        return -999;
    }

    public void registerPackages(String... packages) {

        // The server is restarted so the new packages are scanned. The listener then captures the
        // new container.
        if(httpServer != null && httpServer.isStarted())
            httpServer.shutdownNow();


        resourcePackages.addAll(Arrays.asList(packages));
        startServer();
    }

    private ResourceConfig buildResourceConfig() {
        ResourceConfig rc = new ResourceConfig();
        rc.register(ApplicationApiModelProcessor.class);
        // Scan the resource packages recursively
        rc.packages(
                true, resourcePackages.toArray(new String[resourcePackages.size()])
        );
        rc.registerClasses(serviceClasses.toArray(new Class<?>[serviceClasses.size()]));
        // Register all application resources as instances
        // on the jersey container
        instancesByPrefix.entrySet().forEach(e -> rc.registerInstances(e.getValue().toArray()));
        // Register jackson provider that builds the JSON object from Java objects
        // This works with @JsonIgnore an other annotations from jackson.annotation
        // that are attached to models
        rc.register(JacksonFeature.class);
        rc.register(DebugMapper.class);
        rc.register(ReloadFilter.class);

        return rc;
    }

    /**
     * Rewrites each top-level resource whose handler classes include a registered application
     * class. With prefix "app/app_1" and path "/items", the route becomes "/app/app_1/items". Other
     * resources pass through unchanged.
     */
    public static class ApplicationApiModelProcessor implements ModelProcessor {
        @Override
        public ResourceModel processResourceModel(ResourceModel resourceModel, Configuration configuration) {
            ResourceModel.Builder newModelBuilder = new ResourceModel.Builder(false);
            for (Resource res : resourceModel.getResources()) {
                boolean isAppResource = false;
                for(Map.Entry<Class<?>, String> prefixByClass: RestController.getInstance().prefixByResourceClass.entrySet()) {
                    // A resource whose path is shared by several registered classes yields one
                    // copy per class, each holding only that class's methods.
                    if(res.getHandlerClasses().contains(prefixByClass.getKey())) {
                        isAppResource = true;
                        Resource newRes = createResource(res, prefixByClass.getValue(), prefixByClass.getKey(), true);
                        newModelBuilder.addResource(newRes);
                    }
                }

                if (!isAppResource)
                    newModelBuilder.addResource(res);
            }

            return newModelBuilder.build();
        }

        private Resource createResource(Resource resource, String prefix, Class<?> clazz, boolean isParentResource) {
            Resource.Builder resourceBuilder = Resource.builder().name(resource.getName());
            // Only the top-level resource gets the prefix. Child paths stay relative to it.
            if (isParentResource) {
                // "greet" and "/greet" both land under "/<prefix>/greet".
                resourceBuilder.path("/" + prefix + "/" + resource.getPath().replaceFirst("^/", ""));
            } else {
                resourceBuilder.path(resource.getPath());
            }
            resource.getChildResources().forEach(r -> resourceBuilder.addChildResource(createResource(r, prefix, clazz, false)));
            for(ResourceMethod resourceMethod: resource.getResourceMethods()) {
                Method classMethod = getClassMethod(resourceMethod);
                // Methods whose declaring class is not exactly clazz are left out of this copy.
                if(classMethod.getDeclaringClass().equals(clazz)) {
                    resourceBuilder.addMethod(resourceMethod);
                }
            }

            return resourceBuilder.build();
        }

        private Method getClassMethod(ResourceMethod resourceMethod) {
            return resourceMethod.getInvocable().getDefinitionMethod();
        }

        @Override
        public ResourceModel processSubResource(ResourceModel resourceModel, Configuration configuration) {
            // Sub-resource models are not prefixed.
            return resourceModel;
        }
    }
}
