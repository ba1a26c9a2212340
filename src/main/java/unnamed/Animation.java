package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * An animation: sequences of frames, loaded from /anim/<index>.txt. No art exists, so a frame
 * draws as a flat rectangle of its bounds in the palette's colour. Text is drawn in the
 * handset's font with a 14 px line.
 *
 * Text format: one command a line, `#` starts a comment, numbers decimal or 0x-hex.
 *   c RGB RGB ...       palette colours; applyPalette(p) picks colour p (modulo the count)
 *   b L T R B           bounds of the frames that follow: left, top, right, bottom from the
 *                       origin (feet), unmirrored. The default is 0 0 0 0.
 *   s ID F F ...        sequence ID; a frame F is `dur,dx,dy,box` or `dur,dx,dy,box*N` (N
 *                       such frames): dur updates (1 or more), the root motion dx,dy the frame
 *                       adds (frameOffsetX/Y sum them from frame 0), and box, the row of
 *                       Fighter's box table. Missing fields are 0, a missing dur 1.
 *                       `dur,dx,dy,box,L,T,R,B` gives that frame its own bounds.
 *   s ID = OTHER        sequence ID is a copy of sequence OTHER (defined above)
 * A sequence that is not defined has no frames.
 */
public class Animation {

	/** Flags of the text layout calls: no special handling. */
	static final int TEXT_FLAGS = 0;
	/** Values put into text by `%0`..`%9`. */
	private static int[] sensors = new int[10];
	private static Font font;

	/** Alpha (0 to 255) of the next drawFrame with flag 8. */
	short alpha = 255;
	private int colour;
	private int[] colours = { 0x808080 };
	/** Per sequence, 8 ints a frame: dur, offset x, offset y, box, l, t, r, b. */
	private int[][] seqs = new int[0][];

	/** Reads /anim/<index>.txt; null when there is none. */
	static Animation load(int index) {
		String[][] lines = Game.readLines("/anim/" + index + ".txt");
		if (lines == null) {
			return null;
		}
		Animation a = new Animation();
		try {
			a.parse(lines);
		} catch (Exception e) {
			return null;
		}
		return a;
	}

	private void parse(String[][] lines) {
		int[] bounds = new int[4];
		for (int l = 0; l < lines.length; l++) {
			String[] t = lines[l];
			if (t[0].equals("c")) {
				colours = new int[t.length - 1];
				for (int i = 1; i < t.length; i++) {
					colours[i - 1] = num(t[i]);
				}
			} else if (t[0].equals("b")) {
				for (int i = 0; i < 4; i++) {
					bounds[i] = num(t[i + 1]);
				}
			} else if (t[0].equals("s")) {
				int id = num(t[1]);
				if (id >= seqs.length) {
					int[][] n = new int[id + 1][];
					System.arraycopy(seqs, 0, n, 0, seqs.length);
					seqs = n;
				}
				if (t.length > 3 && t[2].equals("=")) {
					seqs[id] = seqs[num(t[3])];
					continue;
				}
				int[] f = new int[64];
				int count = 0;
				int ox = 0;
				int oy = 0;
				for (int i = 2; i < t.length; i++) {
					String s = t[i];
					int times = 1;
					int star = s.indexOf('*');
					if (star >= 0) {
						times = num(s.substring(star + 1));
						s = s.substring(0, star);
					}
					int[] v = { 1, 0, 0, 0, bounds[0], bounds[1], bounds[2], bounds[3] };
					String[] p = splitOn(s, ',');
					for (int j = 0; j < p.length && j < 8; j++) {
						v[j] = num(p[j]);
					}
					for (int k = 0; k < times; k++) {
						if ((count + 1) * 8 > f.length) {
							int[] n = new int[f.length * 2];
							System.arraycopy(f, 0, n, 0, f.length);
							f = n;
						}
						ox += v[1];
						oy += v[2];
						int o = count * 8;
						f[o] = v[0] < 1 ? 1 : v[0];
						f[o + 1] = ox;
						f[o + 2] = oy;
						f[o + 3] = v[3];
						System.arraycopy(v, 4, f, o + 4, 4);
						count++;
					}
				}
				seqs[id] = new int[count * 8];
				System.arraycopy(f, 0, seqs[id], 0, count * 8);
			}
		}
	}

	private static String[] splitOn(String s, char sep) {
		Vector v = new Vector();
		int start = 0;
		int i;
		while ((i = s.indexOf(sep, start)) >= 0) {
			v.addElement(s.substring(start, i));
			start = i + 1;
		}
		v.addElement(s.substring(start));
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	private static int num(String s) {
		return s.length() == 0 ? 0 : Game.parseNum(s);
	}

	/** The value at frame f, column col, of seq; def when there is no such frame. */
	private int get(int seq, int f, int col, int def) {
		if (seq < 0 || seq >= seqs.length || seqs[seq] == null || f < 0 || f * 8 >= seqs[seq].length) {
			return def;
		}
		return seqs[seq][f * 8 + col];
	}

	int frameCount(int seq) {
		return (seq < 0 || seq >= seqs.length || seqs[seq] == null) ? 0 : seqs[seq].length / 8;
	}

	/** Frame duration in updates (never 0). */
	int frameDelay(int seq, int frame) {
		return get(seq, frame, 0, 1);
	}

	int totalDuration(int seq) {
		int total = 0;
		for (int i = frameCount(seq) - 1; i >= 0; i--) {
			total += frameDelay(seq, i);
		}
		return total;
	}

	int boxIndex(int seq, int frame) {
		return get(seq, frame, 3, 0);
	}

	/** Root motion summed from frame 0 through this frame. */
	int frameOffsetX(int seq, int frame) {
		return get(seq, frame, 1, 0);
	}

	int frameOffsetY(int seq, int frame) {
		return get(seq, frame, 2, 0);
	}

	/** The frame's origin inside its bounds: bounds are given from the origin, so 0. */
	int getBoxX(int seq, int frame) {
		return 0;
	}

	int getBoxY(int seq, int frame) {
		return 0;
	}

	/**
	 * out = left, top, right, bottom of the frame drawn at x,y with flags (1 mirrors x, 2 mirrors
	 * y). A frame below 0 gives the union of the sequence's frames.
	 */
	void computeBounds(int[] out, int seq, int frame, int x, int y, int flags) {
		int first = frame;
		int last = frame;
		if (frame < 0) {
			first = 0;
			last = frameCount(seq) - 1;
		}
		int l = 0, t = 0, r = 0, b = 0;
		for (int f = first; f <= last; f++) {
			int fl = get(seq, f, 4, 0), ft = get(seq, f, 5, 0), fr = get(seq, f, 6, 0), fb = get(seq, f, 7, 0);
			if (f == first) {
				l = fl; t = ft; r = fr; b = fb;
			} else {
				l = Math.min(l, fl); t = Math.min(t, ft); r = Math.max(r, fr); b = Math.max(b, fb);
			}
		}
		if ((flags & 1) != 0) {
			int s = l;
			l = -r;
			r = -s;
		}
		if ((flags & 2) != 0) {
			int s = t;
			t = -b;
			b = -s;
		}
		out[0] = x + l;
		out[1] = y + t;
		out[2] = x + r;
		out[3] = y + b;
	}

	void applyPalette(int p) {
		colour = colours[(p < 0 ? 0 : p) % colours.length];
	}

	/** Draws the frame as a flat rectangle; flag 8 blends it with alpha. */
	void drawFrame(Graphics g, int seq, int frame, int x, int y, int flags) {
		int[] r = new int[4];
		computeBounds(r, seq, frame, x, y, flags);
		GameCore.fillRect(g, r[0], r[1], r[2] - r[0], r[3] - r[1], colour, (flags & 8) != 0 ? alpha : 255);
	}

	/** A background layer: frame 0 of sequence seq. */
	void drawAt(Graphics g, int x, int y, int seq, int flags) {
		drawFrame(g, seq, 0, x, y, flags);
	}

	// Text

	static void setSensor(int value, int i) {
		sensors[i % 10] = value;
	}

	static int sizeOf(byte[] d) {
		return d.length;
	}

	private static Font font() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	/** The text of d[start..end] (end -1: to the end), with `%i` replaced by sensor i. */
	private static String text(byte[] d, int start, int end) {
		if (end < 0 || end >= d.length) {
			end = d.length - 1;
		}
		String s = new String(d, start, end - start + 1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9') {
				sb.append(sensors[s.charAt(++i) - '0']);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Lines of d[start..end] split at sep. */
	static int wrapLines(byte[] d, int start, int end, int sep, int flags) {
		int n = 1;
		for (int i = start; i <= end && i < d.length; i++) {
			if (d[i] == sep) {
				n++;
			}
		}
		return n;
	}

	/** Breaks s at '\n' and, when width > 0, word-wraps each line to width px. */
	private static Vector lines(String s, int width) {
		Vector v = new Vector();
		Font f = font();
		String[] parts = splitOn(s, '\n');
		for (int i = 0; i < parts.length; i++) {
			String line = parts[i];
			while (width > 0 && f.stringWidth(line) > width) {
				int cut = line.length() - 1;
				while (cut > 0 && f.stringWidth(line.substring(0, cut)) > width) {
					cut--;
				}
				int space = line.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				if (cut < 1) {
					cut = 1;
				}
				v.addElement(line.substring(0, cut));
				line = line.substring(cut).trim();
			}
			v.addElement(line);
		}
		return v;
	}

	/** Lines of d[start..end] word-wrapped to width px. */
	int wrapLinesFrom(byte[] d, int start, int end, int width, int flags) {
		return lines(text(d, start, end), width).size();
	}

	/** The width in px of the widest line of d. */
	int countLines(byte[] d) {
		Vector v = lines(text(d, 0, -1), 0);
		int w = 0;
		for (int i = 0; i < v.size(); i++) {
			w = Math.max(w, font().stringWidth((String) v.elementAt(i)));
		}
		return w;
	}

	void drawSequence(Graphics g, byte[] txt, int x, int y, int anchor) {
		drawLines(g, lines(text(txt, 0, -1), 0), x, y, anchor);
	}

	/** Text word-wrapped to width, lines first..last (last -1: to the end). */
	void drawSequenceEx(Graphics g, byte[] txt, int x, int y, int anchor, int width, int first, int last) {
		Vector v = lines(text(txt, 0, -1), width);
		Vector part = new Vector();
		for (int i = first; i < v.size() && (last < 0 || i <= last); i++) {
			part.addElement(v.elementAt(i));
		}
		drawLines(g, part, x, y, anchor);
	}

	/** Anchor bits as MIDP's: 1 centre, 8 right, 2 middle, 0x20 bottom. */
	private void drawLines(Graphics g, Vector v, int x, int y, int anchor) {
		Font f = font();
		g.setFont(f);
		g.setColor(colour);
		int h = v.size() * 14 - 2;
		if ((anchor & 2) != 0) {
			y -= h >> 1;
		} else if ((anchor & 0x20) != 0) {
			y -= h;
		}
		for (int i = 0; i < v.size(); i++) {
			String s = (String) v.elementAt(i);
			int w = f.stringWidth(s);
			int lx = (anchor & 1) != 0 ? x - (w >> 1) : (anchor & 8) != 0 ? x - w : x;
			g.drawString(s, lx, y + i * 14, Graphics.LEFT | Graphics.TOP);
		}
	}
}
