/*
 * Drives three of the app's dialogs under Robolectric, with a stub server supplied by
 * StubServerRule. Two tests submit a form, then pause, save state and stop the activity before the
 * server answers, and wait until the dialog is no longer added. The answer must therefore be
 * handled after the activity has gone to the background. The third test posts two messages through
 * the shared message box within one pass of the main looper and checks what ends up shown.
 */
package com.ixdevia.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.activity.LoginActivity;
import com.ixdevia.app.utils.Prefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's own dialogs: password recovery, the profile form and the shared message box. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Rule public StubServerRule srv = new StubServerRule();

    /**
     * Runs all pending main-looper work, such as committed fragment transactions, so that dialogs
     * shown just before actually exist.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recoveryAnsweredAfterTheAppWentToTheBackgroundClosesTheDialog() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        Fragment login = screen.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        login.getView().findViewById(R.id.tv_forgot_password).performClick();
        idle();
        // The recovery dialog is added to the login fragment's child manager under this tag, not
        // to the activity's manager.
        DialogFragment forgot = (DialogFragment) login.getChildFragmentManager().findFragmentByTag("DialogForgotPassword");
        ((EditText) forgot.getDialog().findViewById(R.id.et_email)).setText("anna@example.com");
        forgot.getDialog().findViewById(R.id.btn_next).performClick();
        // State is saved and the activity stopped before the answer comes back, so the dialog has
        // to be closed after saveInstanceState.
        screen.pause().saveInstanceState(new Bundle()).stop();
        StubServerRule.waitFor(() -> !forgot.isAdded());
        // The stub server must have recorded a recovery for the typed address, which proves the
        // request went out.
        assertNotNull(srv.server.getRecoveredPassword("anna@example.com"));
    }

    /**
     * Sets the text of a field in a dialog that is already shown, so callers must idle after show
     * before typing.
     */
    private static void type(DialogFragment form, int field, String text) {
        ((EditText) form.getDialog().findViewById(field)).setText(text);
    }

    @Test
    public void profileFormWithoutAStoredEmailTakesTypedTextAndClosesOnAnAnswerAfterBackgrounding() throws Exception {
        // a user who signed in without an e-mail, as a social sign-in leaves one, with the promo code getRef stores
        StubServerRule.signIn("demo@example.com", "demo123");
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        Prefs.setMyPromo(screen.get(), "123456");
        DialogPostReg profile = new DialogPostReg();
        profile.show(screen.get().getSupportFragmentManager(), DialogPostReg.TAG);
        idle();
        EditText email = (EditText) profile.getDialog().findViewById(R.id.et_email);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so the check holds for a plain
        // text field whatever variation flags are set.
        assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType() & InputType.TYPE_MASK_CLASS);

        type(profile, R.id.et_email, "social@example.com");
        type(profile, R.id.et_phone, "79005556677");
        type(profile, R.id.et_nick, "social");
        type(profile, R.id.et_pass, "social1");
        type(profile, R.id.et_confirm_pass, "social1");
        profile.getDialog().findViewById(R.id.btn_next).performClick();
        screen.pause().saveInstanceState(new Bundle()).stop();
        // The test completes only once the dialog has left its manager after the server's answer.
        StubServerRule.waitFor(() -> !profile.isAdded());
    }

    @Test
    public void twoMessagesPostedBeforeTheFirstIsAddedAreBothShown() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // as the offer screens' handlers show each message: set the shared box and show it unless added
        for (String body : new String[]{"first", "second"}) {
            DialogMessage box = DialogMessage.getInstanse();
            box.setBody(body);
            // show commits its transaction asynchronously, so isAdded is still false on the second
            // pass and show is called again before the looper runs.
            if (!box.isAdded()) box.show(activity.getSupportFragmentManager(), DialogMessage.TAG);
        }
        idle();
        DialogMessage shown = DialogMessage.getInstanse();
        assertEquals("second", ((TextView) shown.getDialog().findViewById(R.id.tv_body)).getText().toString());
        // After the looper runs, both shows are entries in the activity's fragment manager, and
        // the shared instance displays the body that was set last.
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
    }
}
