package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.stubserver.StubServer;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.MD5;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.sina.weibo.sdk.openapi.InviteAPI;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cn.smssdk.SMSSDK;

/**
 * Base of the job tests: a fresh server stand-in for each test on the app's own address, the app's
 * statics and the SDK stand-ins' records reset, a bounded wait on the main looper, requests that seed
 * the server as the app would, and the screen helpers the job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected Application app;
    protected StubServer server;
    private FileChannel portLock;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        int port = app.getResources().getInteger(R.integer.port);
        // a test run in another process on this machine holds the port until its test ends, stopped server or not
        if (portLock == null) {
            portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "yarnstreet-" + port + ".lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            portLock.lock();
        }
        server = new StubServer(port, app.getString(R.string.api_app_name));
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

    /** The SDK stand-ins keep what was shared, posted and sent, and the SMS service its listeners, process-wide. */
    @Before
    public void forgetStandInRecords() {
        SendMessageToWX.SENT.clear();
        Tencent.SHARED_TO_QQ.clear();
        Tencent.SHARED_TO_QZONE.clear();
        StatusesAPI.POSTED.clear();
        InviteAPI.SENT.clear();
        SMSSDK.unregisterAllEventHandler();
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        portLock.close();
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given real time, the looper's clock moving 20 ms a turn. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(20);
        }
    }

    /** A request to the server as HttpHelper sends it (multipart), answered synchronously. */
    protected Map<String, Object> post(int endpoint, String... keyValues) {
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM);
        for (int i = 0; i < keyValues.length; i += 2) {
            body.addFormDataPart(keyValues[i], keyValues[i + 1]);
        }
        return send(endpoint, body);
    }

    private Map<String, Object> send(int endpoint, MultipartBuilder body) {
        Request request = new Request.Builder().url(UrlTools.getUrl(app, endpoint)).post(body.build()).build();
        try {
            return HttpHelper.jsonToMap(new OkHttpClient().newCall(request).execute().body().string());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Publishes a street photo as the publish screen sends it, the files given as photo1, photo2...; returns its id. */
    protected String publish(String userId, String content, String place, String city, byte[]... photos) {
        MultipartBuilder body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("userId", userId).addFormDataPart("streetsnapContent", content)
                .addFormDataPart("publishPlace", place).addFormDataPart("city", city);
        for (int i = 0; i < photos.length; i++) {
            String part = "photo" + (i + 1);
            body.addFormDataPart(part, part + ".png", RequestBody.create(MediaType.parse("image/png"), photos[i]));
        }
        return (String) data(send(R.string.publishStreetsnap, body)).get("streetsnapId");
    }

    /** Adds a tag by name and places it at x, y with the link on photo 1 of the street photo; returns the tag's id. */
    protected String tagPhoto(String userId, String streetsnapId, String name, int x, int y, String link) {
        String tagId = (String) data(post(R.string.addTag, "tagName", name, "userId", userId)).get("tagId");
        post(R.string.addStreetsnapTag, "streetsnapId", streetsnapId, "tagId", tagId, "photoNo", "1",
                "horizontal", String.valueOf(x), "vertical", String.valueOf(y), "link", link);
        return tagId;
    }

    /** The user as the server holds him, asked for by himself. */
    protected Map<String, Object> serverUser(String userId) {
        return data(post(R.string.getUserInfo, "userId", userId, "currentUserId", userId));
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

    /** The rows ("info") of a server answer. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> info(Map<String, Object> response) {
        return (List<Map<String, Object>>) data(response).get("info");
    }

    /** Sets what the SDK stand-ins answer (their sdk_stand_in preferences), as key, value pairs. */
    protected void standIn(String... keyValues) {
        SharedPreferences.Editor editor = app.getSharedPreferences("sdk_stand_in", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    /** A plain (black) image as a file of the format holds it ("png", "jpg"). */
    protected static byte[] image(String format, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** The bytes of an image the server stand-in serves itself, by name (stubserver/www/images/). */
    protected static byte[] stubImage(String name) {
        try (InputStream in = TestSupport.class.getResourceAsStream("/stubserver/www/images/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---------------------------------------------------------------- screens

    /** Starts the activity with the intent, sets it up and runs what is due on the main looper. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the activity with a plain intent for it. */
    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** The intent the activity started last (Robolectric's list of started activities), checked for its class. */
    protected static Intent nextStarted(Activity from, Class<?> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The intent the activity started last (Robolectric's separate list of starts for a result), checked for its class. */
    protected static Intent nextStartedForResult(Activity from, Class<?> type) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started from " + from, next);
        assertEquals(type.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first TextView under root showing the text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or the nearest parent that takes the click. */
    protected static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog shown last; there must be one. */
    protected static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** How many rows the list's own adapter holds, header and footer rows left out. */
    protected static int rowCount(ListView list) {
        return ownAdapter(list).getCount();
    }

    /** Row i as the list's own adapter binds it. */
    protected static View row(ListView list, int i) {
        return ownAdapter(list).getView(i, null, list);
    }

    /** Every row as the list's own adapter binds it, header and footer rows left out. */
    protected static List<View> rows(ListView list) {
        ListAdapter adapter = ownAdapter(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static ListAdapter ownAdapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The finger drags the list down by 400 px. */
    protected static void drag(ListView list) {
        swipe(list, 10, 30, 200, 410);
    }

    /** The finger touches the list halfway across at the first y, moves through the others and lifts at the last. */
    protected static void swipe(ListView list, float... ys) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + 20 * i, action, x, ys[Math.min(i, ys.length - 1)], 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The finger scrolls the list to its top, then pulls it down once more. */
    protected static void pullDown(ListView list) {
        for (int i = 0; list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0; i++) {
            assertTrue("the list does not scroll to its top", i < 10);
            drag(list);
        }
        drag(list);
    }

    /** Taps the pull list's "more" footer, which starts a load-more while it is enabled. */
    protected static void loadMore(ListView list) {
        ((ViewGroup) pullListField(list, "mFooterView")).getChildAt(0).performClick();
        idle();
    }

    /** Whether the pull list still shows a refresh or a load-more at work (the widget's own flags). */
    protected static boolean spinning(ListView list) {
        return (Boolean) pullListField(list, "refreshing") || (Boolean) pullListField(list, "loading");
    }

    /** Lays the list out now, so that its rows stand as its children, before anything else on the main looper runs. */
    protected static void layOut(ListView list) {
        list.requestLayout();
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static Object pullListField(ListView list, String name) {
        try {
            Field field = Class.forName("me.maxwin.view.PullListView").getDeclaredField(name);
            field.setAccessible(true);
            return field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A content provider that only answers queries: it writes nothing and names no type. */
    protected abstract static class QueryOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
