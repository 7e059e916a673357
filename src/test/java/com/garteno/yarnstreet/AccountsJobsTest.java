/*
 * Drives the account screens through Robolectric the way a user would: it taps buttons or calls
 * click handlers, types into fields and follows each started activity with open, which builds the
 * child from the exact intent its parent started. back later hands that child's result to its
 * parent, so a chain of back calls replays a whole screen stack. Dialogs and toasts are awaited
 * through their shadows, which are reset each time so the next wait needs a new one. After the
 * screens finish, the server's records are checked through login and data.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteno.yarnstreet.activity.AgreementActivity;
import com.garteno.yarnstreet.activity.AuthorizeActivity;
import com.garteno.yarnstreet.activity.HomeActivity;
import com.garteno.yarnstreet.activity.LoginActivity;
import com.garteno.yarnstreet.activity.LostPasswordActivity;
import com.garteno.yarnstreet.activity.RegeditActivity;
import com.garteno.yarnstreet.activity.RegeditStep1Activity;
import com.garteno.yarnstreet.activity.RegeditStep2Activity;
import com.garteno.yarnstreet.activity.RegeditStep3Activity;
import com.garteno.yarnstreet.activity.SettingAreaActivity;
import com.garteno.yarnstreet.activity.SettingAreaChinaActivity;
import com.garteno.yarnstreet.activity.SettingAreaChinaProvinceActivity;
import com.garteno.yarnstreet.activity.SettingAreaOverseaActivity;
import com.garteno.yarnstreet.activity.SplashActivity;
import com.garteno.yarnstreet.activity.VerifyCodeActivity;
import com.garteno.yarnstreet.activity.WelcomeActivity;
import com.garteno.yarnstreet.model.RegeditInfo;
import com.garteno.yarnstreet.model.UserInfo;
import com.garteno.yarnstreet.util.UserManager;
import com.garteno.yarnstreet.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.smssdk.SMSSDK;

/**
 * Jobs A3-A11 (jobs.md): register, agreement, log in by phone, QQ, WeChat, Weibo, reset a forgotten
 * password, stay logged in; then the input rules and refusals they rest on.
 */
public class AccountsJobsTest extends TestSupport {

    /**
     * An eleven-digit number beginning with 1 is accepted; the tests vary it to be refused, as
     * 23800000001 (first digit 2) and 1380000000 (ten digits).
     */
    private static final String PHONE = "13800000001";

    /**
     * Child to parent, filled by open and read by back; back only works on activities that open
     * produced.
     */
    private final Map<Activity, Activity> parents = new HashMap<>();
    /**
     * The intent each child was started with; back passes it to receiveResult so the result
     * reaches the parent's pending request.
     */
    private final Map<Activity, Intent> requests = new HashMap<>();

    // ---------------------------------------------------------------- jobs

    @Test
    public void registerInThreeStepsWithAnSmsCodeLogsInAndWelcomeOpensHome() throws IOException {
        // setup takes the activity through create, start and resume, so its views and handlers are
        // live.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnWelcomeRegeditOnClick(null);
        // open takes the activity welcome started last and shows it, so the register chooser here
        // is the one that button launched.
        RegeditActivity regedit = open(welcome, RegeditActivity.class);
        regedit.btnToRegS1PageOnClick(null);
        RegeditStep1Activity step1 = open(regedit, RegeditStep1Activity.class);
        type(step1, R.id.etP41Name, "街拍达人");
        step1.findViewById(R.id.rbP41Female).performClick();
        type(step1, R.id.etP41Store, "纱线小铺");

        // the avatar: a photo picked from the album, then the system crop writes to the Uri it was given
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The read permission is granted before this tap, so the album choice below can start its
        // picker.
        step1.btnP41UploadPhotoOnClick(null);
        waitForDialog().findViewById(R.id.btnSpOpenAlbum).performClick();
        ShadowActivity.IntentForResult album = shadowOf(step1).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        File picked = new File(app.getFilesDir(), "picked.jpg");
        // A real 640x480 JPEG, so the code that reads the picked photo has something it can
        // decode.
        Files.write(picked.toPath(), image("jpg", 640, 480));
        // The album answer carries the picked file's Uri, and step one must pass that same Uri on
        // to the crop request checked next.
        shadowOf(step1).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(step1).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        // Plays the crop app's part: a 300x300 image is written to the file path step one named as
        // the crop output.
        Files.write(Paths.get(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), image("jpg", 300, 300));
        shadowOf(step1).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // A drawable in the avatar view shows that step one read the cropped file after the crop
        // result came back.
        assertNotNull(((ImageView) step1.findViewById(R.id.ivP41UserPhoto)).getDrawable());

        // the area picker: 中国 -> 河北 -> 邢台
        step1.findViewById(R.id.tvP41Area).performClick();
        SettingAreaActivity area = open(step1, SettingAreaActivity.class);
        area.btnP1213ChinaOnClick(null);
        SettingAreaChinaActivity china = open(area, SettingAreaChinaActivity.class);
        // tapRow finds the province row by its label among the rows the adapter builds.
        tapRow(china, R.id.lvP12131ListContainer, R.id.btnP12131ItemProvince, "河北");
        SettingAreaChinaProvinceActivity province = open(china, SettingAreaChinaProvinceActivity.class);
        tapRow(province, R.id.lvP121311ListContainer, R.id.btnP121311ItemCity, "邢台");
        // Three hops: province hands its result to china, china to area, and area to step one,
        // which then shows the chosen area.
        back(back(back(province)));
        // Province and city come back joined by a single space.
        assertEquals("河北 邢台", text(step1, R.id.tvP41Area));

        step1.btnP41NextOnClick(null);
        RegeditStep2Activity step2 = open(step1, RegeditStep2Activity.class);
        type(step2, R.id.etP42PhoneNo, PHONE);
        type(step2, R.id.etP42Password, "secret1");
        step2.btnP42NextOnClick(null);
        // The number is confirmed in a dialog before any code is sent.
        Dialog confirm = waitForDialog();
        assertEquals(PHONE, ((TextView) confirm.findViewById(R.id.tvP42Dialog2PhoneNo)).getText().toString());
        confirm.findViewById(R.id.btnP42ChkPhoneOk).performClick();

        RegeditStep3Activity step3 = open(step2, RegeditStep3Activity.class);
        // Idling the looper lets the code sending started by step three run before the sent code
        // is read.
        idle();
        // getSentCode returns the code the SDK sent to this number under country code 86, so the
        // right code is typed.
        type(step3, R.id.etP43VerifyCode, SMSSDK.getSentCode("86", PHONE));
        step3.btnP43FinishOnClick(null);
        waitFor("register and log in", step3::isFinishing);
        // Four hops, step3 to step2 to step1 to regedit to welcome; welcome must then have
        // finished and started Home.
        assertRelaysHome(back(back(back(back(step3)))));

        // The server's own record for the new account shows that every field from step one was
        // stored.
        Map<String, Object> user = data(login(PHONE, "secret1"));
        assertEquals("街拍达人", user.get("userName"));
        // The female radio button is stored as this value.
        assertEquals("女", user.get("sex"));
        assertEquals("河北", user.get("province"));
        assertEquals("邢台", user.get("city"));
        assertEquals("纱线小铺", user.get("store"));
        // A non-empty image field means the cropped avatar was uploaded with the registration.
        assertFalse(((String) user.get("image")).isEmpty());
        // The login that followed registration also stored the user locally.
        assertEquals(PHONE, UserManager.getInstance().getUserInfo(app).getPhoneNumber());
    }

    @Test
    public void aPhotoCroppedWhileRegisterStepOneIsRecreatedStillBecomesTheAvatar() throws IOException {
        // Granted before the picker opens, as in the full registration test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<RegeditStep1Activity> controller = Robolectric.buildActivity(RegeditStep1Activity.class).setup();
        controller.get().btnP41UploadPhotoOnClick(null);
        waitForDialog().findViewById(R.id.btnSpOpenAlbum).performClick();
        ShadowActivity.IntentForResult album = shadowOf(controller.get()).getNextStartedActivityForResult();
        File picked = new File(app.getFilesDir(), "picked.jpg");
        Files.write(picked.toPath(), image("jpg", 640, 480));
        shadowOf(controller.get()).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The output Uri is read before recreation, while the first instance still holds it.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(Paths.get(output.getPath()), image("jpg", 300, 300));

        // the system recreates step one while the crop app is in front
        RegeditStep1Activity step1 = controller.recreate().get();
        // The crop result goes to the new instance with the same request intent; the avatar only
        // appears if the output path outlived the old instance.
        shadowOf(step1).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) step1.findViewById(R.id.ivP41UserPhoto)).getDrawable());
    }

    @Test
    public void theAgreementOpensFromRegisterStepOne() {
        RegeditStep1Activity step1 = Robolectric.buildActivity(RegeditStep1Activity.class).setup().get();
        // The agreement link is a span inside a text view, not a button, so tapLink runs its
        // ClickableSpan.
        tapLink(step1, R.id.tvAgreementLink);
        assertNotNull(open(step1, AgreementActivity.class));
    }

    @Test
    public void logInWithPhoneAndPasswordAndWelcomeOpensHome() {
        // The account is created on the server first, so only the login screens are under test.
        register(PHONE, "secret1", "老用户");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.btnWelcomeRegeditOnClick(null);
        RegeditActivity regedit = open(welcome, RegeditActivity.class);
        regedit.btnToLoginPageOnClick(null);
        LoginActivity login = open(regedit, LoginActivity.class);
        type(login, R.id.etP5PhoneNo, PHONE);
        type(login, R.id.etP5Password, "secret1");
        login.btnP5LoginOnClick(null);
        waitFor("login", login::isFinishing);
        // Two hops, login to regedit to welcome, which then opens Home.
        assertRelaysHome(back(back(login)));
        assertEquals("老用户", UserManager.getInstance().getUserInfo(app).getUserName());
    }

    @Test
    public void logInWithQqSignsUpTheQqUserAndPadsAShortNickname() {
        // standIn supplies the openid and nickname the QQ login receives; the two-letter nickname
        // is what gets padded.
        standIn("qq_openid", "QQOPENID01", "qq_nickname", "Al");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.ivQqLoginOnClick(null);
        AuthorizeActivity authorize = open(login, AuthorizeActivity.class);
        // The login screen finishes only after the authorize screen has handed back the QQ
        // account.
        waitFor("QQ login", login::isFinishing);
        assertTrue(authorize.isFinishing());
        assertToPageHome(login);
        UserInfo user = UserManager.getInstance().getUserInfo(app);
        assertEquals("QQOPENID01", user.getQqNumber());
        // A two-letter nickname gains four digits, so a name such as Al0427 matches; the assertion
        // message shows the name actually made.
        assertTrue(user.getUserName(), user.getUserName().matches("Al\\d{4}"));
        // The stored auth info keeps the openid the login received.
        assertEquals("QQOPENID01", user.getQqAuthInfo().getString("openid"));
    }

    @Test
    public void logInWithWeiboFromTheChooserFetchesTheScreenName() {
        // Weibo's uid and screen name are supplied; the screen name becomes the user name.
        standIn("weibo_uid", "5566778899", "weibo_screen_name", "微博街拍");
        RegeditActivity regedit = Robolectric.buildActivity(RegeditActivity.class).setup().get();
        // Here the chooser, not the login screen, starts the Weibo login and must finish with
        // toPage Home.
        regedit.ivXinlangLoginOnClick(null);
        AuthorizeActivity authorize = open(regedit, AuthorizeActivity.class);
        waitFor("Weibo login", regedit::isFinishing);
        assertTrue(authorize.isFinishing());
        assertToPageHome(regedit);
        UserInfo user = UserManager.getInstance().getUserInfo(app);
        assertEquals("5566778899", user.getSinaBlog());
        assertEquals("微博街拍", user.getUserName());
    }

    @Test
    public void weixinAnswerReachesWxEntryAndItsCancelClosesThePage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.ivWeixinLoginOnClick(null);
        idle();
        // The WeChat answer arrives as a plain start of WXEntryActivity, not as a result, so it is
        // read with getNextStartedActivity.
        Intent answer = shadowOf(login).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Built from the answer intent, the entry page handles the cancel on its own creation.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        // After a cancel, the login screen stays open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void resetAForgottenPasswordBySmsThenLoggedInWithTheNewOne() {
        register(PHONE, "oldpass1", "忘记密码的人");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapLink(login, R.id.tvLostPassword);
        // The phone prompt is read with getLatestDialog; waitForDialog below watches only alert
        // dialogs.
        Dialog askPhone = ShadowDialog.getLatestDialog();
        ((EditText) askPhone.findViewById(R.id.etP5Dialog1PhoneNo)).setText(PHONE);
        askPhone.findViewById(R.id.btnP5PhoneInputOk).performClick();
        Dialog confirm = waitForDialog();
        // The prompt closes once the number is found and the confirm dialog opens.
        assertFalse(askPhone.isShowing());
        confirm.findViewById(R.id.btnP5ChkPhoneOk).performClick();

        VerifyCodeActivity verify = open(login, VerifyCodeActivity.class);
        idle();
        type(verify, R.id.etVcVerifyCode, SMSSDK.getSentCode("86", PHONE));
        verify.btnVcFinishOnClick(null);
        // Idling lets the code check finish before the new-password screen is looked for.
        idle();
        LostPasswordActivity lost = open(verify, LostPasswordActivity.class);
        type(lost, R.id.etP51NewPassword1, "newpass1");
        type(lost, R.id.etP51NewPassword2, "newpass1");
        lost.btn51FinishOnClick(null);
        waitFor("new password and login", lost::isFinishing);
        // Two hops, lost to verify to login; login must end with toPage Home.
        assertToPageHome(back(back(lost)));

        // Status 1 is a successful login and 0 a refused one, so only the new password now works.
        assertEquals("1", login(PHONE, "newpass1").get("status"));
        assertEquals("0", login(PHONE, "oldpass1").get("status"));
    }

    @Test
    public void aStoredLoginLogsInAtTheNextStartAndOneTheServerRejectsOpensWelcome() {
        registerAndLogin(PHONE, "secret1", "常客");
        // The first-start flag is cleared so the splash takes the path for a returning user.
        app.getSharedPreferences(app.getString(R.string.sharedPreferences_first), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.firstInFlg), false).commit();
        // With a stored login the server still accepts, the splash goes straight to Home.
        assertEquals(HomeActivity.class.getName(), startSplash().getComponent().getClassName());

        // Changing the password on the server behind the app's back makes the stored login stale.
        post(R.string.modifyPassword, "phoneNumber", PHONE, "userPassword", "changed-elsewhere");
        assertEquals(WelcomeActivity.class.getName(), startSplash().getComponent().getClassName());
        // A rejected stored login also clears the stored user info.
        assertNull(UserInfo.readUserinfoFromSharedPreferences(app));
    }

    // ---------------------------------------------------------------- rules and refusals

    @Test
    public void registerRulesAndAPhoneAlreadyRegisteredLeadsToLogin() {
        register(PHONE, "secret1", "先来的人");
        RegeditActivity regedit = Robolectric.buildActivity(RegeditActivity.class).setup().get();
        regedit.btnToRegS1PageOnClick(null);
        RegeditStep1Activity step1 = open(regedit, RegeditStep1Activity.class);
        assertToast("请输入姓名", () -> step1.btnP41NextOnClick(null));
        // abc is one character short of four, and ab-cd has a hyphen, which the name rule does not
        // allow.
        for (String bad : new String[] {"abc", "ab-cd"}) {
            type(step1, R.id.etP41Name, bad);
            assertToast("姓名必须4-30位中英文、数字和下划线", () -> step1.btnP41NextOnClick(null));
        }
        type(step1, R.id.etP41Name, "张三");
        // With a name accepted, the next refusal is the missing area.
        assertToast("请选择地区", () -> step1.btnP41NextOnClick(null));

        // an overseas area: the first country of the first letter group
        step1.tvP41AreaOnClick(null);
        SettingAreaActivity area = open(step1, SettingAreaActivity.class);
        area.btnP1213OverseaOnClick(null);
        SettingAreaOverseaActivity oversea = open(area, SettingAreaOverseaActivity.class);
        ListView list = (ListView) oversea.findViewById(R.id.lvP12132ListContainer);
        waitFor("countries", () -> list.getAdapter().getCount() > 0);
        // Row 0 is the first letter group; its first child is the first country in it.
        ViewGroup group = (ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.llItemOcgGroupContainer);
        group.getChildAt(0).performClick();
        // Two hops, oversea to area to step1; an overseas choice shows the country alone.
        back(back(oversea));
        assertEquals("澳大利亚", text(step1, R.id.tvP41Area));
        step1.btnP41NextOnClick(null);
        RegeditStep2Activity step2 = open(step1, RegeditStep2Activity.class);

        assertToast("请输入手机号码", () -> step2.btnP42NextOnClick(null));
        type(step2, R.id.etP42PhoneNo, "23800000001");
        assertToast("请正确输入手机号码", () -> step2.btnP42NextOnClick(null));
        type(step2, R.id.etP42PhoneNo, PHONE);
        assertToast("请输入密码", () -> step2.btnP42NextOnClick(null));
        // Five characters, seventeen characters, and characters outside letters, digits and
        // symbols each break the password rule.
        for (String bad : new String[] {"abc12", "abcdefghijklmnopq", "密码abcdef"}) {
            type(step2, R.id.etP42Password, bad);
            assertToast("密码必须6-16个字母、数字、符号", () -> step2.btnP42NextOnClick(null));
        }
        // Sixteen characters mixing letters, digits and symbols, the longest the rule allows.
        type(step2, R.id.etP42Password, "a1!b2@c3#d4$e5%f");
        step2.btnP42NextOnClick(null);
        Dialog taken = waitForDialog();
        // The phone is already registered, so the dialog offers login instead of going on.
        assertEquals("该手机号码已注册", ((TextView) taken.findViewById(R.id.tvP42Dialog1Msg)).getText().toString());
        taken.findViewById(R.id.btnP42ToLogin).performClick();
        // Two hops, step2 to step1 to regedit; the chooser then starts Login and stays open
        // itself.
        back(back(step2));
        assertNotNull(open(regedit, LoginActivity.class));
        assertFalse(regedit.isFinishing());
    }

    @Test
    public void aWrongSmsCodeShowsTheServiceDescriptionAndRegistersNobody() {
        // Step three is built directly from an intent with the registration info, skipping steps
        // one and two.
        RegeditInfo info = new RegeditInfo();
        info.setPhoneNumber(PHONE);
        info.setPassword("x");
        Intent intent = new Intent(app, RegeditStep3Activity.class).putExtra("regeditInfo", info);
        RegeditStep3Activity step3 = Robolectric.buildActivity(RegeditStep3Activity.class, intent).setup().get();
        assertToast("请输入验证码", () -> step3.btnP43FinishOnClick(null));
        // Picks a code sure to differ from the sent one: if 0000 was sent, 1111 is typed.
        String wrong = SMSSDK.getSentCode("86", PHONE).equals("0000") ? "1111" : "0000";
        type(step3, R.id.etP43VerifyCode, wrong);
        assertToast("验证码错误", () -> step3.btnP43FinishOnClick(null));
        assertFalse(step3.isFinishing());
        // Status 0 shows the wrong code left no account behind.
        assertEquals("0", login(PHONE, "x").get("status"));
    }

    @Test
    public void loginRulesAndAWrongPasswordShowTheirMessages() {
        register(PHONE, "secret1", "老用户");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertToast("请输入手机号码", () -> login.btnP5LoginOnClick(null));
        // Ten digits, one short of a valid number.
        type(login, R.id.etP5PhoneNo, "1380000000");
        assertToast("请正确输入手机号码", () -> login.btnP5LoginOnClick(null));
        type(login, R.id.etP5PhoneNo, PHONE);
        assertToast("请输入密码", () -> login.btnP5LoginOnClick(null));
        type(login, R.id.etP5Password, "wrong12");
        // The server refuses the wrong password, and its message is shown as a toast.
        assertToast("手机号码或密码错误", () -> login.btnP5LoginOnClick(null));
        assertFalse(login.isFinishing());
        assertNull(UserManager.getInstance().getUserInfo(app));
    }

    @Test
    public void lostPasswordRefusesAnUnknownNumberAndChecksTheNewPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapLink(login, R.id.tvLostPassword);
        Dialog askPhone = ShadowDialog.getLatestDialog();
        ((EditText) askPhone.findViewById(R.id.etP5Dialog1PhoneNo)).setText(PHONE);
        // Nobody registered this number in this test, so the prompt refuses it.
        assertToast("该手机号码尚未注册", () -> askPhone.findViewById(R.id.btnP5PhoneInputOk).performClick());
        // After the refusal the prompt stays up for another number.
        assertTrue(askPhone.isShowing());

        // The reset screen is built directly with the phone number extra, skipping the code check.
        LostPasswordActivity lost = Robolectric.buildActivity(LostPasswordActivity.class,
                new Intent(app, LostPasswordActivity.class).putExtra("phoneNo", PHONE)).setup().get();
        assertToast("请输入新密码", () -> lost.btn51FinishOnClick(null));
        type(lost, R.id.etP51NewPassword1, "short");
        // Five characters, one under the minimum of six.
        assertToast("新密码必须6-16个字母、数字、符号", () -> lost.btn51FinishOnClick(null));
        type(lost, R.id.etP51NewPassword1, "newpass1");
        type(lost, R.id.etP51NewPassword2, "newpass2");
        // Both fields are valid alone but differ, and they must match.
        assertToast("两次输入的新密码不一致", () -> lost.btn51FinishOnClick(null));
        assertFalse(lost.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Shows the activity the parent started last, as the system would. */
    private <T extends Activity> T open(Activity parent, Class<T> type) {
        // nextStartedForResult returns the intent the parent started for this type.
        Intent started = nextStartedForResult(parent, type);
        T child = Robolectric.buildActivity(type, started).setup().get();
        // Recorded so back can later return this child's result to its parent.
        parents.put(child, parent);
        requests.put(child, started);
        return child;
    }

    /** Hands a finished activity's result to the one that started it; returns that one. */
    private Activity back(Activity child) {
        // Only a finishing activity has a final result to deliver.
        assertTrue(child + " still open", child.isFinishing());
        Activity parent = parents.get(child);
        // The child's result code and intent reach the parent under the request it started.
        shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Idling lets the parent's handling of the result, such as finishing or starting Home, run
        // before the caller checks it.
        idle();
        return parent;
    }

    private void assertToPageHome(Activity finished) {
        assertTrue(finished.isFinishing());
        // The chooser screens tell their caller where to go next through the toPage extra of an OK
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(finished).getResultCode());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(finished).getResultIntent().getStringExtra(app.getString(R.string.toPage)));
    }

    /** The relay reached Welcome (the chooser finished with toPage Home), which opened Home. */
    private void assertRelaysHome(Activity welcome) {
        // Guards that the chain of back calls ended at the welcome screen and not elsewhere.
        assertTrue(welcome instanceof WelcomeActivity);
        assertTrue(welcome.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    private void tapRow(Activity activity, int listId, int buttonId, String label) {
        ListView list = (ListView) activity.findViewById(listId);
        // Rows may load in the background, so the count is awaited first.
        waitFor("list rows", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row, so clicking its button fires the
            // listener the adapter attached there.
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(buttonId);
            if (label.equals(row.getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row carries the label.
        throw new AssertionError("no row " + label);
    }

    /** A tap on a text link runs the first ClickableSpan there, as LinkMovementMethod does. */
    private static void tapLink(Activity activity, int id) {
        TextView link = (TextView) activity.findViewById(id);
        // The link text must be a Spanned; a plain string would fail this cast.
        Spanned text = (Spanned) link.getText();
        // Index 0 takes the first span; a text with no ClickableSpan fails here.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
    }

    private Intent startSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper clock by three seconds so a delayed start posted by the splash
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor("splash", splash::isFinishing);
        // The splash's next started activity names where the app went at start.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static Dialog waitForDialog() {
        // Both checks are needed: a dialog that was created but is not showing yet does not count.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Resetting means the next call waits for a newer dialog instead of returning this one
        // again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    /** Runs the action and waits for the toast it shows (the server's answer, if it asks one). */
    private static void assertToast(String expected, Runnable action) {
        // Clears older toasts so one from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        action.run();
        // The wait covers toasts shown only after a server round trip.
        waitFor("toast " + expected, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
