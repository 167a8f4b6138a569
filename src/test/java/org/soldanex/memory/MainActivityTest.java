/*
 * Robolectric tests of MainActivity's start screen, tabs, result list, saved per-tab history and
 * server requests. The static helpers (start, startWithTab, waitFor, idle, text, rows, confirm)
 * are shared with NativeTestsTest and Launch. Work posted to the main looper runs only when a test
 * idles it. Server replies arrive on OkHttp threads and are waited for with waitFor. Tests that
 * need the server start a StubServer on serverUrl's port and post its answers first, and
 * stopServer shuts it after each test.
 */
package org.soldanex.memory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The storage permission that startWithTab grants before pressing a tab; without it a tab
     * opens a 需要权限 dialog instead.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Set only by tests that call startServer, null otherwise, which stopServer checks.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges, freeing the port for the next
        // test.
        if (server != null)
            server.stop(0);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity start() {
        // setup drives create, start, resume and visible, so the views exist, but work the
        // activity posts to the main looper waits until the looper is idled.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper run what other threads post, until done or ms have passed. */
    static void waitFor(BooleanSupplier done, int ms) throws InterruptedException {
        // Polls in 10 ms steps, so 30000 ms allows at most 3000 rounds. Each round idles the
        // looper so replies posted by other threads get handled before the next check. A condition
        // that never holds, like () -> false, just lets other threads work for the full time.
        for (int i = 0; i < ms / 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static String str(int id) {
        return app().getString(id);
    }

    static void idle() {
        // Runs the tasks already due on the main looper; tasks delayed into the future stay
        // queued.
        shadowOf(getMainLooper()).idle();
    }

    /** Presses the latest dialog's positive button. */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the click handler finish before the test looks at the screen.
        idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The result list's rows, as shown, as "item|value|delta" lines. */
    static String rows(ListView list) {
        // Each row comes from getView with no recycled view, so it shows exactly what the adapter
        // sets. For example, item Score, value 1234 and an empty delta give "Score|1234|\n"; an
        // empty list gives "".
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            s += text(row, R.id.tvItem) + "|" + text(row, R.id.tvValueData) + "|" + text(row, R.id.tvDelta) + "\n";
        }
        return s;
    }

    static String rows(MainActivity a) {
        // The result list, as opposed to lv_resultlistTitle, which holds only the header row.
        return rows((ListView) a.findViewById(R.id.lv_resultlist));
    }

    static MainActivity startWithTab(int tab) {
        shadowOf(app()).grantPermissions(WRITE);
        MainActivity a = start();
        // After 233 ms of looper time the delayed start-up work, such as the welcome line and
        // summary rows, has run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(233));
        // The click handler runs on this thread, so the tab's text and buttons are set when this
        // returns.
        a.findViewById(tab).performClick();
        return a;
    }

    private void startServer() throws Exception {
        // The port comes from serverUrl so the app's own requests reach this server; the resource
        // therefore needs an explicit port.
        server = StubServer.start(Uri.parse(str(R.string.serverUrl)).getPort());
    }

    private void post(String name, String body) throws Exception {
        // A blocking POST with no media type; StubServer keeps the body and returns it for later
        // GETs of the same name, and close releases the response.
        new OkHttpClient().newCall(new Request.Builder().url(str(R.string.serverUrl) + name)
                .post(RequestBody.create(null, body)).build()).execute().close();
    }

    @Test
    public void startShowsVersionTabsAndThenTheSummary() {
        MainActivity a = start();
        assertEquals("版本：V2.0.4_uni", text(a, R.id.textViewVersion));
        assertEquals("内存", text(a, R.id.buttonMEM));
        assertEquals("项目|数值|系数\n", rows((ListView) a.findViewById(R.id.lv_resultlistTitle)));
        assertEquals(str(R.string.defaulttxt), text(a, R.id.textViewCONTENT));

        // The checks above hold straight after setup; the welcome line and summary rows need the
        // delayed work this runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(233));
        assertEquals("欢迎使用白瞳app\n", text(a, R.id.textViewSTATUS));
        assertTrue(rows(a), rows(a).contains("真实分辨率：|"));
        assertTrue(rows(a), rows(a).contains("安卓版本：|15|"));
    }

    @Test
    public void memoryTestFileFromAnEarlierRunShowsItsResultOnTheMemoryTab() throws Exception {
        shadowOf(app()).grantPermissions(WRITE);
        // Leaves a byte count as an earlier fill would: 3758096384 bytes is 3.5 × 1073741824,
        // shown as 3.50 GB. The test expects the file to be deleted once read.
        File file = new File(app().getExternalFilesDir(null), "memtest.txt");
        Files.write(file.toPath(), "3758096384".getBytes());
        MainActivity a = start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(233));

        assertEquals(str(R.string.btnMEM), text(a, R.id.buttonTEST1));
        assertEquals("有效填充内存：|3.50 GB|\n预估总内存量：|6G|\n", rows(a));
        assertFalse(file.exists());
    }

    @Test
    public void withoutStoragePermissionATabAsksAgainAndDoesNotChange() {
        // No permission is granted here, so pressing the CPU tab shows the dialog and the start
        // screen stays.
        MainActivity a = start();
        a.findViewById(R.id.buttonCPU).performClick();
        assertEquals("需要权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonTEST1).getVisibility());
        assertEquals(str(R.string.defaulttxt), text(a, R.id.textViewCONTENT));
    }

    @Test
    public void cpuTabShowsItsDescriptionAndBothButtons() throws Exception {
        MainActivity a = startWithTab(R.id.buttonCPU);
        assertTrue(text(a, R.id.textViewCONTENT).startsWith(str(R.string.contentCPU)));
        // Every Hardware line of the test machine's /proc/cpuinfo must appear in the description;
        // if there is none, the loop checks nothing.
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo")))
            if (line.contains("Hardware"))
                assertTrue(text(a, R.id.textViewCONTENT).contains(line));
        assertEquals(str(R.string.btnCPU2), text(a, R.id.buttonTEST1));
        assertEquals(str(R.string.btnCPU), text(a, R.id.buttonTEST2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonTEST2).getVisibility());
    }

    @Test
    public void memoryTabShowsMemTotalAndOneButton() throws Exception {
        MainActivity a = startWithTab(R.id.buttonMEM);
        assertTrue(text(a, R.id.textViewCONTENT).startsWith(str(R.string.contentMEM)));
        // The first line of the test machine's /proc/meminfo, which on Linux is MemTotal.
        assertTrue(text(a, R.id.textViewCONTENT).contains(Files.readAllLines(Paths.get("/proc/meminfo")).get(0)));
        assertEquals(str(R.string.btnMEM), text(a, R.id.buttonTEST1));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonTEST2).getVisibility());
    }

    @Test
    public void diskTabShowsItsDescriptionAndBothButtons() {
        MainActivity a = startWithTab(R.id.buttonDISK);
        assertTrue(text(a, R.id.textViewCONTENT).startsWith(str(R.string.contentDISK)));
        assertEquals(str(R.string.btnDISK1), text(a, R.id.buttonTEST1));
        assertEquals(str(R.string.btnDISK2), text(a, R.id.buttonTEST2));
    }

    @Test
    public void screenTabOpensRankActivityWithItsRows() {
        shadowOf(app()).grantPermissions(WRITE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonSCREEN).performClick();
        main.pause(); // leaving for RankActivity must not end the process
        // The screen tab starts RankActivity instead of changing the tab; the recorded intent is
        // then launched by hand.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), intent.getComponent().getClassName());

        RankActivity rank = Robolectric.buildActivity(RankActivity.class, intent).setup().get();
        // RankActivity's ListView is the content view itself, the only child of
        // android.R.id.content.
        String rows = rows((ListView) ((ViewGroup) rank.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(rows, rows.startsWith("真实分辨率|"));
        assertTrue(rows, rows.contains("虚拟按键高度|"));
    }

    @Test
    public void aResultFillsTheListAndUnlocksTheButtons() {
        MainActivity a = startWithTab(R.id.buttonCPU);
        // Disabled here so the test can see CallBackFinish enable it again.
        a.findViewById(R.id.buttonTEST2).setEnabled(false);
        // The expected rows show two texts: a two-line text whose second line has || becomes item
        // Score, value 1234, delta 1.05; the three-line text below lands whole in one 结果 row.
        a.CallBackFinish("Score\n1234||1.05", "");
        idle();
        assertEquals("Score|1234|1.05\n", rows(a));
        assertTrue(a.findViewById(R.id.buttonTEST2).isEnabled());

        a.CallBackFinish("一\n二\n三", "");
        idle();
        assertEquals("结果|一\n二\n三|\n", rows(a));
    }

    @Test
    public void aTabsLogAndResultComeBackAfterARestart() {
        MainActivity a = startWithTab(R.id.buttonCPU);
        // Log and result are kept per tab: the MEM tab shows its own empty log, and a fresh
        // activity brings CPU's back.
        a.CallBackLogtxt("跑分完成");
        a.CallBackFinish("单核\n100", "");
        idle();
        a.findViewById(R.id.buttonMEM).performClick();
        assertEquals("", text(a, R.id.textViewSTATUS));

        // The new activity shares no memory with a, so what it shows must come from storage.
        MainActivity again = startWithTab(R.id.buttonCPU);
        assertEquals("跑分完成\n", text(again, R.id.textViewSTATUS));
        assertEquals("单核|100|\n", rows(again));
    }

    @Test
    public void aPostedAnnouncementReplacesTheDescription() throws Exception {
        startServer();
        // Posted before the activity starts, so its first request already finds the announcement.
        post("getAnnouncement", "新公告");
        MainActivity a = start();
        // The answer comes on an OkHttp thread and is posted to the UI thread, so the test waits
        // up to 30 s rather than idling once.
        waitFor(() -> text(a, R.id.textViewCONTENT).equals("新公告"), 30000);
        assertEquals("新公告", text(a, R.id.textViewCONTENT));
    }

    @Test
    public void withoutAnnouncementOrServerTheDefaultTextStays() throws Exception {
        // This one starts before the server is up, so its request fails and is only logged. The
        // second gets a 404 because nothing was posted, and non-200 answers never reach the
        // callback.
        MainActivity noServer = start();
        startServer();
        MainActivity nonePosted = start();
        // 1.5 s of polling with no exit condition gives both requests time to finish.
        waitFor(() -> false, 1500);
        assertEquals(str(R.string.defaulttxt), text(noServer, R.id.textViewCONTENT));
        assertEquals(str(R.string.defaulttxt), text(nonePosted, R.id.textViewCONTENT));
    }

    @Test
    public void aNewerReleaseIsOfferedAndAnEqualOneIsNot() throws Exception {
        // Granted first so a permission dialog cannot be taken for the update offer.
        shadowOf(app()).grantPermissions(WRITE);
        startServer();
        // 204 is expected to equal the app's own code, so no dialog may appear.
        post("getUpdate", "{\"versionCode\":204,\"versionName\":\"2.0.4\",\"url\":\"http://localhost/a.apk\"}");
        start();
        waitFor(() -> false, 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 205 is above the installed code; this record also carries notes for the message.
        post("getUpdate", "{\"versionCode\":205,\"versionName\":\"2.0.5\",\"url\":\"http://localhost/b.apk\",\"notes\":\"修复\"}");
        MainActivity a = start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().contains("2.0.5"));
        // Pressing 下载 starts an ACTION_VIEW intent, which the shadow records instead of opening.
        confirm();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost/b.apk", view.getDataString());
    }
}
