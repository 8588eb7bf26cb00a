package com.ixdevia.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ixdevia.app.application.App;
import com.ixdevia.app.broadcast.InstallPackageReceiver;
import com.ixdevia.app.entity.CPObject;
import com.ixdevia.app.entity.CpiList;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.server_api_new.RequestHelper;
import com.ixdevia.app.utils.Prefs;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import retrofit.RestAdapter;

/** An installed offer app reaches the server as a sendApps request carrying the user's auth. */
@RunWith(RobolectricTestRunner.class)
public class PackageServiceTest {

    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private App app;
    private HashMap<String, CPObject> offers;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            requests.add(URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
            byte[] reply = "{\"success\":1}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        app = (App) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(app, "restAdapter", new RestAdapter.Builder()
                .setEndpoint("http://127.0.0.1:" + server.getAddress().getPort()).build());
        ReflectionHelpers.setField(app, "requestHelper", new RequestHelper(app));

        UserModel user = new UserModel();
        user.setAuth("user-auth");
        UserModel.updateUserInDatabase(app, user);

        offers = new HashMap<>();
        for (String name : new String[] {"com.offer.installed", "com.offer.missing"}) {
            CPObject offer = new CPObject();
            offer.setPakage(name);
            offers.put(name, offer);
        }
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.offer.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void assertReported() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        assertTrue(request, request.contains("action=sendApps"));
        assertTrue(request, request.contains("auth=user-auth"));
        assertTrue(request, request.contains("apps=[\"com.offer.installed\"]"));
    }

    @Test
    public void packageServiceReportsTheInstalledOffersOfItsMap() throws Exception {
        Intent intent = new Intent(app, PackageService.class).putExtra("package", offers);
        Robolectric.buildService(PackageService.class, intent).create().get().onHandleIntent(intent);
        assertReported();
    }

    @Test
    public void packageAddedReportsTheInstalledOffersStoredByTheOfferScreen() throws Exception {
        CpiList stored = new CpiList();
        stored.setStringCPObjectHashMap(offers);
        Prefs.setInstalledCpi(app, stored);

        new InstallPackageReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.offer.installed")));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InstallPackageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(InstallPackageService.class, started).create().get().onHandleIntent(started);
        assertReported();
    }
}
