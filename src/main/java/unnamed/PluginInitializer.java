/*
 * Runs each network's SDK initialization and reports the outcome to an InitListener. getList
 * builds one initializer per registered module whose init factory returns an adapter, then reuses
 * that list. init fetches the network's JSON config, picks a thread from annotations on the
 * adapter's init method, and routes the adapter's callback back onto the SDK handler. The executor
 * and the instance list are static and shared by all initializers.
 */
package unnamed;

import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;

import com.google.gson.JsonObject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PluginInitializer {
    private final SdkContext deps;
    private final InitAdapter adapter;
    private long initStartMillis;

    private static final int corePoolSize = 3;
    private static final int maxPoolSize = 6;
    private static ExecutorService executor;
    private static ArrayList<PluginInitializer> instances;

    public interface InitListener {
        void onInitialized(PluginInitializer initializer);
        void onError(PluginInitializer initializer);
    }

    public static ArrayList<PluginInitializer> getList(SdkContext deps) {
        // The list is built only on the first call; later calls return the same list and ignore
        // their deps argument.
        if (instances == null) {
            instances = new ArrayList<>();

            for (NetworkRegistry.NetworkModule module : NetworkRegistry.getAllModules()) {
                InitAdapter adapter = module.getInitFactory().create(deps.pluginDeps);
                if (adapter != null) {
                    instances.add(new PluginInitializer(adapter, deps));
                }
            }
        }

        return instances;
    }

    private PluginInitializer(InitAdapter adapter, SdkContext deps) {
        this.deps = deps;
        this.adapter = adapter;
    }

    public AdNetwork getPluginNetwork() {
        return adapter.getConfig().getShared().getPluginNetwork();
    }

    public void init(InitListener listener) {
        JsonObject config = deps.config.getInitConfig(adapter.getConfig().getShared().getPluginNetwork());
        // A missing config is logged only for networks that need one; in either case the adapter
        // receives an empty object rather than null.
        if (config == null) {
            if (needsConfiguration())
                deps.serverLog.logError(getPluginNetwork(), ErrorCodes.PLUGIN_CONFIGURATION_ERROR, String.format("Plugin for network %s requires configuration, but we got null JsonObject",getPluginNetwork().toString()));
            config = new JsonObject();
        }
        final JsonObject finalConfig = config;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                InitAdapter.Callback callback = createCallback(listener);
                try {
                    adapter.init(finalConfig, callback);
                } catch (Exception e) {
                    // An exception thrown synchronously by the adapter's init is reported through
                    // the same callback as an init error.
                    callback.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
                }
            }
        };

        // The start time is taken before dispatch, so both duration logs count from the moment
        // init was requested.
        initStartMillis = SystemClock.elapsedRealtime();

        // RunAsync is checked first, so an init carrying both annotations runs on the executor. An
        // init with neither runs inline on the calling thread.
        if (shouldRunAsync(adapter)) {
            obtainExecutor().submit(runnable);
        } else if (shouldRunOnMain(adapter)) {
            deps.mainHandler.post(runnable);
        } else {
            runnable.run();
        }

        // Logged right after dispatch, so this figure covers the whole init only when it ran
        // inline; for posted or submitted work it is mostly the dispatch time.
        logInitDuration();
    }

    private InitAdapter.Callback createCallback(final InitListener listener) {
        return new InitAdapter.Callback() {
            @Override
            public void onInitialized() {
                // Both outcomes pass through deps.handler and log the total time before the
                // listener is called, whatever thread the adapter reported on.
                deps.handler.tryDeliverImmediate(new Runnable() {
                    @Override
                    public void run() {
                        logInitDurationOnMain();
                        listener.onInitialized(PluginInitializer.this);
                    }
                });
            }

            // The variant with a throwable also records the adapter's class name, and the listener
            // is told only after the error is logged.
            @Override
            public void onError(int code, String message, @Nullable Throwable e) {
                //cannot identify lineitem --> log to server
                if (e == null)
                    deps.serverLog.logError(getPluginNetwork(), code, message);
                else
                    deps.serverLog.logError(getPluginNetwork(), code, message, e, adapter.getClass().getSimpleName());

                deps.handler.tryDeliverImmediate(new Runnable() {
                    @Override
                    public void run() {
                        logInitDurationOnMain();
                        listener.onError(PluginInitializer.this);
                    }
                });
            }
        };
    }

    private void logInitDuration() {
        MedLogger.log(LogLevel.Info, String.format(Locale.ENGLISH, "Initialization of %s took %d ms on MedThread", adapter.getConfig().getShared().getPluginNetwork().toString(), SystemClock.elapsedRealtime() - initStartMillis));
    }

    private void logInitDurationOnMain() {
        MedLogger.log(LogLevel.Info, String.format(Locale.ENGLISH, "Initialization of %s took %d ms", adapter.getConfig().getShared().getPluginNetwork().toString(), SystemClock.elapsedRealtime() - initStartMillis));
    }

    public boolean needsAppStarted() {
        return adapter.getConfig().needsAppStarted();
    }

    public boolean needsConfiguration() {
        return adapter.getConfig().needsConfiguration();
    }

    private boolean shouldRunAsync(InitAdapter adapter) {
        return hasAnnotation(adapter, RunAsync.class);
    }

    private boolean shouldRunOnMain(InitAdapter adapter) {
        return hasAnnotation(adapter, RunOnMain.class);
    }

    // The thread for init is chosen by annotations on the adapter's init method
    private boolean hasAnnotation(InitAdapter adapter, Class<? extends Annotation> annotationClass) {
        Class<?> adapterClass = adapter.getClass();
        try {
            // Looks up the public init(JsonObject, Callback) on the adapter's runtime class and
            // checks for the annotation on that method only.
            Method method = adapterClass.getMethod("init", JsonObject.class, InitAdapter.Callback.class);
            return method.isAnnotationPresent(annotationClass);
        } catch (NoSuchMethodException e) {
            deps.serverLog.logException(e, "InitAdapter.shouldRunAsync");
            // A failed lookup counts as no annotation, so init then runs inline.
            return false;
        }
    }

    private static ExecutorService obtainExecutor() {
        // From API level 24 on, the common pool is used, so finish() has nothing of its own to
        // shut down there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return ForkJoinPool.commonPool();

        if (executor == null) {
            // Three core threads, at most six, and idle extra threads kept for one minute. Because
            // the queue is unbounded, tasks beyond three wait in the queue instead of growing the
            // pool.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
        }

        return executor;
    }

    public static void finish() {
        if (executor != null) {
            executor.shutdown();
            // Cleared so that a later obtainExecutor call on older devices builds a fresh pool.
            executor = null;
        }
    }

}
