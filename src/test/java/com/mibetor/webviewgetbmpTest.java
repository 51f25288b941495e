/*
 * Robolectric tests for two helpers. HtmlStringToUrl must write the HTML as UTF-8 to print.html in
 * the cache directory, return that file's URI, and let a write failure escape. getWebBmp must
 * return a bitmap of a requested page stretch from a view that paints 100 px colour bands.
 */
package com.mibetor;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class webviewgetbmpTest {
	private final Context context = RuntimeEnvironment.getApplication();

	// The colour of the 100 px band that holds page row y.
	private static int band(int y) {
		// The band index sits in the blue byte over opaque alpha, so row 250 gives 0xFF000002;
		// rows stay below 5000, so the index never passes 49.
		return 0xFF000000 | (y / 100);
	}

	@Test
	public void HtmlStringToUrlWritesTheLatestPageToTheCache() throws Exception {
		File file = new File(context.getCacheDir(), "print.html");
		// The longer first page makes the later byte comparison prove that a shorter write
		// replaces the whole file.
		assertEquals(file.toURI().toString(), webviewgetbmp.HtmlStringToUrl(context, "<p>first, longer page</p>"));
		String html = "<p>second: héllo 你好</p>";
		assertEquals(file.toURI().toString(), webviewgetbmp.HtmlStringToUrl(context, html));
		assertArrayEquals(html.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
	}

	@Test(expected = FileNotFoundException.class)
	public void HtmlStringToUrlPassesOnTheWriteError() {
		Context unwritable = new ContextWrapper(context) {
			@Override
			public File getCacheDir() {
				// This directory does not exist, so creating print.html inside it fails.
				return new File(context.getCacheDir(), "missing");
			}
		};
		webviewgetbmp.HtmlStringToUrl(unwritable, "<p>x</p>");
	}

	@Test
	public void getWebBmpStitchesTheStretchFromScrollyStart() {
		WebView view = new WebView(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				Paint paint = new Paint();
				for (int y = 0; y < 5000; y += 100) {
					paint.setColor(band(y));
					canvas.drawRect(0, y, getWidth(), y + 100, paint);
				}
			}
		};
		view.setRight(40);
		view.setBottom(1000);
		view.setWillNotDraw(false);
		view.setVerticalScrollBarEnabled(true);
		// Each pair is start row and height; most run past the 1000 px view height, so capture
		// must span several screens.
		for (int[] stretch : new int[][] {{300, 2500}, {1200, 640}, {0, 2000}}) {
			Bitmap bmp = webviewgetbmp.getWebBmp(view, stretch[0], stretch[1]);
			assertEquals(40, bmp.getWidth());
			assertEquals(stretch[1], bmp.getHeight());
			for (int y = 0; y < stretch[1]; y++) {
				assertEquals("row " + y, band(stretch[0] + y), bmp.getPixel(20, y));
			}
		}
		// Capture must leave the scrollbar setting as it found it.
		assertTrue(view.isVerticalScrollBarEnabled());
		assertNull(webviewgetbmp.getWebBmp(null, 0, 100));
	}
}
