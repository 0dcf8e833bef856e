/*
 * Describes one overlay icon from icons.json (media type, resolution, placement and image file)
 * and draws it inside a target rectangle on a canvas. The constructor parses the entry; draw
 * decodes the image once, keeps the bitmap, then scales it and places it at the centre or a corner
 * of the rectangle.
 */
package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PdfMediaIcon {
	
	public static enum RESOLUTION {
		STANDARD,
		RETINA
	};

	/**
	 * draw switches on ordinal, so this order is load-bearing: 0 centre, 2 top-right, 3
	 * bottom-left, 4 bottom-right; TOP_LEFT has no case and stays at the rectangle's origin.
	 */
	public static enum POSITION {
		CENTER,
		TOP_LEFT,
		TOP_RIGHT,
		BOTTOM_LEFT, 
		BOTTOM_RIGHT
	};

	private String mediaType;
	private RESOLUTION resolution;
	private POSITION position;
	private File file;
	
	/**
	 * Decoded on the first draw and kept; if decoding yields null, the next draw tries again.
	 */
	private Bitmap bitmap;

	public boolean draw(Canvas canvas, final RectF dst, final float scale) {
		if (bitmap == null && file != null) {
			BitmapFactory.Options res_options = new BitmapFactory.Options();
	
			// Retina images are declared at 264 dpi against a 132 target, so BitmapFactory halves
			// them: a 700 px Retina icon decodes at 350 px; standard images decode 1:1.
			res_options.inDensity = (resolution == RESOLUTION.STANDARD ? 132 : 264);
			res_options.inTargetDensity = 132;
	
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), res_options);
		}
		if (bitmap == null)
			return false;
	
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		// always scale using converted density
		int scaledWidth = (int)(rect.width() * scale);
		int scaledHeight = (int)(rect.height() * scale);
				
		int xOffset = (int)dst.left;
		int yOffset = (int)dst.top;
		
		switch (position.ordinal()) {
		case 0: {
			// Centre example: dst.left 100, width 400, scaled width 100 gives xOffset 100 + 200 -
			// 50 = 250.
			xOffset += (int)dst.width() / 2 - scaledWidth / 2;
			yOffset += (int)dst.height() / 2 - scaledHeight / 2;
			break;
		}
		case 3: {
			yOffset += (int)dst.height() - scaledHeight;
			break;
		}
		case 4: {
			yOffset += (int)dst.height() - scaledHeight;
			xOffset += (int)dst.width() - scaledWidth;
			break;
		}
		case 2: {
			xOffset += (int)dst.width() - scaledWidth;
			break;
		}
		}
	
		
		// The whole bitmap is stretched into the computed rectangle; no clipping to dst is done,
		// so an icon larger than dst overhangs it.
		canvas.drawBitmap(bitmap, rect,
				new Rect(xOffset, yOffset, xOffset + scaledWidth, yOffset + scaledHeight), null);
	
		return true;
	}
	
	public PdfMediaIcon(JSONObject json, File dir) throws JSONException {
		// {
		// "icon" : "iPhone_Videoicon_700px.png",
		// "produkt_cpart_id" : 46,
		// "icon_id" : 2,
		// "media_type" : "video_embedded",
		// "platform" : "mobile",
		// "position" : "center",
		// "resolution" : "Retina"
		// },		

		this.mediaType = json.getString("media_type");
		// Only "Retina", in any case, gives RETINA; a missing or different value gives STANDARD.
		this.resolution = !"Retina".equalsIgnoreCase(json.has("resolution") ? json.getString("resolution") : "Standard") ? RESOLUTION.STANDARD : RESOLUTION.RETINA;

		// Lowercased with Locale.ROOT so matching doesn't depend on the device locale; unknown
		// values fall back to centre.
		final String position = (json.has("position") ? json.getString("position") : "center").toLowerCase(Locale.ROOT);
		
		if (position.equals("center"))
			this.position = POSITION.CENTER;
		else if (position.equals("top-left"))
			this.position = POSITION.TOP_LEFT;
		else if (position.equals("top-right"))
			this.position = POSITION.TOP_RIGHT;
		else if (position.equals("bottom-left"))
			this.position = POSITION.BOTTOM_LEFT;
		else if (position.equals("bottom-right"))
			this.position = POSITION.BOTTOM_RIGHT;
		else
			this.position = POSITION.CENTER;
		
		// Without an "icon" key, file stays null and draw returns false.
		final String s_icon = json.has("icon") ? json.getString("icon") : null;
		
		this.file = s_icon != null ? new File(dir, s_icon) : null;
	}
	
	public String getMediaType() {
		return mediaType;
	}
	
	public RESOLUTION getResolution() {
		return resolution;
	}
}
