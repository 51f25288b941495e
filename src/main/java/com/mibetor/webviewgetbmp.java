/*
 * Captures a vertical span of a WebView as one bitmap by scrolling it a viewport height at a time,
 * copying the drawing cache at each stop and stitching the copies onto one canvas. The vertical
 * scroll bar is hidden during capture and its flag restored after, but the scroll position is left
 * where the last capture put it. A second helper writes an HTML string to a cache file and returns
 * its file URI.
 */
package com.mibetor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class webviewgetbmp {
	public static String TAG="WebLibLog";
	public static Bitmap getWebBmp(WebView webview,int scrollyStart,int captureHeight)
	{
		if (webview == null) {
			return null;
		}

		int height = webview.getHeight();
		// The view must have a nonzero height, and captureHeight must be positive or the piece
		// list stays empty and get(0) fails.
		int piece_num=captureHeight/height;// 每个块能容下多少个该大小的块
		Log.i(TAG, "scrollyStart="+scrollyStart);
		webview.setScrollY(scrollyStart);//滚动要截取的位置
		int LastPiceHeight=captureHeight-piece_num*height;//剩余块的高度
		boolean ScrollBarTmpFlag=webview.isVerticalScrollBarEnabled();
		webview.setVerticalScrollBarEnabled(false);//先去掉滚动条
		List<Bitmap> piece_bmp=new ArrayList<Bitmap>();//存放之前分块截图的小图片
		for (int i = 0; i <piece_num; i++) {//构造每个分快的图象并对截图
			if(i>0) {
				Log.i(TAG, "scrolly="+(scrollyStart+i*height));
				webview.setScrollY(scrollyStart+i*height);
			}
			webview.buildDrawingCache();
			Bitmap bitmap_tmp = Bitmap.createBitmap(webview.getDrawingCache());//截取当前显示的零时小图像
			piece_bmp.add(bitmap_tmp);
			webview.destroyDrawingCache();
		}
		if(LastPiceHeight>0)//处理剩余部分
		{
			Log.i(TAG, "scrolly2="+(scrollyStart+captureHeight-height));
			// For the remainder, scrolling to the span's end minus one viewport makes the piece's
			// bottom rows the missing tail, e.g. height 1000, captureHeight 2500 gives two full
			// pieces and a scroll to start+1500.
			webview.setScrollY(scrollyStart+captureHeight-height);
			webview.buildDrawingCache();
			Bitmap bitmap_tmp = Bitmap.createBitmap(webview.getDrawingCache());//截取当前显示的零时小图像
			piece_bmp.add(bitmap_tmp);
			webview.destroyDrawingCache();
		}
		//把分好块截取到的图进行块合成
		Bitmap bitmap = Bitmap.createBitmap(piece_bmp.get(0).getWidth(), captureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		for (int i = 0,len=piece_bmp.size(); i < len; i++) {
			Bitmap bmp = piece_bmp.get(i);
			Rect src;
			RectF dsc;
			// Offsets assume every piece has the viewport's height.
			float tmpheight=i*bmp.getHeight();

			if(i==len-1&&(LastPiceHeight>0)) {//处理最后一块图像
				// The remainder takes its bottom LastPiceHeight rows, e.g. rows 500 to 1000, drawn
				// at y 2000.
				src = new Rect(0, bmp.getHeight()-LastPiceHeight, bmp.getWidth(), bmp.getHeight());
				dsc = new RectF(0, tmpheight,bmp.getWidth(), tmpheight+LastPiceHeight);
			}else {
				src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
				dsc = new RectF(0, tmpheight, bmp.getWidth(), tmpheight + bmp.getHeight());
			}

			canvas.drawBitmap(bmp, src, dsc, paint);
		}
		Log.i(TAG, "height="+bitmap.getHeight()+"width="+bitmap.getWidth());
		webview.setVerticalScrollBarEnabled(ScrollBarTmpFlag);//还原webview滚动条
		webview.destroyDrawingCache();//清理图片缓冲区
		return bitmap;
	}
	public static String HtmlStringToUrl(Context context, String htmlstring)
	{
		try {
			File file = new File(context.getCacheDir(), "print.html");
			if (file.exists()) {
				file.delete();
			}
			// If the delete fails, the old file's URI is returned unchanged.
			if (!file.exists()) {
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(htmlstring.getBytes());
				}
			}
			return file.toURI().toString();
		} catch (Exception e) {
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// Erasure makes this cast unchecked, so the original checked exception propagates
		// unwrapped.
		throw (T) thrown;
	}
}
