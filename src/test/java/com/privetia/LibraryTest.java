/*
 * Tests small views and helpers of a shared UI library under Robolectric with native graphics, so
 * views render into real bitmaps checked pixel by pixel. draw is the common rendering path: it
 * forces an exact size, lays the view out at the origin and paints it into an ARGB bitmap. imageOf
 * identifies icons by the resource a drawable came from. tapAt sends touches and shown reads
 * RecyclerView rows. A local HTTP server on the loopback address backs the download test.
 */
package com.privetia;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrador.AppTest;
import com.privetia.app.StaticApplication;
import com.privetia.ui.AlternativeViews;
import com.privetia.ui.BadgeLayout;
import com.privetia.ui.PasteOrClearEditText;
import com.privetia.ui.SpecialRecyclerViewAdapter;
import com.privetia.ui.ToggleImageButton;
import com.privetia.utils.CharsetUtils;
import com.privetia.utils.ClipboardUtils;
import com.privetia.utils.DayUtils;
import com.privetia.utils.DownloadUtils;
import com.privetia.utils.L;
import com.privetia.utils.ViewColorUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native mode makes drawing produce real pixels, which the getPixel checks in the badge and button
 * tests depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends AppTest {

    /**
     * EXACTLY specs force the given size whatever the view asks for. Measure and layout must come
     * before draw, or the view paints at zero size.
     */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Robolectric records which resource a drawable was loaded from, so icons compare by id
     * instead of by pixels.
     */
    private static int imageOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void staticApplicationRunsOnUiThreadToastsAndUsesClipboard() throws Exception {
        List<String> order = new ArrayList<>();
        // On the main thread runOnUiThread runs the task at once, before "after". postOnUiThread
        // only queues it until the looper is idled.
        StaticApplication.runOnUiThread(() -> order.add("run"));
        StaticApplication.postOnUiThread(() -> order.add("post"));
        order.add("after");
        assertEquals(Arrays.asList("run", "after"), order);
        idle();
        assertEquals(Arrays.asList("run", "after", "post"), order);

        // From a worker thread, runOnUiThread cannot run inline. After join the list still has
        // three entries, and the fourth, added only after idle, shows the task ran on the main
        // looper. The worker's toast is likewise read after idle.
        Thread worker = new Thread(() -> {
            StaticApplication.runOnUiThread(() -> order.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker"));
            StaticApplication.toast("Hello");
        });
        worker.start();
        worker.join();
        assertEquals(3, order.size());
        idle();
        assertEquals("main", order.get(3));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        // An empty clipboard gives null, not an empty string. copyToClipboard also shows the
        // copied_to_clipboard toast, which is visible after idle.
        assertNull(StaticApplication.getClipboardText());
        StaticApplication.copyToClipboard("Bonjour");
        idle();
        assertEquals("Bonjour", StaticApplication.getClipboardText().toString());
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A down and an up at the same point, both at y 10 and time 0, count as one tap at x.
     */
    private static void tapAt(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void pasteOrClearEditTextPastesWhileEmptyAndClearsOtherwise() {
        // The field is in a row that starts 100 px from the screen's left edge.
        PasteOrClearEditText edit = new PasteOrClearEditText(app);
        LinearLayout row = new LinearLayout(app);
        row.addView(edit, new ViewGroup.LayoutParams(300, 60));
        FrameLayout screen = new FrameLayout(app);
        screen.setPadding(100, 0, 0, 0);
        screen.addView(row);
        // With 100 px of padding and a 300 px field, screen x 395 is field x 295, at the right end
        // where the icon sits. Screen x 300 is field x 200, inside the text area.
        draw(screen, 400, 60);
        // Index 2 of getCompoundDrawables is the right-hand drawable. An empty field shows the
        // paste icon.
        assertEquals(R.drawable.ic_paste, imageOf(edit.getCompoundDrawables()[2]));
        // Tapping paste while the clipboard is empty leaves the field empty.
        tapAt(screen, 395);
        assertEquals("", edit.getText().toString());

        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "bonjour"));
        // A tap in the text area leaves the text as it is; only the icon reacts.
        tapAt(screen, 300);
        assertEquals("", edit.getText().toString());
        tapAt(screen, 395);
        assertEquals("bonjour", edit.getText().toString());
        // The cursor is placed after the pasted text, and "bonjour" has 7 characters.
        assertEquals(7, edit.getSelectionStart());
        assertEquals(R.drawable.ic_clear, imageOf(edit.getCompoundDrawables()[2]));
        tapAt(screen, 300);
        assertEquals("bonjour", edit.getText().toString());
        tapAt(screen, 395);
        assertEquals("", edit.getText().toString());
        assertEquals(R.drawable.ic_paste, imageOf(edit.getCompoundDrawables()[2]));
        // Pasting passes through the field's filters: a three-character limit keeps "bon" and puts
        // the cursor at 3.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        tapAt(screen, 395);
        assertEquals("bon", edit.getText().toString());
        assertEquals(3, edit.getSelectionStart());
        // The icon follows the text, not only taps: setting text directly switches it to the clear
        // icon.
        edit.setText("sa");
        assertEquals(R.drawable.ic_clear, imageOf(edit.getCompoundDrawables()[2]));
    }

    @Test
    public void toggleImageButtonFlipsImageAndActionOnEachClick() {
        ToggleImageButton button = new ToggleImageButton(app);
        // Slot 0 counts runs of the activate action and slot 1 counts runs of the unactivate
        // action.
        int[] runs = new int[2];
        button.setActivateAction(() -> runs[0]++);
        button.setUnactivateAction(() -> runs[1]++);
        button.setUnactivatedImageResource(R.drawable.ic_sentence_audio);
        button.setActivatedImageResource(R.drawable.ic_sentence_audio_playing);
        // Neither setImageResource nor a null click listener overrides the toggle. The unactivated
        // image still shows, and clicks keep toggling.
        button.setImageResource(R.drawable.ic_clear);
        button.setOnClickListener(null);
        assertEquals(R.drawable.ic_sentence_audio, imageOf(button.getDrawable()));

        button.performClick();
        assertEquals(R.drawable.ic_sentence_audio_playing, imageOf(button.getDrawable()));
        assertEquals("[1, 0]", Arrays.toString(runs));
        button.performClick();
        assertEquals(R.drawable.ic_sentence_audio, imageOf(button.getDrawable()));
        assertEquals("[1, 1]", Arrays.toString(runs));
        // activate(false) shows the activated image without running the activate action. After the
        // next click, runs reads [1, 2]: slot 0 stayed at 1 and the click counted as an
        // unactivation.
        button.activate(false);
        assertEquals(R.drawable.ic_sentence_audio_playing, imageOf(button.getDrawable()));
        button.performClick();
        assertEquals("[1, 2]", Arrays.toString(runs));
    }

    @Test
    public void badgeLayoutDrawsNumberOverContent() {
        BadgeLayout layout = new BadgeLayout(app);
        View content = new View(app);
        content.setBackgroundColor(Color.BLUE);
        layout.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout adds its own child after the content, at index 1, so the badge is drawn over
        // the content.
        assertEquals(2, layout.getChildCount());
        assertSame(content, layout.getChildAt(0));
        // 20 px badge, 10 px margins, top end of a 100 px square: circle centred on (80, 20)
        assertEquals(Color.BLUE, draw(layout, 100, 100).getPixel(80, 13));

        // Before a value is set, (80, 13), 7 px above the circle centre, showed the blue content.
        // With 7 set it is red, while (50, 50), outside the circle, stays blue.
        layout.setBadgeValue(7);
        Bitmap bitmap = draw(layout, 100, 100);
        assertEquals(Color.RED, bitmap.getPixel(80, 13));
        assertEquals(Color.BLUE, bitmap.getPixel(50, 50));
        // Counts white pixels in the 20 by 20 box over the circle, x 70 to 89 and y 10 to 29. More
        // than three means a digit was painted in white.
        int white = 0;
        for (int x = 70; x < 90; x++) {
            for (int y = 10; y < 30; y++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) white++;
            }
        }
        assertTrue("number drawn", white > 3);
        layout.setBadgeColor(Color.GREEN);
        assertEquals(Color.GREEN, draw(layout, 100, 100).getPixel(80, 13));

        // After all views are removed, the content is added back and the layout is attached to an
        // activity, the badge still draws in the last colour set.
        layout.removeAllViews();
        layout.addView(content);
        Robolectric.setupActivity(Activity.class).setContentView(layout);
        idle();
        assertEquals(Color.GREEN, draw(layout, 100, 100).getPixel(80, 13));
    }

    @Test
    public void alternativeViewsShowsOneChildOrTheProgressBar() {
        AlternativeViews views = new AlternativeViews(app);
        TextView first = new TextView(app);
        TextView second = new TextView(app);
        first.setId(View.generateViewId());
        second.setId(View.generateViewId());
        views.addView(first);
        views.addView(second);

        // setVisibleView shows the child with the given id and hides the other children as GONE.
        views.setVisibleView(second.getId());
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(View.VISIBLE, second.getVisibility());
        // PROGRESSBAR adds a third child, a container holding a ProgressBar, and makes it the
        // visible one.
        views.setVisibleView(AlternativeViews.PROGRESSBAR);
        assertEquals(View.GONE, second.getVisibility());
        View progress = views.getChildAt(2);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(((ViewGroup) progress).getChildAt(0) instanceof ProgressBar);
        views.setVisibleView(first.getId());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // Asking for the progress bar again reuses that child, so the count stays at 3.
        views.setVisibleView(AlternativeViews.PROGRESSBAR);
        assertEquals(3, views.getChildCount());
        assertEquals(View.GONE, first.getVisibility());
    }

    /**
     * Each row is a TextView fixed at 20 px high. The 100 px list therefore fits five rows, and
     * each 20 px scroll moves by one row.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        Holder(ViewGroup parent) {
            super(new TextView(parent.getContext()));
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
        }
    }

    @Test
    public void specialAdapterInsertsOneItemOnceAViewWasRecycled() {
        RecyclerView.Adapter<Holder> items = new RecyclerView.Adapter<Holder>() {
            @NonNull
            @Override
            public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new Holder(parent);
            }

            @Override
            public int getItemViewType(int position) {
                // Two view types by parity let the binder detect a holder of the wrong type: it
                // writes "wrong type" instead of "item n".
                return position % 2;
            }

            @Override
            public void onBindViewHolder(@NonNull Holder holder, int position) {
                ((TextView) holder.itemView).setText(holder.getItemViewType() == position % 2 ? "item " + position : "wrong type");
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        };
        // The factory builds the inserted row, marked by the text "special".
        SpecialRecyclerViewAdapter<Holder> adapter = new SpecialRecyclerViewAdapter<>(items, parent -> {
            Holder holder = new Holder(parent);
            ((TextView) holder.itemView).setText("special");
            return holder;
        });
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        // With no item animator and a view cache of 0, rows scrolled off screen go straight to the
        // recycled pool.
        list.setItemAnimator(null);
        list.setItemViewCacheSize(0);
        list.setAdapter(adapter);
        draw(list, 100, 100);
        // Nothing has been recycled yet, so no special row shows.
        assertEquals(-1, shown(list).indexOf("special"));
        // Once a view was recycled, a row that is bound again stays a normal row.
        list.scrollBy(0, 20);
        draw(list, 100, 100);
        adapter.notifyItemChanged(list.getChildAdapterPosition(list.getChildAt(1)));
        draw(list, 100, 100);
        assertEquals(-1, shown(list).indexOf("special"));
        // The count is still 30 here, so the special row is not yet part of the adapter's items.
        assertEquals(30, adapter.getItemCount());
        // Scrolls one row at a time, at most 20 times (400 px), until the special row appears at
        // the bottom. The extra 40 px then move it up two rows, so it sits between normal rows.
        for (int step = 0; step < 20 && !shown(list).contains("special"); step++) {
            list.scrollBy(0, 20);
            draw(list, 100, 100);
        }
        list.scrollBy(0, 40);
        draw(list, 100, 100);
        List<String> shown = shown(list);
        int special = shown.indexOf("special");
        // The special row appears exactly once, and it is neither the first nor the last visible
        // row.
        assertEquals(special, shown.lastIndexOf("special"));
        assertTrue(special > 0 && special < shown.size() - 1);
        // The inserted row raises the count from 30 to 31.
        assertEquals(31, adapter.getItemCount());
        int position = list.getChildAdapterPosition(list.getChildAt(special));
        // getDatasetPosition maps an adapter position to the inner adapter's index, and
        // getRealPosition maps the other way. For example, with the special row at adapter
        // position 12: getDatasetPosition(12) is -1, getDatasetPosition(13) is 12 and
        // getRealPosition(12) is 13.
        assertEquals(-1, adapter.getDatasetPosition(position));
        assertEquals(position, adapter.getDatasetPosition(position + 1));
        assertEquals(position + 1, adapter.getRealPosition(position));
        // Once the special row is dropped, the visible rows must be consecutive "item n" texts, so
        // no inner item was skipped or repeated. substring(5) strips "item ".
        shown.remove(special);
        int first = Integer.parseInt(shown.get(0).substring(5));
        for (int i = 0; i < shown.size(); i++) {
            assertEquals("item " + (first + i), shown.get(i));
        }
    }

    /**
     * Reads the text of each attached row in on-screen order.
     */
    private static List<String> shown(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void charsetUtilsDetectsEncoding() throws Exception {
        // Accented French encoded as UTF-8 and Japanese encoded as Shift_JIS must each be
        // recognised from the bytes alone. The detector names the second one SHIFT_JIS.
        String french = "Le garçon a mangé une crème brûlée très sucrée à la fenêtre. Où est-il allé ? Déjà là !";
        assertEquals("UTF-8", CharsetUtils.detectEncoding(new ByteArrayInputStream(french.getBytes(StandardCharsets.UTF_8))));
        String japanese = "私は本を読んでいます。猫が寝ています。今日はとても良い天気ですね。日本語の文章を書きました。";
        assertEquals("SHIFT_JIS", CharsetUtils.detectEncoding(new ByteArrayInputStream(japanese.getBytes(Charset.forName("Shift_JIS")))));
    }

    @Test
    public void clipboardDayAndLogUtilities() {
        // getClipboardText gives null for an empty clipboard and for a clip holding only a URI,
        // and gives the text for a plain-text clip.
        assertNull(ClipboardUtils.getClipboardText(app));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "hello"));
        assertEquals("hello", ClipboardUtils.getClipboardText(app).toString());
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://x/1")));
        assertNull(ClipboardUtils.getClipboardText(app));

        Calendar today = Calendar.getInstance();
        // today() is the start of the current local day: hours, minutes and seconds sum to 0 and
        // the day of year matches now. inNDays(2) lies exactly 2 × 86,400,000 ms later.
        today.setTimeInMillis(DayUtils.today());
        assertEquals(0, today.get(Calendar.HOUR_OF_DAY) + today.get(Calendar.MINUTE) + today.get(Calendar.SECOND));
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), today.get(Calendar.DAY_OF_YEAR));
        assertEquals(2L * 86400000, DayUtils.inNDays(2) - DayUtils.today());

        ShadowLog.clear();
        L.e("broken");
        ShadowLog.LogItem item = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        // L.e builds the tag from its caller: the calling class name, a dot, the method name and
        // "():", with more text after. The message passes through unchanged.
        assertTrue(item.tag, item.tag.startsWith(LibraryTest.class.getName() + ".clipboardDayAndLogUtilities():"));
        assertEquals("broken", item.msg);
    }

    @Test
    public void viewColorUtilsDarkensPressedBackground() {
        Button button = new Button(app);
        // The normal state draws the given colour. Pressed draws rgb(80, 130, 170), each channel
        // moved by 30 from (50, 100, 200): red and green up, blue down. Pixel (20, 20) is the
        // middle of the 40 px button.
        ViewColorUtils.setBackground(button, Color.rgb(50, 100, 200));
        assertEquals(Color.rgb(50, 100, 200), draw(button, 40, 40).getPixel(20, 20));
        button.setPressed(true);
        assertEquals(Color.rgb(80, 130, 170), draw(button, 40, 40).getPixel(20, 20));
    }

    @Test
    public void downloadImageReportsImageOrError() throws Exception {
        List<Object> results = new ArrayList<>();
        // The callback stores the drawable only when called on the main looper. Otherwise it
        // stores a string, which would make the BitmapDrawable cast below fail.
        DownloadUtils.ImageDownloadCallback callback = new DownloadUtils.ImageDownloadCallback() {
            @Override
            public void onImageDownloaded(Drawable result) {
                results.add(Looper.myLooper() == Looper.getMainLooper() ? result : "off main thread");
            }

            @Override
            public void onImageDownloadError(Exception exception) {
                results.add(exception);
            }
        };
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free loopback port, which getAddress() reports back for
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/flag.png", exchange -> {
            // The handler sends the 4 × 4 PNG with its exact length. No context covers /none.png,
            // so the server answers that path with 404.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DownloadUtils.downloadImage(images + "flag.png", callback);
        waitUntil(() -> !results.isEmpty());
        assertEquals(4, ((BitmapDrawable) results.get(0)).getBitmap().getWidth());

        DownloadUtils.downloadImage(images + "none.png", callback);
        waitUntil(() -> results.size() > 1);
        // The missing image reaches onImageDownloadError as a FileNotFoundException.
        assertTrue(results.get(1) instanceof FileNotFoundException);
        idle();
        // Still two results after idle, so each download reported exactly once.
        assertEquals(2, results.size());
        server.stop(0);
    }
}
