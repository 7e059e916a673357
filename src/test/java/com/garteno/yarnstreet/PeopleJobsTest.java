/*
 * Drives the app's people screens end to end against a test server: the user's own page, another
 * user's page, follows, fans, collections, search, tag photo lists, friend finding and sharing.
 * Each test first seeds data through server requests (register, follow, publish, collect), then
 * opens a screen through Robolectric, waits for its asynchronous loads, and reads the views back.
 * Two users are created before every test, and only `me` is logged in. The small helpers turn
 * extras pairs into intents, split two-column list rows into photo cells, and read follow and fan
 * lists straight from the server. `Contacts` serves a fixed phone book to the contacts screen.
 */
package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.activity.AuthorizeActivity;
import com.garteno.yarnstreet.activity.MyCollectionActivity;
import com.garteno.yarnstreet.activity.MyFunsActivity;
import com.garteno.yarnstreet.activity.MyInterestingActivity;
import com.garteno.yarnstreet.activity.MyStreetPhotoActivity;
import com.garteno.yarnstreet.activity.PersonalHomepageActivity;
import com.garteno.yarnstreet.activity.PhoneContactsActivity;
import com.garteno.yarnstreet.activity.SearchActivity;
import com.garteno.yarnstreet.activity.SearchFriendsActivity;
import com.garteno.yarnstreet.activity.SettingUserinfoActivity;
import com.garteno.yarnstreet.activity.TagListActivity;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;
import com.sina.weibo.sdk.openapi.InviteAPI;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs B6, B7, E1-E13: my page, another user's page, follows, fans, collections, search, tags, friends. */
public class PeopleJobsTest extends TestSupport {

    /**
     * Ids of the two users made in `twoUsers`: `me` is the logged-in user, and `bob` is the other
     * account that most tests visit, follow or search for.
     */
    private String me;
    private String bob;

    /**
     * Registers `bob` before registering and logging in `me`, so the last login, and with it the
     * app's session, belongs to `me`.
     */
    @Before
    public void twoUsers() {
        bob = register("13800000002", "abc123", "Bob");
        me = registerAndLogin("13800000001", "abc123", "Alice");
    }

    // ------------------------------------------------------------------ helpers

    private <T extends Activity> T open(Class<T> type, String... extras) {
        // Extras come in key/value pairs: `open(X.class, "userId", bob)` puts one string extra
        // with key "userId" and value bob. An odd count throws at `extras[i + 1]`.
        Intent intent = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return open(type, intent);
    }

    /** The header row of a two-column list (MeMultiColumnXListView): the page's own header. */
    private static View header(Activity activity, int list) {
        // Row 0 of the list is the page header, so this throws if the list has no rows yet.
        return rows((ListView) activity.findViewById(list)).get(0);
    }

    /** The photo cells of a two-column list, in order. */
    private static List<View> cells(Activity activity, int list) {
        // Needs at least two rows (the header and the last row), or `subList(1, size - 1)` throws.
        // With four rows, only rows 1 and 2 are read as photo rows.
        List<View> rows = rows((ListView) activity.findViewById(list));
        List<View> cells = new ArrayList<>();
        // Each row is a ViewGroup with one child per column, and each column holds the photo view
        // as its first child.
        for (View row : rows.subList(1, rows.size() - 1)) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                ViewGroup cell = (ViewGroup) ((ViewGroup) row).getChildAt(i);
                // A hidden column adds nothing, so a row with only one visible column counts as
                // one cell.
                if (cell.getVisibility() == View.VISIBLE) {
                    cells.add(cell.getChildAt(0));
                }
            }
        }
        return cells;
    }

    private static void click(View view) {
        // Idling the main looper runs whatever the click posted (dialogs, started activities,
        // callbacks) before the caller asserts anything.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes `fan` follow `user` on the server without going through the UI. Flag "0" is the value
     * these tests use for following.
     */
    private void follow(String fan, String user) {
        post(R.string.updateFollow, "userId", user, "fansId", fan, "flag", "0");
    }

    private List<Map<String, Object>> list(int endpoint, String userId) {
        // Asks for page 1 with 20 rows, viewing the list as the user it belongs to, since `userId`
        // and `currentUserId` are the same id.
        return info(post(endpoint, "userId", userId, "currentUserId", userId, "pagesize", "20", "current", "1"));
    }

    /**
     * Returns the `userName` of each row in the server's order, so assertions on the result check
     * order as well as membership.
     */
    private List<String> names(int endpoint, String userId) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> row : list(endpoint, userId)) {
            // A row without `userName` adds null rather than failing.
            names.add((String) row.get("userName"));
        }
        return names;
    }

    // ------------------------------------------------------------------ jobs

    /** E1: my page shows my name, level, area, sign, counts and my photos. */
    @Test
    public void myPageShowsMyProfileCountsAndPhotos() {
        // The sign, one fan (`bob` follows `me`) and one photo are seeded first, so the header
        // should show 1 fan, 0 follows and a hidden no-photo panel.
        post(R.string.modifyUserData, "userId", me, "userSign", "街拍爱好者");
        follow(bob, me);
        publish(me, "今天的搭配", "", "", stubImage("share.png"));

        MyStreetPhotoActivity page = open(MyStreetPhotoActivity.class);
        // The photo list and the profile header fill from separate responses, so each one is
        // awaited on its own before the header is read.
        waitFor("my photos", () -> cells(page, R.id.lvP91ListContainer).size() == 1);
        // the profile comes with a request of its own
        waitFor("my profile", () -> "街拍爱好者".equals(text(header(page, R.id.lvP91ListContainer), R.id.tvP91UserSign)));
        View header = header(page, R.id.lvP91ListContainer);
        assertEquals("Alice", text(header, R.id.tvP91NickName));
        assertEquals("LV" + serverUser(me).get("userLevel"), text(header, R.id.tvP91Level));
        assertEquals("北京市 北京市", text(header, R.id.tvP91Area));
        assertEquals("街拍爱好者", text(header, R.id.tvP91UserSign));
        // The count labels join the number with a fixed suffix, so a zero count still renders, as
        // on the follows label.
        assertEquals("1 粉丝", text(header, R.id.btnP91Funs));
        assertEquals("0 关注", text(header, R.id.btnP91Interesting));
        assertEquals(View.GONE, header.findViewById(R.id.rlP91NoStreetPhoto).getVisibility());
        assertEquals("今天的搭配", text(cells(page, R.id.lvP91ListContainer).get(0), R.id.tvItemSpSpecContent));
    }

    /** E2, E3: a new avatar and a new page background, each picked from the album and cropped, end up on the server. */
    @Test
    public void changingMyAvatarAndBackgroundUploadsThem() throws IOException {
        // Album access needs the storage permission, or the album intent would not start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyStreetPhotoActivity page = open(MyStreetPhotoActivity.class);
        View header = header(page, R.id.lvP91ListContainer);

        // Avatar and background run through the same flow: open the picture sheet, choose the
        // album, return a picked file, then return a cropped file.
        for (int view : new int[]{R.id.ibP91UserPhoto, R.id.ivP91BackPhoto}) {
            click(header.findViewById(view));
            click(latestDialog().findViewById(R.id.btnSbpOpenAlbum));
            // Each `receiveResult` must pair with the exact intent the page started, so the
            // started intent is taken off the queue before a result is delivered.
            ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
            // The picked image is a real temporary file holding stub image bytes, so the page can
            // read it through a file URI.
            File picked = File.createTempFile("picked", ".png");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                out.write(stubImage("share.png"));
            }
            shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            // Returning the album result makes the page start a crop activity on the picked URI.
            // The crop writes into the URI the page passed as "output".
            ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
            assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
            assertEquals(Uri.fromFile(picked), crop.intent.getData());
            // The test writes the cropped bytes itself at the path the page chose, and then
            // reports success with no data intent. The page must read the result from that path.
            Uri cropped = crop.intent.getParcelableExtra("output");
            try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
                out.write(stubImage("share.png"));
            }
            // The crop result carries a null data intent, so the page can only use the file at the
            // "output" path.
            shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, null);
        }
        // Uploads finish asynchronously, so the test polls the server user until both image fields
        // are non-empty.
        waitFor("both images on the server", () -> !"".equals(serverUser(me).get("image"))
                && !"".equals(serverUser(me).get("backgroundImage")));
        // Two different stored names show that each upload landed in its own field rather than one
        // overwriting the other.
        assertNotEquals(serverUser(me).get("image"), serverUser(me).get("backgroundImage"));
        // The server keeps a relative image path. The cached user must hold the absolute form
        // built by `UrlTools.getImgAbsPath`.
        String avatar = UrlTools.getImgAbsPath(app, (String) serverUser(me).get("image"));
        waitFor("the new avatar in the cached user", () -> avatar.equals(UserManager.getInstance().getUserInfo(app).getImage()));
    }

    /** E4: another user's page shows their profile and photos, with follow and letter for a logged-in viewer. */
    @Test
    public void anotherUsersPageShowsTheirProfileAndPhotos() {
        // Only `bob` gets a sign and a photo, and nobody follows him, which is why his fan count
        // below is zero.
        post(R.string.modifyUserData, "userId", bob, "userSign", "hi");
        publish(bob, "Bob的街拍", "", "", stubImage("share.png"));

        PersonalHomepageActivity page = open(PersonalHomepageActivity.class, "userId", bob);
        waitFor("Bob's photos", () -> cells(page, R.id.lvP90ListContainer).size() == 1);
        View header = header(page, R.id.lvP90ListContainer);
        waitFor("Bob's name", () -> "Bob".equals(text(header, R.id.tvP90NickName)));
        assertEquals("hi", text(header, R.id.tvP90UserSign));
        assertEquals("0 粉丝", text(header, R.id.btnP90Funs));
        // `me` is logged in and does not follow `bob`, so the follow button shows its add label
        // and the letter button is visible.
        assertEquals("+\n关注", text(header, R.id.ibP90AddInteresting));
        assertEquals(View.VISIBLE, header.findViewById(R.id.ibP90Letter).getVisibility());
        assertEquals("Bob的街拍", text(cells(page, R.id.lvP90ListContainer).get(0), R.id.tvItemSpSpecContent));
    }

    /** E5: Bob's avatar offers his profile, which opens read-only with his details. */
    @Test
    public void theirAvatarOpensTheirProfile() {
        post(R.string.modifyUserData, "userId", bob, "userSign", "hi");
        PersonalHomepageActivity page = open(PersonalHomepageActivity.class, "userId", bob);
        View header = header(page, R.id.lvP90ListContainer);
        waitFor("Bob's page", () -> "Bob".equals(text(header, R.id.tvP90NickName)));

        // On another user's page the avatar sheet drops the photograph button and reuses the album
        // button as a profile link.
        click(header.findViewById(R.id.ibP90UserPhoto));
        Dialog sheet = latestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.btnSbpPhotograph).getVisibility());
        assertEquals("个人资料", text(sheet.findViewById(android.R.id.content), R.id.btnSbpOpenAlbum));
        click(sheet.findViewById(R.id.btnSbpOpenAlbum));
        // Clicking that button starts `SettingUserinfoActivity`. The test reopens it from the
        // started intent so the same extras reach it.
        SettingUserinfoActivity profile = open(SettingUserinfoActivity.class, nextStarted(page, SettingUserinfoActivity.class));
        waitFor("Bob's profile", () -> "Bob".equals(text(profile.getWindow().getDecorView(), R.id.btnP121Nickname)));
        assertEquals("hi", text(profile.getWindow().getDecorView(), R.id.btnP121Sign));
    }

    /** E6: follow Bob from his page, then unfollow after confirming; the button and both lists follow. */
    @Test
    public void followAndUnfollowFromTheirPage() {
        PersonalHomepageActivity page = open(PersonalHomepageActivity.class, "userId", bob);
        View header = header(page, R.id.lvP90ListContainer);
        waitFor("Bob's page", () -> "Bob".equals(text(header, R.id.tvP90NickName)));

        // The button toggles: the first click follows `bob`, and the label change is awaited
        // before the server lists are checked.
        click(header.findViewById(R.id.ibP90AddInteresting));
        waitFor("followed", () -> "已关注".equals(text(header, R.id.ibP90AddInteresting)));
        assertEquals(List.of("Bob"), names(R.string.getFollowList, me));
        assertEquals(List.of("Alice"), names(R.string.getFansList, bob));

        // The second click does not unfollow at once. It opens a confirmation dialog, and only its
        // OK button sends the unfollow.
        click(header.findViewById(R.id.ibP90AddInteresting));
        assertEquals("确定不再关注此人？", text(latestDialog().findViewById(android.R.id.content), R.id.tvDialogOcContant));
        click(latestDialog().findViewById(R.id.btnDialogOcOk));
        waitFor("unfollowed", () -> "+\n关注".equals(text(header, R.id.ibP90AddInteresting)));
        // After the unfollow both sides are empty: `me` follows nobody and `bob` has no fans.
        assertTrue(names(R.string.getFollowList, me).isEmpty());
        assertTrue(names(R.string.getFansList, bob).isEmpty());
    }

    /** E7: my follows and my fans, each row with its relation button; following a fan back updates the row. */
    @Test
    public void myFollowsAndFansShowTheirRelationButtons() {
        // `me` and `bob` follow each other, while `carol` follows `me` only. So `me` follows one
        // user and has two fans, one mutual and one not.
        String carol = register("13800000003", "abc123", "Carol");
        follow(me, bob);
        follow(bob, me);
        follow(carol, me);

        MyInterestingActivity follows = open(MyInterestingActivity.class);
        ListView followList = (ListView) follows.findViewById(R.id.lvP10ListContainer);
        // The lists load asynchronously, so the row count is awaited before any row is read.
        waitFor("my follows", () -> rows(followList).size() == 1);
        assertEquals("Bob", text(rows(followList).get(0), R.id.tvItemMiUser));
        assertEquals("互为关注", text(rows(followList).get(0), R.id.tvItemMiInterest));

        MyFunsActivity fans = open(MyFunsActivity.class);
        ListView fanList = (ListView) fans.findViewById(R.id.lvP11ListContainer);
        // The server order puts `carol`, the newer follower, first. Her row offers a follow, while
        // `bob`'s row shows the mutual label.
        waitFor("my fans", () -> rows(fanList).size() == 2);
        assertEquals("Carol", text(rows(fanList).get(0), R.id.tvItemFunsUser));
        assertEquals("+ 关注", text(rows(fanList).get(0), R.id.btnItemFunsInterest));
        assertEquals("互为关注", text(rows(fanList).get(1), R.id.btnItemFunsInterest));

        // Following a fan back from the row sends the follow and relabels that row as mutual
        // without reopening the screen.
        click(rows(fanList).get(0).findViewById(R.id.btnItemFunsInterest));
        waitFor("Carol followed back", () -> "互为关注".equals(text(rows(fanList).get(0), R.id.btnItemFunsInterest)));
        // After the follow-back `me` follows two users, and the server returns the most recent
        // follow, `carol`, first.
        assertEquals(List.of("Carol", "Bob"), names(R.string.getFollowList, me));
    }

    /** E8: my collections list the photos I collected, newest first. */
    @Test
    public void myCollectionsListTheCollectedPhotos() {
        // Three photos are published and only the first and third are collected. The middle one
        // must not appear, so the list has two cells.
        String first = publish(bob, "第一张", "", "", stubImage("share.png"));
        publish(bob, "没收藏的", "", "", stubImage("share.png"));
        String third = publish(bob, "第三张", "", "", stubImage("share.png"));
        // Flag "0" collects the photo for `me`, the same flag value the follow helper uses.
        post(R.string.collection, "streetsnapId", first, "userId", me, "flag", "0");
        post(R.string.collection, "streetsnapId", third, "userId", me, "flag", "0");

        MyCollectionActivity page = open(MyCollectionActivity.class);
        waitFor("my collections", () -> cells(page, R.id.lvP92ListContainer).size() == 2);
        // Newest first: the third photo, published last, comes before the first.
        assertEquals("第三张", text(cells(page, R.id.lvP92ListContainer).get(0), R.id.tvP92ItemMcContent));
        assertEquals("第一张", text(cells(page, R.id.lvP92ListContainer).get(1), R.id.tvP92ItemMcContent));
    }

    /** E9: block Bob from his page's "more" menu; he is then on my blacklist. */
    @Test
    public void blockingAUserFromTheirPagePutsThemOnMyBlacklist() {
        PersonalHomepageActivity page = open(PersonalHomepageActivity.class, "userId", bob);
        waitFor("Bob's page", () -> "Bob".equals(text(header(page, R.id.lvP90ListContainer), R.id.tvP90NickName)));

        // The more button sits in the action bar's custom view, not in the list header.
        View more = page.getSupportActionBar().getCustomView().findViewById(R.id.ibP90More);
        assertEquals(View.VISIBLE, more.getVisibility());
        click(more);
        click(latestDialog().findViewById(R.id.btnP90BlackListAdd));
        assertEquals("确认把Bob加入黑名单？", text(latestDialog().findViewById(android.R.id.content), R.id.tvP90AddBlackLabel));
        click(latestDialog().findViewById(R.id.btnP90AddBlackOk));
        waitForToast("已经加入到黑名单");
        assertEquals(List.of("Bob"), names(R.string.getBlacklist, me));
    }

    /** B6: search tags, then users; an empty query is refused; a result opens its tag list or user page. */
    @Test
    public void searchTagsAndUsers() {
        // `bob` puts two tags on one photo. The search screen lists every tag before any query,
        // hence two rows.
        String snap = publish(bob, "牛仔", "", "", stubImage("share.png"));
        String denim = tagPhoto(bob, snap, "denim", 50, 50, "");
        tagPhoto(bob, snap, "dress", 50, 50, "");

        SearchActivity search = open(SearchActivity.class);
        EditText query = (EditText) search.findViewById(R.id.evP71SearchText);
        ListView results = (ListView) search.findViewById(R.id.lvP71ListContainer);
        waitFor("every tag", () -> rows(results).size() == 2);
        // An empty query is refused with a toast, and the result list keeps its rows.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForToast("请输入检索条件");

        // "den" matches only the `denim` tag. Clicking that result starts `TagListActivity` with
        // the tag's id as "tagId".
        query.setText("den");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("tag results", () -> rows(results).size() == 1);
        assertEquals("denim", text(rows(results).get(0), R.id.tvP71ItemName));
        click(rows(results).get(0));
        assertEquals(denim, nextStarted(search, TagListActivity.class).getStringExtra("tagId"));

        // Switching to user search reloads the full user list (`bob` and `me`). "bo" then narrows
        // it to `bob`, and his row opens his page with his id as "userId".
        click(search.findViewById(R.id.rbP71User));
        waitFor("every user", () -> rows(results).size() == 2);
        query.setText("bo");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("user results", () -> rows(results).size() == 1 && "Bob".equals(text(rows(results).get(0), R.id.tvP71ItemName)));
        click(rows(results).get(0));
        assertEquals(bob, nextStarted(search, PersonalHomepageActivity.class).getStringExtra("userId"));
    }

    /** B7: a tag's photos with how many users and photos carry it; the praise icon toggles the praise. */
    @Test
    public void aTagsPhotoListCountsUsersAndTogglesPraise() {
        // `bob` tags his photo with `denim`, and `me` publishes a second photo and attaches the
        // same tag. The tag list then counts two users and two photos.
        String snap = publish(bob, "牛仔1", "", "", stubImage("share.png"));
        String denim = tagPhoto(bob, snap, "denim", 50, 50, "");
        // `addStreetsnapTag` reuses an existing tag id on another user's photo, with a position
        // given by horizontal and vertical values.
        post(R.string.addStreetsnapTag, "streetsnapId", publish(me, "牛仔2", "", "", stubImage("share.png")), "tagId", denim,
                "photoNo", "1", "horizontal", "10", "vertical", "10", "link", "");

        TagListActivity page = open(TagListActivity.class, "tagId", denim);
        // The photo cells and the tag's summary (name and counts) come from separate requests, so
        // both are awaited.
        waitFor("the tag's photos", () -> cells(page, R.id.lvP712ListContainer).size() == 2);
        // the tag's name and user count come with a request of their own
        waitFor("the tag's user count", () -> "2".equals(text(page.getWindow().getDecorView(), R.id.tvP712UserSum)));
        assertEquals("denim", ((TextView) page.getSupportActionBar().getCustomView().findViewById(R.id.tvP712TagName)).getText().toString());
        assertEquals("2", text(page.getWindow().getDecorView(), R.id.tvP712StreetPhotoSum));

        // Cell 1 is `bob`'s photo. His was published first, so it sorts after `me`'s newer one.
        View bobs = cells(page, R.id.lvP712ListContainer).get(1);
        assertEquals("Bob", text(bobs, R.id.tvP712ItemUserName));
        click(bobs.findViewById(R.id.ivP712ItemPraise));
        waitForToast("点赞成功");
        // The cell is looked up again after the click, and its praise icon must now show the
        // `zan04` drawable.
        assertEquals(R.mipmap.zan04, shadowOf(((android.widget.ImageView) cells(page, R.id.lvP712ListContainer).get(1)
                .findViewById(R.id.ivP712ItemPraise)).getDrawable()).getCreatedFromResId());
        // A second click on the same icon withdraws the praise, confirmed by its own toast.
        click(cells(page, R.id.lvP712ListContainer).get(1).findViewById(R.id.ivP712ItemPraise));
        waitForToast("取消成功");
    }

    /** Plays the phone's contacts provider: contact id -> name, and one number each. */
    public static class Contacts extends QueryOnlyProvider {
        /**
         * Each entry holds a contact id, a display name and one phone number. The first number is
         * written with spaces and has the same digits as `bob`'s registered number, so the screen
         * must match numbers ignoring the spaces.
         */
        static final String[][] PEOPLE = {{"1", "Bobby", "138 0000 0002"}, {"2", "Dan", "13900000009"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The phone data table is recognised by its URI path. Any other URI is answered as the
            // contacts table with id and display name columns.
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor cursor = new MatrixCursor(phones
                    ? new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            // A contacts query returns every person. A phone query returns only the person whose
            // id appears in the selection.
            for (String[] p : PEOPLE) {
                if (!phones) {
                    cursor.addRow(new Object[]{p[0], p[1]});
                } else if (selection.replace(" ", "").equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + p[0])) {
                    cursor.addRow(new Object[]{p[0], p[2]});
                }
            }
            return cursor;
        }
    }

    /** E10: my phone contacts split into members and others; inviting one opens the SMS app with the invite. */
    @Test
    public void phoneContactsShowMembersAndInviteOthersBySms() {
        // Registers the fixed phone book under the real contacts authority, so the app's contact
        // queries reach `Contacts.query`.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        SearchFriendsActivity friends = open(SearchFriendsActivity.class);
        // Calls the click handler directly. The screen it starts is reopened from its intent so
        // the contact type extra carries over.
        friends.btnP751ContactFriendsOnClick(null);
        PhoneContactsActivity contacts = open(PhoneContactsActivity.class, nextStarted(friends, PhoneContactsActivity.class));

        ViewGroup members = (ViewGroup) contacts.findViewById(R.id.llP7511UserContainer);
        ViewGroup others = (ViewGroup) contacts.findViewById(R.id.llP7511NoneUserContainer);
        // Each container holds two children, and the person rows are read at index 1. The first
        // contact matches `bob`'s number and becomes a member, while the second does not.
        waitFor("the contacts", () -> members.getChildCount() == 2 && others.getChildCount() == 2);
        assertEquals("Bob", text(members.getChildAt(1), R.id.tvP7511ItemUserName));
        assertEquals("手机联系人：Bobby", text(members.getChildAt(1), R.id.tvP7511ItemContactName));
        assertEquals("已加入", text(members.getChildAt(1), R.id.btnP7511ItemInvite));
        assertEquals("手机联系人：Dan", text(others.getChildAt(1), R.id.tvP7511ItemUserName));

        // Inviting a non-member starts an SMS intent addressed to that contact's number, with a
        // body that begins with the sender's name.
        click(others.getChildAt(1).findViewById(R.id.btnP7511ItemInvite));
        waitFor("the SMS app", () -> shadowOf(contacts).peekNextStartedActivity() != null);
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000009", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Alice："));
    }

    /** E11: after signing in to Weibo, my Weibo friends split into members and others; an invite goes through Weibo. */
    @Test
    public void weiboFriendsShowMembersAndInviteOthers() {
        // Logging in with a `sinaBlog` id creates an account linked to Weibo id 5001, so that
        // friend counts as a member.
        post(R.string.login, "sinaBlog", "5001", "userName", "Wendy", "phoneType", "1", "registerId", "");
        // Friends 5001 and 5002 are supplied for the Weibo session. 5001 matches the account made
        // above and lands among members, while 5002 lands among others and receives the invite.
        standIn("weibo_uid", "4000", "weibo_screen_name", "alice", "weibo_friends", "[{\"id\":\"5001\",\"screen_name\":\"wendy\"},"
                + "{\"id\":\"5002\",\"screen_name\":\"eve\"}]");

        SearchFriendsActivity friends = open(SearchFriendsActivity.class);
        friends.btnP751WeiboFriendsOnClick(null);
        // Opening the sign-in screen completes the Weibo login, after which the friends screen
        // starts the contacts activity. Its start is awaited before it is taken.
        open(AuthorizeActivity.class, nextStarted(friends, AuthorizeActivity.class));
        waitFor("the Weibo sign-in", () -> shadowOf(friends).peekNextStartedActivity() != null);
        PhoneContactsActivity contacts = open(PhoneContactsActivity.class, nextStarted(friends, PhoneContactsActivity.class));
        ViewGroup members = (ViewGroup) contacts.findViewById(R.id.llP7511UserContainer);
        ViewGroup others = (ViewGroup) contacts.findViewById(R.id.llP7511NoneUserContainer);
        waitFor("the friends", () -> members.getChildCount() == 2 && others.getChildCount() == 2);
        // Member rows show the app account's user name rather than the Weibo screen name.
        assertEquals("Wendy", text(members.getChildAt(1), R.id.tvP7511ItemUserName));
        assertEquals("微博好友：eve", text(others.getChildAt(1), R.id.tvP7511ItemUserName));

        click(others.getChildAt(1).findViewById(R.id.btnP7511ItemInvite));
        waitForToast("邀请已发送");
        // Each recorded invite holds the friend's uid at index 0 and the message at index 1.
        assertEquals("5002", InviteAPI.SENT.get(0)[0]);
        assertTrue(InviteAPI.SENT.get(0)[1].startsWith("Alice："));
    }

    /** E12: invite friends by a WeChat text message and by a QQ share, both carrying the server's invite. */
    @Test
    public void inviteFriendsByWeChatAndQQ() {
        SearchFriendsActivity friends = open(SearchFriendsActivity.class);
        friends.btnP751WeixinFriendsOnClick(null);
        // The WeChat request is sent asynchronously, so the number of recorded messages is polled.
        waitFor("the WeChat invite", () -> SendMessageToWX.SENT.size() == 1);
        String invite = ((WXTextObject) SendMessageToWX.SENT.get(0).message.mediaObject).text;
        assertTrue(invite.startsWith("Alice："));
        // The invite goes to a chat session, not to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.SENT.get(0).scene);

        friends.btnP751QQFriendsOnClick(null);
        waitFor("the QQ invite", () -> Tencent.SHARED_TO_QQ.size() == 1);
        assertEquals(invite, Tencent.SHARED_TO_QQ.get(0).getString("summary"));
        // The QQ summary is the same text as the WeChat invite, and that text ends with the QQ
        // target URL. So the invite carries the link at its end.
        assertTrue(invite.endsWith(Tencent.SHARED_TO_QQ.get(0).getString("targetUrl")));
    }

    /** E13: share the app from my page through each channel, and copy its link. */
    @Test
    public void shareTheAppFromMyPage() {
        // Weibo auth is already stored on the cached user, so the Weibo channel can post without a
        // sign-in screen.
        Bundle auth = new Bundle();
        auth.putString("uid", "4000");
        auth.putString("access_token", "token");
        UserManager.getInstance().getUserInfo(app).setWeiboAuthInfo(auth);
        // The points are captured before sharing so the last wait can detect the server's change.
        Object points = serverUser(me).get("userPoint");
        MyStreetPhotoActivity page = open(MyStreetPhotoActivity.class);

        // Seven channels: two WeChat scenes, QQ, QQ Zone, Weibo, SMS and copying the link.
        int[] channels = {R.id.btnP91ShareWeixin, R.id.btnP91SharePengyq, R.id.btnP91ShareQQ, R.id.btnP91ShareQQZone,
                R.id.btnP91ShareWeibo, R.id.btnP91ShareSms, R.id.btnDiaShareCopyLink};
        for (int channel : channels) {
            // The share dialog is opened anew for each channel, and the channel button is taken
            // from the newest dialog.
            page.ibP91MoreOnClick(null);
            click(latestDialog().findViewById(channel));
        }
        waitFor("both WeChat shares", () -> SendMessageToWX.SENT.size() == 2);
        // Summing the two scenes checks that one share went to the session and one to the timeline
        // without fixing their order.
        assertEquals(SendMessageToWX.Req.WXSceneSession + SendMessageToWX.Req.WXSceneTimeline,
                SendMessageToWX.SENT.get(0).scene + SendMessageToWX.SENT.get(1).scene);
        assertEquals(app.getString(R.string.sharePageUrl), Tencent.SHARED_TO_QQ.get(0).getString("targetUrl"));
        assertEquals(1, Tencent.SHARED_TO_QZONE.size());
        waitFor("the Weibo post", () -> StatusesAPI.POSTED.contains(app.getString(R.string.shareContent)));
        Intent started;
        // Earlier channels may also have started activities, so started intents are taken off the
        // queue until the SMS send intent appears. If none is found, `started` is null and the
        // next line fails.
        while ((started = shadowOf(page).getNextStartedActivity()) != null && !Intent.ACTION_SENDTO.equals(started.getAction())) {
        }
        // The SMS body is the app's share text, not the link.
        assertEquals(app.getString(R.string.shareContent), started.getStringExtra("sms_body"));
        waitForToast("链接已复制");
        assertEquals(app.getString(R.string.sharePageUrl), ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // The server's point total must change after the shares.
        waitFor("the shares counted", () -> !points.equals(serverUser(me).get("userPoint")));
    }

    // ------------------------------------------------------------------ rules and branches

    /** H2: with the server gone, my page, follows, fans and collections show what they showed last. */
    @Test
    public void myListsShowTheirLastPageOffline() {
        follow(me, bob);
        follow(bob, me);
        String snap = publish(me, "离线也在", "", "", stubImage("share.png"));
        post(R.string.collection, "streetsnapId", snap, "userId", me, "flag", "0");
        // The first pass loads each list with the server up and stops it at the end. The second
        // pass must show the same single rows with no server, then stops it again.
        for (boolean online : new boolean[]{true, false}) {
            MyStreetPhotoActivity page = open(MyStreetPhotoActivity.class);
            waitFor("my photo", () -> cells(page, R.id.lvP91ListContainer).size() == 1);
            waitFor("my name", () -> "Alice".equals(text(header(page, R.id.lvP91ListContainer), R.id.tvP91NickName)));
            MyCollectionActivity collections = open(MyCollectionActivity.class);
            waitFor("my collection", () -> cells(collections, R.id.lvP92ListContainer).size() == 1);
            ListView follows = (ListView) open(MyInterestingActivity.class).findViewById(R.id.lvP10ListContainer);
            waitFor("my follows", () -> rows(follows).size() == 1);
            ListView fans = (ListView) open(MyFunsActivity.class).findViewById(R.id.lvP11ListContainer);
            waitFor("my fans", () -> rows(fans).size() == 1);
            // After the second pass every request fails, which raises the network-failure toast
            // awaited below.
            server.stop();
        }
        // The offline pass loads its data without the server, yet still reports the failed
        // requests.
        waitForToast("网络请求失败，请检查您的网络设置。");
    }

    /** A guest on Bob's page may open his fans and his follows: both show, titled for another user, with no buttons. */
    @Test
    public void aGuestOpensAnotherUsersFansAndFollows() {
        follow(me, bob);
        follow(bob, me);
        // Clearing the stored user info and the cached user logs `me` out, so `bob`'s page is
        // viewed as a guest.
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_userinfo), Context.MODE_PRIVATE).edit().clear().commit();
        UserManager.getInstance().setUserInfo(null);
        PersonalHomepageActivity page = open(PersonalHomepageActivity.class, "userId", bob);
        View header = header(page, R.id.lvP90ListContainer);
        // The fan count is 1 because `me` follows `bob`. A guest sees no follow button.
        waitFor("Bob's page", () -> "1 粉丝".equals(text(header, R.id.btnP90Funs)));
        assertEquals(View.GONE, header.findViewById(R.id.ibP90AddInteresting).getVisibility());

        click(header.findViewById(R.id.btnP90Funs));
        MyFunsActivity fans = open(MyFunsActivity.class, nextStarted(page, MyFunsActivity.class));
        assertEquals("粉丝", text(fans.getSupportActionBar().getCustomView(), R.id.tvP11Title));
        ListView fanList = (ListView) fans.findViewById(R.id.lvP11ListContainer);
        waitFor("Bob's fans", () -> rows(fanList).size() == 1);
        assertEquals("Alice", text(rows(fanList).get(0), R.id.tvItemFunsUser));
        // Rows in another user's fan list, seen by a guest, hide the relation button. The follow
        // list below hides its relation label the same way.
        assertEquals(View.GONE, rows(fanList).get(0).findViewById(R.id.btnItemFunsInterest).getVisibility());

        click(header.findViewById(R.id.btnP90Interesting));
        MyInterestingActivity follows = open(MyInterestingActivity.class, nextStarted(page, MyInterestingActivity.class));
        ListView followList = (ListView) follows.findViewById(R.id.lvP10ListContainer);
        waitFor("Bob's follows", () -> rows(followList).size() == 1);
        assertEquals("Alice", text(rows(followList).get(0), R.id.tvItemMiUser));
        assertEquals(View.GONE, rows(followList).get(0).findViewById(R.id.tvItemMiInterest).getVisibility());
    }

    /** With the server gone, a failed refresh or load-more on each people list stops its indicator. */
    @Test
    public void failedRefreshAndLoadMoreStopTheirIndicators() {
        // The server is stopped before any screen opens, so every load, refresh and load-more
        // fails.
        server.stop();
        // Screens and list ids are matched by index, so both arrays must keep the same length and
        // order.
        Activity[] screens = {open(MyCollectionActivity.class), open(MyFunsActivity.class), open(MyInterestingActivity.class),
                open(MyStreetPhotoActivity.class), open(SearchActivity.class)};
        int[] lists = {R.id.lvP92ListContainer, R.id.lvP11ListContainer, R.id.lvP10ListContainer, R.id.lvP91ListContainer,
                R.id.lvP71ListContainer};
        for (int i = 0; i < lists.length; i++) {
            ListView list = (ListView) screens[i].findViewById(lists[i]);
            String name = screens[i].getClass().getSimpleName();
            pullDown(list);
            // The indicator must be running right after the pull, so the later wait proves that
            // the failure stopped it rather than that it never started.
            assertTrue(name + " refreshes", spinning(list));
            waitFor("the failed refresh stopped on " + name, () -> !spinning(list));
            loadMore(list);
            waitFor("the failed load-more stopped on " + name, () -> !spinning(list));
        }
    }

    /** After a failed refresh of Bob's fans and of his follows, "more" brings his next page, not his first again. */
    @Test
    public void loadMoreAfterAFailedRefreshBringsTheNextPage() {
        // Loop values 10 to 30 create 21 users, each following `bob` and followed by him. Both of
        // his lists then hold 21 entries: a full first page of 20 and one more.
        for (int i = 10; i < 31; i++) {
            String other = register("139000001" + i, "abc123", "U" + i);
            follow(other, bob);
            follow(bob, other);
        }
        ListView fans = (ListView) open(MyFunsActivity.class, "userId", bob).findViewById(R.id.lvP11ListContainer);
        ListView follows = (ListView) open(MyInterestingActivity.class, "userId", bob).findViewById(R.id.lvP10ListContainer);
        // Both lists belong to `bob`, opened by passing his id as the "userId" extra.
        waitFor("a page of each", () -> rowCount(fans) == 20 && rowCount(follows) == 20);
        // The refreshes fail with the server down. With the server back, load-more must request
        // page 2, and 20 rows plus 1 gives 21, not a second copy of page 1.
        server.stop();
        for (ListView list : List.of(fans, follows)) {
            pullDown(list);
            waitFor("the failed refresh", () -> !spinning(list));
        }
        server.start();
        for (ListView list : List.of(fans, follows)) {
            loadMore(list);
            waitFor("the next page", () -> !spinning(list));
            assertEquals(21, rowCount(list));
        }
    }

    /** While a pull refreshes the user results, they may be scrolled: the list knows they were emptied. */
    @Test
    public void searchResultsScrollWhileARefreshRuns() {
        // Values 10 to 17 create 8 users. With `bob` and `me` that makes the 10 rows awaited
        // below.
        for (int i = 10; i < 18; i++) {
            register("139000001" + i, "abc123", "U" + i);
        }
        SearchActivity search = open(SearchActivity.class, new Intent(app, SearchActivity.class).putExtra("searchType", 0));
        ListView results = (ListView) search.findViewById(R.id.lvP71ListContainer);
        waitFor("a page of users", () -> rowCount(results) == 10);
        // The list must be taller than the screen, or the scroll during the refresh would not move
        // it.
        assertTrue(results.canScrollList(1));
        pullDown(results);
        // The list is scrolled while the refresh is still running, and it must end with the 10
        // users again and its indicator stopped.
        results.scrollListBy(300);
        waitFor("the users again", () -> rowCount(results) == 10 && !spinning(results));
    }

    /** The user search opened from my follows starts with every user listed once. */
    @Test
    public void userSearchFromMyFollowsListsEachUserOnce() {
        MyInterestingActivity follows = open(MyInterestingActivity.class);
        follows.ibP10SearchOnClick(null);
        SearchActivity search = open(SearchActivity.class, nextStarted(follows, SearchActivity.class));
        ListView results = (ListView) search.findViewById(R.id.lvP71ListContainer);
        waitFor("the users", () -> rows(results).size() >= 2);
        // Polling until 500 ms have passed lets any later, duplicate response arrive before the
        // rows are read.
        long settled = System.currentTimeMillis() + 500;
        waitFor("any later answer", () -> System.currentTimeMillis() > settled);
        List<String> names = new ArrayList<>();
        for (View row : rows(results)) {
            names.add(text(row, R.id.tvP71ItemName));
        }
        // Exactly two rows in this order: any user listed twice would make the list longer.
        assertEquals(List.of("Bob", "Alice"), names);
    }

    /** E11: with no Weibo friends the screen says so instead of showing two empty sections. */
    @Test
    public void noWeiboFriendsShowsTheNoFriendsNote() {
        // Weibo auth is stored directly, so the screen can query friends without a sign-in. No
        // friends are supplied for this account.
        Bundle auth = new Bundle();
        auth.putString("uid", "4000");
        auth.putString("access_token", "token");
        UserManager.getInstance().getUserInfo(app).setWeiboAuthInfo(auth);
        // Contact type 3 opens the screen in its Weibo friends mode, whose title is checked last.
        Intent intent = new Intent(app, PhoneContactsActivity.class).putExtra("contactType", 3);
        PhoneContactsActivity contacts = open(PhoneContactsActivity.class, intent);
        waitFor("the note", () -> contacts.findViewById(R.id.llp7511NoneContact).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, contacts.findViewById(R.id.llP7511UserContainer).getVisibility());
        assertEquals(View.GONE, contacts.findViewById(R.id.llP7511NoneUserContainer).getVisibility());
        assertEquals("微博好友", text(contacts.getSupportActionBar().getCustomView(), R.id.tvTitle));
    }
}
