/*
 * Waits up to 10 s for RegisterActivity_v3 and prints the visible texts of its decor view. It then
 * measures, lays out and draws that view into a bitmap of fixed size and compresses the bitmap to
 * PNG. NATIVE graphics mode on the class makes Robolectric render real pixels, so the file is a
 * true picture of the screen.
 */
package co.pridania.thebudapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): with the backend and XMPP stand-ins running, the real App
 * starts as Android starts it, and the launcher screen it opens is shown: its texts are printed
 * and a screenshot is written to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        RegisterActivity_v3 activity = waitForActivity(RegisterActivity_v3.class, 10000).get();
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] first screen: " + activity.getClass().getSimpleName());
        printTexts(root);

        // The decor view is measured and laid out by hand at exactly 480x800, so the drawing
        // matches the bitmap's bounds whatever the emulated screen size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist there.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot: " + file.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE, along with all of its
     * children. A TextView prints its text, or its hint in parentheses when the text is empty. For
     * example, an empty field hinted "Phone" prints "(Phone)", and a view with neither text nor
     * hint prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText().toString();
            String hint = textView.getHint() != null ? textView.getHint().toString() : "";
            if (!text.isEmpty() || !hint.isEmpty()) {
                System.out.println("[start]   " + (text.isEmpty() ? "(" + hint + ")" : text));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
