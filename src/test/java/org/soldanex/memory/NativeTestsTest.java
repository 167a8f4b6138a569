/*
 * Runs MainActivity's native-backed tests end to end under Robolectric. Each test opens a tab with
 * startWithTab, presses a test button and confirms its dialog where there is one. It then waits
 * until the CPU tab button is enabled again, which marks the end of a run, and matches the result
 * rows. Before each test the device reports 80% battery and 12 MB free in the app's external files
 * directory; single tests lower these to reach the refusal paths.
 */
package org.soldanex.memory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.soldanex.memory.MainActivityTest.app;
import static org.soldanex.memory.MainActivityTest.confirm;
import static org.soldanex.memory.MainActivityTest.rows;
import static org.soldanex.memory.MainActivityTest.startWithTab;
import static org.soldanex.memory.MainActivityTest.waitFor;

import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The native tests, started from MainActivity's buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NativeTestsTest {

    @Before
    public void device() {
        // 80% is above the 30% floor named in the low-battery message.
        battery(80);
        freeMegabytes(12);
    }

    private void battery(int level) {
        // Sent sticky, so a later read of the battery state gets this level, over a scale of 100.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void freeMegabytes(int mb) {
        // Megabytes to ShadowStatFs blocks: 12 MB is 12 × 1048576 = 12582912 bytes, divided by
        // BLOCK_SIZE.
        int blocks = mb * (1 << 20) / ShadowStatFs.BLOCK_SIZE;
        // Total is twice the free count, and free and available both equal blocks, so available
        // bytes on that directory come to exactly mb megabytes.
        ShadowStatFs.registerStats(app().getExternalFilesDir(null), blocks * 2, blocks, blocks);
    }

    private String runUntilDone(MainActivity a) throws Exception {
        // The CPU tab button is disabled while a run goes and enabled again at its end; 120 s
        // leaves room for the slowest run.
        waitFor(() -> a.findViewById(R.id.buttonCPU).isEnabled(), 120000);
        return rows(a);
    }

    @Test
    public void cpuBenchmarkGivesSingleAndMultiCoreRows() throws Exception {
        MainActivity a = startWithTab(R.id.buttonCPU);
        a.findViewById(R.id.buttonTEST2).performClick();
        // The tabs lock as soon as the button is pressed, before the native work ends.
        assertFalse(a.findViewById(R.id.buttonCPU).isEnabled());
        String rows = runUntilDone(a);
        assertTrue(rows, rows.matches("单核性能\\|[0-9.]+\\|\n多核性能\\|[0-9.]+\\|[0-9.]+\n"));
    }

    @Test
    public void cpuBenchmarkIsRefusedOnLowBattery() {
        battery(20);
        MainActivity a = startWithTab(R.id.buttonCPU);
        a.findViewById(R.id.buttonTEST2).performClick();
        // 20% is below the floor, so a dialog refuses the run and the tab button stays enabled.
        assertEquals("抱歉，请保持电池电力大于30%再开始测试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(a.findViewById(R.id.buttonCPU).isEnabled());
    }

    @Test
    public void cpuExamGivesOneRowPerCore() throws Exception {
        MainActivity a = startWithTab(R.id.buttonCPU);
        a.findViewById(R.id.buttonTEST1).performClick();
        confirm();
        String[] rows = runUntilDone(a).split("\n");
        // One row per core the JVM reports, so the count depends on the test machine.
        assertEquals(Runtime.getRuntime().availableProcessors(), rows.length);
        assertTrue(rows[0], rows[0].matches("核心\\d+\\|[0-9.]+.*\\|[0-9.]+"));
    }

    @Test
    public void storageSpeedGivesWriteAndReadSpeeds() throws Exception {
        MainActivity a = startWithTab(R.id.buttonDISK);
        a.findViewById(R.id.buttonTEST1).performClick();
        confirm();
        String rows = runUntilDone(a);
        assertTrue(rows, rows.matches("写入速度\\|[0-9.]+ MB/s\\|\n读取速度\\|[0-9.]+ MB/s\\|\n"));
    }

    @Test
    public void storageSpeedWithoutFreeSpaceSaysSo() throws Exception {
        // With zero free blocks the speed test ends with a single 存储空间不足 row.
        freeMegabytes(0);
        MainActivity a = startWithTab(R.id.buttonDISK);
        a.findViewById(R.id.buttonTEST1).performClick();
        confirm();
        assertEquals("结果|存储空间不足|\n", runUntilDone(a));
    }

    @Test
    public void storageCapacityVerifiesEveryBlock() throws Exception {
        MainActivity a = startWithTab(R.id.buttonDISK);
        a.findViewById(R.id.buttonTEST2).performClick();
        confirm();
        // With the 12 MB set in device(), 8 MB are written and all verify, and no emmctest file
        // may be left behind.
        assertEquals("写入|8 MB|\n校验正常|8 MB|\n损坏|0 MB|\n", runUntilDone(a));
        assertEquals(0, app().getExternalFilesDir(null).list((dir, name) -> name.startsWith("emmctest")).length);
    }

    @Test
    public void memoryFillStopsOnQuitAndShowsItsResultAtTheNextStart() throws Exception {
        MainActivity a = startWithTab(R.id.buttonMEM);
        a.findViewById(R.id.buttonTEST1).performClick();
        confirm();
        // Waits for some fill progress before quitting, so the stopped run has a positive amount
        // to show.
        waitFor(() -> a.getLastMemtestResult() > 0, 60000);
        a.quitNotification();
        String rows = runUntilDone(a);
        assertTrue(rows, rows.matches("填充内存\\|\\d+ MB\\|\n校验错误页\\|0\\|\n"));

        // A new activity reads what the stopped fill left behind and shows it in GB with an
        // estimate, as in memoryTestFileFromAnEarlierRunShowsItsResultOnTheMemoryTab.
        MainActivity again = MainActivityTest.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(233));
        assertTrue(rows(again), rows(again).matches("有效填充内存：\\|[0-9.]+ GB\\|\n预估总内存量：\\|.+\\|\n"));
    }
}
