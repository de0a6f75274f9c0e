package jp.albevel.albevel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.parse.ParseReset;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Points the app at the stand-in API server, started once for all tests, and starts the app as
 * its users do.
 */
public abstract class AppTestBase {
    static ApiServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = new ApiServer(0, new File("stubs/apiserver/data.json"));
        }
        System.setProperty("albevel.api", "http://localhost:" + server.getPort());
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Puts a server in front of the stand-in one as the API host. Until release opens, a request
     * for path gets a 500 when fail is set and otherwise waits; every request that goes on is sent
     * to the stand-in server. Each request has its own thread, so that only the held one is late.
     */
    static HttpServer front(String path, CountDownLatch release, boolean fail) throws IOException {
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", ex -> {
            String p = ex.getRequestURI().getRawPath();
            try {
                if (p.equals(path) && fail && release.getCount() > 0) {
                    ex.sendResponseHeaders(500, -1);
                    ex.close();
                    return;
                } else if (p.equals(path)) {
                    release.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.getResponseHeaders().set("Location", "http://localhost:" + server.getPort() + p);
            ex.sendResponseHeaders(307, -1);
            ex.close();
        });
        front.setExecutor(Executors.newCachedThreadPool());
        front.start();
        System.setProperty("albevel.api", "http://localhost:" + front.getAddress().getPort());
        return front;
    }

    static ActivityController<FirstViewActivity> start(boolean tutorialShown) {
        LocalData.setShownTutorial(RuntimeEnvironment.getApplication(), tutorialShown);
        return Robolectric.buildActivity(FirstViewActivity.class).setup();
    }

    /** Runs the main looper, its clock going on, until the condition holds, while background loads finish. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Draws the screen as a second of frames goes by: the drawer slides as it is drawn. */
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FirstViewActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }
}
