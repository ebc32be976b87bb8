/* The start: does the host's part (Android's, here Robolectric's) for one run of the app from a link, outside the default test run. See the README. */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.Obletra.ObletraMediaPlayer.MovieActivity;
import com.Obletra.VideoPlayer.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ServiceStandIn;

/**
 * mvn -q test -Dtest=Launch -Duri='obletra://...' [-Dseconds=N] [-Dkeys=CODE,...] [-Dmenu=ID] [-Dduration=S]
 *
 * Brings up the service stand-in on the link's serviceBaseUrl port (unless one answers there),
 * starts MovieActivity with the link as a VIEW intent's data (no -Duri: no data), runs the main
 * looper for -Dseconds of app time, sends -Dkeys and selects the options-menu item -Dmenu, then
 * prints what the screen shows and writes a screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws IOException {
        String uri = System.getProperty("uri");
        ServiceStandIn service = startServiceUnlessAnswering(uri);
        Device.install();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(RuntimeEnvironment.getApplication(), MovieActivity.class);
        if (uri != null && !uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        Activity top = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        Device.runFor(Long.getLong("seconds", 5) * 1000);

        String keys = System.getProperty("keys", "");
        for (String key : keys.split(",")) {
            if (!key.trim().isEmpty()) {
                int code = Integer.parseInt(key.trim());
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                Device.runFor(500);
            }
        }
        String menu = System.getProperty("menu");
        if (menu != null && !menu.isEmpty()) {
            shadowOf(top).clickMenuItem(top.getResources().getIdentifier(menu, "id", top.getPackageName()));
            Device.runFor(500);
        }
        Intent started = shadowOf(top).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            System.out.println("Started: " + started.getComponent().getShortClassName());
            if (!started.getComponent().getClassName().equals(MovieActivity.class.getName())) {
                top = Robolectric.buildActivity(activityClass(started), started).setup().get();
                Device.runFor(500);
            }
        }

        print(top);
        screenshot(top, new File("target/screen.png"));
        if (service != null) {
            service.stop();
        }
    }

    private static ServiceStandIn startServiceUnlessAnswering(String uri) throws IOException {
        int port = 8080;
        if (uri != null && Uri.parse(uri).getQueryParameter("serviceBaseUrl") != null) {
            int linkPort = Uri.parse(Uri.parse(uri).getQueryParameter("serviceBaseUrl")).getPort();
            port = linkPort > 0 ? linkPort : 80;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            System.out.println("Service: already answering on port " + port);
            return null;
        } catch (IOException notAnswering) {
            System.out.println("Service: stand-in started on port " + port);
            return new ServiceStandIn(port, new File("stubs/content"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void print(Activity top) {
        System.out.println("Activity: " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finishing)" : ""));
        if (top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null) {
            android.support.v7.app.ActionBar bar = ((AppCompatActivity) top).getSupportActionBar();
            System.out.println("Action bar: " + (bar.isShowing() ? "shown" : "hidden") + ", title: " + bar.getTitle());
        }
        View root = top.getWindow().getDecorView();
        for (View view : views(root)) {
            if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
                continue;
            }
            if (view instanceof PlayerView) {
                PlayerView player = (PlayerView) view;
                System.out.println("Player: " + player.getUrl() + (player.isPlaying() ? " playing" : " not playing")
                        + " at " + player.getCurrentPosition() / 1000 + " s of " + player.getDuration() / 1000 + " s");
            } else if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).getText().length() > 0) {
                String name = view.getId() > 0 ? top.getResources().getResourceEntryName(view.getId()) : "text";
                System.out.println("Text (" + name + "): " + ((TextView) view).getText());
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog title: " + shadowOf(dialog).getTitle());
            System.out.println("Dialog message: " + shadowOf(dialog).getMessage());
            ListView items = dialog.getListView();
            for (int i = 0; items != null && items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
                System.out.println("Dialog item: " + items.getAdapter().getItem(i));
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("Dialog button: " + button.getText());
                }
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static List<View> views(View view) {
        List<View> result = new ArrayList<View>();
        result.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    private static void screenshot(Activity top, File file) throws IOException {
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            int width = bitmap.getWidth() * 9 / 10;
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            canvas.translate((bitmap.getWidth() - width) / 2f, (bitmap.getHeight() - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
