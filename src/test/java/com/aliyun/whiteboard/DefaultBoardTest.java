package com.aliyun.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aliyun.whiteboard.utils.ConfigsUtils;
import com.aliyun.whiteboard.webview.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The board with its own DefaultWebView; the test plays the page through the registered bridge. */
@RunWith(RobolectricTestRunner.class)
public class DefaultBoardTest {
    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private AliyunWhiteBoard board;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        board = new AliyunWhiteBoard(activity, new DocInfo("{\"a\":2}", "{\"doc\":3}"),
                (event, session, data) -> events.add(event + "|" + session + "|" + data));
        activity.setContentView(board.getBoardRenderView());
        webView = (WebView) ((ViewGroup) board.getBoardRenderView()).getChildAt(0);
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("aliyunBoardJS");
    }

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void defaultBoardStacksWebViewUnderPenSurface() {
        ViewGroup view = (ViewGroup) board.getBoardRenderView();
        assertEquals(2, view.getChildCount());
        assertTrue(view.getChildAt(1) instanceof SurfaceView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page);
    }

    @Test
    public void startLoadsLivePageAndPreReleasePageForEnvMinus528() {
        board.start();
        assertEquals(ConfigsUtils.URL_BOARD, shadowOf(webView).getLastLoadedUrl());
        board.setEnv(-528);
        board.start();
        assertEquals(ConfigsUtils.URL_BOARD_PRE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageDataRequestsAreAnsweredFromDocInfo() {
        page.notify("ALIYUNBOARD_INIT_CONFIG", "s1", "{\"id\":1}");
        assertEquals("aliyunBoard.invokeAPI('nativeCallback', "
                + "\"{\\\"request\\\":{\\\"id\\\":1},\\\"response\\\":{\\\"a\\\":2}}\")", lastScript());
        page.notify("ALIYUNBOARD_GET_DOCUMENT_DATA", "s2", "{\"id\":2}");
        assertEquals("aliyunBoard.invokeAPI('nativeCallback', "
                + "\"{\\\"request\\\":{\\\"id\\\":2},\\\"response\\\":{\\\"doc\\\":3}}\")", lastScript());
        assertTrue(events.isEmpty());
    }

    @Test
    public void dataAnswerIsEmptyWhenRequestOrResponseIsNoJsonObject() {
        page.notify("ALIYUNBOARD_INIT_CONFIG", "s1", "[1]");
        assertEquals("aliyunBoard.invokeAPI('nativeCallback', \"\")", lastScript());
        board = new AliyunWhiteBoard(activity, new DocInfo("{}", "not json"), null);
        webView = (WebView) ((ViewGroup) board.getBoardRenderView()).getChildAt(0);
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("aliyunBoardJS");
        page.notify("ALIYUNBOARD_GET_DOCUMENT_DATA", "s2", "{}");
        assertEquals("aliyunBoard.invokeAPI('nativeCallback', \"\")", lastScript());
        page.notify("ALIYUNBOARD_READY", "s3", "{}"); // a null listener is allowed
    }

    @Test
    public void pageEventsReachTheListenerAndNamelessOnesAreDropped() {
        page.notify("ALIYUNBOARD_READY", "s1", "d1");
        page.notify("shapeAdded", "s2", "d2");
        page.notify("", "s3", "d3");
        page.notify(null, "s4", "d4");
        assertEquals(List.of("E_BoardCreated|s1|d1", "shapeAdded|s2|d2"), events);
    }

    @Test
    public void invokeAPIAyncRunsTheEscapedAsyncCall() {
        board.invokeAPIAync("save", "{\"k\":\"v\"}", "s<1>");
        assertEquals("aliyunBoard.invokeAPIAync(\"save\",\"{\\u0022k\\u0022:\\u0022v\\u0022}\",\"s\\u003c1\\u003e\")",
                lastScript());
    }

    @Test
    public void webViewTransparentOrWhite() {
        board.setWebViewTransparent(true);
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        board.setWebViewTransparent(false);
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyTearsItDown() {
        ShadowWebView shadow = shadowOf(webView);
        board.onPause();
        assertTrue(shadow.wasOnPauseCalled());
        board.onResume();
        assertTrue(shadow.wasOnResumeCalled());
        board.destroy();
        assertTrue(shadow.wasDestroyCalled());
        assertNull(webView.getParent());
    }
}
