/*
 * Draws a process map into a PNG. toPng groups the activities into lanes by participant and lays
 * out their boxes and the image size, then paints lanes, transitions and activities in that order
 * onto a scaled canvas. Callers fill the five lists through their getters before calling toPng,
 * which only reads them. Activity ids tie the pieces together: boxes are keyed by id, transitions
 * look up both their ends there, and the history and current lists are matched against the same
 * ids.
 */
package com.talrarex.util.drawImage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.Getter;

/**
 * The elements of a process map and its drawing: one lane per participant (in the given order, activities of
 * other participants in a last lane), the activities at their offsets in their lanes, the transitions through
 * their break points. Finished activities (history) and current activities are coloured.
 */
@Getter
public class DrawImageMap {

	/**
	 * Layout sizes are in unscaled pixels; activity offsets are measured from the right edge of
	 * the lane header, so HEADER_WIDTH is added to each stored x.
	 */
	private static final int HEADER_WIDTH = 30;
	private static final int ACTIVITY_WIDTH = 90;
	private static final int ACTIVITY_HEIGHT = 50;
	private static final int MARGIN = 20;
	private static final int MIN_LANE_HEIGHT = 90;

	private static final Color LANE_BORDER = new Color(120, 120, 120);
	private static final Color HEADER_FILL = new Color(225, 230, 240);
	private static final Color ACTIVITY_FILL = Color.WHITE;
	/**
	 * A current activity gets CURRENT_FILL even if its id is also in the history list.
	 */
	private static final Color HISTORY_FILL = new Color(200, 235, 200);
	private static final Color CURRENT_FILL = new Color(255, 200, 120);
	private static final Color LINE = new Color(40, 40, 40);

	/**
	 * Filled by the caller through the generated getters; drawing skips null activities and
	 * transitions.
	 */
	private final ArrayList<Activities> alActivities = new ArrayList<Activities>();
	private final ArrayList<Participant> alParticipant = new ArrayList<Participant>();
	private final ArrayList<Transition> alTransition = new ArrayList<Transition>();
	private final ArrayList<String> alHistoryActivities = new ArrayList<String>();
	private final ArrayList<String> alCurrentActivities = new ArrayList<String>();

	/**
	 * The map as a PNG image; size is the scale in percent (100 = natural size).
	 */
	ByteArrayOutputStream toPng(int size) throws IOException {
		// Turns percent into a factor clamped to 0.1..5.0: 250 gives 2.5, 1000 gives 5.0 and 5
		// gives 0.1; zero or a negative size means natural size.
		double scale = size <= 0 ? 1.0 : Math.max(0.1, Math.min(5.0, size / 100.0));

		// lanes in participant order; activities of unknown participants go to a last lane
		Map<String, List<Activities>> lanes = new LinkedHashMap<String, List<Activities>>();
		Map<String, String> laneNames = new HashMap<String, String>();
		for (Participant participant : alParticipant) {
			lanes.put(participant.getParticipantId(), new ArrayList<Activities>());
			laneNames.put(participant.getParticipantId(), participant.getParticipantName());
		}
		List<Activities> others = new ArrayList<Activities>();
		for (Activities activity : alActivities) {
			if (activity == null) {
				continue;
			}
			List<Activities> lane = lanes.get(activity.getParticipantId());
			(lane != null ? lane : others).add(activity);
		}
		if (!others.isEmpty()) {
			// LinkedHashMap accepts the null key and keeps it last, so this lane is drawn below
			// all participant lanes with an empty title.
			lanes.put(null, others);
		}

		// places of the activities and the height of each lane
		Map<String, Rectangle> boxes = new HashMap<String, Rectangle>();
		List<int[]> laneBounds = new ArrayList<int[]>();
		List<String> laneTitles = new ArrayList<String>();
		int top = 0;
		int width = 300;
		for (Map.Entry<String, List<Activities>> lane : lanes.entrySet()) {
			// First pass finds the right edge past the placed activities, so that unplaced ones
			// line up after them; for example, one placed at x 100 gives 30+100+90+20 = 240.
			int right = HEADER_WIDTH + MARGIN;
			for (Activities activity : lane.getValue()) {
				if (activity.getAiPoints() != null) {
					right = Math.max(right, HEADER_WIDTH + activity.getAiPoints()[0] + ACTIVITY_WIDTH + MARGIN);
				}
			}
			int bottom = MIN_LANE_HEIGHT;
			for (Activities activity : lane.getValue()) {
				int x;
				int y;
				if (activity.getAiPoints() != null) {
					x = HEADER_WIDTH + activity.getAiPoints()[0];
					y = activity.getAiPoints()[1];
				} else {
					// An unplaced activity goes to the top of the lane, and the next slot moves
					// 130 px further right, so two of them after the one above land at x 240 and
					// 370.
					x = right;
					y = MARGIN;
					right += ACTIVITY_WIDTH + MARGIN * 2;
				}
				boxes.put(activity.getActivityId(), new Rectangle(x, top + y, ACTIVITY_WIDTH, ACTIVITY_HEIGHT));
				// Lane height is relative to the lane's top and is never under 90; an unplaced
				// activity (y 20) needs exactly 20+50+20 = 90.
				bottom = Math.max(bottom, y + ACTIVITY_HEIGHT + MARGIN);
				width = Math.max(width, x + ACTIVITY_WIDTH + MARGIN * 2);
			}
			// Stores the top and the height, not the top and the bottom; the next lane starts
			// right under this one.
			laneBounds.add(new int[] { top, bottom });
			laneTitles.add(lane.getKey() == null ? "" : laneNames.get(lane.getKey()));
			top += bottom;
		}
		// Break points are in map coordinates, so they may widen or lengthen the image beyond the
		// lanes.
		for (Transition transition : alTransition) {
			if (transition != null && transition.getTransitionPoints() != null) {
				for (MyPoint2D point : transition.getTransitionPoints()) {
					width = Math.max(width, (int) point.getX() + MARGIN);
					top = Math.max(top, (int) point.getY() + MARGIN);
				}
			}
		}
		int height = Math.max(top, MIN_LANE_HEIGHT);

		// The canvas has the scaled size, rounded up, while everything below draws in unscaled
		// units through g.scale.
		BufferedImage image = new BufferedImage((int) Math.ceil(width * scale), (int) Math.ceil(height * scale),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.scale(scale, scale);
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, width, height);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));

			// Order matters: lanes first as background, then lines, then activity boxes on top.
			for (int i = 0; i < laneBounds.size(); i++) {
				drawLane(g, laneBounds.get(i)[0], laneBounds.get(i)[1], width, laneTitles.get(i));
			}
			for (Transition transition : alTransition) {
				if (transition != null) {
					drawTransition(g, transition, boxes);
				}
			}
			for (Activities activity : alActivities) {
				if (activity != null) {
					drawActivity(g, activity, boxes.get(activity.getActivityId()));
				}
			}
		} finally {
			g.dispose();
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out;
	}

	private static void drawLane(Graphics2D g, int top, int height, int width, String title) {
		g.setColor(HEADER_FILL);
		g.fillRect(0, top, HEADER_WIDTH, height);
		g.setColor(LANE_BORDER);
		g.drawRect(0, top, width - 1, height - 1);
		g.drawLine(HEADER_WIDTH, top, HEADER_WIDTH, top + height);
		if (title != null && !title.isEmpty()) {
			// the participant's name, written upwards in the lane header
			AffineTransform saved = g.getTransform();
			FontMetrics metrics = g.getFontMetrics();
			String text = fit(title, metrics, height - 6);
			// Moves the origin so the rotated text is centred in the header: across by half its
			// ascent, and vertically by half its width.
			g.translate(HEADER_WIDTH / 2 + metrics.getAscent() / 2 - 1, top + height / 2 + metrics.stringWidth(text) / 2);
			// A quarter turn counter-clockwise, so the text reads from bottom to top.
			g.rotate(-Math.PI / 2);
			g.setColor(Color.BLACK);
			g.drawString(text, 0, 0);
			g.setTransform(saved);
		}
	}

	private void drawActivity(Graphics2D g, Activities activity, Rectangle box) {
		if (box == null) {
			return;
		}
		Color fill = ACTIVITY_FILL;
		if (alCurrentActivities.contains(activity.getActivityId())) {
			fill = CURRENT_FILL;
		} else if (alHistoryActivities.contains(activity.getActivityId())) {
			fill = HISTORY_FILL;
		}
		g.setColor(fill);
		g.fillRoundRect(box.x, box.y, box.width, box.height, 10, 10);
		g.setColor(LINE);
		g.setStroke(new BasicStroke(1f));
		g.drawRoundRect(box.x, box.y, box.width, box.height, 10, 10);

		String name = activity.getActivityName() != null ? activity.getActivityName() : activity.getActivityId();
		FontMetrics metrics = g.getFontMetrics();
		List<String> lines = wrap(name == null ? "" : name, metrics, box.width - 6);
		// Keeps as many lines as fit in the box height less 4 px, at least one; with a 12 px font
		// height that is 46/12 = 3 lines, and further lines are dropped.
		int maxLines = Math.max(1, (box.height - 4) / metrics.getHeight());
		if (lines.size() > maxLines) {
			lines = new ArrayList<String>(lines.subList(0, maxLines));
		}
		// Baseline of the first line, centring the block of lines vertically in the box.
		int y = box.y + (box.height - lines.size() * metrics.getHeight()) / 2 + metrics.getAscent();
		for (String line : lines) {
			g.drawString(line, box.x + (box.width - metrics.stringWidth(line)) / 2, y);
			y += metrics.getHeight();
		}
	}

	private static void drawTransition(Graphics2D g, Transition transition, Map<String, Rectangle> boxes) {
		Rectangle from = boxes.get(transition.getActivityFromId());
		Rectangle to = boxes.get(transition.getActivityToId());
		if (from == null || to == null) {
			return;
		}
		List<Point2D> points = new ArrayList<Point2D>();
		points.add(new Point2D.Double(from.getCenterX(), from.getCenterY()));
		if (transition.getTransitionPoints() != null) {
			for (MyPoint2D point : transition.getTransitionPoints()) {
				points.add(point);
			}
		}
		points.add(new Point2D.Double(to.getCenterX(), to.getCenterY()));
		// With no break points and both ends the same box (equal rectangles), the line would have
		// no length, so a detour is added.
		if (points.size() == 2 && from.equals(to)) {
			// a loop: around the upper right corner
			points.add(1, new Point2D.Double(from.getMaxX() + 15, from.getCenterY()));
			points.add(2, new Point2D.Double(from.getMaxX() + 15, from.getMinY() - 15));
			points.add(3, new Point2D.Double(from.getCenterX(), from.getMinY() - 15));
		}
		// Ends are moved from the box centres to the box borders, aimed at their neighbouring
		// point, so the arrow tip touches the target's edge.
		points.set(0, border(from, points.get(1)));
		points.set(points.size() - 1, border(to, points.get(points.size() - 2)));

		g.setColor(LINE);
		g.setStroke(new BasicStroke(1.2f));
		for (int i = 0; i + 1 < points.size(); i++) {
			g.drawLine((int) points.get(i).getX(), (int) points.get(i).getY(), (int) points.get(i + 1).getX(),
					(int) points.get(i + 1).getY());
		}
		drawArrowHead(g, points.get(points.size() - 2), points.get(points.size() - 1));

		String condition = transition.getTransitionCondition();
		if (condition != null && !condition.trim().isEmpty()) {
			Point2D a = points.get(0);
			Point2D b = points.get(1);
			FontMetrics metrics = g.getFontMetrics();
			String text = fit(condition.trim(), metrics, 120);
			g.setColor(Color.DARK_GRAY);
			// The condition, cut to 120 px, sits 3 px right of and above the middle of the first
			// segment.
			g.drawString(text, (int) ((a.getX() + b.getX()) / 2) + 3, (int) ((a.getY() + b.getY()) / 2) - 3);
		}
	}

	private static void drawArrowHead(Graphics2D g, Point2D from, Point2D to) {
		double angle = Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
		int length = 9;
		int[] xs = new int[3];
		int[] ys = new int[3];
		xs[0] = (int) to.getX();
		ys[0] = (int) to.getY();
		// The two back corners lie 9 px from the tip, each pi/7 to either side of the line's
		// direction.
		xs[1] = (int) (to.getX() - length * Math.cos(angle - Math.PI / 7));
		ys[1] = (int) (to.getY() - length * Math.sin(angle - Math.PI / 7));
		xs[2] = (int) (to.getX() - length * Math.cos(angle + Math.PI / 7));
		ys[2] = (int) (to.getY() - length * Math.sin(angle + Math.PI / 7));
		g.fillPolygon(xs, ys, 3);
	}

	/** Where the line from the box's centre towards the point leaves the box. */
	private static Point2D border(Rectangle box, Point2D towards) {
		double cx = box.getCenterX();
		double cy = box.getCenterY();
		double dx = towards.getX() - cx;
		double dy = towards.getY() - cy;
		if (dx == 0 && dy == 0) {
			return new Point2D.Double(cx, cy);
		}
		// Fraction of the way to the point at which each edge is hit; a zero offset on an axis
		// never limits. For example, box 90x50 with dx 90 and dy 10 gives tx 0.5 and ty 2.5, so t
		// 0.5 reaches the right edge at (cx+45, cy+5).
		double tx = dx == 0 ? Double.MAX_VALUE : (box.getWidth() / 2) / Math.abs(dx);
		double ty = dy == 0 ? Double.MAX_VALUE : (box.getHeight() / 2) / Math.abs(dy);
		// Capped at 1, so a point inside the box is returned as it is.
		double t = Math.min(1.0, Math.min(tx, ty));
		return new Point2D.Double(cx + dx * t, cy + dy * t);
	}

	private static List<String> wrap(String text, FontMetrics metrics, int width) {
		List<String> lines = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split("\\s+")) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			// The first word of a line is always taken, cut with "..." if it alone is too wide;
			// otherwise a word that no longer fits starts a new line.
			if (metrics.stringWidth(candidate) <= width || line.length() == 0) {
				line.setLength(0);
				line.append(fit(candidate, metrics, width));
			} else {
				lines.add(line.toString());
				line.setLength(0);
				line.append(fit(word, metrics, width));
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		return lines;
	}

	/** The text, shortened with "..." to the width. */
	private static String fit(String text, FontMetrics metrics, int width) {
		if (metrics.stringWidth(text) <= width) {
			return text;
		}
		String shortened = text;
		// Drops one character at a time until the text plus "..." fits, but keeps at least one
		// character, so a very narrow width can still be exceeded.
		while (shortened.length() > 1 && metrics.stringWidth(shortened + "...") > width) {
			shortened = shortened.substring(0, shortened.length() - 1);
		}
		return shortened + "...";
	}
}
