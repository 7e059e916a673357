/*
 * Robolectric tests that drive the app's photo-publishing flow screen by screen: choosing photos
 * from a faked media store or a shadowed camera, placing tags in the editor, choosing a place,
 * publishing to the test server and discarding the draft. Each test logs in a newly registered
 * user. It then either walks the real screens or builds a draft directly in PublishDataManager
 * under a random uuid, which each screen receives as its "uuid" extra. Results are passed on by
 * hand: a screen started for a result is built from the captured intent, and its result code and
 * intent go back through receiveResult to the screen that asked. Helpers read lists and grids
 * through their adapters and views, and two camera shadows replace takePicture, one delivering a
 * 640x480 JPEG at once and one holding the callback and failing a second call.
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
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.activity.CustomTagActivity;
import com.garteno.yarnstreet.activity.HomeActivity;
import com.garteno.yarnstreet.activity.ModifyPhotoActivity;
import com.garteno.yarnstreet.activity.PhoneAlbumActivity;
import com.garteno.yarnstreet.activity.PhotographActivity;
import com.garteno.yarnstreet.activity.PositionInfoActivity;
import com.garteno.yarnstreet.activity.StreetPhotoDetailActivity;
import com.garteno.yarnstreet.activity.StreetPhotoPublishActivity;
import com.garteno.yarnstreet.model.StreetPhotoPublishInfo;
import com.garteno.yarnstreet.model.TagInfo;
import com.garteno.yarnstreet.util.PublishDataManager;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Jobs D1-D6: pick or shoot photos, tag them, set the place, publish (and share), discard the draft. */
public class PublishJobsTest extends TestSupport {

    /**
     * Id of the user registered in logIn; the tag and detail requests below are posted with it.
     */
    private String userId;
    /**
     * Intent of the latest place-picker request, set by openPicker and read by pickPlace to hand
     * the picker's result back, so each pickPlace must follow the openPicker that built its
     * picker.
     */
    private Intent askedPlace;

    /**
     * Runs before every test, so each test works as a freshly registered, logged-in user whose id
     * the later posts carry.
     */
    @Before
    public void logIn() {
        userId = registerAndLogin("13800000077", "secret77", "街拍达人");
    }

    // ------------------------------------------------------------------ D1 pick or shoot photos

    @Test
    public void pickTwoPhotosFromTheAlbumAndGoOnToTagging() throws IOException {
        PhoneMedia media = phoneMedia();
        // Modified times 100, 200 and 300 set the album's order, since the provider sorts by that
        // column when asked for newest first.
        File old = media.add(photo("old.jpg", 400, 300), 100);
        media.add(photo("mid.jpg", 400, 300), 200);
        File newest = media.add(photo("new.jpg", 300, 400), 300);
        // Granted before the album is built, so the permission is already held when the screen
        // comes up and reads the media store.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        PhoneAlbumActivity album = Robolectric.buildActivity(PhoneAlbumActivity.class).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gridView);
        // Four children: the camera tile at position 0, then the three photos.
        waitFor("the album", () -> grid.getChildCount() == 4);
        // newest first after the camera tile: new, mid, old
        tapTile(grid, 1);
        // Positions 1 (new) and 3 (old) get badges 1 and 2 in tap order, while position 2 (mid)
        // stays unnumbered.
        tapTile(grid, 3);
        assertEquals("1", badge(grid, 1));
        assertEquals("2", badge(grid, 3));
        assertNull(badge(grid, 2));

        // Next hands the draft to the editor by its uuid extra, under which PublishDataManager
        // holds it.
        album.btnP72NextOnClick(null);
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(ModifyPhotoActivity.class.getName(), next.getComponent().getClassName());
        StreetPhotoPublishInfo draft = PublishDataManager.getInstance().getStreetPhotoPublishInfo(next.getStringExtra("uuid"));
        // The draft keeps pick order, not album order, so its sources read newest then old, and
        // every compressed copy must be a non-empty file.
        assertEquals(Arrays.asList(Uri.fromFile(newest), Uri.fromFile(old)), draft.getSrcPhotoList());
        for (Uri compressed : draft.getPhotoList()) {
            assertTrue(new File(compressed.getPath()).length() > 0);
        }

        // The editor shows one thumbnail per draft photo, two here.
        ModifyPhotoActivity editor = Robolectric.buildActivity(ModifyPhotoActivity.class, next).setup().get();
        assertEquals(2, ((ViewGroup) editor.findViewById(R.id.ll722SmallImgContainer)).getChildCount());
    }

    @Test
    public void albumTakesAtMostFourPicksAndRenumbersThemWhenOneIsDropped() throws IOException {
        PhoneMedia media = phoneMedia();
        // Photos modified at 1 to 5, so after the camera tile positions 1 to 5 show p5 down to p1.
        for (int i = 1; i <= 5; i++) {
            media.add(photo("p" + i + ".jpg", 40, 30), i);
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PhoneAlbumActivity album = Robolectric.buildActivity(PhoneAlbumActivity.class).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gridView);
        waitFor("the album", () -> grid.getChildCount() == 6);
        // Taps on positions 1 to 4 take badges 1 to 4; the fifth tap is refused and position 5
        // stays bare.
        for (int i = 1; i <= 5; i++) {
            tapTile(grid, i);
        }
        // The toast is read only after the main looper has run the work the taps queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("最多只能选4张照片", ShadowToast.getTextOfLatestToast());
        assertNull(badge(grid, 5));

        // Untapping position 1 drops pick 1, so badges 2, 3 and 4 become 1, 2 and 3; position 5
        // then fits as the fourth pick.
        tapTile(grid, 1);
        tapTile(grid, 5);
        assertEquals(Arrays.asList(null, "1", "2", "3", "4"), Arrays.asList(badge(grid, 1), badge(grid, 2),
                badge(grid, 3), badge(grid, 4), badge(grid, 5)));
    }

    @Test
    @Config(shadows = ShootingCamera.class)
    public void takeAPhotoWithTheCamera() {
        // An empty media store, so the grid holds only the camera tile.
        phoneMedia();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        PhoneAlbumActivity album = Robolectric.buildActivity(PhoneAlbumActivity.class).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gridView);
        waitFor("the camera tile", () -> grid.getChildCount() == 1);
        // The camera tile starts the camera screen for a result, which is handed back to the album
        // by hand further down.
        tapTile(grid, 0);
        Intent toCamera = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(PhotographActivity.class.getName(), toCamera.getComponent().getClassName());

        PhotographActivity camera = Robolectric.buildActivity(PhotographActivity.class, toCamera).setup().get();
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surfaceView);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // the surface comes up: the camera opens and the shutter shows
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Each registered callback is called in turn, created and then changed to a 320x480
        // surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
        }
        // With ShootingCamera the picture arrives inside takePicture, so the use-photo button is
        // visible right after the shutter click.
        camera.findViewById(R.id.ib721Photograph).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnP721UsePhoto).getVisibility());
        camera.findViewById(R.id.btnP721UsePhoto).performClick();
        // Each check lets the main looper run 200 ms of posted work, so delayed steps of using the
        // photo come due before isFinishing is read.
        waitFor("the photo to be used", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return camera.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        // The camera's result is fed to the album, which goes straight on to the editor with a
        // one-photo draft.
        shadowOf(album).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(ModifyPhotoActivity.class.getName(), next.getComponent().getClassName());
        StreetPhotoPublishInfo draft = PublishDataManager.getInstance().getStreetPhotoPublishInfo(next.getStringExtra("uuid"));
        assertEquals(1, draft.getPhotoSum());
        // Only the bounds are decoded; a width of 640 matches the shadow's 640x480 picture.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(draft.getPhotoList().get(0).getPath(), bounds);
        assertEquals(640, bounds.outWidth);
    }

    @Test
    @Config(shadows = SlowCamera.class)
    public void aSecondTapOnTheShutterWhileThePictureIsTakenTakesNoSecondPicture() {
        // Only the camera permission is granted, since this test opens the camera screen directly
        // and never the album.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhotographActivity camera = Robolectric.buildActivity(PhotographActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
        }
        View shutter = camera.findViewById(R.id.ib721Photograph);
        // Lets 100 ms of start-up work run before the static callback is cleared.
        idle(100);
        // The static callback outlives a test, so it is cleared here. The takePicture from this
        // tap must then be the first SlowCamera sees, and any second call would throw.
        SlowCamera.taking = null;
        tap(shutter);
        // the picture is still coming (a device takes longer than the screens' 200 ms double-tap guard)
        idle(300);
        // A second takePicture here would make SlowCamera throw, so getting past this line means
        // the screen did not call it again.
        tap(shutter);
        // The held callback is delivered late, as a device would. It must be non-null, so the
        // first tap did call takePicture, and the use-photo button must still appear.
        SlowCamera.taking.onPictureTaken(new byte[]{1}, null);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnP721UsePhoto).getVisibility());
    }

    // ------------------------------------------------------------------ D2 place tags

    @Test
    public void placePopularSearchedAndNewTagsGiveOneALinkAndDeleteOne() throws IOException {
        // Two tags made on the server, so the tag screen has popular rows to offer.
        post(R.string.addTag, "userId", userId, "tagName", "牛仔");
        post(R.string.addTag, "userId", userId, "tagName", "复古风");
        String uuid = draft(photo("a.jpg", 400, 300));
        ModifyPhotoActivity editor = Robolectric.buildActivity(ModifyPhotoActivity.class, withUuid(ModifyPhotoActivity.class, uuid)).setup().get();

        // Four taps at different points place a popular tag, a searched tag and a newly typed tag,
        // and then try the first tag again.
        addTag(editor, 160, 160, tags -> clickRow(tags, R.id.lvP723ListContainer, "牛仔"));
        addTag(editor, 100, 100, tags -> {
            ((EditText) tags.findViewById(R.id.evP723SearchText)).setText("复古");
            // The search is awaited until its only row is the matching tag.
            waitFor("the search", () -> rowTexts((ListView) tags.findViewById(R.id.lvP723ListContainer)).equals(Arrays.asList("复古风")));
            clickRow(tags, R.id.lvP723ListContainer, "复古风");
        });
        addTag(editor, 200, 200, tags -> {
            ((EditText) tags.findViewById(R.id.evP723SearchText)).setText("夏日");
            // Adding the typed text makes a tag that was not on the server before.
            tags.btnP723TagAddOnClick(null);
        });
        addTag(editor, 60, 200, tags -> clickRow(tags, R.id.lvP723ListContainer, "牛仔"));
        // The repeated tag is refused with a toast and adds no chip and no link row.
        assertEquals("【牛仔】标签已经存在，不能重复添加", ShadowToast.getTextOfLatestToast());

        LinearLayout links = (LinearLayout) editor.findViewById(R.id.llP722TagLinkContainer);
        // One link row per placed tag: three, since the repeat was refused.
        assertEquals(3, links.getChildCount());
        ((EditText) links.getChildAt(0).findViewById(R.id.etP822ItemMtLink)).setText("shop.example/jeans");
        // A long press on a chip asks for confirmation, and OK removes both the chip and its link
        // row.
        chip(editor, "夏日").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOcOk).performClick();
        assertEquals(2, links.getChildCount());
        assertNull(chip(editor, "夏日"));

        // Next moves on to the publish screen and writes the chips back into the draft in placing
        // order.
        editor.btnP722NextOnClick(null);
        assertEquals(StreetPhotoPublishActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        List<TagInfo> placed = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid).getPhotoTagList(draftPhoto(uuid, 0));
        assertEquals(2, placed.size());
        // 160,160 on a 320 px square showing 400x300 at 0.8 from y=40: pixel 200,150
        assertEquals("牛仔", placed.get(0).getTagName());
        assertEquals(200, placed.get(0).getLocX());
        assertEquals(150, placed.get(0).getLocY());
        assertEquals("shop.example/jeans", placed.get(0).getLink());
        assertEquals("复古风", placed.get(1).getTagName());
        // The searched tag got no link typed, so its link stays null rather than empty.
        assertNull(placed.get(1).getLink());
    }

    @Test
    public void editorReopenedWithTagsKeepsEachLinkRowOnItsOwnPhoto() throws IOException {
        String uuid = draft(photo("a.jpg", 400, 300), photo("b.jpg", 400, 300));
        StreetPhotoPublishInfo info = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
        // Both photos carry the same tag at different spots, so their link rows differ only by
        // photo.
        info.setPhotoTagList(draftPhoto(uuid, 0), new ArrayList<>(Arrays.asList(tag("7", "牛仔", 10, 10, null))));
        info.setPhotoTagList(draftPhoto(uuid, 1), new ArrayList<>(Arrays.asList(tag("7", "牛仔", 20, 20, null))));
        // defaultSelectedPhoto opens the editor on the first photo, so its chip is the one shown
        // and deleted.
        Intent intent = withUuid(ModifyPhotoActivity.class, uuid).putExtra("defaultSelectedPhoto", draftPhoto(uuid, 0));
        ModifyPhotoActivity editor = Robolectric.buildActivity(ModifyPhotoActivity.class, intent).setup().get();

        LinearLayout links = (LinearLayout) editor.findViewById(R.id.llP722TagLinkContainer);
        // Link rows cover the tags of all photos, so row 1 belongs to the second photo.
        View secondPhotosRow = links.getChildAt(1);
        ((EditText) secondPhotosRow.findViewById(R.id.etP822ItemMtLink)).setText("b.example");
        chip(editor, "牛仔").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogOcOk).performClick();
        // Deleting the shown photo's tag removes row 0, and the very same row view of the second
        // photo moves up to index 0 with its typed text.
        assertEquals(1, links.getChildCount());
        assertEquals(secondPhotosRow, links.getChildAt(0));

        // After Next the first photo has no tag left, and the second keeps the link typed into its
        // row.
        editor.btnP722NextOnClick(null);
        assertEquals(0, info.getPhotoTagList(draftPhoto(uuid, 0)).size());
        assertEquals("b.example", info.getPhotoTagList(draftPhoto(uuid, 1)).get(0).getLink());
    }

    @Test
    public void nextWithoutAnyTagShowsTheCoverWhichATouchHides() throws IOException {
        String uuid = draft(photo("a.jpg", 400, 300));
        ModifyPhotoActivity editor = Robolectric.buildActivity(ModifyPhotoActivity.class, withUuid(ModifyPhotoActivity.class, uuid)).setup().get();
        // With no tag placed, Next shows the cover and starts no screen.
        editor.btnP722NextOnClick(null);
        View cover = editor.findViewById(R.id.rlP722CoverLayout);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNull(shadowOf(editor).getNextStartedActivity());
        // A single down event at 10,10 is enough to hide the cover.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void tagSearchTypedQuicklyKeepsTheListInStepAndShowsTheAnswerOnce() {
        // One tag to search for plus nine others, ten popular rows in all.
        post(R.string.addTag, "userId", userId, "tagName", "复古风");
        for (int i = 1; i <= 9; i++) {
            post(R.string.addTag, "userId", userId, "tagName", "牛仔" + i);
        }
        CustomTagActivity tags = open(CustomTagActivity.class);
        ListView list = (ListView) tags.findViewById(R.id.lvP723ListContainer);
        waitFor("popular tags", () -> rowTexts(list).size() == 10);

        EditText search = (EditText) tags.findViewById(R.id.evP723SearchText);
        // The one-character query starts a search whose answer may come after the full text is
        // typed.
        search.setText("复");
        // the rows are scrolled before the answer comes: the list's data has not changed behind its back
        swipe(list, 250, 230, 150, 50);
        search.setText("复古风");
        // Waiting ends once the popular rows are gone. The extra 500 ms lets any later answer
        // arrive, and the list must still hold the one row, not a repeat.
        waitFor("the search", () -> !rowTexts(list).contains("牛仔1"));
        idle(500);
        assertEquals(Arrays.asList("复古风"), rowTexts(list));
    }

    @Test
    public void tagListsThatFailEndTheirIndicators() {
        // Ten tags fill the list with rows before the server goes away.
        for (int i = 1; i <= 10; i++) {
            post(R.string.addTag, "userId", userId, "tagName", "牛仔" + i);
        }
        CustomTagActivity tags = open(CustomTagActivity.class);
        ListView list = (ListView) tags.findViewById(R.id.lvP723ListContainer);
        waitFor("popular tags", () -> rowTexts(list).size() == 10);
        // With the server stopped, the load-more and the pull-down both fail, and each must still
        // stop its spinner.
        server.stop();
        loadMore(list);
        waitFor("the load-more to end", () -> !spinning(list));
        pullDown(list);
        waitFor("the refresh to end", () -> !spinning(list));
    }

    // ------------------------------------------------------------------ D3 set the place

    @Test
    public void placePickerListsNearbyPlacesAndKeywordResultsAndNoShowClearsThePlace() throws IOException {
        // Gives the phone a location fix in this city; tests that skip this get a failed fix, as
        // the no-fix test shows.
        locatedAt("37.0700", "114.5045", "邢台市", "0319");
        StreetPhotoPublishActivity publish = publishScreen(draft(photo("a.jpg", 400, 300)));

        PositionInfoActivity picker = openPicker(publish);
        // More than the two leading rows means nearby places have arrived.
        waitFor("nearby places", () -> rows(picker).size() > 2);
        List<String> nearby = rows(picker);
        // The no-show row and the city row lead the list, ahead of the nearby places.
        assertEquals(Arrays.asList("不显示设置", "邢台市"), nearby.subList(0, 2));
        assertTrue(nearby.contains("中兴大街服装店"));
        assertFalse(nearby.contains("邢台火车站"));

        TextView search = (TextView) picker.findViewById(R.id.evP731SearchText);
        search.setText("公园");
        // The keyboard's search action starts a keyword search for the typed text.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("keyword results", () -> rows(picker).contains("达活泉公园"));
        // Keyword results replace the nearby places under the two leading rows.
        assertEquals(Arrays.asList("不显示设置", "邢台市", "达活泉公园", "七里河公园"), rows(picker));

        pickPlace(publish, picker, "达活泉公园");
        assertEquals("达活泉公园", ((Button) publish.findViewById(R.id.btnP73Position)).getText().toString());
        // Picking the no-show row in a new picker sets the button back to its unset text.
        pickPlace(publish, openPicker(publish), "不显示设置");
        assertEquals("未设定", ((Button) publish.findViewById(R.id.btnP73Position)).getText().toString());
    }

    @Test
    public void withoutALocationFixAnEmptySearchFindsNothingAndNoShowCanStillBePicked() throws IOException {
        StreetPhotoPublishActivity publish = publishScreen(draft(photo("a.jpg", 400, 300)));
        PositionInfoActivity picker = openPicker(publish);
        // Without locatedAt the fix fails, and a toast says so.
        waitFor("the failed fix", () -> "定位失败，请检查GPS或网络。".equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) picker.findViewById(R.id.evP731SearchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("不显示设置"), rows(picker));
        pickPlace(publish, picker, "不显示设置");
        assertEquals("未设定", ((Button) publish.findViewById(R.id.btnP73Position)).getText().toString());
    }

    @Test
    public void placeSearchesThatFailShowTheErrorKeepTheListAndStopTheRefresh() throws IOException {
        locatedAt("37.0700", "114.5045", "邢台市", "0319");
        PositionInfoActivity picker = openPicker(publishScreen(draft(photo("a.jpg", 400, 300))));
        // ivP731AddrContainer is the picker's list of places.
        ListView list = (ListView) picker.findViewById(R.id.ivP731AddrContainer);
        waitFor("nearby places", () -> rows(picker).size() > 2);
        List<String> nearby = rows(picker);
        // a pull to refresh that the search service answers with an error (27, no network) and no result
        pullDown(list);
        // Called directly, the callback must stop the refresh, keep the nearby rows and show the
        // error toast.
        picker.onRegeocodeSearched(null, 27);
        assertFalse(spinning(list));
        assertEquals(nearby, rows(picker));
        waitForToast("位置搜索失败，请检查GPS或网络。");

        TextView search = (TextView) picker.findViewById(R.id.evP731SearchText);
        search.setText("公园");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("keyword results", () -> rows(picker).contains("达活泉公园"));
        // The same failing answer during a keyword search must keep the keyword results and stop
        // the refresh.
        pullDown(list);
        picker.onPoiSearched(null, 27);
        assertFalse(spinning(list));
        assertEquals(Arrays.asList("不显示设置", "邢台市", "达活泉公园", "七里河公园"), rows(picker));
    }

    @Test
    public void anEmptySearchThenLoadMoreListsNoPlaceTwice() throws IOException {
        locatedAt("37.0700", "114.5045", "邢台市", "0319");
        PositionInfoActivity picker = openPicker(publishScreen(draft(photo("a.jpg", 400, 300))));
        ListView list = (ListView) picker.findViewById(R.id.ivP731AddrContainer);
        waitFor("nearby places", () -> rows(picker).size() > 2);
        ((TextView) picker.findViewById(R.id.evP731SearchText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        List<String> nearby = rows(picker);
        // A load-more after it must add no row that is already listed and must not leave the
        // spinner running.
        loadMore(list);
        assertEquals(nearby, rows(picker));
        assertFalse(spinning(list));
    }

    // ------------------------------------------------------------------ D4 publish and share

    @Test
    public void publishSendsPhotosTextPlaceAndEveryTagThenOpensTheDetailWhichShares() throws IOException {
        // Real tag ids from the server, so the publish's tag requests can succeed.
        String jeans = tagId("牛仔");
        String retro = tagId("复古风");
        String uuid = draft(photo("a.jpg", 400, 300), photo("b.jpg", 400, 300));
        StreetPhotoPublishInfo info = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
        // Tag positions and links are set on the draft directly; the second tag has no link.
        info.setPhotoTagList(draftPhoto(uuid, 0), new ArrayList<>(Arrays.asList(tag(jeans, "牛仔", 200, 150, "shop.example"))));
        info.setPhotoTagList(draftPhoto(uuid, 1), new ArrayList<>(Arrays.asList(tag(retro, "复古风", 30, 40, null))));
        locatedAt("37.0700", "114.5045", "邢台市", "0319");
        // Home is built first so its publish entry's request can be answered at the end.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent toAlbum = publishEntry(home);

        StreetPhotoPublishActivity publish = publishScreen(uuid);
        ((EditText) publish.findViewById(R.id.etP73StreetPhotoContent)).setText("  周末的街头  ");
        PositionInfoActivity picker = openPicker(publish);
        waitFor("nearby places", () -> rows(picker).contains("中兴大街服装店"));
        pickPlace(publish, picker, "中兴大街服装店");
        ((CheckBox) publish.findViewById(R.id.chkP73Kongj)).setChecked(true);
        publish.btnP73PublishOnClick(null);
        // Publishing finishes the screen and shows the success toast.
        waitFor("the publish", publish::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // The result's streetsnapId is used to read the stored post back from the server.
        Intent result = shadowOf(publish).getResultIntent();
        String snapId = result.getStringExtra("streetsnapId");
        Map<String, Object> detail = data(post(R.string.getStreetsnapDetail, "streetsnapId", snapId, "userId", userId));
        @SuppressWarnings("unchecked")
        Map<String, Object> snap = (Map<String, Object>) detail.get("streetsnapInfo");
        assertEquals("周末的街头", snap.get("streetsnapContent"));
        assertEquals("中兴大街服装店", snap.get("publishPlace"));
        assertEquals("邢台市", snap.get("city"));
        // With two photos, photo2 is filled and photo3 is left empty.
        assertFalse(((String) snap.get("photo2")).isEmpty());
        assertTrue(((String) snap.get("photo3")).isEmpty());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> placed = (List<Map<String, Object>>) detail.get("tagInfo");
        assertEquals(2, placed.size());
        // Tags are sorted by photoNo, so the server's order is not relied on. photoNo counts
        // photos from 1, and a null link comes back as an empty string.
        placed.sort((a, b) -> ((String) a.get("photoNo")).compareTo((String) b.get("photoNo")));
        assertEquals(Arrays.asList("1", jeans, "200", "150", "shop.example"), tagFields(placed.get(0)));
        assertEquals(Arrays.asList("2", retro, "30", "40", ""), tagFields(placed.get(1)));

        // relayed by the editor and the album, the result reaches home, which opens the detail
        shadowOf(home).receiveResult(toAlbum, Activity.RESULT_OK, result);
        // Home answers a result from the publish flow by starting the detail screen.
        Intent toDetail = shadowOf(home).getNextStartedActivity();
        assertEquals(StreetPhotoDetailActivity.class.getName(), toDetail.getComponent().getClassName());
        Robolectric.buildActivity(StreetPhotoDetailActivity.class, toDetail).setup();
        // The detail screen makes exactly one share.
        waitFor("the share to QZone", () -> Tencent.SHARED_TO_QZONE.size() == 1);
    }

    @Test
    public void publishIsRefusedWithTooLongTextNoPhotoOrNoTag() throws IOException {
        String uuid = draft(photo("a.jpg", 400, 300));
        StreetPhotoPublishActivity publish = publishScreen(uuid);
        EditText text = (EditText) publish.findViewById(R.id.etP73StreetPhotoContent);
        // 141 copies of one character, one past the 140-character limit.
        text.setText(new String(new char[141]).replace('\0', '街'));
        // With the text too long and no tag either, the text check is the one reported.
        assertRefused(publish, "最多只能输入140个字");
        text.setText("");
        // Empty text passes the text check, so the missing tag is reported next.
        assertRefused(publish, "未添加街拍标签");

        // the last photo deleted: the draft has no photo
        publish.findViewById(R.id.llP73PhotoListContainer).findViewById(R.id.ivP73ItemPpDelete).performClick();
        // With no photo and still no tag, the photo message wins, so photos are checked before
        // tags.
        assertRefused(publish, "请添加街拍图片");
    }

    @Test
    public void publishRetriedAfterAFailedTagFinishesOnceItsTagsAreIn() throws IOException {
        String jeans = tagId("牛仔");
        String uuid = draft(photo("a.jpg", 400, 300), photo("b.jpg", 400, 300));
        StreetPhotoPublishInfo info = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
        info.setPhotoTagList(draftPhoto(uuid, 0), new ArrayList<>(Arrays.asList(tag(jeans, "牛仔", 1, 1, null))));
        // a tag the server does not know: its request fails
        info.setPhotoTagList(draftPhoto(uuid, 1), new ArrayList<>(Arrays.asList(tag("99999", "失效", 2, 2, null))));
        StreetPhotoPublishActivity publish = publishScreen(uuid);

        publish.btnP73PublishOnClick(null);
        // The failed tag stops the publish: the rlP73Zhezhao view is hidden again and the screen
        // stays open.
        waitFor("the failed tag", () -> "标签添加失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, publish.findViewById(R.id.rlP73Zhezhao).getVisibility());
        assertFalse(publish.isFinishing());

        LinearLayout cells = (LinearLayout) publish.findViewById(R.id.llP73PhotoListContainer);
        // Cell 1 is the second photo with the unknown tag; deleting it leaves only tags the server
        // knows.
        cells.getChildAt(1).findViewById(R.id.ivP73ItemPpDelete).performClick();
        publish.btnP73PublishOnClick(null);
        waitFor("the retried publish", publish::isFinishing);
        // The retried publish asks its caller, through toPage, to open the detail screen.
        assertEquals(StreetPhotoDetailActivity.class.getName(), shadowOf(publish).getResultIntent().getStringExtra("toPage"));
    }

    // ------------------------------------------------------------------ D5 edit the draft's photos

    @Test
    public void publishScreenOpensTheEditorOnAPhotoAndTheAlbumWithTheDraftsPicks() throws IOException {
        File a = photo("a.jpg", 400, 300);
        File b = photo("b.jpg", 400, 300);
        String uuid = draft(a, b);
        StreetPhotoPublishActivity publish = publishScreen(uuid);
        LinearLayout cells = (LinearLayout) publish.findViewById(R.id.llP73PhotoListContainer);
        // Two photo cells, plus a last cell that opens the album.
        assertEquals(3, cells.getChildCount());

        // Tapping the second photo opens the editor on it, so only thumbnail 1 has the selection
        // background.
        cells.getChildAt(1).findViewById(R.id.ivP73ItemPpPhoto).performClick();
        Intent toEditor = shadowOf(publish).getNextStartedActivity();
        ModifyPhotoActivity editor = Robolectric.buildActivity(ModifyPhotoActivity.class, toEditor).setup().get();
        ViewGroup thumbs = (ViewGroup) editor.findViewById(R.id.ll722SmallImgContainer);
        assertNull(thumbs.getChildAt(0).getBackground());
        assertNotNull(thumbs.getChildAt(1).getBackground());

        // The media store is filled only now, right before the album is opened from the last cell.
        PhoneMedia media = phoneMedia();
        media.add(a, 100);
        media.add(b, 200);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        cells.getChildAt(2).findViewById(R.id.ivP73ItemPpPhoto).performClick();
        Intent toAlbum = shadowOf(publish).getNextStartedActivity();
        PhoneAlbumActivity album = Robolectric.buildActivity(PhoneAlbumActivity.class, toAlbum).setup().get();
        GridView grid = (GridView) album.findViewById(R.id.gridView);
        // Camera tile plus a and b; b, modified later, comes first at position 1.
        waitFor("the album", () -> grid.getChildCount() == 3);
        // Badges follow the draft's order, a then b, not the grid's order.
        assertEquals("2", badge(grid, 1));
        assertEquals("1", badge(grid, 2));
    }

    @Test
    public void draftPhotoFoundByItsSourceWhenAnotherPhotoHasNoSource() throws IOException {
        File a = photo("a.jpg", 400, 300);
        String uuid = draft(a);
        StreetPhotoPublishInfo info = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
        // A photo added with no source sits beside the album photo.
        info.addPhoto(Uri.fromFile(photo("shot.jpg", 400, 300)), null);
        // A lookup by source finds the first photo's compressed uri even with a sourceless photo
        // in the list; an unknown source gives null.
        assertEquals(draftPhoto(uuid, 0), info.getPhotoUri(Uri.fromFile(a)));
        assertNull(info.getPhotoUri(Uri.fromFile(new File(a.getParent(), "other.jpg"))));
    }

    // ------------------------------------------------------------------ D6 discard the draft

    @Test
    public void discardingTheDraftReturnsHome() throws IOException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent toAlbum = publishEntry(home);
        StreetPhotoPublishActivity publish = publishScreen(draft(photo("a.jpg", 400, 300)));
        // Back asks first, and cancelling keeps the screen open.
        publish.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnP73DropCancel).performClick();
        assertFalse(publish.isFinishing());

        // The menu's back button asks the same question; OK finishes the screen with toPage set to
        // home.
        publish.menuBackOnClick(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnP73DropOk).performClick();
        assertTrue(publish.isFinishing());
        Intent result = shadowOf(publish).getResultIntent();
        assertEquals(HomeActivity.class.getName(), result.getStringExtra("toPage"));

        // relayed back to home, which stays
        shadowOf(home).receiveResult(toAlbum, Activity.RESULT_OK, result);
        // A toPage of home starts no screen and leaves home open.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    /** The publish button of home's bottom menu: it opens the album. */
    private static Intent publishEntry(HomeActivity home) {
        // The button starts the album, and the returned intent is later used to hand results back
        // to home.
        home.findViewById(R.id.btnToPublish).performClick();
        Intent toAlbum = shadowOf(home).getNextStartedActivity();
        assertEquals(PhoneAlbumActivity.class.getName(), toAlbum.getComponent().getClassName());
        return toAlbum;
    }

    private static List<String> tagFields(Map<String, Object> tag) {
        // Fields in the order the tests assert them: photo number, tag id, horizontal and vertical
        // position, link, each read as a String.
        return Arrays.asList((String) tag.get("photoNo"), (String) tag.get("tagId"), (String) tag.get("horizontal"),
                (String) tag.get("vertical"), (String) tag.get("link"));
    }

    private void assertRefused(StreetPhotoPublishActivity publish, String message) {
        // Publishes, lets the main looper run the checks, then expects the given toast and the
        // rlP73Zhezhao view hidden.
        publish.btnP73PublishOnClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, publish.findViewById(R.id.rlP73Zhezhao).getVisibility());
    }

    /** Taps the photo in the editor at x,y, then does what pick does on the tag screen it opens. */
    private void addTag(ModifyPhotoActivity editor, int x, int y, java.util.function.Consumer<CustomTagActivity> pick) {
        RelativeLayout big = (RelativeLayout) editor.findViewById(R.id.ll722BigImgContainer);
        View image = big.findViewById(R.id.ivFragTiTagImage);
        // Down and up 50 ms apart at one point make a tap on the image, in the image's own
        // coordinates.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent toTags = shadowOf(editor).getNextStartedActivityForResult().intent;
        CustomTagActivity tags = Robolectric.buildActivity(CustomTagActivity.class, toTags).setup().get();
        // pick runs only once the tag screen has listed at least one popular row.
        waitFor("popular tags", () -> rowTexts((ListView) tags.findViewById(R.id.lvP723ListContainer)).size() > 0);
        pick.accept(tags);
        waitFor("the picked tag", tags::isFinishing);
        // The tag screen's result goes back to the editor, and idling lets the editor place the
        // chip before the next call.
        shadowOf(editor).receiveResult(toTags, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickRow(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        // The row is awaited first; if it is still missing after that, nothing is clicked.
        waitFor("row " + text, () -> rowTexts(list).contains(text));
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built from the adapter, so the click reaches only listeners the
            // adapter sets on the row itself, not the list's item listener.
            View row = adapter.getView(i, null, list);
            if (text.equals(firstText(row))) {
                row.performClick();
                return;
            }
        }
    }

    /** Opens the place picker from the publish screen, as its position button does. */
    private PositionInfoActivity openPicker(StreetPhotoPublishActivity publish) {
        publish.btnP73PositionOnClick(null);
        // Kept so that pickPlace can answer this very request.
        askedPlace = shadowOf(publish).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PositionInfoActivity.class, askedPlace).setup().get();
    }

    private void pickPlace(StreetPhotoPublishActivity publish, PositionInfoActivity picker, String place) {
        clickRow(picker, R.id.ivP731AddrContainer, place);
        // Clicking a place finishes the picker at once.
        assertTrue(picker.isFinishing());
        shadowOf(publish).receiveResult(askedPlace, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private List<String> rows(PositionInfoActivity picker) {
        return rowTexts((ListView) picker.findViewById(R.id.ivP731AddrContainer));
    }

    /**
     * Only enabled rows are read, and each row is given as the first text found inside it.
     */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isEnabled(i)) {
                texts.add(firstText(adapter.getView(i, null, list)));
            }
        }
        return texts;
    }

    /**
     * Depth-first: a TextView, EditText included, gives its own text; a group gives its first
     * child that has text; anything else gives null.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The chip of a tag on the photo shown in the editor, or null. */
    private static View chip(ModifyPhotoActivity editor, String name) {
        // Child 0 of the big container holds the chips as direct children; only TextViews whose
        // text equals name match.
        ViewGroup big = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.ll722BigImgContainer)).getChildAt(0);
        for (int i = 0; i < big.getChildCount(); i++) {
            View v = big.getChildAt(i);
            if (v instanceof TextView && name.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        return null;
    }

    private static void tapTile(GridView grid, int position) {
        // Uses the grid's child view at the position, so the tile must be laid out as a child for
        // the click to carry a view.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    /** A finger taps the middle of the view through its window, which passes it only to a shown view. */
    private static void tap(View view) {
        // Window coordinates of the view's centre; the root view routes the events, so a hidden or
        // covered view does not get them.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles so work the tap posts runs before the caller checks.
        idle();
    }

    private static String badge(GridView grid, int position) {
        // The badge's text when it is visible, otherwise null; an unpicked tile has no visible
        // badge.
        TextView badge = grid.getChildAt(position).findViewById(R.id.ivP72ItemCheck);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private StreetPhotoPublishActivity publishScreen(String uuid) {
        return Robolectric.buildActivity(StreetPhotoPublishActivity.class, withUuid(StreetPhotoPublishActivity.class, uuid)).setup().get();
    }

    private Intent withUuid(Class<?> screen, String uuid) {
        // Every screen in the flow finds its draft through this extra.
        return new Intent(app, screen).putExtra("uuid", uuid);
    }

    /** A draft as the album leaves it: each photo compressed to a file of its own. */
    private String draft(File... photos) throws IOException {
        // A random uuid gives a new, empty draft in PublishDataManager.
        String uuid = UUID.randomUUID().toString();
        StreetPhotoPublishInfo info = PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid);
        for (File photo : photos) {
            // a.jpg is copied to cmp_a.jpg in the same folder, and REPLACE_EXISTING lets a later
            // draft from the same name overwrite the copy.
            File compressed = new File(photo.getParent(), "cmp_" + photo.getName());
            java.nio.file.Files.copy(photo.toPath(), compressed.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The copy is the draft photo and the original its source, as the lookups by source
            // rely on.
            info.addPhoto(Uri.fromFile(compressed), Uri.fromFile(photo));
        }
        return uuid;
    }

    private static Uri draftPhoto(String uuid, int index) {
        // The compressed uri at index in the draft's photo list, the key under which its tags are
        // kept.
        return PublishDataManager.getInstance().getStreetPhotoPublishInfo(uuid).getPhotoList().get(index);
    }

    private static TagInfo tag(String id, String name, int x, int y, String link) {
        TagInfo tag = new TagInfo();
        tag.setTagId(id);
        tag.setTagName(name);
        tag.setLocX(x);
        tag.setLocY(y);
        tag.setLink(link);
        return tag;
    }

    private String tagId(String name) {
        // Creates the tag on the server for this user and returns the id from the response's data.
        return (String) data(post(R.string.addTag, "userId", userId, "tagName", name)).get("tagId");
    }

    /** Where the location stand-in puts the phone. */
    private void locatedAt(String lat, String lng, String city, String cityCode) {
        // Passes the coordinates, city and city code under the location_ keys to standIn.
        standIn("location_lat", lat, "location_lng", lng, "location_city", city, "location_city_code", cityCode);
    }

    /** A photo on the phone: a real JPEG file. */
    private static File photo(String name, int width, int height) throws IOException {
        // Written under DCIM in external storage, with the folder made if it is missing.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        File file = new File(dir, name);
        ImageIO.write(image(width, height), "jpg", file);
        return file;
    }

    private static BufferedImage image(int width, int height) {
        // A solid orange RGB image of the given size.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static PhoneMedia phoneMedia() {
        // Registered under the media store's authority, so the app's queries for images reach
        // PhoneMedia.
        return Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** The phone's media store: the image rows a test adds, each a file on the phone. */
    public static class PhoneMedia extends QueryOnlyProvider {
        /**
         * Each row is id, file path and modified time, in the order add was called.
         */
        private final List<Object[]> rows = new ArrayList<>();

        File add(File file, long modified) {
            // Ids count from 1 in add order; modified is what the newest-first sort compares.
            rows.add(new Object[]{(long) rows.size() + 1, file.getPath(), modified});
            return file;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> columns = Arrays.asList(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED);
            List<Object[]> sorted = new ArrayList<>(rows);
            // Only this exact sort order is honoured, newest modified first; any other order keeps
            // the rows in add order.
            if ((MediaStore.Images.Media.DATE_MODIFIED + " DESC").equals(sortOrder)) {
                sorted.sort((a, b) -> Long.compare((Long) b[2], (Long) a[2]));
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : sorted) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Each projected column is looked up among the three known ones, so a column
                    // outside them gives index -1 and the lookup throws.
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG image.
            return "image/jpeg";
        }
    }

    /** Robolectric's camera hands over an empty picture; a device hands over a JPEG (640x480 here). */
    @Implements(Camera.class)
    public static class ShootingCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture is made in memory and handed to the jpeg callback before takePicture
            // returns; the shutter and raw callbacks are never called.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image(640, 480), "jpg", out);
            } catch (IOException e) {
                // Writing to memory should not fail, so a failure stops the test.
                throw new AssertionError(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** A device's camera: the picture comes later, and a second takePicture before it fails. */
    @Implements(Camera.class)
    public static class SlowCamera extends ShadowCamera {
        /**
         * Static, so it lasts across tests until a test clears it.
         */
        static Camera.PictureCallback taking;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A call while a callback is still held throws, so a second shutter press before the
            // picture arrives is visible as a failure.
            if (taking != null) {
                throw new RuntimeException("takePicture failed");
            }
            taking = jpeg;
        }
    }
}
