package com.aliyun.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aliyun.whiteboard.accelerate.IWhiteBoardAccelerate;
import com.aliyun.whiteboard.webview.IWhiteboardWebView;
import com.aliyun.whiteboard.webview.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The board driving a host's own web view and pen surface; the test plays the page's answers. */
@RunWith(RobolectricTestRunner.class)
public class HostPartsBoardTest {

    /** A host web view that records the scripts and answers them from a table. */
    static class PageWebView implements IWhiteboardWebView {
        final List<String> scripts = new ArrayList<>();
        final Map<String, String> answers = new HashMap<>();
        final List<MotionEvent> touches = new ArrayList<>();
        final View view;
        WebAppInterface bridge;
        String url;
        boolean destroyed;

        PageWebView(Context context) {
            view = new View(context);
            view.setOnTouchListener((v, e) -> touches.add(e));
            answers.put("(function() { return window.aliyunBoard.stage.x; })();", "1.5");
        }

        @Override public void addJavascriptInterface(Object object, String name) {
            if ("aliyunBoardJS".equals(name)) bridge = (WebAppInterface) object;
        }
        @Override public View getBoardRenderView() { return view; }
        @Override public void onPause() {}
        @Override public void onResume() {}
        @Override public void onDestroy() { destroyed = true; }
        @Override public void loadUrl(String url) { this.url = url; }
        @Override public void post(Runnable r) { r.run(); }
        @Override public void executeJS(String script, InvokeAPIResultListener listener) {
            scripts.add(script);
            if (listener != null) listener.onAPIResult(answers.getOrDefault(script, "null"));
        }

        String lastShape() {
            for (int i = scripts.size() - 1; i >= 0; i--) {
                if (scripts.get(i).startsWith("aliyunBoard.invokeAPI(\"addNativeShape\"")) return scripts.get(i);
            }
            return null;
        }
    }

    /** A host pen surface that records what the board asks of it. */
    static class PenSurface implements IWhiteBoardAccelerate {
        final List<String> calls = new ArrayList<>();
        View view;
        float strokeWidth;

        @Override public View getAccelerateView(Context context) {
            if (view == null) view = new View(context);
            return view;
        }
        @Override public void drawFullPath(Path path, Paint paint, Rect r) {
            calls.add("draw");
            strokeWidth = paint.getStrokeWidth();
        }
        @Override public void open() { calls.add("open"); }
        @Override public void close() { calls.add("close"); }
        @Override public void clear() { calls.add("clear"); }
        @Override public void drawPath(Path path, Paint paint) { calls.add("drawPath"); }
        @Override public void onTouchEventForAccelerate(MotionEvent event) { calls.add("touch"); }
    }

    private Activity activity;
    private PageWebView web;
    private PenSurface pen;
    private final List<String> events = new ArrayList<>();
    private AliyunWhiteBoard board;
    private View boardView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        web = new PageWebView(activity);
        pen = new PenSurface();
        board = new AliyunWhiteBoard(activity, web, new DocInfo("{}", "{}"),
                (event, session, data) -> events.add(event), pen);
        boardView = board.getBoardRenderView();
        activity.setContentView(boardView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private void stroke(float x0, float y0, float x1, float y1) {
        boardView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, y0));
        boardView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x1, y1));
        boardView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x1, y1));
    }

    @Test
    public void hostWebViewAndPenSurfaceAreDrivenByTheBoard() {
        ViewGroup view = (ViewGroup) boardView;
        assertSame(web.view, view.getChildAt(0));
        assertSame(pen.view, view.getChildAt(1));
        board.start();
        assertTrue(web.url.endsWith("index.html"));
        board.invokeAPI("setReadOnly", "false", null);
        stroke(30, 30, 60, 90);
        assertEquals(List.of("touch", "touch", "draw", "touch"), pen.calls);
        board.onDestroy();
        assertTrue(web.destroyed);
    }

    @Test
    public void fitReadsPixelRatioReadOnlyAndQuotedScale() {
        web.answers.put("(function() { return window.devicePixelRatio; })();", "2");
        web.answers.put("aliyunBoard.invokeAPI(\"getReadOnly\",\"\")", "false");
        web.answers.put("aliyunBoard.invokeAPI(\"getScale\",\"\")", "\"1.5\"");
        web.bridge.notify("ALIYUNBOARD_FIT", "s", "{}");
        assertEquals(List.of("ALIYUNBOARD_FIT"), events);
        stroke(30, 30, 60, 90);
        // width 6 at scale 1.5 and ratio 2 is 18 px; points are divided by ratio and scale
        assertEquals(18f, pen.strokeWidth, 0.001f);
        assertTrue(web.lastShape().contains("\\\"d\\\":\\\"M10.0000,10.0000 Q10.0000,10.0000,15.0000,20.0000\\\""));
    }

    @Test
    public void invokeAPIRunsTheEscapedCallAndRereadsScaleAndStage() {
        String call = "aliyunBoard.invokeAPI(\"get\\u0022x\\u0022\",\"\\u003ca\\u003e\\u0027\\u000a\\u005c\")";
        web.answers.put(call, "\"ok\"");
        List<String> results = new ArrayList<>();
        board.invokeAPI("get\"x\"", "<a>'\n\\", results::add);
        assertEquals(List.of("\"ok\""), results);
        assertEquals(List.of(call, "aliyunBoard.invokeAPI(\"getScale\",\"\")",
                "(function() { return window.aliyunBoard.stage.x; })();"), web.scripts);
        board.invokeAPI("setToolType", "eraser", null);
        board.invokeAPI("setToolType", "pen", null);
        board.invokeAPI("clearBoard", "", null);
        assertEquals(List.of("close", "open", "clear"), pen.calls);
    }

    @Test
    public void penStrokesAreSentAsNumberedShapesInPageUnits() {
        board = new AliyunWhiteBoard(activity, web = new PageWebView(activity), new DocInfo("{}", "{}"), null);
        boardView = board.getBoardRenderView();
        board.invokeAPI("setReadOnly", "false", null);
        stroke(30, 30, 60, 90);
        assertEquals("aliyunBoard.invokeAPI(\"addNativeShape\", \"{\\\"id\\\":\\\"tf1\\\",\\\"type\\\":\\\"path\\\","
                + "\\\"fill\\\":\\\"none\\\",\\\"x\\\":20.0,\\\"y\\\":20.0,\\\"width\\\":20.0,\\\"height\\\":40.0,"
                + "\\\"d\\\":\\\"M20.0000,20.0000 Q20.0000,20.0000,30.0000,40.0000\\\",\\\"stroke\\\":\\\"#008000\\\","
                + "\\\"strokeWidth\\\":6,\\\"strokeLinecap\\\":\\\"round\\\",\\\"strokeLinejoin\\\":\\\"round\\\","
                + "\\\"name\\\":\\\"light\\\",\\\"fontSize\\\":24}\")", web.lastShape());
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            stroke(30, 30, 60, 90);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(web.lastShape().contains("\\\"id\\\":\\\"tf2\\\""));
        assertTrue(web.lastShape().contains("M20.0000,20.0000 Q20.0000,20.0000,30.0000,40.0000"));
    }

    @Test
    public void penTouchesAreSwallowedWhileReadOnlyAndPassedOnWithAnotherTool() {
        stroke(30, 30, 60, 90);
        assertTrue(pen.calls.isEmpty());
        assertTrue(web.touches.isEmpty());
        board.invokeAPI("setToolType", "select", null);
        stroke(30, 30, 60, 90);
        assertEquals(List.of("close"), pen.calls);
        assertEquals(3, web.touches.size());
        assertNull(web.lastShape());
    }

    @Test
    public void penSettingsAndPageBrushShapeTheSentStroke() {
        board.invokeAPI("setReadOnly", "false", null);
        board.setPenStokeWidth(4);
        board.setPenStokeColor("#ff0000");
        stroke(30, 30, 60, 90);
        assertTrue(web.lastShape().contains("\\\"stroke\\\":\\\"#ff0000\\\",\\\"strokeWidth\\\":4,"));
        board.invokeAPI("setCurrentBrush", "\"{\\\"strokeWidth\\\":3,\\\"stroke\\\":\\\"#0000ff\\\"}\"", null);
        stroke(30, 30, 60, 90);
        assertTrue(web.lastShape().contains("\\\"stroke\\\":\\\"#0000ff\\\",\\\"strokeWidth\\\":3,"));
    }

    @Test
    public void sampleThresholdDropsSmallMovesAndDisappearTimeClearsTheSurface() {
        board.invokeAPI("setReadOnly", "false", null);
        board.setNativeSampleRate(10);
        board.setNativeSampleRate(-1);
        board.setNativeDisapearTime(200);
        board.setNativeDisapearTime(49);
        // threshold 10 at ratio 1.5 is 15 px: a 12 px move is dropped, a 30 px move is kept
        stroke(30, 30, 42, 42);
        assertTrue(web.lastShape().contains("\\\"d\\\":\\\"M20.0000,20.0000\\\""));
        stroke(30, 30, 60, 30);
        assertTrue(web.lastShape().contains("Q20.0000,20.0000,30.0000,20.0000"));
        pen.calls.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(pen.calls.contains("clear"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(pen.calls.contains("clear"));
    }
}
