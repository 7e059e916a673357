/*
 * Drives the home screen and the screens around it (splash, welcome, area picker, settings and the
 * update download) through Robolectric against the test server. It also checks AsyncImageLoader's
 * callbacks on their own. Most tests call seed for three users and three photos whose order and
 * cities give each home tab its own list. The card texts are then compared with waitForFeed, which
 * asks the adapter for every row, so rows off screen count too. Several tests stop the server,
 * recreate activities or advance the main looper's clock to reach the cached, offline, timed and
 * logout branches.
 */
package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.activity.HomeActivity;
import com.garteno.yarnstreet.activity.SettingAreaActivity;
import com.garteno.yarnstreet.activity.SettingsActivity;
import com.garteno.yarnstreet.activity.SplashActivity;
import com.garteno.yarnstreet.activity.WelcomeActivity;
import com.garteno.yarnstreet.fragment.BottomMenuFragment;
import com.garteno.yarnstreet.fragment.StreetPhotoFragment;
import com.garteno.yarnstreet.update.DownloadService;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.MD5;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Home: auto-login, the feed and its tabs, banners, the street tab, the city, the update check, exit, offline lists. */
public class HomeJobsTest extends TestSupport {

    /**
     * alice (北京市, logged in) follows bob. Newest first: alice's "a1" in 北京, carol's "c1" in 上海 (praised by
     * alice), bob's "b1" in 北京; so each tab has its own list.
     */
    private void seed() {
        String alice = registerAndLogin("13800000001", "pass123", "alice");
        String bob = register("13800000002", "pass123", "bobby");
        String carol = register("13800000003", "pass123", "carol");
        // Flag 0 on updateFollow makes the logged-in user a fan of the second user, which is why
        // the default home tab shows only that user's photo.
        post(R.string.updateFollow, "userId", bob, "fansId", alice, "flag", "0");
        // The photos are published in the order b1, c1, a1, so newest-first lists start with a1.
        publish(bob, "b1", "北京市", "北京市", stubImage("banner1.png"));
        String c1 = publish(carol, "c1", "上海市", "上海市", stubImage("banner1.png"));
        publish(alice, "a1", "北京市", "北京市", stubImage("banner1.png"));
        // The only praise goes to c1, and the popular tab is expected to list c1 first.
        post(R.string.publishPraise, "streetsnapId", c1, "streetsnapUserId", carol, "userId", alice, "flag", "0");
    }

    @Test
    public void aStoredUserIsLoggedInAtStartAndSeesTheHomeFeed() {
        seed();
        // Clears the in-memory user so the splash must restore it from storage.
        UserManager.getInstance().setUserInfo(null);
        // Marks the first launch as done so the splash takes the returning-user path to Home.
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_first), 0).edit()
                .putBoolean(app.getString(R.string.firstInFlg), false).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock 3 seconds ahead so any delayed step of the splash runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // A one-element array lets the lambda store the intent it found, since locals captured by
        // a lambda must be effectively final.
        Intent[] next = new Intent[1];
        waitFor("home", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
        waitForFeed(home, R.id.lvP7ListContainer, "b1");
        assertEquals("北京市", areaButton(home).getText().toString());
    }

    @Test
    public void theHomeTabsAskForTheirOwnTypeAndASwipeSwitchesThem() {
        seed();
        HomeActivity home = startHomeFeed();
        home.findViewById(R.id.rbP7OptionPopular).performClick();
        // The popular option lists all three photos, and the same-city option lists only the two
        // in the user's city.
        waitForFeed(home, R.id.lvP7ListContainer, "c1", "a1", "b1");
        home.findViewById(R.id.rbP7OptionSameCity).performClick();
        waitForFeed(home, R.id.lvP7ListContainer, "a1", "b1");

        // a swipe to the right goes back one option
        View list = home.findViewById(R.id.lvP7ListContainer);
        // A down at x 5 and an up 50 ms later at x 315: a 310-pixel move to the right with 10
        // pixels of vertical drift. It must switch from same city back to popular.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 315, 310, 0));
        waitForFeed(home, R.id.lvP7ListContainer, "c1", "a1", "b1");
    }

    @Test
    public void aBannerTapOpensItsLink() {
        seed();
        HomeActivity home = startHomeFeed();
        ViewPager pager = (ViewPager) home.findViewById(R.id.vpViewChangePager);
        // three banners, padded at both ends for the cycle
        waitFor("banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5
                && currentPage(pager) != null);
        // The page whose left edge equals the pager's scroll position is the one on screen.
        currentPage(pager).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // the first banner's link has no scheme
        assertEquals("http://127.0.0.1:18080/stubserver/share.html", browser.getDataString());
    }

    @Test
    public void aGuestFromWelcomeBrowsesTheStreetTabAndTheHomeTab() {
        seed();
        // Starts from no stored user, so Welcome offers guest browsing.
        forgetTheUser();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnWelcomeBrowseOnClick(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // The street tab lists every photo newest first, without a user.
        waitForFeed(home, R.id.lvP75ListContainer, "a1", "c1", "b1");
        assertTrue(bottomMenu(home).getCurrentShow() instanceof StreetPhotoFragment);

        // the home tab works without a user: nobody is followed, so its placeholder shows
        home.findViewById(R.id.rbToHome).performClick();
        waitFor("placeholder", () -> home.findViewById(R.id.rlP7NoStreetPhoto) != null
                && home.findViewById(R.id.rlP7NoStreetPhoto).isShown());

        // opened on the street tab, back leaves at once
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aCityChosenInTheAreaPickerChangesTheSameCityFeed() {
        seed();
        HomeActivity home = startHomeFeed();
        home.findViewById(R.id.rbP7OptionSameCity).performClick();
        waitForFeed(home, R.id.lvP7ListContainer, "a1", "b1");

        // Area button, then the China option of the picker. Both only record intents for results,
        // so those results are delivered by hand.
        home.btnP7AreaSelOnClick(null);
        Intent toPicker = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SettingAreaActivity.class, toPicker).setup().get();
        ((SettingAreaActivity) picker).btnP1213ChinaOnClick(null);
        Intent toChina = shadowOf(picker).getNextStartedActivityForResult().intent;
        // the city list answers as a city tap does
        Intent city = new Intent().putExtra(app.getString(R.string.toPage), SettingAreaActivity.class.getName())
                .putExtra("area", Constant.AREA_CHINA).putExtra("country", Constant.AREA_CHINA)
                .putExtra("provinceName", "上海市").putExtra("cityName", "上海市");
        // Delivering the city result to the picker makes it finish and set its own result, which
        // is then forwarded to Home.
        shadowOf(picker).receiveResult(toChina, Activity.RESULT_OK, city);
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        waitForFeed(home, R.id.lvP7ListContainer, "c1");
        assertEquals("上海市", areaButton(home).getText().toString());
        // A city picked by hand sets position flag 1, while confirming the located city sets 0.
        assertEquals(1, UserManager.getInstance().getPositionFlag());
    }

    @Test
    public void theLocatedCitySwitchesTheCityWhenConfirmed() {
        seed();
        // The located city is set before Home starts, so Home offers to switch at once.
        UserManager.getInstance().setLocateCountry(Constant.AREA_CHINA);
        UserManager.getInstance().setLocateProvince("上海市");
        UserManager.getInstance().setLocateCity("上海市");
        HomeActivity home = startHomeFeed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统定位您现在上海市，是否切换到上海市？",
                ((TextView) dialog.findViewById(R.id.tvDialogOcContant)).getText().toString());
        // The dialog is left open while the tab changes, showing that confirming later still
        // reloads the same-city feed.
        home.findViewById(R.id.rbP7OptionSameCity).performClick();
        waitForFeed(home, R.id.lvP7ListContainer, "a1", "b1");

        dialog.findViewById(R.id.btnDialogOcOk).performClick();
        waitForFeed(home, R.id.lvP7ListContainer, "c1");
        assertEquals("上海市", areaButton(home).getText().toString());
        assertEquals(0, UserManager.getInstance().getPositionFlag());
    }

    @Test
    public void aPasswordChangedElsewhereLogsOutToWelcomeWithTheServersMessage() {
        registerAndLogin("13800000001", "pass123", "alice");
        // The new password is sent as an MD5 hash, so the stored login no longer matches when Home
        // checks it.
        post(R.string.modifyPassword, "phoneNumber", "13800000001", "userPassword", MD5.getMD5("newpass1"));
        HomeActivity home = startHome();
        waitFor("logout", home::isFinishing);
        // the latest start first: Welcome with the message, over a fresh Home
        Intent welcome = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("密码已经修改，请重新登录", welcome.getStringExtra("dialogContent"));
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The stored user must be gone after the forced logout.
        assertNull(UserManager.getInstance().getUserInfo(app));
    }

    @Test
    public void theCachedFirstPageShowsWhenTheServerIsDown() {
        seed();
        // The first start loads and caches the feed's first page. The second Home, with the server
        // down, must show that cached page.
        startHomeFeed();
        server.stop();
        HomeActivity home = startHome();
        waitForFeed(home, R.id.lvP7ListContainer, "b1");
    }

    @Test
    public void aNewVersionIsOfferedAtStartAndItsDownloadReachesTheInstaller() throws IOException {
        registerAndLogin("13800000001", "pass123", "alice");
        server.releaseVersion(2, "2.0", "更快的首页");
        HomeActivity home = startHome();
        DialogFragment[] dialog = new DialogFragment[1];
        // The update dialog is a fragment tagged UpdateDialog. Its view only exists once it is
        // shown, so both are waited for.
        waitFor("update dialog", () -> (dialog[0] = (DialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("UpdateDialog")) != null && dialog[0].getView() != null);
        assertEquals("发现新版本：2.0", text(dialog[0].getView(), R.id.tvP12UdpVerTitle));
        assertEquals("更快的首页", text(dialog[0].getView(), R.id.tvP12UdpVerContent));

        dialog[0].getView().findViewById(R.id.btnP12UdpVerOk).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the service start, so the service is built and given its start
        // command here (flags 0, startId 1).
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
        service.startCommand(0, 1);
        Intent[] installer = new Intent[1];
        waitFor("installer", () -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        // The downloaded file handed to the installer must match the APK resource byte for byte.
        try (InputStream apk = getClass().getClassLoader().getResourceAsStream("stubserver/www/download/yarnstreet.apk")) {
            assertTrue(Arrays.equals(apk.readAllBytes(), Files.readAllBytes(new File(installer[0].getData().getPath()).toPath())));
        }
        // After handing off the file, the service must stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutANewVersionOnlyTheManualCheckAnswersThatTheCurrentOneIsNew() {
        registerAndLogin("13800000001", "pass123", "alice");
        HomeActivity home = startHome();
        // Half a second lets the startup version check answer. With no new version it shows no
        // dialog.
        idle(500);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("UpdateDialog"));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.btnP12UpdVerOnClick(null);
        DialogFragment[] dialog = new DialogFragment[1];
        waitFor("update dialog", () -> (dialog[0] = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("UpdateDialog")) != null && dialog[0].getView() != null);
        assertEquals("已是最新版本", text(dialog[0].getView(), R.id.tvP12UdpVerTitle));
        assertEquals("当前版本1.0已是最新版本", text(dialog[0].getView(), R.id.tvP12UdpVerContent));
        dialog[0].getView().findViewById(R.id.btnP12UdpVerOk).performClick();
        // Pressing OK on the "already newest" dialog must start no download service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        registerAndLogin("13800000001", "pass123", "alice");
        HomeActivity home = startHome();
        home.onBackPressed();
        // The first back press only shows a toast; the second one finishes.
        assertFalse(home.isFinishing());
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void anImageFoundInMemoryIsDeliveredOnce() {
        AsyncImageLoader loader = new AsyncImageLoader(app);
        String url = UrlTools.getImgAbsPath(app, "stubserver/images/banner2.png");
        AtomicInteger calls = new AtomicInteger();
        AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                calls.incrementAndGet();
            }
        };
        loader.downloadImage(url, callback);
        waitFor("first load", () -> calls.get() == 1);
        // The second request for the same URL comes after the first finished. The total must be
        // two callbacks, one for each request, so the memory hit is not delivered twice.
        loader.downloadImage(url, callback);
        idle(500);
        assertEquals(2, calls.get());
    }

    @Test
    public void aFailedLoadMoreOrRefreshEndsTheListsIndicators() {
        seed();
        HomeActivity home = startHomeFeed();
        ListView feed = (ListView) home.findViewById(R.id.lvP7ListContainer);
        server.stop();
        // A baseline count is used because earlier steps may already have shown toasts.
        int toasts = ShadowToast.shownToastCount();
        loadMore(feed);
        waitFor("the failure", () -> ShadowToast.shownToastCount() > toasts);
        assertFalse(spinning(feed));

        // the street tab, never loaded, has no cached page to fall back on
        home.findViewById(R.id.rbToStreetPhoto).performClick();
        waitFor("the street tab", () -> home.findViewById(R.id.lvP75ListContainer) != null);
        ListView street = (ListView) home.findViewById(R.id.lvP75ListContainer);
        // The street tab's pull and load-more must each end their spinner even with the server
        // down.
        pullDown(street);
        waitFor("the refresh to end", () -> !spinning(street));
        loadMore(street);
        waitFor("the load-more to end", () -> !spinning(street));
    }

    @Test
    public void aHomeReplacedByANewOneStopsItsOwnPasswordChecks() {
        registerAndLogin("13800000001", "pass123", "alice");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity old = controller.get();
        idle(500);
        // recreate() replaces the activity, so controller.get() now returns a new instance while
        // old keeps the replaced one.
        controller.recreate();
        idle(500);
        post(R.string.modifyPassword, "phoneNumber", "13800000001", "userPassword", MD5.getMD5("newpass1"));
        // Six minutes on the main looper's clock let any timed password check run. Only the new
        // Home may react, so the old one must not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        waitFor("the new home's check", controller.get()::isFinishing);
        idle(500);
        assertFalse(old.isFinishing());
    }

    @Test
    public void aTextStartingWithABracketIsShownAsText() {
        String alice = registerAndLogin("13800000001", "pass123", "alice");
        publish(alice, "[晴] 街角", "北京市", "北京市", stubImage("banner1.png"));
        HomeActivity home = startHome();
        home.findViewById(R.id.rbToStreetPhoto).performClick();
        // A text beginning with a bracket must appear in the card exactly as published.
        waitForFeed(home, R.id.lvP75ListContainer, "[晴] 街角");
    }

    @Test
    public void aSecondRequestForAnImageBeingDownloadedIsAnsweredOnTheMainThread() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        byte[] png = stubImage("banner2.png");
        // Port 0 lets the system pick a free loopback port.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler blocks until release, so the first download is still in flight when the
        // second request for the same URL arrives.
        slow.createContext("/", exchange -> {
            asked.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        slow.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + slow.getAddress().getPort() + "/slow.png";
            AsyncImageLoader loader = new AsyncImageLoader(app);
            List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
            AsyncImageLoader.ImageCallback callback = (bitmap, imageUrl) -> threads.add(Thread.currentThread());
            loader.downloadImage(url, callback);
            // Waiting until the server has been asked guarantees the second request overlaps the
            // first.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            loader.downloadImage(url, callback);
            release.countDown();
            waitFor("both callbacks", () -> threads.size() == 2);
            // Both callbacks must run on this thread, the one driving the main looper, including
            // the one for the request that joined the running download.
            assertEquals(Arrays.asList(Thread.currentThread(), Thread.currentThread()), threads);
        } finally {
            slow.stop(0);
        }
    }

    // ------------------------------------------------------------------ helpers

    private HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Home with the first answer of its feed (有趣: bob's photo) in. */
    private HomeActivity startHomeFeed() {
        // Returns only once the first answer has filled the default feed.
        HomeActivity home = startHome();
        waitForFeed(home, R.id.lvP7ListContainer, "b1");
        return home;
    }

    /**
     * Clears the stored user and position, then re-initialises UserManager so its memory matches
     * the emptied storage.
     */
    private void forgetTheUser() {
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_userinfo), 0).edit().clear().commit();
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_position), 0).edit().clear().commit();
        UserManager.getInstance().initUserManager(app);
    }

    private static BottomMenuFragment bottomMenu(HomeActivity home) {
        return (BottomMenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.frgBottomMenu);
    }

    private static TextView areaButton(HomeActivity home) {
        return (TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.btnP7AreaSel);
    }

    /**
     * The list may not exist until its tab's fragment is added, so null is checked first. The
     * comparison is of the exact order and count of texts.
     */
    private static void waitForFeed(HomeActivity home, int listId, String... contents) {
        waitFor("feed " + Arrays.toString(contents), () -> home.findViewById(listId) != null
                && feed((ListView) home.findViewById(listId)).equals(Arrays.asList(contents)));
    }

    /** The texts of the cards, as the list shows them row by row when scrolled through. */
    private static List<String> feed(ListView list) {
        // getView with a null convertView builds a fresh row for each position, so every row is
        // read whether or not it is on screen.
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.addAll(texts(list.getAdapter().getView(i, null, list), R.id.tvItemSpSpecContent));
        }
        return out;
    }

    /** The page the pager shows (laid out at its scroll position). */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A width of 0 marks a page not yet laid out, which must not match a scroll position
            // of 0.
            if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        return null;
    }

    /** The texts of the views with this id shown under the view, in order. */
    private static List<String> texts(View view, int id) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, so hidden cards
        // and fields add no text.
        List<String> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view.getId() == id && view instanceof TextView) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
                }
            }
        }
        return out;
    }
}
