/*
 * Drives the messaging screens of the main activity under Robolectric against the stub server that
 * the StubServerRule rule runs, with the demo user signed in before each test. Helpers idle the
 * main looper before looking up fragments by tag, so committed transactions are applied. They
 * reach the dialogs list through its RecyclerView adapter and the chat through its sticky-header
 * list adapter. Attachments are picked by answering the activity-result flow as the gallery or
 * FileChooser would. After every switch of screen, the connectivity broadcast has to be sent,
 * because the new screen's receiver waits for it before loading. Assertions check both what the
 * screens show and what the server recorded or returns to direct posts.
 */
package com.ixdevia.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdevia.app.R;
import com.ixdevia.app.StubServerRule;
import com.ixdevia.app.activity.ImageActivity;
import com.ixdevia.app.activity.MainActivitySlidingMenu;
import com.ixdevia.app.application.App;
import com.ixdevia.app.adapter.AdapterDialog;
import com.ixdevia.app.adapter.AdapterDialogsRecycle;
import com.ixdevia.app.entity.DialogListModel;
import com.ixdevia.app.entity.DialogModel;
import com.ixdevia.app.entity.UserModel;
import com.ixdevia.app.file_chooser.FileChooser;
import com.ixdevia.app.utils.DialogManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Set;


import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Messages as the signed-in demo user uses them: the dialogs list, a chat with attachments, a new
 * dialog and the attached files, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The rule owns the stub server. Tests count entries of srv.server.received by their action,
     * and stopping the server makes every later request fail.
     */
    @Rule
    public StubServerRule srv = new StubServerRule();

    /**
     * Session token, used for direct posts that seed or inspect server state behind the screens'
     * backs.
     */
    private String auth;
    /**
     * Kept so a test can recreate the activity; main has to be reassigned from it afterwards.
     */
    private ActivityController<MainActivitySlidingMenu> controller;
    private MainActivitySlidingMenu main;

    @Before
    public void startSignedIn() throws Exception {
        // Signing in comes before the start, so the main screen starts with a stored session.
        StubServerRule.signIn("demo@example.com", "demo123");
        controller = StubServerRule.startMain();
        main = controller.get();
        // The startup chain's getUser stores the user's id.
        StubServerRule.waitFor(() -> UserModel.getUserFromDatabase(main).getId() != null);
        // Read only after the wait, once the start-up chain has filled in the stored user.
        auth = UserModel.getUserFromDatabase(main).getAuth();
    }

    /**
     * Switches to the dialogs list, sends the broadcast its fresh receiver needs, then polls until
     * the adapter exists and holds at least one row.
     */
    private void openMessages() throws Exception {
        main.onMessageClick();
        online();
        StubServerRule.waitFor(() -> list() != null && list().getItemCount() > 0);
    }

    /** The connectivity broadcast a screen's newly registered receiver gets from the system. */
    private void online() {
        // The first idle runs pending fragment transactions so the receiver is registered; the
        // second delivers the broadcast to it.
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no fragment with this tag is attached, which lets callers poll for a
        // screen.
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Null both when the fragment is absent and when its view is not yet created, so it can be
     * polled inside waitFor.
     */
    private AdapterDialogsRecycle list() {
        Fragment f = fragment(FragmentDialogs.TAG);
        return f == null || f.getView() == null ? null
                : (AdapterDialogsRecycle) ((RecyclerView) f.getView().findViewById(R.id.rv_main)).getAdapter();
    }

    private View view(String tag, int id) {
        return fragment(tag).getView().findViewById(id);
    }

    /**
     * Linear scan by title, returning -1 when no row matches; it reads the adapter afresh on every
     * call.
     */
    private int position(String title) {
        for (int i = 0; i < list().getItemCount(); i++) {
            if (title.equals(list().getItem(i).getTitle())) return i;
        }
        return -1;
    }

    /**
     * Scrolling first and idling lets the RecyclerView bind a holder for the position;
     * findViewHolderForAdapterPosition gives null for rows that are not laid out.
     */
    private View row(String title) {
        RecyclerView rv = (RecyclerView) view(FragmentDialogs.TAG, R.id.rv_main);
        rv.scrollToPosition(position(title));
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position(title)).itemView;
    }

    private AdapterDialog chat() {
        return (AdapterDialog) ((StickyListHeadersListView) view(FragmentDialog.TAG, R.id.lv_main)).getAdapter();
    }

    /**
     * Clicks the row's ll_main, sends the connectivity broadcast, and waits for a chat fragment
     * whose adapter has at least one message.
     */
    private void openDialog(String title) throws Exception {
        row(title).findViewById(R.id.ll_main).performClick();
        online();
        StubServerRule.waitFor(() -> fragment(FragmentDialog.TAG) != null && chat() != null && chat().getCount() > 0);
    }

    /** Picks from the attach dialog (gallery, file unused, or document) and answers as the gallery (a content:// Uri) / FileChooser do. */
    private void attach(String tag, int attachButton, int choice, File file) throws Exception {
        // The attach button opens the chooser dialog tagged "DialogFileChoser", and choice is the
        // id of a row in it.
        view(tag, attachButton).performClick();
        DialogFragment chooser = (DialogFragment) fragment("DialogFileChoser");
        chooser.getDialog().findViewById(choice).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Intent result;
        // The gallery path only checks that a pick intent went out and answers with the rule's
        // canned photo result; file is not used, so callers pass null.
        if (choice == R.id.ll_gallery) {
            assertEquals(Intent.ACTION_PICK, started.getAction());
            result = StubServerRule.galleryPhoto(main);
        } else {
            // Any other choice runs the real FileChooser on the started intent and clicks the
            // listed entry equal to file, which File.equals matches by path.
            FileChooser fileChooser = Robolectric.buildActivity(FileChooser.class, started).setup().get();
            ListView files = (ListView) fileChooser.findViewById(R.id.lv_chooser_files);
            for (int i = 0; i < files.getCount(); i++) {
                if (file.equals(files.getItemAtPosition(i))) files.performItemClick(null, i, i);
            }
            // A chosen file finishes the chooser; its result intent is what the screen receives.
            assertTrue(fileChooser.isFinishing());
            result = shadowOf(fileChooser).getResultIntent();
        }
        // Delivers the result as RESULT_OK, and the idle lets the screen add the attachment or
        // show its refusal.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a short file named report.pdf to the external storage root and returns it; repeated
     * calls overwrite it.
     */
    private File document() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        // Creates the storage directory if it does not yet exist, since the stream cannot open
        // otherwise.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4 report".getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Attaches a gallery picture and the document, types text and sends. The wait for exactly two
     * messages assumes the chat held only the welcome message before.
     */
    private void sendTextWithPictureAndDocument() throws Exception {
        attach(FragmentDialog.TAG, R.id.iv_attach, R.id.ll_gallery, null);
        attach(FragmentDialog.TAG, R.id.iv_attach, R.id.ll_document, document());
        assertEquals(2, ((ListView) view(FragmentDialog.TAG, R.id.lv_attach)).getAdapter().getCount());
        ((EditText) view(FragmentDialog.TAG, R.id.et_messages)).setText("Here are the files");
        view(FragmentDialog.TAG, R.id.btn_send).performClick();
        StubServerRule.waitFor(() -> chat().getCount() == 2);
    }

    /**
     * Builds a fresh row view through the adapter, with the wrapped ListView as parent, so any
     * position can be inspected whether or not it is on screen.
     */
    private View chatRow(int position) {
        return chat().getView(position, null, ((StickyListHeadersListView) view(FragmentDialog.TAG, R.id.lv_main)).getWrappedList());
    }

    private String name(int position) {
        return ((TextView) chatRow(position).findViewById(R.id.tv_name)).getText().toString();
    }

    /** A dialog with support holding the given number of messages. */
    private void dialogOf(String title, int messages) throws Exception {
        // createDialog addressed with uto "-1" carries "1" as its first message. The loop then
        // answers "2" up to messages, so dialogOf("Paged", 25) leaves 25 messages in it.
        String did = StubServerRule.post("action", "createDialog", "auth", auth, "uto", "-1", "title", title, "descr", "1").getString("did");
        for (int i = 2; i <= messages; i++) {
            StubServerRule.post("action", "ansDialog", "auth", auth, "did", did, "descr", "" + i);
        }
    }

    /** Opens Welcome and goes back first, so the chat screen has heard that the device is online. */
    private void openPagedDialog() throws Exception {
        // Going through Welcome and back first means the chat screen has already received the
        // connectivity broadcast when Paged opens.
        openMessages();
        openDialog("Welcome");
        main.onBackPressed();
        StubServerRule.waitFor(() -> list() != null && position("Paged") >= 0);
        openDialog("Paged");
    }

    /**
     * Only types and clicks; callers wait for the outcome themselves.
     */
    private void send(String text) {
        ((EditText) view(FragmentDialog.TAG, R.id.et_messages)).setText(text);
        view(FragmentDialog.TAG, R.id.btn_send).performClick();
    }

    /**
     * Null while no "DialogMessage" fragment or its dialog exists, so it can be polled until the
     * expected text appears.
     */
    private String shownError() throws Exception {
        DialogFragment box = (DialogFragment) fragment("DialogMessage");
        return box == null || box.getDialog() == null ? null : ((TextView) box.getDialog().findViewById(R.id.tv_body)).getText().toString();
    }

    private long requests(String action) {
        // The server thread appends to this list, so counting holds its lock.
        synchronized (srv.server.received) {
            return srv.server.received.stream().filter(m -> action.equals(m.get("action"))).count();
        }
    }

    /** Runs the main looper until the app's shared requests are all answered. */
    private void answered() throws Exception {
        // Reads the request helper's private "tasks" set by reflection and waits until it is
        // empty, meaning no shared request is still waiting for its answer.
        Set<?> tasks = ReflectionHelpers.getField(((App) main.getApplication()).getRequestHelper(), "tasks");
        StubServerRule.waitFor(tasks::isEmpty);
    }

    @Test
    public void dialogsListShowsUnreadMarksCachesAndPages() throws Exception {
        // These 11 dialogs plus Welcome make 12. The list is newest first, so Welcome lands on the
        // second page.
        for (int i = 0; i < 11; i++) {
            StubServerRule.post("action", "createDialog", "auth", auth, "uto", "-1", "title", "Question " + i, "descr", "text");
        }
        openMessages();
        // A server page holds 10; scrolling to the 10th row asks for the next one.
        ((RecyclerView) view(FragmentDialogs.TAG, R.id.rv_main)).scrollToPosition(9);
        // First page 10 plus second page 2 gives 12 rows once the next page has arrived.
        StubServerRule.waitFor(() -> list().getItemCount() == 12);
        assertEquals(11, position("Welcome"));
        // Both pages end up cached in the database, not only the first.
        assertEquals(12, DialogListModel.getDialogsFromDatabase(main).size());
        // Welcome's body text is bold as unread, while a dialog the user posted is in the plain
        // typeface.
        assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row("Welcome").findViewById(R.id.tv_body)).getTypeface());
        assertEquals(Typeface.DEFAULT, ((TextView) row("Question 3").findViewById(R.id.tv_body)).getTypeface());
    }

    @Test
    public void dialogsListAsksOnceWhenTheNetworkComesBack() throws Exception {
        openMessages();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The connected network info is saved so it can be restored later; a null active network
        // makes the device look offline.
        NetworkInfo connected = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        online();
        // back from the new-dialog screen while offline: the list asks for its page
        view(FragmentDialogs.TAG, R.id.btn_write).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        StubServerRule.waitFor(() -> list() != null);
        // The count is taken only once every queued request is answered, so the baseline covers
        // everything the offline list already sent.
        answered();
        long asked = requests("listDialog");
        network.setActiveNetworkInfo(connected);
        online();
        answered();
        // Restoring the network brings exactly one further listDialog request.
        assertEquals(asked + 1, requests("listDialog"));
        // later network changes ask for nothing more
        online();
        online();
        answered();
        assertEquals(asked + 1, requests("listDialog"));
    }

    @Test
    public void chatSendsTextWithPictureAndDocument() throws Exception {
        openMessages();
        openDialog("Welcome");
        // an 11 MB file is refused and stays out of the message
        File big = new File(Environment.getExternalStorageDirectory(), "scan.pdf");
        big.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            out.setLength(11 << 20);
        }
        attach(FragmentDialog.TAG, R.id.iv_attach, R.id.ll_document, big);
        assertEquals(main.getString(R.string.error_max_files_size), ((TextView) ((DialogFragment) fragment("DialogMessage"))
                .getDialog().findViewById(R.id.tv_body)).getText().toString());
        sendTextWithPictureAndDocument();
        // Position 0 is support's welcome and position 1 the message just sent.
        DialogModel sent = (DialogModel) chat().getItem(1);
        assertEquals("Here are the files", sent.getText());
        assertEquals(2, sent.getFiles().size());
        String files = String.join(" ", sent.getFiles());
        // The gallery picture is stored under a .png name, and the document keeps its own name.
        assertTrue(files.contains(".png") && files.contains("report.pdf"));
        assertEquals("", ((EditText) view(FragmentDialog.TAG, R.id.et_messages)).getText().toString());
        // the emptied attachment list leaves the chat in view
        assertTrue(view(FragmentDialog.TAG, R.id.lv_main).getHeight() > 0);
        // support's welcome carries support's name, the user's own message the user's
        assertEquals("Support", name(0));
        assertEquals("Demo", name(1));
    }

    @Test
    public void emptyMessageAndUntitledDialogAreRefusedByTheScreen() throws Exception {
        openMessages();
        openDialog("Welcome");
        // a document attached and taken off again leaves nothing to send
        attach(FragmentDialog.TAG, R.id.iv_attach, R.id.ll_document, document());
        ListView attached = (ListView) view(FragmentDialog.TAG, R.id.lv_attach);
        // The row's delete button removes the only attachment, so the send has neither text nor
        // file.
        attached.getAdapter().getView(0, null, attached).findViewById(R.id.ib_attachment_delete).performClick();
        view(FragmentDialog.TAG, R.id.btn_send).performClick();
        assertNotNull(((EditText) view(FragmentDialog.TAG, R.id.et_messages)).getError());

        main.onBackPressed();
        StubServerRule.waitFor(() -> list() != null);
        // Pressing back leaves the chat; the broadcast after opening the new-dialog screen lets it
        // finish loading before its form is used.
        view(FragmentDialogs.TAG, R.id.btn_write).performClick();
        online();
        ((EditText) view(FragmentCreateDialog.TAG, R.id.et_message)).setText("No title");
        view(FragmentCreateDialog.TAG, R.id.btn_send).performClick();
        assertNotNull(((EditText) view(FragmentCreateDialog.TAG, R.id.et_theme)).getError());
        // Only the theme field is flagged, because the message text is present.
        assertNull(((EditText) view(FragmentCreateDialog.TAG, R.id.et_message)).getError());

        // Direct posts show the server still holds just Welcome with its one message, so neither
        // refused form reached it.
        JSONArray dialogs = StubServerRule.post("action", "listDialog", "auth", auth, "page", "1").getJSONArray("list");
        assertEquals(1, dialogs.length());
        String did = dialogs.getJSONObject(0).getString("id");
        assertEquals(1, StubServerRule.post("action", "getDialog", "auth", auth, "did", did, "page", "1").getJSONArray("list").length());
    }

    @Test
    public void newDialogGoesToTheChosenDestinationAndAppearsInTheList() throws Exception {
        openMessages();
        view(FragmentDialogs.TAG, R.id.btn_write).performClick();
        online();
        ((Spinner) view(FragmentCreateDialog.TAG, R.id.sp_destination)).setSelection(1);
        ((EditText) view(FragmentCreateDialog.TAG, R.id.et_theme)).setText("Payout");
        ((EditText) view(FragmentCreateDialog.TAG, R.id.et_message)).setText("Where is my payout?");
        attach(FragmentCreateDialog.TAG, R.id.iv_attach_button, R.id.ll_gallery, null);
        attach(FragmentCreateDialog.TAG, R.id.iv_attach_button, R.id.ll_document, document());
        view(FragmentCreateDialog.TAG, R.id.btn_send).performClick();
        // Clearing the theme field is the screen's signal that the send has completed.
        StubServerRule.waitFor(() -> ((EditText) view(FragmentCreateDialog.TAG, R.id.et_theme)).getText().length() == 0);

        main.onBackPressed();
        // The new dialog is the newest, so it heads the list.
        StubServerRule.waitFor(() -> list() != null && position("Payout") == 0);
        JSONArray dialogs = StubServerRule.post("action", "listDialog", "auth", auth, "page", "1").getJSONArray("list");
        assertEquals("-2", dialogs.getJSONObject(0).getString("uto"));
        assertEquals(2, dialogs.getJSONObject(0).getInt("files"));
    }

    @Test
    public void chatStopsItsProgressOnAFullPageAndPagesOnAfterASend() throws Exception {
        dialogOf("Paged", 25);
        openPagedDialog();
        // a full first page stops the full-screen progress
        assertEquals(10, chat().getCount());
        assertEquals(View.GONE, view(FragmentDialog.TAG, R.id.prgb_main).getVisibility());
        send("One more");
        // the grown list, still at its end, asks for the older pages in turn: all of the history, none skipped
        StubServerRule.waitFor(() -> chat().getCount() == 26);
    }

    @Test
    public void chatFailuresReleaseTheScreenAndSaySo() throws Exception {
        dialogOf("Paged", 10);
        openPagedDialog();
        String noConnection = main.getString(R.string.need_internet_connection);
        // the session ends elsewhere; the send is refused, and the error list cannot be fetched
        StubServerRule.post("action", "logout", "auth", auth);
        long sends = requests("ansDialog");
        send("After log-out");
        // Polls for up to 10 seconds until the server has logged a new ansDialog and the main
        // looper has work queued. The loop continues while either no request has arrived or the
        // looper is idle.
        for (long end = System.currentTimeMillis() + 10000; requests("ansDialog") == sends || shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20)) {
            assertTrue("no answer to the send", System.currentTimeMillis() < end);
        }
        // With the server stopped, the follow-up request for the error list cannot be fetched, and
        // the no-connection message is shown instead.
        srv.server.stop();
        StubServerRule.waitFor(() -> noConnection.equals(shownError()));
        assertFalse(DialogManager.getLoader().isShowing());
        ((DialogFragment) fragment("DialogMessage")).getDialog().findViewById(R.id.tv_button).performClick();
        // a send that fails says so
        send("Offline");
        StubServerRule.waitFor(() -> noConnection.equals(shownError()));
        // the recreated screen shows no loader for it, and its failed page request takes its indicator away
        main = controller.recreate().get();
        long settled = System.currentTimeMillis() + 1000;
        StubServerRule.waitFor(() -> System.currentTimeMillis() > settled);
        assertFalse(DialogManager.getLoader().isShowing());
        assertEquals(View.GONE, view(FragmentDialog.TAG, R.id.ll_pager_progress).getVisibility());
    }

    @Test
    public void attachedFilesOpenInTheImageScreenOrTheirViewer() throws Exception {
        openMessages();
        openDialog("Welcome");
        sendTextWithPictureAndDocument();
        View row = chatRow(1);
        row.findViewById(R.id.iv_attachment).performClick();
        DialogFragment files = (DialogFragment) fragment("DialogMessageFiles");
        ListView lvFiles = (ListView) files.getDialog().findViewById(R.id.lv_main);
        assertEquals(2, lvFiles.getCount());

        // The order of the two files is not fixed, so the index of the picture is found first, and
        // 1 - png is the other one.
        int png = ((String) lvFiles.getItemAtPosition(0)).endsWith(".png") ? 0 : 1;
        lvFiles.performItemClick(null, png, png);
        Intent image = shadowOf(main).getNextStartedActivity();
        ImageActivity imageActivity = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
        assertEquals("Welcome", ((TextView) imageActivity.findViewById(R.id.tv_image_title)).getText().toString());
        // A picture stays open in the image screen, titled with the dialog's title.
        assertFalse(imageActivity.isFinishing());

        row.findViewById(R.id.iv_attachment).performClick();
        ((ListView) ((DialogFragment) fragment("DialogMessageFiles")).getDialog().findViewById(R.id.lv_main))
                .performItemClick(null, 1 - png, 1 - png);
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // A non-image file makes the image screen finish at once and pass the file on as a view
        // intent.
        assertTrue(viewer.isFinishing());
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a link on the local stub server, and the files dialog has been
        // dismissed.
        assertTrue(view.getData().toString().startsWith("http://127.0.0.1:"));
        assertNull(fragment("DialogMessageFiles"));
    }
}
