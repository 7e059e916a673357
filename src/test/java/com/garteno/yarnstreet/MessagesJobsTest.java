/*
 * Robolectric tests for the message screens: the letter list, single conversations, notices,
 * comments received, praises received, and push notifications. Each test seeds users, letters,
 * photos, comments or praises through the server helpers, opens a screen, waits for its rows, and
 * checks texts, row backgrounds and the screens that clicks start. The shared helpers cover
 * several jobs: start keeps a controller so a test can replay the lifecycle and see the list
 * reload; push, notification and tap stand in for the push service and the user's tap;
 * stopsSpinningOffline, scrollsWhileRefreshing and reusedRowKeepsItsImage are each run against
 * several list screens. Offline tests call server.stop() before opening a screen, so no page is
 * cached.
 */
package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garteno.yarnstreet.activity.CommentActivity;
import com.garteno.yarnstreet.activity.HomeActivity;
import com.garteno.yarnstreet.activity.LetterActivity;
import com.garteno.yarnstreet.activity.NoticeActivity;
import com.garteno.yarnstreet.activity.PersonalHomepageActivity;
import com.garteno.yarnstreet.activity.PraiseActivity;
import com.garteno.yarnstreet.activity.SendLetterActivity;
import com.garteno.yarnstreet.activity.SplashActivity;
import com.garteno.yarnstreet.activity.StreetPhotoDetailActivity;
import com.garteno.yarnstreet.util.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;

/** Jobs F1-F8: letters, notices, comments and praises received, and push messages. */
public class MessagesJobsTest extends TestSupport {

    /**
     * Ids returned by registration; me is the user whose inboxes the tests read, and other is the
     * usual correspondent.
     */
    private String me;
    private String other;

    @Before
    public void logIn() {
        // other is registered first and me is registered and logged in last, so the session the
        // screens use belongs to me.
        other = register("13900000002", "abc123", "小红");
        me = registerAndLogin("13900000001", "abc123", "小明");
        // Sets the version-checked flag in UserManager before any screen opens.
        UserManager.getInstance().setVerChecked(true);
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the screen as open does, keeping its controller for the lifecycle. */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume. The controller is returned so
        // tests can later call pause().stop().restart().start().resume() and watch the list
        // reload.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * The cast assumes a plain colour background; the ARGB int it returns is compared directly
     * with color().
     */
    private int background(View view, int id) {
        return ((ColorDrawable) view.findViewById(id).getBackground()).getColor();
    }

    /**
     * Returns the resolved ARGB int, so it can be compared with equals against background().
     */
    private int color(int id) {
        return app.getResources().getColor(id);
    }

    /** The push service hands the app a message. */
    private void push(String title, String message, String extra) {
        // The push service's broadcast action for custom messages; setPackage limits delivery to
        // this app's own receivers.
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.setPackage(app.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_TITLE, title);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
        // The extra is a JSON string. The tests expect type 0 to lead to the notices, type 1 to
        // the letters, and type 2 with a streetsnapId to that photo.
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver, so the notification is posted before push
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0. The running-app test pushes twice and reads id
        // 0 both times, so it expects each push to reuse that id.
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull("no notification", notification);
        return notification;
    }

    /** The user taps the notification; returns the screen the app then opens. */
    private Intent tap(Notification notification) throws PendingIntent.CanceledException {
        // Sending the PendingIntent records an activity start. getNextStartedActivity pops that
        // record, so each tap consumes it.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("tapping the notification opened nothing", next);
        return next;
    }

    // ------------------------------------------------------------------ F1-F3 letters

    @Test
    public void letterListShowsConversationsWithUnreadOnesMarked() {
        // Two conversations: other writes to me, then me writes to third. The later one should
        // list first, in the read grey, because me sent it; other's letter is unread and should
        // show the new-message colour.
        String third = register("13900000003", "abc123", "小刚");
        post(R.string.sendMessage, "userId", other, "receiveId", me, "content", "你好");
        post(R.string.sendMessage, "userId", me, "receiveId", third, "content", "在吗");

        ListView list = (ListView) open(LetterActivity.class).findViewById(R.id.lvP83ListContainer);
        waitFor("the conversations", () -> rowCount(list) == 2);

        View newest = row(list, 0), unread = row(list, 1);
        assertEquals("小刚", text(newest, R.id.tvP83ItemUserName));
        assertEquals("在吗", text(newest, R.id.tvP83ItemLetterContent));
        assertEquals(color(R.color.backgroundLightGray), background(newest, R.id.rlP83ItemContainer));
        assertEquals("小红", text(unread, R.id.tvP83ItemUserName));
        assertEquals("你好", text(unread, R.id.tvP83ItemLetterContent));
        assertEquals(color(R.color.colorNewMsg), background(unread, R.id.rlP83ItemContainer));
    }

    @Test
    public void aConversationShowsTheNewestLetterAtTheBottomLoadsOlderOnesAndSends() {
        // Twelve letters, 信1 to 信12. The chat is expected to load the newest ten first (信3 to 信12,
        // oldest at the top), and a pull should add 信1 and 信2 for 12 rows.
        for (int i = 1; i <= 12; i++) {
            post(R.string.sendMessage, "userId", other, "receiveId", me, "content", "信" + i);
        }
        ActivityController<LetterActivity> letters = start(LetterActivity.class, new Intent(app, LetterActivity.class));
        ListView list = (ListView) letters.get().findViewById(R.id.lvP83ListContainer);
        waitFor("the conversation", () -> rowCount(list) == 1);
        // The click starts SendLetterActivity for result. Robolectric only records the start, so
        // the test takes the intent with nextStartedForResult and launches it itself with start().
        row(list, 0).findViewById(R.id.rlP83ItemContainer).performClick();

        SendLetterActivity chat = start(SendLetterActivity.class, nextStartedForResult(letters.get(), SendLetterActivity.class)).get();
        assertEquals("小红", text(chat.getSupportActionBar().getCustomView(), R.id.tvTitle));
        ListView thread = (ListView) chat.findViewById(R.id.lvP831ListContainer);
        waitFor("the newest letters", () -> rowCount(thread) == 10);
        assertEquals("信3", text(row(thread, 0), R.id.tvP831ItemOtherMsg));
        assertEquals("信12", text(row(thread, 9), R.id.tvP831ItemOtherMsg));
        // the time shows on the first letter and not on one written within 5 minutes of it
        assertEquals(View.VISIBLE, row(thread, 0).findViewById(R.id.tvP831ItemTime).getVisibility());
        assertEquals(View.GONE, row(thread, 1).findViewById(R.id.tvP831ItemTime).getVisibility());

        // At the top of a chat, a pull loads older letters and puts them above the ones already
        // shown.
        pullDown(thread);
        waitFor("the older letters", () -> rowCount(thread) == 12);
        assertEquals("信1", text(row(thread, 0), R.id.tvP831ItemOtherMsg));
        assertEquals("信12", text(row(thread, 11), R.id.tvP831ItemOtherMsg));

        EditText input = (EditText) chat.findViewById(R.id.etP831Message);
        // The spaces around the text test trimming: the row must show "收到", and the input must be
        // empty after sending.
        input.setText(" 收到 ");
        click(chat.getWindow().getDecorView(), app.getString(R.string.messages_send));
        waitFor("the letter sent", () -> rowCount(thread) == 13);
        assertNotNull("the letter sent is out of sight", findText(thread, "收到"));
        View sent = row(thread, 12);
        assertEquals(View.VISIBLE, sent.findViewById(R.id.rlP831ItemMeContainer).getVisibility());
        assertEquals(View.GONE, sent.findViewById(R.id.rlP831ItemOtherContainer).getVisibility());
        assertEquals("收到", text(sent, R.id.tvP831ItemMeMsg));
        assertEquals("", input.getText().toString());
        // Checks the server from other's side: a page of one letter in other's conversation with
        // me must be the reply.
        assertEquals("收到", info(post(R.string.getMessage, "userId", other, "targetId", me,
                "pagesize", "1", "current", "1")).get(0).get("content"));

        // back on the list, the conversation is read and shows the reply
        chat.menuBackOnClick(null);
        // Replaying the lifecycle back to resume should reload the list. The wait ends once row 0
        // shows the reply.
        letters.pause().stop().restart().start().resume();
        waitFor("the list reloaded", () -> "收到".equals(text(row(list, 0), R.id.tvP83ItemLetterContent)));
        // Opening the conversation marked it read, so its row is back to the grey background.
        assertEquals(color(R.color.backgroundLightGray), background(row(list, 0), R.id.rlP83ItemContainer));
    }

    /** The letter screen as a user's page opens it. */
    private ListView chatWith(String userId, String userName) {
        // The same extras a user's page sends: the partner's id and the name shown in the title.
        Intent intent = new Intent(app, SendLetterActivity.class);
        intent.putExtra("targetUserId", userId);
        intent.putExtra("targetUserName", userName);
        return (ListView) open(SendLetterActivity.class, intent).findViewById(R.id.lvP831ListContainer);
    }

    @Test
    public void offlineAConversationShowsOnlyItsOwnLetters() {
        String third = register("13900000003", "abc123", "小刚");
        post(R.string.sendMessage, "userId", other, "receiveId", me, "content", "你好");
        // This online load is what leaves other's letter cached for the offline part below.
        ListView online = chatWith(other, "小红");
        waitFor("the letter", () -> rowCount(online) == 1);

        server.stop();
        // Nothing was ever loaded for third, so the failed request (signalled by a toast) leaves
        // this chat empty.
        ListView offline = chatWith(third, "小刚");
        waitFor("the request to fail", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(0, rowCount(offline));
        // Reopening the chat with other offline still shows its one letter. The cache is per
        // partner: third's chat did not get it.
        ListView cached = chatWith(other, "小红");
        waitFor("the cached letter", () -> rowCount(cached) == 1);
        assertEquals("你好", text(row(cached, 0), R.id.tvP831ItemOtherMsg));
    }

    @Test
    public void deletingAConversationRemovesItForMeOnly() {
        post(R.string.sendMessage, "userId", other, "receiveId", me, "content", "你好");
        LetterActivity letters = open(LetterActivity.class);
        ListView list = (ListView) letters.findViewById(R.id.lvP83ListContainer);
        waitFor("the conversation", () -> rowCount(list) == 1);

        // The delete control opens a confirmation dialog that names the partner.
        row(list, 0).findViewById(R.id.tvP83ItemDel).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("确定要删除小红的私信？", text(dialog, R.id.tvDialogOcContant));
        dialog.findViewById(R.id.btnDialogOcOk).performClick();
        waitFor("the list emptied", () -> rowCount(list) == 0);

        // Server check: the conversation is gone from me's list but still on other's, so deleting
        // works on one side only.
        assertTrue(info(post(R.string.getMessageList, "userId", me, "pagesize", "10", "current", "1")).isEmpty());
        assertEquals(1, info(post(R.string.getMessageList, "userId", other, "pagesize", "10", "current", "1")).size());
    }

    // ------------------------------------------------------------------ F4-F7 inboxes

    @Test
    public void noticesListNewestFirstWithUnreadOnesMarked() {
        // The test posts no notices, so the three rows come from data the server already holds.
        ActivityController<NoticeActivity> notices = start(NoticeActivity.class, new Intent(app, NoticeActivity.class));
        ListView list = (ListView) notices.get().findViewById(R.id.lvP82ListContainer);
        waitFor("the notices", () -> rowCount(list) == 3);

        assertEquals("活动：春季街拍大赛开始了，发布带标签的街拍即可参加。", text(row(list, 0), R.id.tvP82ItemContent));
        assertEquals("2016-04-01 08:00:00", text(row(list, 0), R.id.tvP82ItemTime));
        assertEquals("社区公约已更新，请文明发言。", text(row(list, 1), R.id.tvP82ItemContent));
        // Row 2, the oldest, is still unread. After the lifecycle replay it must turn grey.
        assertEquals(color(R.color.colorNewMsg), background(row(list, 2), R.id.rlP82ItemContainer));

        notices.pause().stop().restart().start().resume();
        // Count and colour are checked together, so the colour is read from the reloaded list.
        waitFor("the notices read", () -> rowCount(list) == 3
                && background(row(list, 2), R.id.rlP82ItemContainer) == color(R.color.backgroundLightGray));
    }

    @Test
    public void clearingNoticesEmptiesTheList() {
        NoticeActivity notices = open(NoticeActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.lvP82ListContainer);
        waitFor("the notices", () -> rowCount(list) == 3);

        // Clear sits in the custom action bar and asks for confirmation. After it, the list, the
        // toast and the server must all show no notices.
        click(notices.getSupportActionBar().getCustomView(), app.getString(R.string.messages_clear));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOcOk).performClick();
        waitFor("the list emptied", () -> rowCount(list) == 0);
        assertEquals("清空完成", ShadowToast.getTextOfLatestToast());
        assertTrue(info(post(R.string.getNoticeList, "userId", me, "pagesize", "10", "current", "1")).isEmpty());
    }

    @Test
    public void commentsReceivedListAndARowOpensThePhoto() {
        // publish returns the new photo's id; the three bytes are only a small image payload.
        String photo = publish(me, "街拍", "北京市", "北京市", new byte[]{1, 2, 3});
        // other comments on me's photo, so the comment should appear in me's comments inbox,
        // unread.
        post(R.string.publishComment, "streetsnapId", photo, "commentContent", "好看", "userId", other, "replyId", "");

        CommentActivity comments = open(CommentActivity.class);
        ListView list = (ListView) comments.findViewById(R.id.lvP81ListContainer);
        waitFor("the comment", () -> rowCount(list) == 1);
        View row = row(list, 0);
        assertEquals("小红", text(row, R.id.tvP81ItemUserName));
        assertEquals("好看", text(row, R.id.tvP81ItemComment));
        assertEquals(color(R.color.colorNewMsg), background(row, R.id.rlP81ItemContainer));

        row.findViewById(R.id.rlP81ItemContainer).performClick();
        // The row opens the photo detail with its id, and the avatar opens the commenter's page
        // with other's id.
        assertEquals(photo, nextStartedForResult(comments, StreetPhotoDetailActivity.class).getStringExtra("streetsnapId"));
        row.findViewById(R.id.ibP81ItemUserPhoto).performClick();
        assertEquals(other, nextStartedForResult(comments, PersonalHomepageActivity.class).getStringExtra("userId"));
    }

    @Test
    public void tenCommentsKeepTheirOwnPhotosAndStayInStepWhileRefreshing() {
        for (int i = 0; i < 10; i++) {
            // Each photo has its own size, from 20 to 29 pixels square, so imageWidth tells the
            // rows apart.
            String photo = publish(me, "街拍" + i, "北京市", "北京市", image("png", 20 + i, 20 + i));
            post(R.string.publishComment, "streetsnapId", photo, "commentContent", "好看" + i, "userId", other, "replyId", "");
        }
        ListView list = (ListView) open(CommentActivity.class).findViewById(R.id.lvP81ListContainer);
        waitFor("the comments", () -> rowCount(list) == 10);
        reusedRowKeepsItsImage(list, 9, 0, R.id.ibP81ItemStreetPhoto);

        scrollsWhileRefreshing(list, 10);
    }

    @Test
    public void offlineACommentsPullOrLoadMoreStopsItsSpinner() {
        server.stop();
        // Comments support load-more, so both the pull and the load-more are checked.
        stopsSpinningOffline(open(CommentActivity.class), R.id.lvP81ListContainer, true);
    }

    @Test
    public void praisesReceivedListAndARowOpensThePhoto() {
        String photo = publish(me, "街拍", "北京市", "北京市", new byte[]{1, 2, 3});
        // streetsnapUserId is me, so the praise from other lands in me's praises inbox.
        post(R.string.publishPraise, "streetsnapId", photo, "streetsnapUserId", me, "userId", other, "flag", "0");

        PraiseActivity praises = open(PraiseActivity.class);
        ListView list = (ListView) praises.findViewById(R.id.lvP84ListContainer);
        waitFor("the praise", () -> rowCount(list) == 1);
        View row = row(list, 0);
        assertEquals("小红", text(row, R.id.tvP84ItemUserName));
        assertEquals(color(R.color.colorNewMsg), background(row, R.id.rlP84ItemContainer));

        row.findViewById(R.id.rlP84ItemContainer).performClick();
        assertEquals(photo, nextStartedForResult(praises, StreetPhotoDetailActivity.class).getStringExtra("streetsnapId"));
    }

    // ------------------------------------------------------------------ F1-F7 pull lists

    /** The request of the step fails, which the app tells in a toast. */
    private static void fails(String what, Runnable step) {
        // Resetting first means only toasts shown after this step count toward the wait.
        ShadowToast.reset();
        step.run();
        waitFor(what + " to fail", () -> ShadowToast.shownToastCount() > 0);
    }

    /** Offline, with no page cached as the first load failed too, a pull and a load-more each stop their spinner. */
    private static void stopsSpinningOffline(Activity screen, int listId, boolean loadsMore) {
        ListView list = (ListView) screen.findViewById(listId);
        // Opening the screen already started a load. Its failure toast is awaited before the pull,
        // so that toast isn't mistaken for the pull's.
        waitFor("the first load to fail", () -> ShadowToast.shownToastCount() > 0);
        fails("the refresh", () -> pullDown(list));
        assertFalse(screen.getLocalClassName() + ": the refresh still spins", spinning(list));
        // The chat screen passes false, since there a pull fetches older letters and the test
        // checks no load-more.
        if (loadsMore) {
            fails("the load-more", () -> loadMore(list));
            assertFalse(screen.getLocalClassName() + ": the load-more still spins", spinning(list));
        }
        // Without this reset, the next screen's first-load wait would pass at once on this
        // screen's toast.
        ShadowToast.reset();
    }

    @Test
    public void offlineAPullOrALoadMoreStopsItsSpinner() {
        // The server is stopped before any screen opens, so every screen's first load fails and
        // nothing is cached.
        server.stop();
        stopsSpinningOffline(open(LetterActivity.class), R.id.lvP83ListContainer, true);
        stopsSpinningOffline(open(NoticeActivity.class), R.id.lvP82ListContainer, true);
        stopsSpinningOffline(open(PraiseActivity.class), R.id.lvP84ListContainer, true);
        // Only the partner's id is passed; this check needs no title name.
        Intent chat = new Intent(app, SendLetterActivity.class).putExtra("targetUserId", other);
        stopsSpinningOffline(open(SendLetterActivity.class, chat), R.id.lvP831ListContainer, false);
    }

    /**
     * A pull empties the list for the answer; before it comes, the finger scrolls the list up from its
     * lower rows and partly back (not far enough to load more).
     */
    private static void scrollsWhileRefreshing(ListView list, int rows) {
        pullDown(list);
        // The second-to-last child is a row low in the visible part of the list, and y is its
        // vertical middle.
        View row = list.getChildAt(list.getChildCount() - 2);
        float y = (row.getTop() + row.getBottom()) / 2f;
        // The finger moves from y to y-20, then up to y-150, then back down to y-40: a net 40
        // pixels up, meant to stay short of load-more.
        swipe(list, y, y - 20, y - 150, y - 40);
        // Done once the list holds exactly rows entries again and the spinner has stopped.
        waitFor("the rows refreshed", () -> rowCount(list) == rows && !spinning(list));
    }

    @Test
    public void noticesTouchedWhileRefreshingStayInStep() {
        ListView list = (ListView) open(NoticeActivity.class).findViewById(R.id.lvP82ListContainer);
        waitFor("the notices", () -> rowCount(list) == 3);
        scrollsWhileRefreshing(list, 3);
    }

    /** The width of the image a row's view shows; 0 for none. */
    private static int imageWidth(View row, int id) {
        // Any drawable that isn't a BitmapDrawable, including null, counts as no image and gives
        // 0.
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    /**
     * A fast scroll reuses the view of row a, out of sight so far, for row b before a's image is in:
     * once it is in (a fresh view of a shows it), the reused view still shows b's image.
     */
    private static void reusedRowKeepsItsImage(ListView list, int a, int b, int imageId) {
        // The list carries header views, so getAdapter is a HeaderViewListAdapter. The wrapped
        // adapter is indexed by data position, and getView with null builds a fresh row view.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        View shownB = rows.getView(b, null, list);
        // b's image must be loaded first, so later the reused view can be compared with a known
        // width.
        waitFor("row " + b + "'s image", () -> imageWidth(shownB, imageId) > 0);
        // getLastVisiblePosition counts headers, so a plus the header count is a's list position.
        // a must not be on screen yet.
        assertTrue("row " + a + " was in sight", list.getLastVisiblePosition() < a + list.getHeaderViewsCount());

        View reused = rows.getView(a, null, list);
        // The view just built for a is at once rebound to b, before a's image can arrive, much as
        // a fast scroll recycles a row.
        rows.getView(b, reused, list);
        View shownA = rows.getView(a, null, list);
        waitFor("row " + a + "'s image", () -> imageWidth(shownA, imageId) > 0);
        // Extra time lets a late load for a reach the reused view, if the adapter lets it.
        idle(100);
        // The two images must differ in width, or the next check would prove nothing. For the
        // photo lists, rows 0 and 9 have photos 20 and 29 pixels wide.
        assertTrue(imageWidth(shownA, imageId) != imageWidth(shownB, imageId));
        // The reused view must still show b's image, not a's.
        assertEquals(imageWidth(shownB, imageId), imageWidth(reused, imageId));
    }

    @Test
    public void tenConversationsKeepTheirOwnAvatarsAndStayInStepWhileRefreshing() {
        // ten conversations; the oldest and the newest partner have avatars of different sizes
        for (int i = 0; i < 10; i++) {
            // Partner 0 is other; partners 1 to 9 get the numbers 13900000011 to 13900000019.
            String partner = i == 0 ? other : register("1390000001" + i, "abc123", "用户" + i);
            if (i == 0 || i == 9) {
                // Only partners 0 and 9 get avatars, 20 and 29 pixels wide: a photo is published
                // and its stored photo1 value is set as the user's image.
                String photo = publish(partner, "头像", "北京市", "北京市", image("png", 20 + i, 20 + i));
                Map<String, Object> snap = (Map<String, Object>) data(post(R.string.getStreetsnapDetail,
                        "streetsnapId", photo, "userId", partner)).get("streetsnapInfo");
                post(R.string.modifyUserData, "userId", partner, "image", (String) snap.get("photo1"));
            }
            // Each partner writes one letter, so there are ten conversations in all.
            post(R.string.sendMessage, "userId", partner, "receiveId", me, "content", "信" + i);
        }
        ListView list = (ListView) open(LetterActivity.class).findViewById(R.id.lvP83ListContainer);
        waitFor("the conversations", () -> rowCount(list) == 10);
        reusedRowKeepsItsImage(list, 9, 0, R.id.ibP83ItemUserPhoto);
        scrollsWhileRefreshing(list, 10);
    }

    @Test
    public void tenPraisesKeepTheirOwnPhotosAndStayInStepWhileRefreshing() {
        for (int i = 0; i < 10; i++) {
            String photo = publish(me, "街拍" + i, "北京市", "北京市", image("png", 20 + i, 20 + i));
            post(R.string.publishPraise, "streetsnapId", photo, "streetsnapUserId", me, "userId", other, "flag", "0");
        }
        ListView list = (ListView) open(PraiseActivity.class).findViewById(R.id.lvP84ListContainer);
        waitFor("the praises", () -> rowCount(list) == 10);
        reusedRowKeepsItsImage(list, 9, 0, R.id.ivP84ItemStreetPhoto);
        scrollsWhileRefreshing(list, 10);
    }

    // ------------------------------------------------------------------ F8 push

    @Test
    public void aPushOpenedWhileTheAppIsClosedStartsItAndShowsTheNotices() throws Exception {
        // Sets the first-launch flag in the app's preferences to false before the push arrives.
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_first), 0).edit()
                .putBoolean(app.getString(R.string.firstInFlg), false).commit();
        push("通知", "社区公约已更新", "{\"type\":\"0\"}");
        Notification notification = notification();
        assertEquals("通知", shadowOf(notification).getContentTitle());
        assertEquals("社区公约已更新", shadowOf(notification).getContentText());

        Intent launch = tap(notification);
        // With no task of the app running, the tap launches the splash screen.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = start(SplashActivity.class, launch).get();
        // Moves the main looper's clock on 3 seconds, so delayed work posted by the splash runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor("the splash to log in", splash::isFinishing);

        // The splash starts home, and home goes on to the notices because the push had type 0.
        HomeActivity home = start(HomeActivity.class, nextStartedForResult(splash, HomeActivity.class)).get();
        nextStartedForResult(home, NoticeActivity.class);
        // the push service's registration id was kept for the login
        assertEquals(UserManager.getInstance().getRegistrationID(), app.getSharedPreferences(
                app.getString(R.string.sharedPreferences_first), 0).getString("registration_id", null));
        // The registration id in the preferences must equal UserManager's, and must not be null.
        assertNotNull(UserManager.getInstance().getRegistrationID());
    }

    @Test
    public void aPushOpenedWhileTheAppRunsShowsTheLettersOrThePhotoByItsType() throws Exception {
        ActivityController<HomeActivity> home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // A fake running task with home as its base makes the app appear to be running. Then the
        // tap goes to home instead of the splash.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, HomeActivity.class);
        task.numActivities = 1;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        push("私信", "小红给你发了私信", "{\"type\":\"1\"}");
        Intent opened = tap(notification());
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        // The tap's intent goes to the existing home through newIntent, and for type 1 home must
        // open the letters.
        home.newIntent(opened);
        nextStartedForResult(home.get(), LetterActivity.class);

        // Type 2 carries a streetsnapId, and home must pass "42" on to the photo detail screen.
        push("评论", "小红评论了你的街拍", "{\"type\":\"2\",\"streetsnapId\":\"42\"}");
        home.newIntent(tap(notification()));
        assertEquals("42", nextStartedForResult(home.get(), StreetPhotoDetailActivity.class).getStringExtra("streetsnapId"));
    }
}
