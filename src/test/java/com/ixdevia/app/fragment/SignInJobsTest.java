/*
 * Drives the app's login screen under Robolectric against the server held by StubServerRule: email
 * login, the three social logins, registration with a cropped avatar, code confirmation, password
 * recovery, logout and profile completion. Screens are opened through start, which records their
 * controllers so closeScreens can tear them all down after each test. Most steps go through
 * current, type and click, which always act on the fragment in the login screen's content_frame,
 * so login must be set before they are used. Replies arrive on other threads, so tests wait with
 * StubServerRule.waitFor, while idle only drains work already posted to the main looper. A sign-in
 * counts as done only when waitForMain sees the login screen finish, start the main screen and set
 * authStatus status to 1.
 */
package com.ixdevia.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;
import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.activity.CpaActivity;
import com.ixdevia.app.activity.LoginActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.crop_image.CropImageActivity;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.utils.DialogManager;
import com.ixdevia.app.utils.Prefs;
import com.vk.sdk.VKServiceActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The sign-in jobs, from the login screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SignInJobsTest {

    /**
     * Holds the server whose received requests, issued codes and mailed passwords the tests read;
     * a test that stops it must call srv.server.start() before any later step needs it.
     */
    @Rule public StubServerRule srv = new StubServerRule();
    /**
     * Holds picked.png, which pickAvatar rewrites on every pick.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private LoginActivity login;
    /**
     * Every controller made by start, in start order; closeScreens and sendLoginToBackground both
     * walk it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        // Goes from the resumed state that setup leaves, through pause and stop, to destroy.
        for (ActivityController<?> screen : started) screen.pause().stop().destroy();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume, so views can be found at once; a null intent is
        // accepted for screens that need no extras.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        started.add(screen);
        return screen.get();
    }

    @Test
    public void logInWithEmailRefusesEmptyFieldsShowsServerErrorThenOpensTheUsersCabinet() throws Exception {
        // With both fields empty, tapping enter must mark both of them with an error.
        login = start(LoginActivity.class, null);
        click(R.id.btn_enter);
        assertNotNull(((EditText) login.findViewById(R.id.et_email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.et_pass)).getError());

        type(R.id.et_email, "demo@example.com");
        type(R.id.et_pass, "wrong1");
        click(R.id.btn_enter);
        // A wrong password is refused, and the box shows the server's own error text.
        assertEquals("Неверный e-mail или пароль", dismissMessage(login));
        // the same refusal, with the server gone before its error texts are fetched: said, and the screen usable again
        stopServerAfter("login", () -> click(R.id.btn_enter));
        assertEquals(login.getString(R.string.need_internet_connection), dismissMessage(login));
        assertFalse(DialogManager.getLoader().isShowing());
        assertTrue(login.findViewById(R.id.btn_enter).isEnabled());
        // stopServerAfter left the server stopped, and the login below needs it.
        srv.server.start();

        // The email typed earlier is still in its field, so only the password is changed.
        Intent main = logIn("demo123");
        // An existing account signs in without the first_launch flag, unlike the new social users.
        assertFalse(main.getBooleanExtra("first_launch", false));
        assertEquals("demo@example.com", UserModel.getUserFromDatabase(login).getEmail());
        MainActivitySlidingMenu home = start(MainActivitySlidingMenu.class, main);
        // The cabinet and its balance load asynchronously after the main screen starts, so both
        // are waited for rather than read at once.
        StubServerRule.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentCabinet);
        TextView balance = (TextView) home.findViewById(R.id.tv_balance_value);
        StubServerRule.waitFor(() -> balance.getText().toString().startsWith("55"));
    }

    @Test
    public void socialLogInsSignInThroughSloginForFacebookGoogleAndVk() throws Exception {
        String facebook = socialUserId(R.id.iv_fb, FacebookActivity.class);
        String google = socialUserId(R.id.sign_in_button, GoogleSignInActivity.class);
        String vk = socialUserId(R.id.iv_vk, VKServiceActivity.class);
        // Each provider must give its own server user, so no two ids may match.
        assertFalse(facebook.equals(google) || google.equals(vk) || vk.equals(facebook));
    }

    /** A new social user is made by the server, has a session and goes to the main screen with first_launch. */
    private String socialUserId(int button, Class<? extends Activity> screen) throws Exception {
        // socialSignIn points login at a fresh login screen, so the database reads below go
        // through that screen's context.
        assertTrue(socialSignIn(button, screen).getBooleanExtra("first_launch", false));
        assertNotNull(UserModel.getUserFromDatabase(login).getAuth());
        return UserModel.getUserFromDatabase(login).getId();
    }

    @Test
    public void registerWithBirthDateAndCroppedGalleryPhotoSendsThemAndOpensConfirm() throws Exception {
        login = start(LoginActivity.class, null);
        // fillRegistration leaves the second registration page on screen, where the avatar and the
        // birth date are.
        fillRegistration("new@example.com");
        // The fragment is kept so its avatar view can still be read after the photo dialog and the
        // crop screen have come and gone.
        Fragment registration = current();
        cropAvatar(pickAvatar());
        assertNotNull(((ImageView) registration.getView().findViewById(R.id.iv_avatar)).getDrawable());
        // a second pick whose crop is cancelled keeps the avatar shown, and its file for the upload
        shadowOf(login).receiveResult(pickAvatar().intent, Activity.RESULT_CANCELED, null);
        // Delivers the cancelled crop result before anything else happens.
        idle();

        // the reply lands while the app is in the background: confirm is there when the user comes back
        click(R.id.btn_next);
        // The screen is sent to the background right after the tap, so the registration reply
        // lands while it is stopped.
        ActivityController<?> away = sendLoginToBackground();
        StubServerRule.waitFor(() -> current() instanceof FragmentConfirm);
        // restart and then resume bring the screen back to the foreground.
        away.restart().resume();
        String code = srv.server.getConfirmationCode("new@example.com");
        assertNotNull(code);
        // storedPreferences flattens every stored value into one string, so this checks that the
        // typed password appears in none of them while the account is unconfirmed.
        assertFalse(storedPreferences().contains("secret1"));
        click(R.id.btn_send_one_more);
        // Sending again replaces the code, so the wait ends once the server's code differs from
        // the first one.
        StubServerRule.waitFor(() -> !code.equals(srv.server.getConfirmationCode("new@example.com")));
        assertFalse(storedPreferences().contains("secret1"));
        // Asks the server directly, with the session the app stored, what registration sent for
        // this user.
        JSONObject user = StubServerRule.post("action", "getUser", "auth", UserModel.getUserFromDatabase(login).getAuth());
        assertEquals("newbie", user.getString("nickname"));
        Calendar birth = Calendar.getInstance();
        // clear zeroes every field, so the expected value is midnight local time on 7 January 1990
        // (month 0 is January), divided by 1000 because birth is compared in seconds.
        birth.clear();
        birth.set(1990, 0, 7);
        assertEquals(birth.getTimeInMillis() / 1000, user.getLong("birth"));
        // photo is a path that is resolved against server_url.
        try (InputStream in = new URL(new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url)), user.getString("photo")).openStream()) {
            BufferedImage sent = ImageIO.read(in);
            // The picked image is 300 by 200, so equal sides show that the cropped image, not the
            // original, was uploaded.
            assertEquals(sent.getWidth(), sent.getHeight());
        }
    }

    @Test
    public void registrationFormRefusesBadFirstFieldsAndAMissingPhotoWithoutAskingTheServer() throws Exception {
        login = start(LoginActivity.class, null);
        // Bad email, empty phone and the short password abc must each be marked on the first page.
        click(R.id.tv_registration);
        idle();
        type(R.id.et_email, "not-an-email");
        type(R.id.et_pass, "abc");
        click(R.id.btn_next);
        for (int field : new int[]{R.id.et_email, R.id.et_phone, R.id.et_pass}) {
            assertNotNull(((EditText) current().getView().findViewById(field)).getError());
        }
        // The block stays hidden, so the refused first fields did not let the form go on.
        assertEquals(View.GONE, current().getView().findViewById(R.id.ll_reg_agg_main).getVisibility());

        // The form is already open, so fillRegistration does not tap the registration link again
        // and just overwrites the fields.
        fillRegistration("nophoto@example.com");
        click(R.id.btn_next);
        idle();
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.tv_avatar_error).getVisibility());
        assertTrue(current() instanceof FragmentRegistration);
        // No code was issued for this email, so the server never received its registration.
        assertNull(srv.server.getConfirmationCode("nophoto@example.com"));

        // an unknown promo code is refused; with the server gone before its error texts are fetched, that is said
        cropAvatar(pickAvatar());
        type(R.id.et_promo_code, "NOSUCH");
        // The wait is on a register request, the one the promo code goes with.
        stopServerAfter("register", () -> click(R.id.btn_next));
        assertEquals(login.getString(R.string.need_internet_connection), dismissMessage(login));
        assertFalse(DialogManager.getLoader().isShowing());
    }

    @Test
    public void confirmWithTheIssuedCodeAfterSendingItAgainSignsInWithFirstLaunch() throws Exception {
        login = start(LoginActivity.class, null);
        // the login reply lands while the app is in the background: confirm is there when the user comes back
        ActivityController<?> away = logInUnconfirmed("late@example.com", () -> sendLoginToBackground());
        away.restart().resume();
        String first = srv.server.getConfirmationCode("late@example.com");
        // The password of the still unconfirmed account must not be stored.
        assertFalse(storedPreferences().contains("late123"));

        // The server issued no such code, so it is refused with the server's own text.
        type(R.id.et_confirm, "00000");
        click(R.id.btn_confirm);
        assertEquals("Неверный код подтверждения", dismissMessage(login));

        click(R.id.btn_send_one_more);
        StubServerRule.waitFor(() -> !first.equals(srv.server.getConfirmationCode("late@example.com")));
        // Lets the app handle the resend reply before the new code is typed.
        idle();
        assertFalse(storedPreferences().contains("late123"));
        type(R.id.et_confirm, srv.server.getConfirmationCode("late@example.com"));
        click(R.id.btn_confirm);
        Intent main = waitForMain();
        // A sign-in that goes through confirm carries first_launch, even though the account was
        // made earlier.
        assertTrue(main.getBooleanExtra("first_launch", false));
        assertEquals("late", UserModel.getUserFromDatabase(login).getNick());
    }

    @Test
    public void confirmSaysSoWhenTheServerIsGoneBeforeAnyOfItsReplies() throws Exception {
        login = start(LoginActivity.class, null);
        // Nothing runs between sending and waiting for confirm.
        logInUnconfirmed("late@example.com", () -> null);
        String internet = login.getString(R.string.need_internet_connection);
        // a wrong code is refused, and the server is gone before its error texts are fetched
        type(R.id.et_confirm, "00000");
        stopServerAfter("verify", () -> click(R.id.btn_confirm));
        assertEquals(internet, dismissMessage(login));
        assertFalse(DialogManager.getLoader().isShowing());
        // the verify request itself fails
        click(R.id.btn_confirm);
        // The server has been stopped since the first refusal, so this request fails outright.
        assertEquals(internet, dismissMessage(login));
        assertFalse(DialogManager.getLoader().isShowing());

        // verified, and the server is gone before the user's profile is fetched
        srv.server.start();
        // Goes back from confirm to the login form, so logInUnconfirmed can type into its fields
        // again.
        login.getSupportFragmentManager().popBackStackImmediate();
        logInUnconfirmed("late@example.com", () -> null);
        type(R.id.et_confirm, srv.server.getConfirmationCode("late@example.com"));
        stopServerAfter("verify", () -> click(R.id.btn_confirm));
        assertEquals(internet, dismissMessage(login));
        // The session is kept with status 1 even though the profile could not be fetched, and the
        // screen stays on confirm.
        assertEquals(1, login.getSharedPreferences("authStatus", Context.MODE_PRIVATE).getInt("status", 0));
        assertTrue(current() instanceof FragmentConfirm);
    }

    @Test
    public void aVerifyReplyAfterTheUserLeftConfirmIsStillTaken() throws Exception {
        login = start(LoginActivity.class, null);
        logInUnconfirmed("late@example.com", () -> null);
        type(R.id.et_confirm, srv.server.getConfirmationCode("late@example.com"));
        click(R.id.btn_confirm);
        // The user leaves confirm right after tapping, before the verify reply has arrived.
        login.getSupportFragmentManager().popBackStackImmediate();
        // The late reply must still set status 1, while the login form stays on screen.
        StubServerRule.waitFor(() -> login.getSharedPreferences("authStatus", Context.MODE_PRIVATE).getInt("status", 0) == 1);
        assertTrue(current() instanceof FragmentLogin);
    }

    @Test
    public void forgotPasswordShowsTheServersErrorForAnUnknownEmailAndMailsAKnownOne() throws Exception {
        login = start(LoginActivity.class, null);
        click(R.id.tv_forgot_password);
        idle();
        // The recovery dialog is a child of the login fragment, found by its tag.
        DialogFragment forgot = (DialogFragment) current().getChildFragmentManager().findFragmentByTag("DialogForgotPassword");
        Dialog dialog = forgot.getDialog();
        ((EditText) dialog.findViewById(R.id.et_email)).setText("nobody@example.com");
        dialog.findViewById(R.id.btn_next).performClick();
        assertEquals("Профиль не найден", dismissMessage(login));

        ((EditText) dialog.findViewById(R.id.et_email)).setText("anna@example.com");
        dialog.findViewById(R.id.btn_next).performClick();
        // The dialog is removed once the server accepts a known email.
        StubServerRule.waitFor(() -> !forgot.isAdded());
        // The password the server mailed must then work for an ordinary login.
        String mailed = srv.server.getRecoveredPassword("anna@example.com");
        type(R.id.et_email, "anna@example.com");
        type(R.id.et_pass, mailed);
        click(R.id.btn_enter);
        waitForMain();
    }

    @Test
    public void logOutFromOptionsAndOnError23ClearTheSessionAndOpenLogin() throws Exception {
        login = start(LoginActivity.class, null);
        type(R.id.et_email, "ivan@example.com");
        // The email is typed before logIn, which only fills in the password.
        Intent main = logIn("ivan123");
        String auth = UserModel.getUserFromDatabase(login).getAuth();
        MainActivitySlidingMenu home = start(MainActivitySlidingMenu.class, main);
        home.findViewById(R.id.ll_options).performClick();
        StubServerRule.waitFor(() -> home.findViewById(R.id.logout) != null);
        home.findViewById(R.id.logout).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes once logout is done, so the wait ends there.
        StubServerRule.waitFor(home::isFinishing);
        assertSignedOut(home);
        // After logout the server answers error 23 to the old session.
        assertEquals(23, StubServerRule.post("action", "getUser", "auth", auth).getJSONArray("error").getInt(0));

        // a stored session the server no longer knows: the first answer is error 23
        UserModel stale = new UserModel();
        stale.setAuth(auth);
        UserModel.updateUserInDatabase(home, stale);
        // A stale session plus status 1 makes the app treat the user as signed in when the main
        // screen starts.
        home.getSharedPreferences("authStatus", Context.MODE_PRIVATE).edit().putInt("status", 1).commit();
        // Started with no extras, the main screen asks the server with the stale session, and the
        // error it gets signs the user out.
        MainActivitySlidingMenu again = start(MainActivitySlidingMenu.class, null);
        StubServerRule.waitFor(again::isFinishing);
        assertSignedOut(again);
    }

    @Test
    public void profileCompletionAskedByAnOfferSavesEmailPhoneAndNickThroughUpdateUser() throws Exception {
        Intent main = socialSignIn(R.id.iv_vk, VKServiceActivity.class);
        MainActivitySlidingMenu home = start(MainActivitySlidingMenu.class, main);
        // Waits for the main screen's own load, seen by a stored promo, before the offer screen
        // opens.
        StubServerRule.waitFor(() -> !Prefs.getMyPromo(home).isEmpty());
        CpaActivity offer = start(CpaActivity.class, new Intent().putExtra("id", 202L).putExtra("mode", 1).putExtra("status", -1));
        // For this freshly made social user, tapping install opens the DialogPostReg form instead.
        offer.findViewById(R.id.pb_install).performClick();
        idle();
        DialogFragment postReg = (DialogFragment) offer.getSupportFragmentManager().findFragmentByTag("DialogPostReg");
        Dialog form = postReg.getDialog();
        ((EditText) form.findViewById(R.id.et_email)).setText("social@example.com");
        ((EditText) form.findViewById(R.id.et_phone)).setText("79005556677");
        ((EditText) form.findViewById(R.id.et_nick)).setText("social");
        ((EditText) form.findViewById(R.id.et_pass)).setText("social1");
        ((EditText) form.findViewById(R.id.et_confirm_pass)).setText("social1");
        form.findViewById(R.id.btn_next).performClick();
        // The phone reaches the local database only after the update reply, so the wait is on it,
        // and the other fields are then read.
        StubServerRule.waitFor(() -> "79005556677".equals(UserModel.getUserFromDatabase(offer).getPhone()));
        assertFalse(postReg.isAdded());
        assertEquals("social@example.com", UserModel.getUserFromDatabase(offer).getEmail());
        assertEquals("social", UserModel.getUserFromDatabase(offer).getNick());
    }

    /** Taps a social sign-in button, lets the stand-in screen answer and returns the main screen's intent. */
    private Intent socialSignIn(int button, Class<? extends Activity> screen) throws Exception {
        login = start(LoginActivity.class, null);
        click(button);
        // The button must start the provider's screen for a result.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
        Activity answer = Robolectric.buildActivity(screen, asked.intent).setup().get();
        // The result code and intent that this answering screen set during setup are handed back
        // to login as its result.
        shadowOf(login).receiveResult(asked.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
        return waitForMain();
    }

    private void assertSignedOut(Activity home) {
        // getNextStartedActivity takes the next started intent off the screen's queue, so it can
        // be checked only once.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserModel.getUserFromDatabase(home).getAuth());
        // A status of 0 also covers a missing key, because 0 is the default read here.
        assertEquals(0, home.getSharedPreferences("authStatus", Context.MODE_PRIVATE).getInt("status", 0));
    }

    private void fillRegistration(String email) {
        // Taps the link only from the login form, so the method can also refill a form already
        // open.
        if (!(current() instanceof FragmentRegistration)) click(R.id.tv_registration);
        idle();
        type(R.id.et_email, email);
        type(R.id.et_phone, "79001112233");
        type(R.id.et_pass, "secret1");
        type(R.id.et_confirm_pass, "secret1");
        // Moves on to the second page, which holds the name, nick and birth date fields.
        click(R.id.btn_next);
        type(R.id.et_first_name, "New");
        type(R.id.et_last_name, "User");
        type(R.id.et_nick, "newbie");
        click(R.id.et_birth);
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, and the field must then show 07.01.1990.
        date.updateDate(1990, 0, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07.01.1990", ((EditText) login.findViewById(R.id.et_birth)).getText().toString());
    }

    /** Opens the gallery from the avatar's photo dialog, picks an image and returns the crop screen's request. */
    private ShadowActivity.IntentForResult pickAvatar() throws Exception {
        File picked = new File(folder.getRoot(), "picked.png");
        // A non-square image, so the square crop can be told apart from it later.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);
        click(R.id.iv_avatar);
        idle();
        DialogFragment photo = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("DialogPhoto");
        photo.getDialog().findViewById(R.id.ll_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Once the gallery answers, the app starts the crop screen for a result, and that request
        // is what is returned.
        shadowOf(login).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return shadowOf(login).getNextStartedActivityForResult();
    }

    private void cropAvatar(ShadowActivity.IntentForResult crop) {
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropScreen.findViewById(R.id.btn_crop_ok).performClick();
        shadowOf(login).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // Advances the looper clock by a second, so posts delayed up to then also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Registers an unconfirmed account straight on the server, logs in with it from the login screen, runs
     * whileSent as the request goes out and waits for confirm; returns what whileSent returned.
     */
    private <T> T logInUnconfirmed(String email, Callable<T> whileSent) throws Exception {
        // An account registered straight on the server is still unconfirmed, so logging in with it
        // leads to confirm.
        StubServerRule.post("action", "register", "email", email, "password", "late123", "nickname", "late", "phone", "79001112233");
        type(R.id.et_email, email);
        type(R.id.et_pass, "late123");
        click(R.id.btn_enter);
        // whileSent runs after the tap and before the wait, while the login request may still be
        // on its way.
        T result = whileSent.call();
        StubServerRule.waitFor(() -> current() instanceof FragmentConfirm);
        return result;
    }

    /** The login screen goes to the background with its state saved, as when the user switches to another app. */
    private ActivityController<?> sendLoginToBackground() {
        for (ActivityController<?> screen : started) {
            // Pauses and stops the screen, then saves its state, and returns the controller so the
            // caller can restart it.
            if (screen.get() == login) return screen.pause().stop().saveInstanceState(new Bundle());
        }
        // Reached only when login was not opened through start.
        throw new AssertionError("no login screen");
    }

    /** Sends a request through the app and stops the server once it has answered, before the app takes the reply. */
    private void stopServerAfter(String action, Runnable send) throws Exception {
        // Only requests received after this point count, so earlier requests with the same action
        // are skipped.
        int before = srv.server.received.size();
        send.run();
        while (srv.server.received.stream().skip(before).noneMatch(r -> action.equals(r.get("action")))) Thread.sleep(10);
        Thread.sleep(1000); // the reply is sent and waits for the main looper, which only this thread runs
        srv.server.stop();
    }

    private String storedPreferences() {
        // getAll().toString() puts every key and value into one string, so contains finds a value
        // anywhere in the stored preferences.
        return login.getSharedPreferences("ComplexPreferences", Context.MODE_PRIVATE).getAll().toString();
    }

    /** Fills the password, taps the button and returns the main screen's intent once signed in. */
    private Intent logIn(String password) throws Exception {
        type(R.id.et_pass, password);
        click(R.id.btn_enter);
        return waitForMain();
    }

    private Intent waitForMain() throws Exception {
        StubServerRule.waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivitySlidingMenu.class.getName(), main.getComponent().getClassName());
        // A completed sign-in always leaves authStatus status at 1.
        assertEquals(1, login.getSharedPreferences("authStatus", Context.MODE_PRIVATE).getInt("status", 0));
        return main;
    }

    /** Waits for the error box, reads its text and closes it with its button. */
    private static String dismissMessage(FragmentActivity activity) throws Exception {
        StubServerRule.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DialogMessage") != null);
        Dialog box = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogMessage")).getDialog();
        String text = ((TextView) box.findViewById(R.id.tv_body)).getText().toString();
        // The close button dismisses the box, and idle lets the removal run so a later call waits
        // for a new box instead of finding this one.
        box.findViewById(R.id.tv_button).performClick();
        idle();
        return text;
    }

    private Fragment current() {
        // Returns whatever the login screen's content_frame holds right now, which each step reads
        // afresh.
        return login.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void type(int id, String text) {
        ((EditText) current().getView().findViewById(id)).setText(text);
    }

    private void click(int id) {
        // performClick runs the listener at once; any server reply comes later and must be waited
        // for.
        current().getView().findViewById(id).performClick();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
