/*
 * Launches the main activity under Robolectric with native graphics and lets it settle. It then
 * draws the whole window into an ARGB bitmap and saves it as a PNG. The same view tree is walked
 * depth-first to collect every visible, non-empty text. Those texts are printed and written to a
 * UTF-8 file, headed by the server address.
 */
package hu.quavozo.ontrack.ontrackmobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hu.quavozo.ontrack.ontrackmobile.activities.MainActivity;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the app's start screen against the stand-in server, drawn to
 * target/start-screen.png, with the screen's texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity main = AppHost.launch().get();
        // The condition never holds, so this call only lets the full 1500 ms pass for the screen
        // to load before drawing.
        AppHost.waitFor(() -> false, 1500);
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing the decor view covers the
        // window background and all children.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder("Server: " + AppHost.address + "\n");
        collectTexts(root, texts);
        System.out.print(texts);
        Files.write(Paths.get("target/start-screen.txt"), texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Visits parents before children and children in index order, so texts come out in view-tree
     * order. isShown needs the view and every ancestor to be visible, so text inside a hidden
     * layout is skipped, as are empty texts.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
