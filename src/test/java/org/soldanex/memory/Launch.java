package org.soldanex.memory;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not run by a plain mvn test: mvn test -Dtest=Launch. Opens the manifest's launcher
 * activity as Android's launcher would, against the stub server started beforehand, with the
 * storage permission granted as at the prompt, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivityTest.WRITE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity a = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(233));
        MainActivityTest.waitFor(() -> false, 2000);

        System.out.println("== " + MainActivityTest.text(a, R.id.textViewVersion));
        System.out.println("== 说明：\n" + MainActivityTest.text(a, R.id.textViewCONTENT));
        System.out.println("== 日志：\n" + MainActivityTest.text(a, R.id.textViewSTATUS));
        System.out.println("== 结果：\n" + MainActivityTest.rows(a));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("== 对话框：" + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
    }
}
