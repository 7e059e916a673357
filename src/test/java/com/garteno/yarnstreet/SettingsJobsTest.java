/*
 * Drives the app's settings screens under Robolectric against a running test server, and checks
 * each action both on screen and in what the server and the stored user hold afterwards. Each test
 * starts logged in through logIn, opens screens with open or follow, types and clicks by visible
 * text, and polls with waitFor while requests finish off the main thread. Robolectric delivers no
 * screen results by itself, so back replays them by hand from the innermost screen outwards.
 * Assertions read the server through post, serverUser and login, and read the device side through
 * stored, which is the user preferences file the app keeps for its next start.
 */
package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.activity.AboutUsActivity;
import com.garteno.yarnstreet.activity.BlackListActivity;
import com.garteno.yarnstreet.activity.ChangePasswordActivity;
import com.garteno.yarnstreet.activity.HelpCenterActivity;
import com.garteno.yarnstreet.activity.HomeActivity;
import com.garteno.yarnstreet.activity.MyLevelActivity;
import com.garteno.yarnstreet.activity.SettingAreaActivity;
import com.garteno.yarnstreet.activity.SettingAreaChinaActivity;
import com.garteno.yarnstreet.activity.SettingAreaChinaProvinceActivity;
import com.garteno.yarnstreet.activity.SettingAreaOverseaActivity;
import com.garteno.yarnstreet.activity.SettingNicknameActivity;
import com.garteno.yarnstreet.activity.SettingSexActivity;
import com.garteno.yarnstreet.activity.SettingShopActivity;
import com.garteno.yarnstreet.activity.SettingSignActivity;
import com.garteno.yarnstreet.activity.SettingUserinfoActivity;
import com.garteno.yarnstreet.activity.SettingsActivity;
import com.garteno.yarnstreet.activity.SplashActivity;
import com.garteno.yarnstreet.activity.SuggestionActivity;
import com.garteno.yarnstreet.activity.WelcomeActivity;
import com.garteno.yarnstreet.update.DownloadService;
import com.garteno.yarnstreet.update.UpdateDialog;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.DataCleanManager;
import com.garteno.yarnstreet.util.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Jobs G1-G18: the settings screens against the server stand-in. */
public class SettingsJobsTest extends TestSupport {

    /**
     * The account every test logs in as; the other accounts the tests register (13900000002 to
     * 13900000004 and 13900000010 to 13900000019) never equal it.
     */
    private static final String PHONE = "13900000001";
    /**
     * Six characters, the lowest length the new-password rule allows, so the same-as-old case
     * passes the length check and reaches the sameness check.
     */
    private static final String PASSWORD = "abc123";
    /**
     * The server's user id for PHONE, set anew before each test and passed as userId in direct
     * server calls.
     */
    private String me;

    @Before
    public void logIn() {
        // Registers and logs in through TestSupport so every screen opens with a stored user; the
        // nickname given here is what the profile and nickname screens must show.
        me = registerAndLogin(PHONE, PASSWORD, "小明abc");
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the screen the given one started last, with the intent it used. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // The intent is the one the from screen passed when it started this screen for a result,
        // so extras and the request code carry over and back can later return the result to from.
        return open(type, nextStartedForResult(from, type));
    }

    /** Hands the finished screen's result back to the one that started it. */
    private static void back(Activity caller, Activity finished) {
        // A result is only handed back once the screen has called finish; a screen that is still
        // open fails here instead of returning an empty result.
        assertTrue(finished.isFinishing());
        // Passing the finished screen's own intent lets the shadow match it to the original
        // request code before it calls the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        // Runs whatever the caller posted from onActivityResult, such as label updates or starting
        // the next screen, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a text on the screen or in its top bar. */
    private static void click(Activity activity, String text) {
        // Searching from the decor view also reaches the top bar, where buttons such as 完成 sit.
        click(activity.getWindow().getDecorView(), text);
    }

    private static void clickInDialog(String text) {
        // Uses the dialog shown last, so it must be called right after the click that opened the
        // dialog.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Clicks the text in whichever row of the list shows it. */
    private static void clickRow(ListView list, String text) {
        // Rows are searched in adapter order and the first match is clicked, so a text shown in
        // two rows always hits the upper one.
        for (int i = 0; i < rowCount(list); i++) {
            View row = row(list, i);
            if (findText(row, text) != null) {
                click(row, text);
                return;
            }
        }
        // Fails the test when no loaded row shows the text, for example when the list filled with
        // other data.
        throw new AssertionError("no row shows " + text);
    }

    private static void waitFinished(Activity activity) {
        // A screen may only finish after a server answer arrives, so this polls instead of
        // checking once.
        waitFor(activity + " to close", activity::isFinishing);
    }

    private static String toast() {
        // Toasts posted from request callbacks appear only after the main looper runs, so it is
        // idled first; the result is the latest toast, which can be an older one if no new toast
        // was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** A field of the user as the app stored him for the next start; null when none is stored. */
    private String stored(String key) {
        // Reads the same preferences file the app writes for its next start, in mode 0; a missing
        // key gives null, which the logout test uses to prove the user was removed.
        return app.getSharedPreferences(app.getString(R.string.sharedPreferences_userinfo), 0).getString(key, null);
    }

    /** A cold start: the process statics are gone, the splash runs its 3 s and logs in. */
    private Intent coldStart() {
        // Clears the first-run flag so the splash treats this start as a repeat start.
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_first), 0).edit()
                .putBoolean(app.getString(R.string.firstInFlg), false).commit();
        // Dropping the in-memory user makes the splash depend on what was stored, as after a real
        // process restart.
        UserManager.getInstance().setUserInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main clock by the splash's 3000 ms so its timed step fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The splash may still be waiting on a login answer, so the test polls until it has
        // started its next screen; the returned intent tells which screen that is.
        waitFor("the splash to move on", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Opens an editor, types into the given field and taps 完成; the editor must close with
     * RESULT_OK, so an input it refuses fails here.
     */
    private void edit(Class<? extends Activity> type, int field, String value) {
        Activity editor = open(type);
        type(editor, field, value);
        click(editor, "完成");
        waitFinished(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    // ------------------------------------------------------------------ G1 profile

    @Test
    public void profileShowsWhatTheServerHoldsAndRefreshesTheStoredUser() {
        // Sets the fields directly on the server before any screen opens, so every value the
        // profile shows must come from the server rather than from the stored user.
        post(R.string.modifyUserData, "userId", me, "store", "线团小铺", "userSign", "爱编织", "birthday", "1990-05-20");
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "个人资料");
        // Taken from the settings screen's own start request, so the profile opens the way a user
        // reaches it.
        SettingUserinfoActivity profile = follow(settings, SettingUserinfoActivity.class);

        // The shop name proves the server answer arrived; the other labels are checked only after
        // it.
        waitFor("the profile", () -> text(profile, R.id.btnP121Shop).equals("线团小铺"));
        assertEquals("小明abc", text(profile, R.id.btnP121Nickname));
        assertEquals("男", text(profile, R.id.btnP121Sex));
        assertEquals("1990-05-20", text(profile, R.id.btnP121Birthday));
        // The area label joins province and city with one space.
        assertEquals("北京市 北京市", text(profile, R.id.btnP121Area));
        assertEquals("爱编织", text(profile, R.id.btnP121Sign));
        assertFalse(text(profile, R.id.tvP121RegeditTime).isEmpty());
        // On my own profile the shop row shows its arrow and the door number row stays hidden.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tvP121ShopArrow).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.trP121MenpaiNo).getVisibility());
        // The profile rewrote the stored user from the server answer, so the shop posted above now
        // reaches the next start.
        assertEquals("线团小铺", stored("store"));
    }

    @Test
    public void anotherUsersProfileIsReadOnlyAndLeavesTheStoredUserAlone() {
        // A second account whose profile is opened by id while the test stays logged in as me.
        String other = register("13900000002", "xyz789", "小红abc");
        post(R.string.modifyUserData, "userId", other, "store", "别人的店");
        // The userId extra selects whose profile is shown.
        SettingUserinfoActivity profile = open(SettingUserinfoActivity.class,
                new Intent(app, SettingUserinfoActivity.class).putExtra("userId", other));

        waitFor("the profile", () -> text(profile, R.id.btnP121Nickname).equals("小红abc"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.trP121MenpaiNo).getVisibility());
        // Only another user's profile shows the door number row, filled from the server's
        // userDoorId.
        assertEquals(serverUser(other).get("userDoorId"), text(profile, R.id.btnP121MenpaiNo));
        assertEquals(View.GONE, profile.findViewById(R.id.tvP121ShopArrow).getVisibility());
        // Tapping the nickname on another user's profile must open no editor.
        profile.findViewById(R.id.btnP121Nickname).performClick();
        assertNull(shadowOf(profile).getNextStartedActivity());
        // The stored user still holds my nickname and an empty shop, so the other user's answer
        // was not written over it.
        assertEquals("小明abc", stored("userName"));
        assertEquals("", stored("store"));
    }

    @Test
    public void profileFallsBackToTheCachedCopyOffline() {
        // Opened once online so the app can keep a copy of the profile.
        SettingUserinfoActivity online = open(SettingUserinfoActivity.class);
        waitFor("the profile", () -> text(online, R.id.btnP121Nickname).equals("小明abc"));
        // Stops the test server so the next profile request fails.
        server.stop();

        SettingUserinfoActivity offline = open(SettingUserinfoActivity.class);
        // Both labels must now come from the copy kept on the first open.
        waitFor("the cached profile", () -> text(offline, R.id.btnP121Nickname).equals("小明abc"));
        assertEquals("北京市 北京市", text(offline, R.id.btnP121Area));
    }

    // ------------------------------------------------------------------ G2-G7 editing

    @Test
    public void nicknameIsCheckedThenHeldByServerAndStoredUser() {
        SettingNicknameActivity editor = open(SettingNicknameActivity.class);
        assertEquals("小明abc", text(editor, R.id.etP1211NickName));
        // Each pair is an input and the toast it must give: blank, three characters below the
        // minimum of four, and a space inside the name.
        for (String[] c : new String[][]{{"  ", "请输入昵称"}, {"abc", "昵称必须4-30位中英文、数字和下划线"},
                {"小 明", "昵称必须4-30位中英文、数字和下划线"}}) {
            type(editor, R.id.etP1211NickName, c[0]);
            click(editor, "完成");
            // The input is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], toast());
            assertFalse(editor.isFinishing());
        }
        // None of the refused inputs reached the server.
        assertEquals("小明abc", serverUser(me).get("userName"));

        // Chinese characters and an underscore are both allowed, and five characters sit inside
        // the 4 to 30 range.
        edit(SettingNicknameActivity.class, R.id.etP1211NickName, "线线_2");
        assertEquals("线线_2", serverUser(me).get("userName"));
        assertEquals("线线_2", stored("userName"));
    }

    @Test
    public void sexIsMarkedAndSaved() {
        SettingSexActivity editor = open(SettingSexActivity.class);
        // Index 2 of getCompoundDrawables is the right-hand drawable, used as the mark of the
        // chosen option; the user starts out as male.
        assertNotNull(((TextView) editor.findViewById(R.id.btnP1212Male)).getCompoundDrawables()[2]);
        click(editor, "女");
        assertNotNull(((TextView) editor.findViewById(R.id.btnP1212Female)).getCompoundDrawables()[2]);
        // Choosing female moves the mark, so only one option is marked at a time.
        assertNull(((TextView) editor.findViewById(R.id.btnP1212Male)).getCompoundDrawables()[2]);
        // Nothing is sent to the server until 完成 is tapped.
        click(editor, "完成");
        waitFinished(editor);
        assertEquals("女", serverUser(me).get("sex"));
        assertEquals("女", stored("sex"));
    }

    @Test
    public void birthdayIsPickedAndSaved() {
        SettingUserinfoActivity profile = open(SettingUserinfoActivity.class);
        waitFor("the profile", () -> text(profile, R.id.btnP121Nickname).equals("小明abc"));
        profile.findViewById(R.id.btnP121Birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With no birthday set the picker starts at 2010 and month index 1; DatePicker months
        // count from 0, so that is February.
        assertEquals(2010, picker.getDatePicker().getYear());
        assertEquals(1, picker.getDatePicker().getMonth());
        // Month 11 counts from 0, so this picks 24 December 1995, which the app must write as
        // 1995-12-24.
        picker.updateDate(1995, 11, 24);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the birthday", () -> text(profile, R.id.btnP121Birthday).equals("1995-12-24"));
        assertEquals("1995-12-24", serverUser(me).get("birthday"));
        assertEquals("1995-12-24", stored("birthday"));
    }

    @Test
    public void profileReloadsOnReturnAfterAFailedBirthdayChange() {
        // The controller is kept so the screen can later be paused and resumed by hand.
        ActivityController<SettingUserinfoActivity> controller = Robolectric.buildActivity(SettingUserinfoActivity.class).setup();
        SettingUserinfoActivity profile = controller.get();
        waitFor("the profile", () -> text(profile, R.id.btnP121Nickname).equals("小明abc"));
        // With the server down the birthday save fails and the network error toast is shown.
        server.stop();
        profile.findViewById(R.id.btnP121Birthday).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the failure toast ensures the failed request is over before the server
        // restarts.
        waitForToast("网络请求失败，请检查您的网络设置。");
        server.start();

        // The nickname changes through another screen while the profile sits in the background.
        edit(SettingNicknameActivity.class, R.id.etP1211NickName, "线线_2");
        // Pausing and resuming must fetch the profile again, even after the failed birthday
        // change.
        controller.pause().resume();
        waitFor("the new nickname", () -> text(profile, R.id.btnP121Nickname).equals("线线_2"));
    }

    /** Picks an area through the real picker screens and hands each result back as the system does. */
    private SettingUserinfoActivity pickArea(boolean china, String name, String city) {
        SettingUserinfoActivity profile = open(SettingUserinfoActivity.class);
        // Waits only for a non-empty nickname, since one test picks areas twice for the same user.
        waitFor("the profile", () -> text(profile, R.id.btnP121Nickname).length() > 0);
        profile.findViewById(R.id.btnP121Area).performClick();
        // The area screen's own start request, so its result can later be returned to the profile.
        SettingAreaActivity area = follow(profile, SettingAreaActivity.class);
        if (china) {
            // Calls the screen's click handler directly; the view argument is not needed.
            area.btnP1213ChinaOnClick(null);
            SettingAreaChinaActivity provinces = follow(area, SettingAreaChinaActivity.class);
            ListView provinceList = (ListView) provinces.findViewById(R.id.lvP12131ListContainer);
            // The province rows arrive after a load, so the test waits for them before searching
            // by name.
            waitFor("the provinces", () -> rowCount(provinceList) > 0);
            clickRow(provinceList, name);
            SettingAreaChinaProvinceActivity cities = follow(provinces, SettingAreaChinaProvinceActivity.class);
            ListView cityList = (ListView) cities.findViewById(R.id.lvP121311ListContainer);
            waitFor("the cities", () -> rowCount(cityList) > 0);
            clickRow(cityList, city);
            // Results go back from the innermost screen outwards: cities to provinces, then
            // provinces to the area screen, then area to the profile below, each caller passing
            // the choice up through its own result.
            back(provinces, cities);
            back(area, provinces);
        } else {
            area.btnP1213OverseaOnClick(null);
            SettingAreaOverseaActivity countries = follow(area, SettingAreaOverseaActivity.class);
            ListView countryList = (ListView) countries.findViewById(R.id.lvP12132ListContainer);
            waitFor("the countries", () -> rowCount(countryList) > 0);
            clickRow(countryList, name);
            // Overseas has one level fewer: the country screen returns straight to the area
            // screen.
            back(area, countries);
        }
        // The profile's onActivityResult saves the chosen area to the server and the stored user.
        back(profile, area);
        return profile;
    }

    @Test
    public void areaInChinaAndOverseasIsPickedAndSaved() {
        // Overseas first; city is null because the country list has no second level.
        SettingUserinfoActivity abroad = pickArea(false, "日本", null);
        waitFor("the country", () -> text(abroad, R.id.btnP121Area).equals("日本"));
        assertEquals("日本", serverUser(me).get("country"));
        assertEquals("日本", stored("country"));

        // Choosing China afterwards must clear the country saved before.
        SettingUserinfoActivity home = pickArea(true, "广东", "深圳");
        // A China area shows as province and city with one space between them.
        waitFor("the city", () -> text(home, R.id.btnP121Area).equals("广东 深圳"));
        Map<String, Object> held = serverUser(me);
        // The server now holds an empty country, not the old one.
        assertEquals("", held.get("country"));
        assertEquals("广东", held.get("province"));
        assertEquals("深圳", held.get("city"));
        assertEquals("深圳", stored("city"));
    }

    @Test
    public void shopIsSaved() {
        edit(SettingShopActivity.class, R.id.etP1211ShopName, "线团小铺");
        assertEquals("线团小铺", serverUser(me).get("store"));
        assertEquals("线团小铺", stored("store"));
    }

    @Test
    public void signIsSaved() {
        edit(SettingSignActivity.class, R.id.etP1214Sign, "每天织一点");
        assertEquals("每天织一点", serverUser(me).get("userSign"));
        assertEquals("每天织一点", stored("userSign"));
    }

    // ------------------------------------------------------------------ G8 level rules

    @Test
    public void levelRulesShowTheServersThreeTables() {
        // The three tables fetched straight from the server, used as the reference for what the
        // screen must show.
        Map<String, Object> rules = data(post(R.string.getUserLevelInfo, "userId", me));
        MyLevelActivity level = open(MyLevelActivity.class);
        LinearLayout grades = (LinearLayout) level.findViewById(R.id.llP122LevelDataContainer);
        // The grade rows are filled from the answer, so a count above zero means the answer
        // arrived.
        waitFor("the grades", () -> grades.getChildCount() > 0);

        // Each container must hold one child view per server row.
        assertEquals(((List<?>) rules.get("onceData")).size(),
                ((LinearLayout) level.findViewById(R.id.llP122OnceDataContainer)).getChildCount());
        assertEquals(((List<?>) rules.get("everyDayData")).size(),
                ((LinearLayout) level.findViewById(R.id.llP122EveryDayDataContainer)).getChildCount());
        assertEquals(((List<?>) rules.get("levelData")).size(), grades.getChildCount());
        assertNotNull(findText(level.findViewById(R.id.llP122OnceDataContainer), "注册"));
        assertNotNull(findText(grades, "达人"));
    }

    // ------------------------------------------------------------------ G9 password

    private ChangePasswordActivity changePassword(String src, String new1, String new2) {
        // Types the current password and the new one twice, then taps 完成; callers check the toast
        // or whether the screen closed.
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        type(screen, R.id.etP123SrcPassword, src);
        type(screen, R.id.etP123NewPassword1, new1);
        type(screen, R.id.etP123NewPassword2, new2);
        click(screen, "完成");
        return screen;
    }

    @Test
    public void passwordChangeHoldsAcrossAFreshStart() {
        // A new password with a symbol, allowed by the letters, digits and symbols rule.
        ChangePasswordActivity screen = changePassword(PASSWORD, "new#456", "new#456");
        waitFinished(screen);
        assertEquals("密码修改成功", toast());
        // The server now accepts only the new password: status 1 for it and 0 for the old one.
        assertEquals("1", login(PHONE, "new#456").get("status"));
        assertEquals("0", login(PHONE, PASSWORD).get("status"));

        // A cold start after the change must still log in and reach home.
        Intent next = coldStart();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The user restored at start is the same account.
        assertEquals(me, UserManager.getInstance().getUserInfo(app).getUserId());
    }

    @Test
    public void passwordFormRulesRefuseInOrder() {
        // Each case breaks one rule while passing the rules the earlier cases test, ending with
        // the server check: empty old password, new ones that differ, empty new, 4 characters
        // below 6, 17 characters above 16, Chinese characters, new equal to old, and a wrong old
        // password.
        String[][] cases = {
                {"", "new#456", "new#456", "请输入原密码"},
                {PASSWORD, "new#456", "new#457", "两次输入的新密码不一致"},
                {PASSWORD, "", "", "请输入新密码"},
                {PASSWORD, "ab12", "ab12", "新密码必须6-16个字母、数字、符号"},
                {PASSWORD, "abcdefgh123456789", "abcdefgh123456789", "新密码必须6-16个字母、数字、符号"},
                {PASSWORD, "密码abcdef", "密码abcdef", "新密码必须6-16个字母、数字、符号"},
                {PASSWORD, PASSWORD, PASSWORD, "新密码和旧密码相同"},
                {"wrong1", "new#456", "new#456", "输入的原密码错误"},
        };
        for (String[] c : cases) {
            ChangePasswordActivity screen = changePassword(c[0], c[1], c[2]);
            assertEquals(c[3], toast());
            // A refused form leaves the screen open for another try.
            assertFalse(c[3], screen.isFinishing());
        }
        // No case changed the password on the server.
        assertEquals("1", login(PHONE, PASSWORD).get("status"));
    }

    // ------------------------------------------------------------------ G10 blacklist

    @Test
    public void blacklistListsAndRemoves() {
        String a = register("13900000002", "xyz789", "小红abc");
        String b = register("13900000003", "xyz789", "小蓝abc");
        // Flag 0 adds the user to my blacklist on the server.
        post(R.string.updateBlacklist, "userId", me, "blacklistId", a, "flag", "0");
        post(R.string.updateBlacklist, "userId", me, "blacklistId", b, "flag", "0");

        BlackListActivity screen = open(BlackListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lvP127ListContainer);
        waitFor("the blacklist", () -> rowCount(list) == 2);
        // The list has header views, so the rows come from the wrapped adapter, where position 0
        // is the first blacklisted user and not a header.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // getView builds a row from the adapter; its remove button still acts on that row's entry.
        View first = adapter.getView(0, null, list);
        String removed = ((TextView) first.findViewById(R.id.tvItemBlBlackUser)).getText().toString();
        first.findViewById(R.id.btnItemBlRemove).performClick();

        waitFor("the row to go", () -> rowCount(list) == 1);
        List<?> held = (List<?>) data(post(R.string.getBlacklist, "userId", me, "pagesize", "10", "current", "1")).get("info");
        assertEquals(1, held.size());
        // The entry left on the server is not the removed user.
        assertFalse(((Map<?, ?>) held.get(0)).get("userName").equals(removed));
    }

    @Test
    public void blacklistRemovesTheTappedRowsThoughBothAnswersArePending() {
        // Three users are blacklisted in this order; the list shows the newest first.
        for (String[] u : new String[][]{{"13900000002", "小红abc"}, {"13900000003", "小蓝abc"}, {"13900000004", "小紫abc"}}) {
            post(R.string.updateBlacklist, "userId", me, "blacklistId", register(u[0], "xyz789", u[1]), "flag", "0");
        }
        BlackListActivity screen = open(BlackListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lvP127ListContainer);
        waitFor("the blacklist", () -> rowCount(list) == 3);
        assertEquals("小紫abc", text(row(list, 0), R.id.tvItemBlBlackUser));
        assertEquals("小蓝abc", text(row(list, 1), R.id.tvItemBlBlackUser));
        // Both rows are taken before any tap, so the second tap hits the row that was second at
        // the start.
        View first = row(list, 0), second = row(list, 1);
        first.findViewById(R.id.btnItemBlRemove).performClick();
        // The second tap comes before the answer to the first removal returns.
        second.findViewById(R.id.btnItemBlRemove).performClick();

        // Done only when the list and the server agree on one remaining user.
        waitFor("the rows to go", () -> rowCount(list) == 1 && serverBlacklistSize() == 1);
        // The one left is the first blacklisted user, whose row was never tapped.
        assertEquals("小红abc", text(row(list, 0), R.id.tvItemBlBlackUser));
    }

    @Test
    public void blacklistScrollsWhileARefreshIsPending() {
        for (int i = 0; i < 10; i++) {
            // Ten users with the numbers 13900000010 to 13900000019.
            post(R.string.updateBlacklist, "userId", me, "blacklistId", register("1390000001" + i, "xyz789", "小红abc" + i), "flag", "0");
        }
        BlackListActivity screen = open(BlackListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lvP127ListContainer);
        waitFor("the blacklist", () -> rowCount(list) == 10);
        // Gives the list a measured size so it can be pulled and scrolled.
        layOut(list);

        // Starts a pull-to-refresh whose request is still open.
        pullDown(list);
        assertTrue(spinning(list));
        // the finger scrolls on before the answer: the list asks for rows below the screen
        list.scrollListBy(list.getHeight() / 2);
        // The refresh must end with all ten rows and the indicator stopped.
        waitFor("the refreshed list", () -> rowCount(list) == 10 && !spinning(list));
    }

    private int serverBlacklistSize() {
        // Asks the server for page 1 with up to 10 entries, more than the three users of the test
        // that uses it.
        return info(post(R.string.getBlacklist, "userId", me, "pagesize", "10", "current", "1")).size();
    }

    @Test
    public void blacklistIndicatorsStopWhenTheRequestsFail() {
        // With the server down, both the refresh and the load-more below fail.
        server.stop();
        BlackListActivity screen = open(BlackListActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lvP127ListContainer);
        pullDown(list);
        assertTrue(spinning(list));
        // The indicator must stop when the request fails instead of spinning on.
        waitFor("the refresh to stop", () -> !spinning(list));

        loadMore(list);
        waitFor("the load-more to stop", () -> !spinning(list));
    }

    // ------------------------------------------------------------------ G11 push switch

    @Test
    public void pushSwitchFollowsTheServer() {
        SettingsActivity settings = open(SettingsActivity.class);
        CheckBox box = (CheckBox) settings.findViewById(R.id.cbP12MsgSend);
        // Push starts switched on for a new user.
        assertTrue(box.isChecked());

        // Each click sends the new value, and the box and the server must agree once the answer
        // arrives.
        box.performClick();
        waitFor("push off", () -> "0".equals(serverUser(me).get("pushMessage")) && !box.isChecked());
        // The stored user keeps the value as the string 0.
        assertEquals("0", stored("pushMessage"));

        box.performClick();
        waitFor("push on", () -> "1".equals(serverUser(me).get("pushMessage")) && box.isChecked());
    }

    // ------------------------------------------------------------------ G12 feedback

    @Test
    public void feedbackIsCheckedThenSent() {
        SuggestionActivity screen = open(SuggestionActivity.class);
        // An empty suggestion is refused before the contact is checked.
        click(screen, "提交");
        assertEquals("请输入意见或建议", toast());
        type(screen, R.id.etP124Suggestion, "希望增加夜间模式");
        // This contact form is refused and the screen stays open.
        type(screen, R.id.etP124Contact, "138 0000");
        click(screen, "提交");
        assertEquals("请正确输入联系方式", toast());
        assertFalse(screen.isFinishing());

        // An email address is accepted as the contact.
        type(screen, R.id.etP124Contact, "me@example.com");
        click(screen, "提交");
        waitFinished(screen);
        // The success toast is read after the screen has closed.
        assertEquals("意见或建议成功提交", toast());
    }

    // ------------------------------------------------------------------ G13, G14 static pages

    @Test
    public void helpAndAboutOpen() {
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "帮助中心");
        HelpCenterActivity help = follow(settings, HelpCenterActivity.class);
        // The help page shows its whole text resource.
        assertNotNull(findText(help.getWindow().getDecorView(), help.getString(R.string.settings_help_text)));
        // Tapping back in the top bar finishes the page.
        click(help, "返回");
        assertTrue(help.isFinishing());

        click(settings, "关于我们");
        AboutUsActivity about = follow(settings, AboutUsActivity.class);
        assertNotNull(findText(about.getWindow().getDecorView(), about.getString(R.string.settings_about_text)));
    }

    // ------------------------------------------------------------------ G15 customer service

    @Test
    public void customerServiceAsksForTheCallPermissionThenDials() {
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "联系客服");
        // The dialog shows the number with its dash.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "0000-1234567"));
        clickInDialog("呼叫");
        // Calling first asks for the call permission with request code 10.
        assertEquals(10, shadowOf(settings).getLastRequestedPermission().requestCode);
        shadowOf(settings).getNextStartedActivity(); // the system's permission prompt

        // A refusal toasts and starts nothing.
        settings.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝，无法呼叫", toast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Granting on the application shadow as well makes a later check of the permission
        // succeed.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        settings.onRequestPermissionsResult(10, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dash is dropped from the dial string: 0000-1234567 becomes tel:00001234567.
        assertEquals("tel:00001234567", call.getDataString());
    }

    // ------------------------------------------------------------------ G16 cache

    @Test
    public void cacheSizeShowsAndClearingEmptiesItButKeepsTheLogin() throws IOException {
        // The image cache folder whose size the button shows.
        File images = CommonUtil.getCacheDir(app);
        write(new File(images, "a.jpg"), 3000);
        // A file and a database outside the image cache, which clearing must remove as well.
        write(new File(app.getFilesDir(), "tmp.bin"), 10);
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("scratch.db"), null).close();

        SettingsActivity settings = open(SettingsActivity.class);
        Button size = (Button) settings.findViewById(R.id.btnP12DelCacheVal);
        // 3000 / 1024 = 2.93 to two places; the expected text stays 2.93KB even with the extra
        // file and database present.
        waitFor("the size", () -> size.getText().toString().equals("2.93KB"));

        // Tapping the size asks for a confirmation first.
        size.performClick();
        clickInDialog("确定");
        waitFor("the cleared size", () -> size.getText().toString().equals("0B"));
        assertEquals(0, DataCleanManager.getFolderSize(CommonUtil.getCacheDir(app)));
        assertEquals(0, DataCleanManager.getFolderSize(app.getFilesDir()));
        // No database is left, scratch.db included.
        assertEquals(0, app.databaseList().length);
        // Clearing keeps the stored user, so a cold start still goes to home.
        assertEquals(me, stored("userId"));
        assertEquals(HomeActivity.class.getName(), coldStart().getComponent().getClassName());
    }

    @Test
    public void cacheIsClearedWhileTheScreenShowsItsProgress() throws Exception {
        write(new File(CommonUtil.getCacheDir(app), "a.jpg"), 3000);
        SettingsActivity settings = open(SettingsActivity.class);
        Button size = (Button) settings.findViewById(R.id.btnP12DelCacheVal);
        waitFor("the size", () -> size.getText().toString().equals("2.93KB"));

        // holding the screen's cache folder lock keeps the clearing at its first step
        Field lock = settings.getBaseContext().getClass().getDeclaredField("mCacheDirLock");
        lock.setAccessible(true);
        // While the test holds the lock the clearing work waits, so the button keeps its
        // in-progress text.
        synchronized (lock.get(settings.getBaseContext())) {
            size.performClick();
            clickInDialog("确定");
            // The in-progress text must already be set before the work can get past the lock.
            assertEquals("正在清除...", size.getText().toString());
        }
        // Releasing the lock lets the clearing finish and show 0B.
        waitFor("the cleared size", () -> size.getText().toString().equals("0B"));
    }

    private static void write(File file, int bytes) throws IOException {
        // Creates missing folders; the bytes are all zero because only the size matters.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    // ------------------------------------------------------------------ G17 update check

    @Test
    public void manualUpdateCheckOffersTheNewVersion() {
        // Version code 2, shown as 2.0, with its release notes.
        server.releaseVersion(2, "2.0", "更快的相册");
        SettingsActivity settings = open(SettingsActivity.class);
        click(settings, "检查新版本");
        // The dialog is a fragment that appears after the check answer, so the test polls until
        // one with a view exists.
        waitFor("the update dialog", () -> updateDialog(settings) != null);
        View dialog = updateDialog(settings).getView();
        // The title is the update string followed directly by the version name.
        assertEquals(settings.getString(R.string.newUpdateAvailable) + "2.0",
                ((TextView) dialog.findViewById(R.id.tvP12UdpVerTitle)).getText().toString());
        assertEquals("更快的相册", ((TextView) dialog.findViewById(R.id.tvP12UdpVerContent)).getText().toString());

        dialog.findViewById(R.id.btnP12UdpVerOk).performClick();
        // Accepting the update starts the download service.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
    }

    private static Fragment updateDialog(FragmentActivity activity) {
        // Idling commits pending fragment transactions, so a dialog that was just shown is in the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // getFragments can give null when no fragment was ever added.
        if (fragments != null) {
            for (Fragment f : fragments) {
                // Only a dialog whose view has been created counts, so callers can use getView
                // right away.
                if (f instanceof UpdateDialog && f.getView() != null) {
                    return f;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ G18 log out

    @Test
    public void logoutClearsTheUserAndOpensWelcome() {
        // Only created, which is enough to handle the settings click and its result.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        // Calls the click handler directly; settings is opened for a result.
        home.btnP9SettingsOnClick(null);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        click(settings, "退出登录");
        // Logout finishes settings at once and removes the stored user id.
        assertTrue(settings.isFinishing());
        assertNull(stored("userId"));

        // Home reacts to the settings result by opening welcome and finishing itself.
        back(home, settings);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        // With no stored user, a cold start lands on welcome.
        assertEquals(WelcomeActivity.class.getName(), coldStart().getComponent().getClassName());
    }
}
