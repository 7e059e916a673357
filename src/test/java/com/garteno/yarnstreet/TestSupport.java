package com.garteno.yarnstreet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garteno.yarnstreet.stubserver.StubServer;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.MD5;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: a fresh server stand-in for each test on the app's own address, the app's
 * statics reset, a bounded wait on the main looper, and requests that seed the server as the app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected Application app;
    protected StubServer server;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(app.getResources().getInteger(R.integer.port), app.getString(R.string.api_app_name));
        startWhenPortIsFree(server);
        // the app keeps its user in statics, which outlive one test in the same sandbox
        UserManager.getInstance().initUserManager(app);
        UserManager.getInstance().setVerChecked(false);
    }

    /** Another test run on this machine may hold the app's port for a while: wait for it. */
    private static void startWhenPortIsFree(StubServer server) {
        long deadline = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                server.start();
                return;
            } catch (UncheckedIOException e) {
                if (!(e.getCause() instanceof BindException) || System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    throw new AssertionError(interrupted);
                }
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request to the server as HttpHelper sends it (multipart), answered synchronously. */
    protected Map<String, Object> post(int endpoint, String... keyValues) {
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.addFormDataPart(keyValues[i], keyValues[i + 1]);
        }
        Request request = new Request.Builder().url(UrlTools.getUrl(app, endpoint)).post(body.build()).build();
        try {
            return HttpHelper.jsonToMap(new OkHttpClient().newCall(request).execute().body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a user with a phone number and password; returns the user's id. */
    protected String register(String phone, String password, String name) {
        post(R.string.register, "phoneNumber", phone, "userName", name, "sex", "男",
                "userPassword", MD5.getMD5(password), "country", "", "province", "北京市", "city", "北京市",
                "store", "", "source", "2", "phoneType", "1", "image", "");
        return (String) data(login(phone, password)).get("userId");
    }

    protected Map<String, Object> login(String phone, String password) {
        return post(R.string.login, "phoneNumber", phone, "userPassword", MD5.getMD5(password),
                "phoneType", "1", "registerId", "");
    }

    /** Registers a user and logs the app in as that user, as LoginActivity does on success. */
    protected String registerAndLogin(String phone, String password, String name) {
        String userId = register(phone, password, name);
        UserManager.getInstance().updateUserInfoFromMap(app, login(phone, password));
        return userId;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> data(Map<String, Object> response) {
        return (Map<String, Object>) response.get("data");
    }
}
