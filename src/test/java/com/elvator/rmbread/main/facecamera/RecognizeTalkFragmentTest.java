/*
 * Covers the shell screen that describes a photo or video and then takes follow-up questions,
 * started through MainHelper from a bare activity. Helpers build the inputs (a two-colour JPEG,
 * and an MP4 header whose duration the metadata shadow also reports), choose an engine, sign in
 * with a coin balance and read back the newest record of main type 0. Answers arrive as a stream,
 * so tests wait on spoken text, list rows or saved columns. The reset helper swaps the system
 * proxy selector for one test and always restores it.
 */
package com.elvator.rmbread.main.facecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.elvator.common.CmdItem;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.rmbread.face.CameraTest;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.main.media.DeductApi;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.fragment.ImageShowActivity;
import com.elvator.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Photo and video description with follow-up questions (RecognizeTalkFragment, ShellActivity
 * mode 11), as MainHelper.recognizeImage and recognizeVideo start it, against the backend's AI
 * stand-ins.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognizeTalkFragmentTest extends CameraTest {
    /**
     * The description expected for picture(): 400 by 300 and landscape, with red covering 320 of
     * the 400 columns (80 per cent) and white the rest (20 per cent).
     */
    private static final String PHOTO = "这是一张宽400像素、高300像素的横向图片，画面亮度适中，主要颜色是红色（约占百分之80）、白色（约占百分之20）。";
    /**
     * Set by start() and read by every row helper, so start() must run before rowText, lastAnswer
     * or open on the shell.
     */
    private ShellActivity shell;

    @Before
    public void forgetRecords() {
        // Clearing main type 0 before each test means saved() can only find the record this test
        // creates.
        RecordDatabase.getInstance().deleteByMainType(0);
    }

    /**
     * A JPEG picture, red on its left four fifths and white on the rest.
     */
    private File picture() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Two canvases draw on the same bitmap: the first fills it white, the second paints red
        // from x 0 to 320 on top.
        new Canvas(bitmap).drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, 320, 300, paint);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * An MP4 file's header boxes (ftyp, then moov with its mvhd) for a video of seconds.
     */
    private File video(int seconds) throws IOException {
        // 20 bytes of ftyp box, 8 of moov header and 108 of mvhd box, 136 in all; bytes never
        // written stay zero.
        ByteBuffer mp4 = ByteBuffer.allocate(20 + 8 + 108);
        mp4.putInt(20).put("ftypisom".getBytes()).putInt(512).put("isom".getBytes());
        // moov has size 116 (8 + 108) and holds mvhd: version and flags, creation time and
        // modification time all zero, then timescale 1000 and duration seconds * 1000, so 6
        // seconds is 6000 units.
        mp4.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000);
        File file = new File(app.getCacheDir(), "clip" + seconds + ".mp4");
        Files.write(file.toPath(), mp4.array());
        // The shadow retriever answers from registered metadata, so the same duration in
        // milliseconds is registered under this path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return file;
    }

    private void engine(String key, int engine) {
        // commit() writes synchronously, so the engine choice is stored before the recognition
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(key, engine).commit();
    }

    /**
     * Signs in with coins (and the engine keys the app fetches at start), for the charged engines.
     */
    private void signInWith(int coins) throws InterruptedException {
        signIn("13800000001", "123456");
        BackendServer.recharge("13800000001", coins);
        DeductApi.fetchRemoteConfig();
        // Charged engines need the fetched engine settings, so sign-in waits until they have
        // arrived.
        await(() -> app.getEngineSetting() != null);
    }

    /**
     * Runs a recognition start from the album (an activity that is no list screen), and opens the
     * ShellActivity it asks for.
     */
    private void start(java.util.function.Consumer<Activity> recognition) {
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        recognition.accept(album);
        // Runs the posted work so the start intent is recorded before started() fetches it from
        // the album.
        idle();
        shell = started(album, ShellActivity.class);
    }

    private void said(String text) throws InterruptedException {
        // Speech comes clause by clause, so all spoken pieces are joined first; a text split over
        // several utterances still matches.
        await(() -> String.join("", speechApp.spoken).contains(text));
    }

    /**
     * A column of the latest conversation record: 1 its type, 4 the last answer, 5 the engine.
     */
    private static String saved(int column) {
        try (Cursor records = RecordDatabase.getInstance().queryRecords(0, true, 1)) {
            // No record yet gives null, so an await on saved() keeps polling instead of failing.
            return records.moveToFirst() ? records.getString(column) : null;
        }
    }

    /**
     * The text of the answer before the last row (继续追问).
     */
    private String lastAnswer() {
        return ((CmdItem) shell.getListItems().get(shell.getListItems().size() - 2)).cmdStr;
    }

    private String rowText(int id) {
        // A missing row gives null, which lets awaits poll for a row that has not appeared yet.
        return row(shell, id) == null ? null : row(shell, id).cmdStr;
    }

    @Test
    public void aPhotoIsDescribedClauseByClauseAndSaved() throws Exception {
        setEvaluation(false);
        File photo = picture();
        start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
        // The saved answer has a speaker prefix; waiting for the complete text shows the whole
        // stream was stored.
        await(() -> ("小明:" + PHOTO).equals(saved(4)));
        awaitStreamEnd();
        // The first clause, up to its comma, was spoken as a piece on its own.
        assertTrue(speechApp.spoken.contains("这是一张宽400像素、高300像素的横向图片，"));
        assertEquals("小明:" + PHOTO, rowText(-1));
        assertEquals("Vivo蓝心大模型（免费）", row(shell, 8).cmdDes);
        assertEquals("1", saved(5));
    }

    @Test
    public void inEvaluationPhotosAndVideosAreNotDescribed() throws Exception {
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        MainHelper.recognizeImage(album, picture().getPath(), false);
        // Evaluation mode is never switched off here, so both calls only speak the notice and no
        // activity starts.
        MainHelper.recognizeVideo(album, video(6).getPath(), 0);
        assertEquals(2, spoken().stream().filter("正式版用户才可使用此功能！"::equals).count());
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void geminiChargesOnlyForAnswers() throws Exception {
        engine("mode_1_engine", 0);
        // Engine 0 for mode 1 with a zero balance: the first attempt fails with the
        // insufficient-coins row while the balance row shows 0.
        signInWith(0);
        setEvaluation(false);
        File photo = picture();
        start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
        await(() -> rowText(-3) != null);
        assertTrue(rowText(-3), rowText(-3).startsWith("点币余额不足"));
        assertEquals("剩余0点币", row(shell, 0).cmdDes);

        BackendServer.recharge("13800000001", 100);
        // With the settings cleared, the retry fails with the engine error even though coins are
        // now available.
        app.setEngineSetting(null);
        open(shell, -3);
        await(() -> "识别引擎错误！，点击重试".equals(rowText(-3)));

        DeductApi.fetchRemoteConfig();
        await(() -> app.getEngineSetting() != null);
        open(shell, -3);
        said(PHOTO);
        awaitStreamEnd();
        // The balance goes from 100 to 90: only the answer that came back costs 10, and the two
        // failed attempts cost nothing.
        await(() -> "剩余90点币".equals(row(shell, 0).cmdDes));
    }

    @Test
    public void followUpQuestionsAndTheWholeConversation() throws Exception {
        setEvaluation(false);
        File photo = picture();
        start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
        said(PHOTO);
        open(shell, 3);
        type("图上有什么颜色？");
        said("关于“图上有什么颜色？");
        // The answer to a follow-up quotes the question before the description.
        await(() -> ("小明:关于“图上有什么颜色？”:" + PHOTO).equals(lastAnswer()));
        awaitStreamEnd();
        assertEquals("我:图上有什么颜色？", rowText(-2));

        // Row 4 shows the whole conversation as text, with the question as its second item; back
        // returns to the shell so that row 1 can open the picture viewer with type 1.
        open(shell, 4);
        assertEquals("文本内容界面", shell.getCurrentFragment().getPromptText());
        assertEquals("我:图上有什么颜色？", ((CmdItem) shell.getListItems().get(1)).cmdStr);
        pressKey(shell, KeyEvent.KEYCODE_BACK);
        open(shell, 1);
        Intent viewer = shadowOf(shell).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("type", -1));
    }

    /**
     * The phone's mobile data (its only network here) goes on or off.
     */
    private void mobileData(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DetailedState and State are set together, so both ways of reading the connection agree.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void aFollowUpQuestionThatFailedIsAskedAgainOnRetry() throws Exception {
        setEvaluation(false);
        File photo = picture();
        start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
        said(PHOTO);
        mobileData(false);
        open(shell, 3);
        type("图上有什么颜色？");
        await(() -> "当前没有可用的网络，点击重试".equals(rowText(-3)));
        mobileData(true);
        // Retrying on the error row, once data is back, sends the stored question again and gets
        // the quoted answer.
        open(shell, -3);
        await(() -> ("小明:关于“图上有什么颜色？”:" + PHOTO).equals(lastAnswer()));
        awaitStreamEnd();
    }

    /**
     * Runs test while the network resets each connection to vivo's gateway once the first piece
     * of its answer has come: the system's proxy selector hands OkHttp a local proxy for the
     * gateway, which answers in its place with the stand-in's certificate.
     */
    private void withResetsMidAnswer(ThrowingRunnable test) throws Throwable {
        SSLContext tls = BackendServer.tls();
        ProxySelector direct = ProxySelector.getDefault();
        // Ephemeral loopback port with a backlog of 10; closing it at the end of this block is
        // what stops the loop thread.
        try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread network = new Thread(() -> {
                while (true) {
                    try (Socket client = proxy.accept()) {
                        readHead(client.getInputStream());
                        // The client's CONNECT head is answered with 200, so it starts TLS through
                        // the tunnel.
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        // A null consumed-input argument makes a server-mode socket over the
                        // accepted connection, so the proxy completes the handshake with the
                        // certificate from BackendServer.tls().
                        SSLSocket gateway = (SSLSocket) tls.getSocketFactory().createSocket(client, null, false);
                        String head = readHead(gateway.getInputStream());
                        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                        // The body is read to its Content-Length (0 if there is none) before any
                        // answer goes back.
                        gateway.getInputStream().readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                        String piece = "data:{\"code\":0,\"message\":\"这是一张\"}\n\n";
                        // The chunk size is the hex of the piece's UTF-8 length, since each
                        // Chinese character takes three bytes; no closing zero-length chunk is
                        // ever sent.
                        gateway.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nTransfer-Encoding: chunked\r\n\r\n"
                                + Integer.toHexString(piece.getBytes(StandardCharsets.UTF_8).length) + "\r\n" + piece + "\r\n").getBytes(StandardCharsets.UTF_8));
                        gateway.getOutputStream().flush();
                        Thread.sleep(300);
                        // A zero linger makes the close at the end of the try send a reset, 300 ms
                        // after the first piece.
                        client.setSoLinger(true, 0);
                    } catch (Exception e) {
                        // A failed connection is ignored and the next one is accepted; only a
                        // closed server socket ends the thread.
                        if (proxy.isClosed()) {
                            return;
                        }
                    }
                }
            });
            // A daemon thread blocked in accept cannot keep the JVM running.
            network.setDaemon(true);
            network.start();
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    // Only the gateway host goes through the proxy; every other URI, including the
                    // backend, connects directly.
                    return List.of("api-ai.vivo.com.cn".equals(uri.getHost()) ? new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()) : Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            test.run();
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    /**
     * Reads an HTTP message's head, up to the blank line after it.
     */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        // Reading one byte at a time consumes nothing past the blank line, and bytes are cast to
        // chars, which suits ASCII heads. An end of stream before the blank line throws, and the
        // proxy loop treats that as a failed connection.
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            head.append((char) b);
        }
        return head.toString();
    }

    @Test
    public void aDescriptionCutOffByTheNetworkEndsInARetry() throws Throwable {
        setEvaluation(false);
        File photo = picture();
        withResetsMidAnswer(() -> {
            start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
            // A reset after the first piece turns the partial answer into the retry row.
            await(() -> "识别失败，点击重试".equals(rowText(-3)));
        });
    }

    @Test
    public void anAnswersMenuViewsCopiesAndSharesIt() throws Exception {
        setEvaluation(false);
        File photo = picture();
        start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
        said(PHOTO);
        awaitStreamEnd();
        // With the answer row selected, DEL opens its menu: 1 copies, 0 opens the editor and 2
        // shares.
        shell.mListView.setSelectedPosition(shell.getListItems().indexOf(row(shell, -1)));
        pressKey(shell, KeyEvent.KEYCODE_DEL);
        assertEquals("图像描述信息操作界面", shell.getCurrentFragment().getPromptText());
        open(shell, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the description alone, without the row's speaker prefix.
        assertEquals(PHOTO, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        open(shell, 0);
        assertEquals(ContentDetailEditor.class.getName(), shadowOf(shell).getNextStartedActivity().getComponent().getClassName());
        open(shell, 2);
        // Sharing goes through a chooser, so the text is read from the intent it wraps in
        // EXTRA_INTENT.
        Intent share = shadowOf(shell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(PHOTO, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void xunfeiAsksAboutItsFreeUsesAndAnswersWhole() throws Exception {
        engine("mode_1_engine", 2);
        signInWith(0);
        // One free use a day and no coins: the app asks before going on, and after the confirmed
        // use the balance row shows 0 coins and 0 free uses left.
        BackendServer.allowFree("XF_DESCRIBING_PICTURE", 1);
        setEvaluation(false);
        File photo = picture();
        start(album -> MainHelper.recognizeImage(album, photo.getPath(), false));
        said("讯飞星火认知大模型（有限免费）每日有1次免费次数，超过1次后将会扣除一定的点币，是否继续？");
        answer(true);
        said(PHOTO);
        assertTrue(speechApp.spoken.contains(PHOTO));
        assertEquals("剩余0点币，每日免费1次，今日剩余0次", row(shell, 0).cmdDes);
    }

    @Test
    public void aVideoWithinGeminisLimitsIsUploadedAndChargedByTheMinute() throws Exception {
        signInWith(100);
        setEvaluation(false);
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        MainHelper.recognizeVideo(album, video(3).getPath(), 0);
        // 3 seconds is under the 4-second minimum, so it is refused before any screen starts.
        said("当前视频时长0分零3秒，视频理解必须大于等于4秒");
        File clip = video(6);
        start(activity -> MainHelper.recognizeVideo(activity, clip.getPath(), 0));
        said("这是一段时长约6秒、大小约0.0MB的视频。");
        awaitStreamEnd();
        assertEquals("谷歌Gemini 大模型（按分钟计费）", row(shell, 8).cmdDes);
        // 6 seconds is one started minute at 20 coins: 100 - 20 = 80.
        await(() -> "剩余80点币".equals(row(shell, 0).cmdDes));
        assertEquals("1", saved(1));
        // Column 0 is the record id; the media path stored for it is the upload location, ending
        // with the user's cloud id and the clip's file name.
        assertEquals("https://media.example/rmb/video/" + OcrSettings.getUser().getCloudId() + "/clip6.mp4", RecordDatabase.getInstance().queryImage(Integer.parseInt(saved(0))));
    }

    @Test
    public void qwenTakesVideosUpTo40Seconds() throws Exception {
        engine("mode_2_engine", 1);
        signInWith(100);
        setEvaluation(false);
        Activity album = Robolectric.buildActivity(Activity.class).setup().get();
        MainHelper.recognizeVideo(album, video(50).getPath(), 0);
        // 50 seconds is over this engine's 40-second limit; the 30-second clip passes and costs 10
        // coins (100 to 90).
        said("当前视频时长0分50秒，通义千问百炼大模型暂不支持超过40秒的视频文件");
        File clip = video(30);
        start(activity -> MainHelper.recognizeVideo(activity, clip.getPath(), 0));
        said("这是一段时长约30秒、大小约0.0MB的视频。");
        await(() -> "剩余90点币".equals(row(shell, 0).cmdDes));
        await(() -> ("小明:这是一段时长约30秒、大小约0.0MB的视频。").equals(saved(4)));
        awaitStreamEnd();
    }
}
