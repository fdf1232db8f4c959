package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.galbeto.whatsup.facechat.activities.CallActivity;
import com.galbeto.whatsup.facechat.activities.DetailImagesActivity;
import com.galbeto.whatsup.facechat.activities.DialogPUserActivity;
import com.galbeto.whatsup.facechat.activities.PaymentActivity;
import com.galbeto.whatsup.facechat.model.Board;
import com.galbeto.whatsup.facechat.movie.AddNewMovieActivity;
import com.galbeto.whatsup.facechat.movie.MovieListFragment;
import com.galbeto.whatsup.facechat.movie.ShowMovieActivity;
import com.galbeto.whatsup.facechat.util.BoardConnector;
import com.quickblox.core.server.CloudStore;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** The board tab (MovieListFragment), ShowMovieActivity and AddNewMovieActivity. */
public class BoardTabTest extends TabTestBase {

    /**
     * Image bytes used as the picked photo; the same bytes must come back from the uploaded file
     * at the end of the first test.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * Covers the write flow end to end: a rejected empty-subject submit, a text post, a post with
     * a picked image, the list order after a reload, opening a post, its image and a comment, and
     * the comment count in the row.
     */
    @Test
    public void writtenPostsAreListedNewestFirstAndTakeAComment() throws Exception {
        MovieListFragment board = show(member("minsu", "Minsu", "남", 0), new MovieListFragment());
        ListView list = (ListView) board.getView().findViewById(R.id.list_movies);

        // Only content is filled here, so the submit must be refused and the screen must stay
        // open.
        AddNewMovieActivity add = write(board);
        type(add, R.id.add_content, "no subject");
        add.findViewById(R.id.add_submit).performClick();
        assertEquals("Enter a subject and content.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        type(add, R.id.add_subject, "Hello");
        add.findViewById(R.id.add_submit).performClick();
        assertTrue(add.isFinishing());

        add = write(board);
        // The image button must start a GET_CONTENT picker for images; receiveResult then answers
        // it with the temp file's URI as if the user had picked it.
        add.findViewById(R.id.add_image).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File png = File.createTempFile("pick", ".png");
        Files.write(png.toPath(), PNG);
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        type(add, R.id.add_subject, "Look");
        type(add, R.id.add_content, "My photo");
        add.findViewById(R.id.add_submit).performClick();

        // The list is reloaded through the refresh listener, so the count covers both new posts.
        refresh(board);
        assertEquals(2, list.getAdapter().getCount());
        Board newest = (Board) list.getAdapter().getItem(0);
        assertEquals("Look", newest.getSubject());
        assertEquals("Hello", ((Board) list.getAdapter().getItem(1)).getSubject());
        // The file name stored with the post is looked up under the backend's board data path, and
        // the bytes must equal those uploaded.
        assertArrayEquals(PNG, fetch("http://board.example/data/app_board/" + newest.getFileName()));

        // Clicking row 0, the newest post, opens the post screen.
        list.performItemClick(row(list, 0), 0, 0);
        ShowMovieActivity post = open(ShowMovieActivity.class, started());
        assertEquals("My photo", text(post, R.id.show_content));
        post.findViewById(R.id.show_image).performClick();
        Intent detail = started();
        assertEquals(DetailImagesActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest.getFileName(), detail.getStringExtra("fileName"));
        // A comment row reads as writer name, " : ", then the text.
        type(post, R.id.show_comment_input, "Nice");
        post.findViewById(R.id.show_comment_send).performClick();
        ListView comments = (ListView) post.findViewById(R.id.show_comments);
        assertEquals(1, comments.getAdapter().getCount());
        assertTrue(comments.getAdapter().getItem(0).toString().startsWith("Minsu : Nice"));

        // After a reload the row description starts with the comment count in brackets: one
        // comment on "My photo" gives "[1]My photo".
        refresh(board);
        assertEquals("[1]My photo", text(row(list, 0), R.id.text_description));
    }

    /**
     * A member's own row offers delete and hides chat; another member's row offers chat and hides
     * delete. Her picture and her chat button both lead to a call.
     */
    @Test
    public void ownPostIsDeletedAnotherMembersPostReachesHerByCall() throws Exception {
        // 2000 points lets him call; the gating test below uses 500 to hit the point prompt.
        QBUser minsu = member("minsu", "Minsu", "남", 2000);
        member("jiyeon", "Jiyeon", "여", 0);
        // She posts first and he posts second, so newest first puts his post at row 0 and hers at
        // row 1.
        post("jiyeon", "Hi from Jiyeon");
        post("minsu", "Mine");
        CloudStore.login(minsu);
        MovieListFragment board = show(minsu, new MovieListFragment());
        ListView list = (ListView) board.getView().findViewById(R.id.list_movies);
        View mine = row(list, 0);
        View hers = row(list, 1);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.content_delete).getVisibility());
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.content_chat).getVisibility());
        assertEquals(View.VISIBLE, hers.findViewById(R.id.content_chat).getVisibility());
        assertEquals(View.INVISIBLE, hers.findViewById(R.id.content_delete).getVisibility());

        // The row leaves the adapter and page 0 on the backend now holds one post.
        mine.findViewById(R.id.content_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, page(0).length());

        // Her picture opens her profile popup, whose call button starts the call screen.
        hers.findViewById(R.id.image_description).performClick();
        DialogPUserActivity profile = open(DialogPUserActivity.class, started());
        assertEquals("Jiyeon", text(profile, R.id.userName));
        profile.findViewById(R.id.btnCall).performClick();
        assertEquals(CallActivity.class.getName(), startedName());

        hers.findViewById(R.id.content_chat).performClick();
        assertEquals(CallActivity.class.getName(), startedName());
    }

    /**
     * With 500 points the man gets the point prompt and the payment screen. The woman calling
     * another woman gets the same-sex toast and nothing starts, even with 0 points, so for her
     * that refusal comes before any point prompt.
     */
    @Test
    public void callFromAPostRowIsGatedByPointsAndSex() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 500);
        QBUser sora = member("sora", "Sora", "여", 0);
        member("jiyeon", "Jiyeon", "여", 0);
        post("jiyeon", "Hi from Jiyeon");
        MovieListFragment board = show(minsu, new MovieListFragment());
        View hers = row((ListView) board.getView().findViewById(R.id.list_movies), 0);

        hers.findViewById(R.id.content_chat).performClick();
        assertEquals(board.getString(R.string.need_point), ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentActivity.class.getName(), startedName());

        // Only the stored signed-in member changes; the row view built for him is clicked again.
        signIn(sora);
        hers.findViewById(R.id.content_chat).performClick();
        assertEquals("You can not talk with same sex.", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    /**
     * Pages hold 15 posts: the first show lists 15, and reaching the bottom appends the next 15
     * for 30. Hiding and re-showing the board must restart at 15 and page again. With 32 posts
     * listed newest first, index 15 holds "Post 17" (32 - 15) and index 29 holds "Post 3".
     */
    @Test
    public void scrollingToTheBottomAppendsTheNextPageAlsoAfterTheBoardIsShownAgain() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        for (int i = 1; i <= 32; i++) {
            post("minsu", "Post " + i);
        }
        MovieListFragment board = show(minsu, new MovieListFragment());
        ListView list = (ListView) board.getView().findViewById(R.id.list_movies);
        assertEquals(15, list.getAdapter().getCount());
        scrollToBottom(list);
        assertEquals(30, list.getAdapter().getCount());

        // Rank tab and back.
        board.setUserVisibleHint(false);
        board.setUserVisibleHint(true);
        // The list is looked up again, so the checks read whatever list the board shows after
        // being shown again.
        list = (ListView) board.getView().findViewById(R.id.list_movies);
        assertEquals(15, list.getAdapter().getCount());
        scrollToBottom(list);
        assertEquals(30, list.getAdapter().getCount());
        for (int i = 15; i < 30; i++) {
            assertEquals("Post " + (32 - i), ((Board) list.getAdapter().getItem(i)).getSubject());
        }
    }

    /**
     * A post whose datetime is blank still renders: the date part is empty, leaving " / HIT 0" for
     * a post with no hits.
     */
    @Test
    public void aPostWithoutAReadableTimeIsStillListed() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        post("minsu", "Hello");
        MovieListFragment board = show(minsu, new MovieListFragment());
        ListView list = (ListView) board.getView().findViewById(R.id.list_movies);
        ((Board) list.getAdapter().getItem(0)).setDatetime("");
        assertEquals(" / HIT 0", text(row(list, 0), R.id.text_date));
    }

    /**
     * The visibility hint toggles while the view is detached; once it is attached again the list
     * must hold the one post.
     */
    @Test
    public void boardShownAgainAfterItsViewWasGoneIsBuiltOnceItIsBack() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        post("minsu", "Hello");
        MovieListFragment board = show(minsu, new MovieListFragment());
        host.getSupportFragmentManager().beginTransaction().detach(board).commitNow();
        board.setUserVisibleHint(false);
        board.setUserVisibleHint(true);
        host.getSupportFragmentManager().beginTransaction().attach(board).commitNow();
        assertEquals(1, ((ListView) board.getView().findViewById(R.id.list_movies)).getAdapter().getCount());
    }

    /**
     * With the backend stopped, settle lets the failed background load post back, and the snackbar
     * reports it.
     */
    @Test
    public void boardThatCannotBeLoadedSaysSo() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        backend.stop();
        MovieListFragment board = show(minsu, new MovieListFragment());
        settle();
        assertTrue(text(host, R.id.snackbar_text).startsWith("Could not connect to the server."));
    }

    /**
     * Feeds the list's own scroll listener a window in which the last row is visible, then an idle
     * state, as a fling to the end would. For count 15 the window is first row 10, 5 visible, 15
     * total. The 600 ms idle runs any delayed load it posts.
     */
    private static void scrollToBottom(ListView list) {
        int count = list.getAdapter().getCount();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, count - 5, 5, count);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Clicks the board's write button and returns the write screen it starts.
     */
    private AddNewMovieActivity write(MovieListFragment board) {
        board.getView().findViewById(R.id.addmovie).performClick();
        return open(AddNewMovieActivity.class, started());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The user's pull on the SwipyRefreshLayout. */
    private static void refresh(MovieListFragment board) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) board.getView().findViewById(R.id.swipy_refresh_layout);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
    }

    /**
     * Inserts a post straight into the backend with its content equal to its subject and an empty
     * file name, so it has no image.
     */
    private static void post(String login, String subject) throws Exception {
        Map<String, String> param = new HashMap<String, String>();
        param.put("subject", subject);
        param.put("content", subject);
        param.put("id", login);
        param.put("fileName", "");
        new BoardConnector().insertBoard(param);
    }

    /**
     * Reads one raw page of the board as a JSON array, bypassing the fragment.
     */
    private static JSONArray page(int page) throws Exception {
        Map<String, String> param = new HashMap<String, String>();
        param.put("page", Integer.toString(page));
        return new JSONArray(new BoardConnector().getListBoard(param));
    }

    /**
     * Reads every byte at the URL; the stream is closed even if the read throws.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
