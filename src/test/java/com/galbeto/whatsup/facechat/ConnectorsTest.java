/*
 * Calls every public method of ServerConnectoer, BoardConnector and ConversationConnector against
 * the backend and reads each result back through the connectors themselves. The tests cover member
 * data, points, calls and conversations, likes and pushes, board posts, and file uploads. Members
 * made by member() carry a login and a numeric QuickBlox id, and some calls take one while others
 * take the other. The map helper builds the string parameter maps these calls take, and get
 * fetches uploaded files so they can be compared byte for byte.
 */
package com.galbeto.whatsup.facechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbeto.whatsup.facechat.model.Member;
import com.galbeto.whatsup.facechat.util.BoardConnector;
import com.galbeto.whatsup.facechat.util.ConversationConnector;
import com.galbeto.whatsup.facechat.util.ServerConnectoer;
import com.quickblox.users.model.QBUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Every public call of the three connectors against the backend stand-in, read back through them. */
public class ConnectorsTest extends AppTestBase {
    /**
     * JUnit makes a new instance for each test, so each test gets fresh connectors; they keep no
     * data between calls.
     */
    private final ServerConnectoer api = new ServerConnectoer();
    private final BoardConnector board = new BoardConnector();
    private final ConversationConnector talk = new ConversationConnector();

    @Test
    public void joinedMembersAreListedFilteredAndUpdated() throws Exception {
        member("minsu", "Minsu", "남", 0);
        QBUser jiwoo = member("jiwoo", "Jiwoo", "여", 0);
        member("junho", "Junho", "남", 0);

        // Of the five-argument list filters, only the gender filter is set here, so it returns the
        // one woman among three members.
        JSONArray women = new JSONObject(api.list("", "여성", "minsu", "", "0")).getJSONArray("r_list");
        assertEquals(1, women.length());
        assertEquals("Jiwoo", women.getJSONObject(0).getString("name"));
        // The two-argument list leaves out the caller and returns the other two members, the
        // woman's row first.
        JSONArray others = new JSONObject(api.list("minsu", "0")).getJSONArray("r_list");
        assertEquals(2, others.length());
        assertEquals("jiwoo", others.getJSONObject(0).getString("id"));
        assertEquals("junho", others.getJSONObject(1).getString("id"));

        api.updateMember(map("id", "jiwoo", "name", "Jiwoo K", "tel", "010-1234", "nation", "japan"));
        api.updateGps(map("id", "jiwoo", "lat", "35.1796", "lon", "129.0756"));
        // getMember is keyed by the numeric id, while updateMember and updateGps take the login.
        JSONObject read = new JSONObject(api.getMember(String.valueOf(jiwoo.getId())));
        assertEquals("Jiwoo K", read.getString("name"));
        assertEquals("010-1234", read.getString("tel"));
        assertEquals("japan", read.getString("nation"));
        assertEquals("35.1796", read.getString("lat"));

        // getGender returns raw text rather than JSON, so it is trimmed before comparing.
        assertEquals("여", api.getGender(map("id", "jiwoo")).trim());
        assertEquals("hello", new JSONObject(api.adminMemo("jiwoo")).getString("memo"));
        assertEquals("tok-1", new JSONObject(api.addToken(map("id", "jiwoo", "token", "tok-1"))).getString("token"));
        assertEquals("Y", new JSONObject(api.loginMember(map("id", "jiwoo"))).getString("login"));
        assertEquals("N", new JSONObject(api.memberLogout("jiwoo")).getString("login"));
    }

    @Test
    public void pointsAreSpentChargedAndGiven() throws Exception {
        member("minsu", "Minsu", "남", 40);
        QBUser jiwoo = member("jiwoo", "Jiwoo", "여", 0);

        // A chat costs 30 points: 40 leaves 10. The second try fails but still reports the balance
        // of 10. The woman starts at 0 and still succeeds, so her chat costs nothing.
        assertEquals("10", new JSONObject(api.createChat("minsu")).getString("point"));
        JSONObject shortOfPoints = new JSONObject(api.createChat("minsu"));
        assertEquals("fail", shortOfPoints.getString("code"));
        assertEquals("10", shortOfPoints.getString("point"));
        assertEquals("success", new JSONObject(api.createChat("jiwoo")).getString("code"));

        // An attendance charge with paycheck N adds 50 points (10 -> 60). Sending the same
        // attendance again with first_check Y fails.
        Map<String, String> attendance = map("id", "minsu", "paycheck", "N", "point", "50", "first_check", "Y");
        assertEquals("60", new JSONObject(api.chargePoint(attendance)).getString("point"));
        assertEquals("fail", new JSONObject(api.chargePoint(attendance)).getString("code"));

        // A paid charge adds 10000 (60 -> 10060), and the two video-chat calls together take 2000,
        // leaving 8060.
        api.chargePoint(map("id", "minsu", "paycheck", "Y", "point", "10000", "json", "{}", "signature", "sig"));
        api.useVideoChat("minsu");
        assertEquals("8060", new JSONObject(api.useVideoChat("minsu", "video")).getString("point"));

        // A gift of 8000 to her numeric id leaves 60 (8060 - 8000). The same gift addressed to her
        // login fails, so the receiver must be the numeric id.
        assertEquals("60", new JSONObject(api.giftPoint("minsu", String.valueOf(jiwoo.getId()), "8000")).getString("point"));
        assertEquals("fail", new JSONObject(api.giftPoint("minsu", "jiwoo", "8000")).getString("code"));
        // The one-argument giftPoint adds 500 to her balance: 8000 from the gift + 500 = 8500.
        api.giftPoint("jiwoo");
        assertEquals("8500", new JSONObject(api.getPoint("jiwoo")).getString("point"));
        // The point list comes newest first, so row 0 is the 8000 gift, with the 60 balance that
        // remained.
        JSONObject latest = new JSONArray(api.getPointList("minsu")).getJSONObject(0);
        assertEquals(8000, latest.getInt("use_point"));
        assertEquals(60, latest.getInt("point"));
    }

    @Test
    public void callsConversationsLikesAndPushesAreRecorded() throws Exception {
        QBUser minsu = member("minsu", "Minsu", "남", 0);
        QBUser jiwoo = member("jiwoo", "Jiwoo", "여", 0);
        String minsuId = String.valueOf(minsu.getId());
        String jiwooId = String.valueOf(jiwoo.getId());

        // callStart and callStop set the member's flag to Y and then N. callStop also records a
        // call whose wr_subject holds the duration and whose receiver comes back as a login.
        api.callStart(map("id", "jiwoo", "flag", "Y"));
        assertEquals("Y", new JSONObject(api.getMember(jiwooId)).getString("flag"));
        api.callStop(map("id", "jiwoo", "flag", "N", "conversation_time", "00:03:10", "receiver_id", minsuId));
        assertEquals("N", new JSONObject(api.getMember(jiwooId)).getString("flag"));
        JSONObject call = new JSONArray(talk.getListConversation("jiwoo")).getJSONObject(0);
        assertEquals("minsu", call.getString("receiver_id"));
        assertEquals("00:03:10", call.getString("wr_subject"));
        // closeCall records the call under the id given, with time as its subject, and the limited
        // list shows it first.
        api.closeCall(map("id", "minsu", "time", "00:01:00", "caller", jiwooId));
        assertEquals("00:01:00", new JSONArray(talk.getListConversationLimit("minsu")).getJSONObject(0).getString("wr_subject"));

        // insertConversation stores msg as the subject, or time when no msg is given. The row
        // shows up in the caller's list.
        talk.insertConversation(map("id", "minsu", "caller", jiwooId, "msg", "Hi there"));
        assertEquals("Hi there", new JSONArray(talk.getListConversation("jiwoo")).getJSONObject(0).getString("wr_subject"));
        talk.insertConversation(map("id", "minsu", "caller", jiwooId, "time", "00:00:30"));
        assertEquals("00:00:30", new JSONArray(talk.getListConversationLimit("jiwoo")).getJSONObject(0).getString("wr_subject"));

        // like raises the rank count, and the top entry of rankList is the member who was liked
        // once.
        api.like("jiwoo");
        Member top = api.rankList("minsu", 0).get(0);
        assertEquals("Jiwoo", top.getName());
        assertEquals("1", top.getLike());
        talk.setLike(map("id", "minsu", "receiver_id", jiwooId));
        JSONArray liked = new JSONArray(talk.getLikeList("minsu"));
        assertEquals("Jiwoo", liked.getJSONObject(0).getString("mb_name"));
        // lk_id from the like list is the key deleteLike takes, and deleting the only like leaves
        // an empty list.
        talk.deleteLike(liked.getJSONObject(0).getString("lk_id"));
        assertEquals(0, new JSONArray(talk.getLikeList("minsu")).length());

        // chatPush addresses the push to receiver_id and keeps the given type.
        api.chatPush(map("id", "minsu", "receiver_id", jiwooId, "type", "chat_push"));
        assertEquals(jiwooId, backend.pushes().get(0).get("to"));
        assertEquals("chat_push", backend.pushes().get(0).get("type"));
    }

    @Test
    public void boardPostsCommentsNoticesQnaAndExchange() throws Exception {
        member("hana", "Hana", "여", 20000);

        // insertBoard returns the new post's wr_id, which the comment, read, update and delete
        // calls below all key on.
        String wrId = new JSONObject(board.insertBoard(
                map("subject", "Hello", "content", "First post", "id", "hana", "fileName", "p.jpg"))).getString("wr_id");
        board.insertComment(map("wr_id", wrId, "content", "Nice", "id", "hana"));
        JSONObject row = new JSONObject(board.getRowBoard(map("wr_id", wrId)));
        assertEquals("Nice", row.getJSONArray("comments").getJSONObject(0).getString("content"));
        // Reading a post once sets its hit count to 1, and the row includes its comments.
        assertEquals(1, row.getInt("hit"));
        board.updateBoard(map("wr_id", wrId, "subject", "Hello again", "content", "Edited"));
        assertEquals("Hello again", new JSONArray(board.getListBoard(map("page", "0"))).getJSONObject(0).getString("subject"));
        board.deleteBoard(map("wr_id", wrId));
        // After deleting the only post, page 0 of the board is empty.
        assertEquals(0, new JSONArray(board.getListBoard(map("page", "0"))).length());

        // The notice list for gender 여 has two entries, and Q&A post 8 mentions the 30-point chat
        // cost.
        assertEquals(2, new JSONArray(board.getNoticeListBoard(map("page", "0", "gender", "여"))).length());
        assertTrue(new JSONObject(board.getQnaRowBoard(map("wr_id", "8"))).getString("content").contains("30 points"));
        assertEquals("success", new JSONObject(board.insertQnaBoard(
                map("subject", "Q", "content", "How?", "id", "hana", "fileName", ""))).getString("code"));

        // Exchanging 15000 of her 20000 points succeeds and leaves 5000.
        JSONObject exchange = new JSONObject(board.insertExchangeBoard(map("money", "15000", "bank_name", "KB",
                "bank_account", "123", "name", "Hana", "number", "900101", "phone", "010", "id", "hana")));
        assertEquals("success", exchange.getString("code"));
        assertEquals("5000", new JSONObject(api.getPoint("hana")).getString("point"));
    }

    @Test
    public void uploadedPicturesAreServedByteForByte() throws Exception {
        member("hana", "Hana", "여", 0);
        // The (byte) cast wraps i * 7, so the content varies across many byte values. At 3000
        // bytes it is longer than get's 1024-byte buffer, so reading it takes several passes.
        byte[] picture = new byte[3000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), picture);

        // fileUpload returns a status text rather than JSON, so only its prefix is checked.
        assertTrue(api.fileUpload(file.getPath(), "me.jpg", "hana").startsWith("result code : 200"));
        board.fileUpload(file.getPath(), "post.jpg", "hana");
        board.fileUploadqna(file.getPath(), "qna.png", "hana");
        // Each upload is served under the file name it was given. Profile pictures sit under one
        // path and board and Q&A files under another.
        assertArrayEquals(picture, get("http://images.example/data/file/me.jpg"));
        assertArrayEquals(picture, get("http://app-server.example/data/app_board/post.jpg"));
        assertArrayEquals(picture, get("http://app-server.example/data/app_board/qna.png"));
    }

    private static byte[] get(String url) throws Exception {
        InputStream in = new URL(url).openConnection().getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream; it returns 0 only for an empty buffer, so stopping on
        // anything below 1 ends the loop at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Keys and values alternate, so an odd count of arguments throws
     * ArrayIndexOutOfBoundsException, and a key given twice keeps its last value.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
