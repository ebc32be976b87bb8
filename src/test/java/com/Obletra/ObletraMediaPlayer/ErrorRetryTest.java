/*
 * Checks how MovieActivity answers errors: the retry prompt, automatic relaunches counted in the
 * intent's retryCount extra, acknowledge-only prompts, and the alert shown without a link. Some
 * tests start the activity through the rule and stub service, others build it directly and call
 * onError. A relaunch is observed as the activity finishing plus the shadow's next started
 * activity.
 */
package com.Obletra.ObletraMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Device;

@RunWith(RobolectricTestRunner.class)
public class ErrorRetryTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Clicks a dialog button, then runs the device 100 ms so work posted by the click completes.
     */
    private static void click(AlertDialog prompt, int which) {
        prompt.getButton(which).performClick();
        Device.runFor(100);
    }

    @Test
    public void anUnansweredUrlPromptsAndRetryStartsTheLinkAgainWhileCancelFinishes() {
        // missing.mp4 is not served, so after 1500 ms loading has ended in a 404 prompt.
        String link = run.link("missing.mp4", "title=Missing");
        MovieActivity activity = run.start(link);
        Device.runFor(1500);

        AlertDialog prompt = AppRun.dialog();
        assertEquals("Error Starting Video: Error Code 404\n\nWould you like to retry?", AppRun.message(prompt));
        // The positive button retries: the activity finishes and a new one starts with the very
        // same link as its data.
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

        activity = run.start(link);
        Device.runFor(1500);
        // The negative button cancels: the activity finishes and nothing is started.
        click(AppRun.dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void retryableErrorsRelaunchTwiceThenTheThirdPromptsOnce() {
        // The intent is replaced by each relaunch intent, so the next activity sees the previous
        // retryCount.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(run.link("feature.mp4", "title=Feature")));
        for (int retry = 1; retry <= 2; retry++) {
            ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class, intent).create();
            // A retryable error (second argument true) on an early attempt shows the retrying
            // toast and relaunches rather than prompting.
            controller.get().onError("Error Playing Video: Error Code 523", true, null);
            assertEquals(controller.get().getString(R.string.retrying), ShadowToast.getTextOfLatestToast());
            assertTrue(controller.get().isFinishing());
            intent = shadowOf(controller.get()).getNextStartedActivity();
            // The relaunch intents carry retryCount 1 and then 2.
            assertEquals(retry, intent.getIntExtra("retryCount", 0));
        }
        // With retryCount already 2, the third retryable error prompts instead of relaunching.
        MovieActivity third = Robolectric.buildActivity(MovieActivity.class, intent).create().get();
        third.onError("Error Playing Video: Error Code 523", true, null);
        AlertDialog prompt = AppRun.dialog();
        assertTrue(AppRun.message(prompt).endsWith("Would you like to retry?"));
        // A later error while the prompt is open leaves that same dialog as the latest, and
        // nothing is started.
        third.onError("Error Playing Video: Error Code 524", false, null);
        assertEquals(prompt, AppRun.dialog());
        assertNull(shadowOf(third).getNextStartedActivity());
    }

    @Test
    public void codes514And614AndShowRetryFalseGetOnlyTheAcknowledgeButton() {
        // The first two get the acknowledge-only prompt from their codes with showRetry null; the
        // plain third message gets it because Boolean.FALSE is passed when i == 2.
        String[] messages = {"Error Starting Video: Error Code 514", "Error Starting Video: Error Code 614", "Marlin"};
        for (int i = 0; i < messages.length; i++) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(run.link("feature.mp4", "title=Feature")));
            MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).create().get();
            activity.onError(messages[i], false, i == 2 ? Boolean.FALSE : null);
            AlertDialog prompt = AppRun.dialog();
            assertEquals(messages[i], AppRun.message(prompt));
            assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            click(prompt, AlertDialog.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void theLaunchFromWebAlertFinishesTheActivityWhenItPauses() {
        // Built without an intent, so the activity has no link.
        ActivityController<MovieActivity> controller = Robolectric.buildActivity(MovieActivity.class).setup();
        assertEquals(controller.get().getString(R.string.launch_from_web), AppRun.message(AppRun.dialog()));
        // Pausing alone, with no click on the alert, finishes the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
