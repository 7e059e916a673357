/*
 * Drives the street-photo detail screen and its full-screen photo viewer through Robolectric
 * against the test server, with one test per job C1–C11 and then checks of single rules. Each test
 * seeds data over HTTP with the inherited helpers (register, publish, tagPhoto, post) and often
 * logs a reader in. It then builds the activity from an Intent and waits until the server's answer
 * has filled the views. Taps, long presses and pinches are simulated on the views, and results are
 * checked both on screen and by asking the server again. Several tests stop or restart the shared
 * server to reach the offline and missing-photo branches.
 */
package com.garteno.yarnstreet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.activity.AuthorizeActivity;
import com.garteno.yarnstreet.activity.PhotoDetailActivity;
import com.garteno.yarnstreet.activity.StreetPhotoDetailActivity;
import com.garteno.yarnstreet.activity.TagListActivity;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.LogoutManager;
import com.garteno.yarnstreet.util.UrlTools;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Jobs C1–C11: a street photo's detail and its full-screen view. */
public class DetailJobsTest extends TestSupport {

    /**
     * Id returned by register for the photo's author, created afresh before each test. Later calls
     * pass it as streetsnapUserId and as the userId allowed to delete.
     */
    private String author;

    /**
     * Only registers the author. Tests that act as a reader or as the author log in with
     * registerAndLogin, and the guest test relies on nobody being logged in.
     */
    @Before
    public void seedAuthor() {
        author = register("13800000001", "abc123", "小红");
    }

    // ------------------------------------------------------------------ seeding and helpers

    /** Publishes as the publish screen does: an 800x600 photo and a 600x800 one, then two tags on photo 1. */
    private String publishTagged() {
        // Photo 1 is 800x600 and photo 2 is 600x800, so tag coordinates are in photo 1's original
        // pixels. aTagSitsOnItsPointOfThePhoto relies on 400,300 being the centre of the 800-wide
        // photo.
        String id = publish(author, "今天的毛衣", "王府井", "北京市", image("png", 800, 600), image("png", 600, 800));
        tagPhoto(author, id, "围巾", 400, 300, "www.example.com/a");
        // The empty link sends a tap on this tag down the other branch, which opens the tag's
        // photo list instead of a browser.
        tagPhoto(author, id, "帽子", 100, 100, "");
        return id;
    }

    /**
     * setup() runs the whole create/start/resume lifecycle. The wait then treats a non-empty user
     * name as the sign that the detail request has answered. When the photo is gone that name
     * never fills, which is why aDeletedPhotoClosesTheDetail builds the activity itself.
     */
    private StreetPhotoDetailActivity openDetail(Intent intent) {
        StreetPhotoDetailActivity detail = Robolectric.buildActivity(StreetPhotoDetailActivity.class, intent).setup().get();
        waitFor("the detail", () -> text(detail, R.id.tvP74UserName).length() > 0);
        return detail;
    }

    /**
     * The plain case: only the streetsnapId extra, so no share flags are set.
     */
    private StreetPhotoDetailActivity openDetail(String streetsnapId) {
        return openDetail(new Intent(app, StreetPhotoDetailActivity.class).putExtra("streetsnapId", streetsnapId));
    }

    /** Waits for the tag chip of photo 1 to show. */
    private static TextView tag(Activity activity, String name) {
        // Searches the whole decor view because the chips are added to the pager's pages at
        // runtime. It looks a second time to return the view, since waitFor only reports that the
        // condition held. With several matches, findText's first hit is returned.
        waitFor("the tag " + name, () -> findText(activity.getWindow().getDecorView(), name) != null);
        return findText(activity.getWindow().getDecorView(), name);
    }

    /**
     * Container that gets one child view per comment or reply, in the order the tests index them.
     */
    private static LinearLayout comments(Activity detail) {
        return (LinearLayout) detail.findViewById(R.id.llP74CommentContainer);
    }

    /**
     * Only fills the input and taps send. Validation and posting are left to the activity, so an
     * over-long text still reaches the screen and is rejected there.
     */
    private static void comment(Activity detail, String text) {
        ((EditText) detail.findViewById(R.id.etP74CommentText)).setText(text);
        detail.findViewById(R.id.btnP74SendComment).performClick();
    }

    /**
     * A delete tap opens a confirm dialog first; this presses its OK button on the most recent
     * dialog, and only then is the delete posted.
     */
    private static void confirm() {
        latestDialog().findViewById(R.id.btnDialogOcOk).performClick();
    }

    /**
     * Posts to the endpoint named by the string resource and unwraps the returned rows with info.
     * keyValues alternate key, value, key, value.
     */
    private List<Map<String, Object>> list(int endpoint, String... keyValues) {
        return info(post(endpoint, keyValues));
    }

    /**
     * A single-pointer event at (x, y) with down time and event time both set to now and no meta
     * state.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /**
     * Pointer ids 0 and 1 sit left and right of (cx, cy), each at distance half, so the span is
     * 2*half. For example, cx 200 and half 40 give x 160 and 240. The trailing arguments are meta
     * state, button state, precision 1 and 1, device, edge flags, source and flags.
     */
    private static MotionEvent twoFingers(int action, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers on the centre of view, from 2*from apart to 2*to apart. */
    private static void pinch(View view, float from, float to) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // POINTER_DOWN and POINTER_UP must carry the index of the finger that changes. Index 1,
        // the second finger, is shifted into the action bits.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The full gesture a scale detector needs: first finger down, second finger down at span
        // 2*from, one move to span 2*to, second finger up, then first up. from < to zooms in; for
        // example 40 to 120 triples the span from 80 to 240.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - from, cy));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, from));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, cx, cy, to));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | second, cx, cy, to));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx - to, cy));
    }

    /**
     * Opens the full-screen viewer on the given page with the photo id, the author id and the
     * position extra. It waits for the page counter to get text, which shows the photos have
     * loaded.
     */
    private PhotoDetailActivity openPhotos(String streetsnapId, int position) {
        Intent intent = new Intent(app, PhotoDetailActivity.class).putExtra("streetsnapId", streetsnapId)
                .putExtra("streetsnapUserId", author).putExtra("postion", position);
        PhotoDetailActivity photos = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        waitFor("the photos", () -> text(photos, R.id.tvP741ViewNo).length() > 0);
        return photos;
    }

    // ------------------------------------------------------------------ one test a job

    /** C1: text, place, tags, praisers and comments come from the server; a reader who is not the author can't delete. */
    @Test
    public void detailShowsThePhotoWithItsTagsPraisersAndComments() {
        String id = publishTagged();
        String fan = register("13800000003", "abc123", "小刚");
        // Seeds one praise and one comment by a second user before any screen opens, so both lists
        // have exactly one entry when the detail loads.
        post(R.string.publishPraise, "streetsnapId", id, "streetsnapUserId", author, "userId", fan, "flag", "0");
        post(R.string.publishComment, "streetsnapId", id, "commentContent", "好看", "userId", fan, "replyId", "");
        // The reader who is logged in is a third user, neither the author nor the commenter. The
        // interactive row must show while the author-only delete button stays hidden.
        registerAndLogin("13800000002", "abc123", "小明");

        StreetPhotoDetailActivity detail = openDetail(id);

        assertEquals("小红", text(detail, R.id.tvP74UserName));
        assertEquals("今天的毛衣", text(detail, R.id.tvP74StreetPhotoContent));
        assertEquals("王府井", text(detail, R.id.tvP74Position));
        assertEquals("北京市", text(detail, R.id.tvP74PublishPlace));
        tag(detail, "围巾");
        tag(detail, "帽子");
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.llP74PraiseUserContainer)).getChildCount());
        assertEquals(1, comments(detail).getChildCount());
        assertEquals("好看", ((TextView) comments(detail).getChildAt(0).findViewById(R.id.tvP74ItemSpdcComment)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.trInterActiveContainer).getVisibility());
        assertEquals(View.GONE, detail.getSupportActionBar().getCustomView().findViewById(R.id.btnP74DeleteStreetPhoto).getVisibility());
    }

    /** C1 for a guest: the page is read-only. */
    @Test
    public void aGuestSeesTheDetailReadOnly() {
        String id = publishTagged();
        // The comment is the author's own. With nobody logged in, even its delete control must
        // stay hidden.
        post(R.string.publishComment, "streetsnapId", id, "commentContent", "好看", "userId", author, "replyId", "");

        StreetPhotoDetailActivity detail = openDetail(id);

        assertEquals(View.GONE, detail.findViewById(R.id.trInterActiveContainer).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.rlP74ReplyContainer).getVisibility());
        assertEquals(View.GONE, comments(detail).getChildAt(0).findViewById(R.id.tvP74ItemSpdcDel).getVisibility());
    }

    /** C2: a tap on the second photo opens the photos full-screen there; the counter follows the page, zooming hides the tags until the photo is back at its size. */
    @Test
    public void zoomingAPhotoHidesItsTagsAndTheCounterShowsThePage() {
        String id = publishTagged();
        StreetPhotoDetailActivity detail = openDetail(id);
        // The chip's grandparent is photo 1's page inside the ViewPager. Child order in a
        // ViewPager need not follow page order, so the other child, photo 2's page, is picked by
        // comparison.
        View firstPage = (View) tag(detail, "围巾").getParent().getParent();
        ViewPager pages = (ViewPager) firstPage.getParent();
        pages.getChildAt(pages.getChildAt(0) == firstPage ? 1 : 0).performClick();
        // The tap only records the started intent, so the viewer is built from that intent here. A
        // counter of 2/2 proves it opened on the second photo.
        PhotoDetailActivity photos = Robolectric.buildActivity(PhotoDetailActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitFor("the counter", () -> text(photos, R.id.tvP741ViewNo).equals("2/2"));
        ((ViewPager) photos.findViewById(R.id.vpViewChangePager)).setCurrentItem(0);
        assertEquals("1/2", text(photos, R.id.tvP741ViewNo));

        TextView scarf = tag(photos, "围巾");
        View image = ((ViewGroup) scarf.getParent()).findViewById(R.id.ivFragTiTagImage);
        // Zooming in, from span 80 to 240, must hide the chip. Zooming back out to the original
        // size must show it again.
        pinch(image, 40, 120);
        assertEquals(View.GONE, scarf.getVisibility());
        pinch(image, 120, 40);
        assertEquals(View.VISIBLE, scarf.getVisibility());
    }

    /** C3: praise, then take the praise back; the praisers follow; the full-screen view praises too. */
    @Test
    public void praiseThenUnpraise() {
        String id = publishTagged();
        String me = registerAndLogin("13800000002", "abc123", "小明");
        StreetPhotoDetailActivity detail = openDetail(id);
        LinearLayout praisers = (LinearLayout) detail.findViewById(R.id.llP74PraiseUserContainer);

        // The first click praises and the second takes the praise back. Each waits for its toast
        // and for the praiser row to appear or go, because both go through the server.
        detail.findViewById(R.id.rbP74Praise).performClick();
        waitForToast("点赞成功");
        waitFor("the praiser", () -> praisers.getChildCount() == 1);

        detail.findViewById(R.id.rbP74Praise).performClick();
        waitForToast("取消成功");
        waitFor("no praiser", () -> praisers.getChildCount() == 0);
        assertFalse(((CheckBox) detail.findViewById(R.id.rbP74Praise)).isChecked());

        // The viewer's praise runs after the detail's praise was taken back, so the server flag
        // can only be 1 if the viewer's own click posted it.
        PhotoDetailActivity photos = openPhotos(id, 0);
        photos.findViewById(R.id.cbP741Praise).performClick();
        waitForToast("点赞成功");
        assertEquals("1", ((Map<?, ?>) data(post(R.string.getStreetsnapDetail, "streetsnapId", id, "userId", me)).get("streetsnapInfo")).get("praiseFlag"));
    }

    /** C4: collect puts the photo in my collection. */
    @Test
    public void collectAPhoto() {
        String id = publishTagged();
        String me = registerAndLogin("13800000002", "abc123", "小明");
        StreetPhotoDetailActivity detail = openDetail(id);

        detail.findViewById(R.id.rbP74Collection).performClick();
        waitForToast("收藏成功");
        // The first row of the reader's collection, asked for as page 1 with size 10, must be this
        // photo.
        assertEquals(id, list(R.string.getCollectionList, "userId", me, "pagesize", "10", "current", "1").get(0).get("streetsnapId"));
        assertTrue(((CheckBox) detail.findViewById(R.id.rbP74Collection)).isChecked());
    }

    /** C5: comment, then tap the comment and reply to it. */
    @Test
    public void commentThenReplyToAComment() {
        String id = publishTagged();
        registerAndLogin("13800000002", "abc123", "小明");
        StreetPhotoDetailActivity detail = openDetail(id);

        comment(detail, "好看");
        waitForToast("评论成功");
        waitFor("the comment", () -> comments(detail).getChildCount() == 1);
        // A successful send clears the input.
        assertEquals("", text(detail, R.id.etP74CommentText));

        // Tapping a comment row switches the input to a reply to that comment's writer, which
        // shows in the hint. The next send then appears as a second row with a reply label.
        comments(detail).getChildAt(0).performClick();
        assertEquals("回复小明", ((EditText) detail.findViewById(R.id.etP74CommentText)).getHint().toString());
        comment(detail, "谢谢");
        waitFor("the reply", () -> comments(detail).getChildCount() == 2);
        View reply = comments(detail).getChildAt(1);
        assertEquals("谢谢", ((TextView) reply.findViewById(R.id.tvP74ItemSpdcComment)).getText().toString());
        assertEquals(" 回复 小明", ((TextView) reply.findViewById(R.id.ivP74ItemSpdcReplyLebel)).getText().toString());
    }

    /** C6: the photo's author deletes a reader's comment. */
    @Test
    public void theAuthorDeletesAComment() {
        String id = publishTagged();
        String fan = register("13800000003", "abc123", "小刚");
        post(R.string.publishComment, "streetsnapId", id, "commentContent", "好看", "userId", fan, "replyId", "");
        // Logs in with the same phone and password as the @Before registration, so the viewer is
        // the author and gets delete controls on others' comments.
        registerAndLogin("13800000001", "abc123", "小红");
        StreetPhotoDetailActivity detail = openDetail(id);

        comments(detail).getChildAt(0).findViewById(R.id.tvP74ItemSpdcDel).performClick();
        confirm();
        waitForToast("删除评论成功");
        waitFor("no comment", () -> comments(detail).getChildCount() == 0);
    }

    /** C7: the author deletes the photo; the screen closes and the photo is gone from the lists. */
    @Test
    public void theAuthorDeletesThePhoto() {
        String id = publishTagged();
        registerAndLogin("13800000001", "abc123", "小红");
        StreetPhotoDetailActivity detail = openDetail(id);
        View delete = detail.getSupportActionBar().getCustomView().findViewById(R.id.btnP74DeleteStreetPhoto);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        confirm();
        waitForToast("删除成功");
        // After the confirmed delete, the activity finishes with RESULT_OK so the caller can
        // refresh. The list query used here (type 4, empty userId) then comes back empty, because
        // this photo was the only one published.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(list(R.string.getStreetsnapList, "type", "4", "userId", "", "pagesize", "10", "current", "1").isEmpty());
    }

    /** C8: share to WeChat, QQ, QZone and Weibo (signing in to Weibo first); the server hears of it. */
    @Test
    public void shareToWeixinQqQzoneAndWeibo() {
        String id = publishTagged();
        String me = registerAndLogin("13800000002", "abc123", "小明");
        standIn("weibo_uid", "5001", "weibo_screen_name", "小明微博");
        StreetPhotoDetailActivity detail = openDetail(id);
        // Waiting for a tag ensures the photo data is in before any share is built from it.
        tag(detail, "围巾");
        // Points arrive as a string and are parsed. The final check expects exactly this value
        // plus 3 after all four channels have been tried.
        int points = Integer.parseInt((String) data(post(R.string.getUserInfo, "userId", me, "currentUserId", me)).get("userPoint"));

        int[] channels = {R.id.btnP91ShareWeixin, R.id.btnP91ShareQQ, R.id.btnP91ShareQQZone, R.id.btnP91ShareWeibo};
        // The share dialog is reopened for each channel, and the tap goes to the newest dialog.
        for (int channel : channels) {
            detail.findViewById(R.id.rbP74Share).performClick();
            ShadowDialog.getLatestDialog().findViewById(channel).performClick();
        }
        // The Weibo channel starts an authorize activity. The activity is built from the recorded
        // intent, and the Weibo toast only comes once it runs.
        AuthorizeActivity weibo = Robolectric.buildActivity(AuthorizeActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        waitForToast("微博分享完成");

        assertTrue(SendMessageToWX.SENT.get(0).message.description.startsWith("我发现了一个街拍"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, SendMessageToWX.SENT.get(0).scene);
        // The QQ and QZone shares are expected to carry photo 1's absolute URL, built by
        // UrlTools.getImgAbsPath from the path the list returns.
        String photo1 = UrlTools.getImgAbsPath(app, (String) list(R.string.getStreetsnapList, "type", "4", "userId", "",
                "pagesize", "10", "current", "1").get(0).get("photo1"));
        assertEquals(photo1, Tencent.SHARED_TO_QQ.get(0).getString("imageUrl"));
        assertEquals(photo1, Tencent.SHARED_TO_QZONE.get(0).getStringArrayList("imageUrl").get(0));
        assertTrue(StatusesAPI.POSTED.get(0).startsWith("我发现了一个街拍"));
        assertTrue(weibo.isFinishing());
        assertEquals(points + 3, Integer.parseInt((String) data(post(R.string.getUserInfo, "userId", me, "currentUserId", me)).get("userPoint")));
    }

    /** C8 after publishing: the flags the publish screen sets share once the first photo is in. */
    @Test
    public void publishingWithShareFlagsSharesToMomentsAndQzone() {
        String id = publishTagged();
        registerAndLogin("13800000001", "abc123", "小红");
        // The two boolean extras are the ones the publish screen sets. With both true, the detail
        // shares to the WeChat timeline and to QZone without any tap, so the check waits for both
        // records.
        StreetPhotoDetailActivity detail = openDetail(new Intent(app, StreetPhotoDetailActivity.class)
                .putExtra("streetsnapId", id).putExtra("pengyqFlg", true).putExtra("kongjianFlg", true));
        waitFor("the shares", () -> SendMessageToWX.SENT.size() == 1 && Tencent.SHARED_TO_QZONE.size() == 1);

        assertEquals(SendMessageToWX.Req.WXSceneTimeline, SendMessageToWX.SENT.get(0).scene);
        assertTrue(SendMessageToWX.SENT.get(0).message.title.startsWith("我发布了一个街拍"));
        // Neither flag targets QQ, so nothing may be shared there.
        assertTrue(Tencent.SHARED_TO_QQ.isEmpty());
    }

    /** C9: a tag with a link opens it in the browser, one without opens the tag's photo list. */
    @Test
    public void tappingATagOpensItsLinkOrItsList() {
        String id = publishTagged();
        registerAndLogin("13800000002", "abc123", "小明");
        StreetPhotoDetailActivity detail = openDetail(id);

        tag(detail, "围巾").performClick();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.com/a", browser.getDataString());

        tag(detail, "帽子").performClick();
        Intent tagList = shadowOf(detail).getNextStartedActivity();
        assertEquals(TagListActivity.class.getName(), tagList.getComponent().getClassName());
        // A tag without a link opens TagListActivity, and the intent must carry a tagId.
        assertNotNull(tagList.getStringExtra("tagId"));
    }

    /** C10: save the shown photo to the phone; a second save finds it there. */
    @Test
    public void saveAPhotoToThePhone() {
        String id = publishTagged();
        PhotoDetailActivity photos = openPhotos(id, 0);

        // The click handler is called directly with a null view, so it must not depend on the view
        // argument.
        photos.ibP741DownloadOnClick(null);
        waitFor("the save", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到"));
        // The success toast ends with the saved file's path, so cutting off the fixed prefix gives
        // the File to check.
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("图片已保存到".length()));
        assertTrue(saved.length() > 0);

        // A second save of the same photo finds the file already present and reports that instead
        // of downloading again.
        photos.ibP741DownloadOnClick(null);
        waitForToast("图片已经存在，无需下载");
    }

    /** C10: a photo the server answers 404 for is not saved, and the full view of a street photo that is gone closes. */
    @Test
    public void aMissingPhotoIsNotSaved() throws Exception {
        String id = publishTagged();
        PhotoDetailActivity photos = openPhotos(id, 0);
        // photo1's path is read before the restart, while the server still knows the photo.
        String photo1 = (String) ((Map<?, ?>) data(post(R.string.getStreetsnapDetail, "streetsnapId", id, "userId", author)).get("streetsnapInfo")).get("photo1");
        // the server starts afresh: it holds neither the street photo nor its files
        server.stop();
        startServer();
        photos.ibP741DownloadOnClick(null);
        waitForToast("图片保存失败");
        // The file is named after the last path segment of photo1. It must not exist after the
        // 404, so a failed save leaves no partial file.
        assertFalse(new File(CommonUtil.getDownloadDir(app), photo1.substring(photo1.lastIndexOf('/') + 1)).exists());

        // No position extra this time. Built fresh against the empty server, the viewer learns the
        // photo is gone, says so and finishes.
        Intent intent = new Intent(app, PhotoDetailActivity.class).putExtra("streetsnapId", id).putExtra("streetsnapUserId", author);
        PhotoDetailActivity gone = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        waitForToast("街拍不存在或已经被删除");
        assertTrue(gone.isFinishing());
    }

    /** C10: offline, the photos never come, and a tap on save finds nothing to save. */
    @Test
    public void offlineSaveFindsNoPhoto() {
        String id = publishTagged();
        // The server stops before the viewer opens, so the photo request itself fails.
        server.stop();
        PhotoDetailActivity photos = Robolectric.buildActivity(PhotoDetailActivity.class,
                new Intent(app, PhotoDetailActivity.class).putExtra("streetsnapId", id).putExtra("streetsnapUserId", author)).setup().get();
        // Exactly one toast comes from the failed load. The save tap must not add a second one,
        // because there is no photo to save.
        waitFor("the photos to fail", () -> ShadowToast.shownToastCount() == 1);
        photos.ibP741DownloadOnClick(null);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Returns the controller, not the activity, so a test can pause and resume the page. Both
     * counts must read 1: the tag is on one photo by one user.
     */
    private ActivityController<TagListActivity> openTagList(String tagId) {
        ActivityController<TagListActivity> page = Robolectric.buildActivity(TagListActivity.class,
                new Intent(app, TagListActivity.class).putExtra("tagId", tagId)).setup();
        waitFor("the tag's photos and users", () -> "1".equals(text(page.get(), R.id.tvP712StreetPhotoSum))
                && "1".equals(text(page.get(), R.id.tvP712UserSum)));
        return page;
    }

    /** C9: a user logs out and comes back to a tag's list: the praise icon of a row shown again does nothing. */
    @Test
    public void aTagsListTakesNoPraiseAfterLogout() {
        // tagPhoto returns the new tag's id. The tag sits at 10,10 on a freshly published photo.
        String tagId = tagPhoto(author, publishTagged(), "毛衣", 10, 10, "");
        registerAndLogin("13800000002", "abc123", "小明");
        ActivityController<TagListActivity> page = openTagList(tagId);
        ListView list = (ListView) page.get().findViewById(R.id.lvP712ListContainer);
        // Lays out the list so that row views exist.
        layOut(list);

        // Logs out while the tag page stays open, then adds the same tag to a second photo so the
        // reload shows a count of 2.
        LogoutManager.logout(app);
        post(R.string.addStreetsnapTag, "streetsnapId", publishTagged(), "tagId", tagId, "photoNo", "1",
                "horizontal", "10", "vertical", "10", "link", "");
        // Pausing and resuming the page triggers the reload.
        page.pause().resume();
        waitFor("the list reloaded", () -> "2".equals(text(page.get(), R.id.tvP712StreetPhotoSum)));
        layOut(list);
        // performClick returns false when no click listener ran, so the praise icon of the reshown
        // row must have no listener after logout.
        assertFalse(list.getChildAt(1).findViewById(R.id.ivP712ItemPraise).performClick());
    }

    /** C9: offline, a pull and a load-more of a tag's list each stop their spinner. */
    @Test
    public void offlineATagsListStopsSpinning() {
        ListView list = (ListView) openTagList(tagPhoto(author, publishTagged(), "毛衣", 10, 10, "")).get()
                .findViewById(R.id.lvP712ListContainer);
        // Each offline failure must add exactly one toast, first from the pull and then from the
        // load-more, and must stop the list's spinner.
        server.stop();
        pullDown(list);
        waitFor("the refresh to fail", () -> ShadowToast.shownToastCount() == 1);
        assertFalse(spinning(list));
        loadMore(list);
        waitFor("the load-more to fail", () -> ShadowToast.shownToastCount() == 2);
        assertFalse(spinning(list));
    }

    /** C11: a long press copies the photo's text and a comment's. */
    @Test
    public void longPressCopiesText() {
        String id = publishTagged();
        // The comment is seeded over HTTP, so the long press finds one comment row.
        post(R.string.publishComment, "streetsnapId", id, "commentContent", "好看", "userId", author, "replyId", "");
        StreetPhotoDetailActivity detail = openDetail(id);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);

        // Each long press replaces the clipboard's primary clip; the first item's text must match
        // the long-pressed view.
        detail.findViewById(R.id.tvP74StreetPhotoContent).performLongClick();
        assertEquals("今天的毛衣", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        comments(detail).getChildAt(0).findViewById(R.id.tvP74ItemSpdcComment).performLongClick();
        assertEquals("好看", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitForToast("已复制");
    }

    // ------------------------------------------------------------------ rules and branches

    /** A tag sits on the point of the photo where it was placed, though the photo is loaded scaled down. */
    @Test
    public void aTagSitsOnItsPointOfThePhoto() {
        String id = publishTagged();
        StreetPhotoDetailActivity detail = openDetail(id);
        TextView scarf = tag(detail, "围巾");
        ViewGroup photo = (ViewGroup) scarf.getParent();
        ImageView image = (ImageView) photo.findViewById(R.id.ivFragTiTagImage);
        // The dot is the sibling just before the chip in the photo's container.
        View dot = photo.getChildAt(photo.indexOfChild(scarf) - 1);

        ViewGroup.MarginLayoutParams at = (ViewGroup.MarginLayoutParams) dot.getLayoutParams();
        // The dot's centre in view coordinates is its margin plus half its size.
        float[] point = {at.leftMargin + at.width / 2f, at.topMargin + at.height / 2f};
        Matrix toBitmap = new Matrix();
        // Inverting the image matrix maps view coordinates back to pixels of the loaded bitmap.
        image.getImageMatrix().invert(toBitmap);
        toBitmap.mapPoints(point);
        // The bitmap may be decoded smaller than the 800-wide original. For example, a 400-wide
        // decode gives a factor of 2, turning bitmap point 200,150 into 400,300. The same factor
        // is applied to y, within 3 pixels.
        float toOriginal = 800f / image.getDrawable().getIntrinsicWidth();
        assertEquals(400, point[0] * toOriginal, 3);
        assertEquals(300, point[1] * toOriginal, 3);
    }

    /** A comment may have 140 characters after trimming, not 141. */
    @Test
    public void aCommentHasAtMost140Characters() {
        String id = publishTagged();
        registerAndLogin("13800000002", "abc123", "小明");
        StreetPhotoDetailActivity detail = openDetail(id);
        // A char array starts as 141 '\0' chars; replacing them gives 141 copies of one character.
        String many = new String(new char[141]).replace('\0', '字');

        comment(detail, many);
        waitForToast("最多只能输入140个字");
        // Drops one character and pads both ends with a space: 142 characters raw, 140 after
        // trimming. It is accepted, so the limit counts the trimmed text.
        comment(detail, " " + many.substring(1) + " ");
        waitForToast("评论成功");
        waitFor("the comment", () -> comments(detail).getChildCount() == 1);
    }

    /** Touching the comments with the input empty turns a reply back into a plain comment. */
    @Test
    public void touchingTheCommentsWithAnEmptyInputCancelsTheReply() {
        String id = publishTagged();
        post(R.string.publishComment, "streetsnapId", id, "commentContent", "好看", "userId", author, "replyId", "");
        registerAndLogin("13800000002", "abc123", "小明");
        StreetPhotoDetailActivity detail = openDetail(id);

        // The row tap puts the input into reply mode.
        comments(detail).getChildAt(0).performClick();
        View commentArea = detail.findViewById(R.id.rlP74CommentBasicContainer);
        // A down event near the bottom-left of the comment area, with the input still empty, must
        // reset the hint to a plain comment.
        commentArea.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, commentArea.getHeight() - 1));
        assertEquals("输入评论", ((EditText) detail.findViewById(R.id.etP74CommentText)).getHint().toString());
        comment(detail, "路过");
        waitFor("the comment", () -> comments(detail).getChildCount() == 2);
        // The new row is a plain comment, so its reply label stays gone.
        assertEquals(View.GONE, comments(detail).getChildAt(1).findViewById(R.id.ivP74ItemSpdcReplyLebel).getVisibility());
    }

    /** A photo deleted meanwhile says so and closes the screen. */
    @Test
    public void aDeletedPhotoClosesTheDetail() {
        String id = publishTagged();
        // The photo is deleted on the server before the detail opens.
        post(R.string.deleteStreetsnap, "streetsnapId", id, "userId", author);
        Intent intent = new Intent(app, StreetPhotoDetailActivity.class).putExtra("streetsnapId", id);
        // Built directly instead of through openDetail, because the user name never fills for a
        // deleted photo.
        StreetPhotoDetailActivity detail = Robolectric.buildActivity(StreetPhotoDetailActivity.class, intent).setup().get();

        waitForToast("街拍不存在或已经被删除");
        assertTrue(detail.isFinishing());
    }
}
