package cz.dorlevik.fastshare;

import java.lang.reflect.Field;

import stubserver.ApiServer;

/**
 * Robolectric's host process for the app (it picks Test + the manifest's application class): a
 * phone starts each process afresh, so the app's process-wide singletons are cleared before App
 * starts, and the app is pointed at the stub API server on this machine.
 */
public class TestApp extends App {

    static ApiServer server;

    @Override
    public void onCreate() {
        try {
            if (server == null) {
                server = ApiServer.start();
                // On a phone Retrofit sees the Dalvik VM and answers on the main thread; OkHttp
                // keeps the JVM's platform.
                okhttp3.internal.platform.Platform.get();
                String vm = System.getProperty("java.vm.name");
                System.setProperty("java.vm.name", "Dalvik");
                Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
                System.setProperty("java.vm.name", vm);
            }
            System.setProperty("fastshare.api.url", server.baseUrl());
            for (String name : new String[]{"services.account.UserManager", "services.loading.LoadingHandler",
                    "services.downloads.DownloadStore", "services.downloads.DownloadedFilesService",
                    "api.client.ApiClient", "log.Logger"}) {
                clear(Class.forName("cz.dorlevik.fastshare." + name), "instance");
            }
            clear(hotchemi.android.rate.AppRate.class, "singleton");
            clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
