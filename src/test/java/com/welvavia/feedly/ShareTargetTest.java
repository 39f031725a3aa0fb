/*
 * Checks that a text/plain ACTION_SEND resolves to the single-task MainActivity. A share that
 * arrives before the web UI listens must be held and sent with the intent's extras once
 * appContentShare is added. An ACTION_VIEW intent must reach no listener.
 */
package com.welvavia.feedly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest extends AppTestBase {

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextReachesTheRunningAppAndWaitsForTheListener() throws Exception {
        // another app's share resolves to this app's single running MainActivity
        List<ResolveInfo> targets = activity.getPackageManager().queryIntentActivities(share("x"), 0);
        assertEquals(1, targets.size());
        assertEquals(MainActivity.class.getName(), targets.get(0).activityInfo.name);
        // Because of singleTask, a share reaches the running instance through onNewIntent, which
        // controller.newIntent reproduces below.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, targets.get(0).activityInfo.launchMode);

        controller.newIntent(share("https://example.org/a"));
        // the listener comes later and still gets the share
        listenFromWeb("s", "ShareTarget", "appContentShare");
        String js = awaitAnswer("s", 5000);
        // The JSON escapes slashes, so the shared URL appears with each slash written as a
        // backslash followed by a slash.
        assertTrue(js, js.contains("\"extras\":{\"android.intent.extra.TEXT\":\"https:\\/\\/example.org\\/a\"}"));
    }

    @Test
    public void otherIntentsAreNotForwarded() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "no"));
        listenFromWeb("s", "ShareTarget", "appContentShare");
        // A short wait is enough here: null after 300 ms means no callback for id s was evaluated.
        assertNull(awaitAnswer("s", 300));
    }
}
