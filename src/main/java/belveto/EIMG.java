/*
 * Static drawing helpers for AWT images. Each call opens a fresh Graphics from the target, so
 * colors and composites never carry over between calls. Most helpers take 15-bit colors (5 bits
 * per channel, red highest), widened by multiplying each channel by 8. Alpha is 0-255 and is
 * scaled to 0.0-1.0 for SRC_OVER blending. A size of -1 usually means the image's own width or
 * height.
 */
package belveto;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class EIMG {

	static void Draw3D(BufferedImage img, int x, int y, int sx, int sy) {
		Graphics g = img.getGraphics();
		g.draw3DRect(x, y, sx, sy, true);
	}

	/**
	 * Packs a 24-bit 0xRRGGBB value. The 15-bit decoders read only its low 15 bits, so
	 * RGB(255,255,255) draws as (248,248,248) there.
	 */
	public static int RGB(int r, int g, int b) {
		return (r << 16) + (g << 8) + b;
	}

	/**
	 * Keeps the top 5 bits of each channel: (255,128,0) gives 31<<10 + 16<<5 = 0x7E00, which
	 * decodes back to (248,128,0).
	 */
	public static int _RGB16(int r, int g, int b) {
		return (((r / 8) << 10) + ((g / 8) << 5) + (b / 8));
	}

	/**
	 * The subimage raster starts at (0,0), so the copy lands at the new image's origin and keeps
	 * the source's image type.
	 */
	public static BufferedImage backup(BufferedImage img, int x, int y, int sx, int sy) {
		BufferedImage backup = new BufferedImage(sx, sy, img.getType());
		backup.setData(img.getSubimage(x, y, sx, sy).getRaster());
		return backup;
	}

	public static void clean(Image img, int color, int acolor) {
		Graphics g = img.getGraphics();
		Color c = new Color(((color & 0x7C00) >> 10) * 8, ((color & 0x03E0) >> 5) * 8, (color & 0x001F) * 8);
		g.setColor(c);
		g.fillRect(0, 0, img.getWidth(null), img.getHeight(null));
	}

	public static void copy(BufferedImage img, int x, int y, Image icon, int px, int py, int sx, int sy, int alpha) {
		Graphics g = img.getGraphics();
		// With -1 the icon keeps its own size on that axis; otherwise it is scaled to sx by sy at
		// (x,y).
		if (sx == -1) {
			sx = icon.getWidth(null);
		}
		if (sy == -1) {
			sy = icon.getHeight(null);
		}
		g.drawImage(icon, x, y, sx, sy, null);
	}

	public static void fillbox(BufferedImage img, int dx, int dy, int sx, int sy, int color, int alpha) {
		if (sx == -1)
			sx = img.getWidth();
		if (sy == -1)
			sy = img.getHeight();
		Graphics g = img.getGraphics();
		Color c = new Color(((color & 0x7C00) >> 10) * 8, ((color & 0x03E0) >> 5) * 8, (color & 0x001F) * 8);
		g.setColor(c);
		// An alpha of 64 gives 64/255, about 0.25 opacity; 255 is fully opaque.
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255.0f);
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(ac);
		g.fillRect(dx, dy, sx, sy);
	}

	public static void hline(BufferedImage img, int dx, int dy, int len, int color, int alpha) {
		Graphics g = img.getGraphics();
		Color c = new Color(((color & 0x7C00) >> 10) * 8, ((color & 0x03E0) >> 5) * 8, (color & 0x001F) * 8);
		g.setColor(c);
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255.0f);
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(ac);
		g.drawLine(dx, dy, dx + len, dy);
	}

	public static void line(Image img, int dx, int dy, int dw, int dh, int color, int alpha) {
		Graphics g = img.getGraphics();
		Color c = new Color(((color & 0x7C00) >> 10) * 8, ((color & 0x03E0) >> 5) * 8, (color & 0x001F) * 8);
		g.setColor(c);
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255.0f);
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(ac);
		g.drawLine(dx, dy, dx + dw, dy + dh);
	}

	public static void pattern(Image img, Image wimg, int x, int y, int sx, int sy) {
		Graphics g = img.getGraphics();
		// Tiles the sx by sy block at (x,y) of wimg over the whole image, starting at its
		// top-left; the last row and column are clipped at the image edge.
		if (sx == -1) {
			sx = wimg.getWidth(null) - 1;
		}
		if (sy == -1) {
			sy = wimg.getHeight(null);
		}
		int mx = img.getWidth(null);
		int my = img.getHeight(null);
		for (int yy = 0; yy < my; yy += sy) {
			for (int xx = 0; xx < mx; xx += sx) {
				g.drawImage(wimg, xx, yy, xx + sx, yy + sy, x, y, x + sx, y + sy, null);
			}
		}
	}

	static void patternfill(BufferedImage img, BufferedImage wimg, int px, int py, int psx, int psy, int x, int y,
			int sx, int sy) {
		if (sx == -1)
			sx = wimg.getWidth();
		if (sy == -1)
			sy = wimg.getHeight();
		// Tiles only the psx by psy rectangle at (px,py), cutting the last tiles short so nothing
		// spills past it: psx 50 with 16-wide tiles draws widths 16, 16, 16 and 2.
		for (int yy = py; psy > 0; yy += sy, psy -= sy) {
			int ppsx = psx;
			int sly = xutil.min(psy, sy);
			for (int xx = px; ppsx > 0; xx += sx, ppsx -= sx) {
				int slx = xutil.min(ppsx, sx);
				img.getGraphics().drawImage(wimg, xx, yy, xx + slx, yy + sly, x, y, x + slx, y + sly, null);
			}
		}
	}

	static void rect3D(BufferedImage img, int dx, int dy, int sx, int sy, int lightfrom, int rounds) {
		// A -1 size uses width-1 and height-1 so the far edges fall on the last pixel.
		if (sx == -1)
			sx = img.getWidth() - 1;
		if (sy == -1)
			sy = img.getHeight() - 1;

		// Each round draws one frame, then insets it by one pixel on every side: sx 10 with rounds
		// 2 gives widths 10 and 8. A lightfrom other than 0 or 1 draws nothing but still shrinks
		// the frame.
		while (rounds-- != 0) {
			switch (lightfrom) {
			case 0:
				// dark top/left, light bottom/right
				hline(img, dx, dy, sx, RGB(0, 0, 0), 64);
				vline(img, dx, dy, sy, RGB(0, 0, 0), 64);
				hline(img, dx, dy + sy, sx + 1, RGB(255, 255, 255), 64);
				vline(img, dx + sx, dy, sy, RGB(255, 255, 255), 64);
				break;
			case 1:
				// light top/left, dark bottom/right
				hline(img, dx, dy, sx, RGB(255, 255, 255), 64);
				vline(img, dx, dy, sy, RGB(255, 255, 255), 64);
				hline(img, dx, dy + sy, sx + 1, RGB(0, 0, 0), 64);
				vline(img, dx + sx, dy, sy, RGB(0, 0, 0), 64);
				break;
			}
			dx += 1;
			dy += 1;
			sx -= 2;
			sy -= 2;
		}
	}

	public static void vline(Image img, int dx, int dy, int len, int color, int alpha) {
		Graphics g = img.getGraphics();
		Color c = new Color(((color & 0x7C00) >> 10) * 8, ((color & 0x03E0) >> 5) * 8, (color & 0x001F) * 8);
		g.setColor(c);
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255.0f);
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(ac);
		g.drawLine(dx, dy, dx, dy + len);
	}

	public static void xyliner16(BufferedImage img, int dx, int dy, int height, int xx, int yy, int color, int alpha) {
		Graphics g = img.getGraphics();
		Color c = new Color(((color & 0x7C00) >> 10) * 8, ((color & 0x03E0) >> 5) * 8, (color & 0x001F) * 8);
		g.setColor(c);
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255.0f);
		Graphics2D g2 = (Graphics2D) g;
		g2.setComposite(ac);
		// Moves height steps along (xx,yy): height 5 with direction (1,-1) ends at (dx+5, dy-5).
		g.drawLine(dx, dy, dx + height * xx, dy + height * yy);
	}
}
