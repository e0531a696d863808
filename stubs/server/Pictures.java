// Stand-in for the app's microblog servers, written for this project: generated PNG pictures
// (user avatars and the static map placeholder). Needs -Djava.awt.headless=true (set by start()).
package server;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Pictures {

	private Pictures() {
	}

	/** A 48x48 avatar whose colour follows the user id. */
	static byte[] avatar(long userId) {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float hue = (float) ((userId * 0.618033988749895) % 1.0);
		g.setColor(Color.getHSBColor(hue, 0.45f, 0.85f));
		g.fillRect(0, 0, 48, 48);
		g.setColor(Color.getHSBColor(hue, 0.25f, 1f));
		g.fillOval(15, 7, 18, 18);
		g.fillOval(7, 28, 34, 30);
		g.dispose();
		return png(img);
	}

	/** A map placeholder of the asked size (streets and a marker in the middle). */
	static byte[] map(int width, int height) {
		width = Math.max(31, Math.min(640, width));
		height = Math.max(31, Math.min(640, height));
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xEC, 0xE8, 0xDF));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(6));
		for (int x = 20; x < width; x += 70)
			g.drawLine(x, 0, x + 25, height);
		for (int y = 15; y < height; y += 45)
			g.drawLine(0, y, width, y);
		g.setColor(new Color(0xD3, 0x3B, 0x2C));
		g.fillOval(width / 2 - 7, height / 2 - 18, 14, 14);
		g.fillPolygon(new int[] { width / 2 - 6, width / 2 + 6, width / 2 }, new int[] { height / 2 - 8,
				height / 2 - 8, height / 2 }, 3);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
