/*
 * Represents either a saved recognition result or a group of automatic results as a list row. A
 * record with content shows its text and timestamp. A record without content is labelled as an
 * automatic recognition with its time, and the count constructor adds a total. Display and spoken
 * text are derived on each call from the final fields, the count and the inherited multi-select
 * state.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.common.ListItem;
import com.elvator.common.DebugLog;
import com.elvator.rmbread.DMRMBApplication;

public class OcrRecord extends ListItem {
	public OcrRecord(int id, long cdate) {
		this(id, null, cdate);
	}

	public OcrRecord(int id, String content, long cdate) {
		this.id = id;
		this.content = content;
		this.cdate = cdate;
	}

	/**
	 * Group form: id is -1 and there is no content, so getItem and getSpeakString use the
	 * automatic-recognition label and show the count when it is above 0.
	 */
	public OcrRecord(long cdate, int count) {
		this.id = -1;
		this.content = null;
		this.cdate = cdate;
		this.count = count;
	}

	public long getCdate() {
		return cdate;
	}

	public String getContent() {
		return content;
	}

	@Override
	protected String getDescription() {
		// Content takes priority over count. A record with no content and a count of 0 or the
		// default -1 has no description.
		if (content != null) {
			return DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, false);
		} else if (count > 0) {
			return "共" + count + "条";
		}
		return null;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		// The display text puts the selection marker before the content and uses the short time
		// format (false). getSpeakString instead puts the marker after the content and uses the
		// long format (true).
		if (isInMultiMode()) {
			return content != null ? (isSelected() ? " [已选中]" : " [未选中]") + content :
					((isSelected() ? " [已选中]" : " [未选中]") + "自动识别" + DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, false));
		} else {
			return content != null ? content : ("自动识别" + DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, false));
		}
	}

	@Override
	protected String getSpeakString() {
		StringBuilder sb = new StringBuilder();
		if (isInMultiMode()) {
			if (content != null) {
				sb.append(content);
				sb.append(isSelected() ? " [已选中]" : " [未选中]");
				sb.append(DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, true));
			} else {
				sb.append("自动识别");
				sb.append(DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, true));
				sb.append(isSelected() ? " [已选中]" : " [未选中]");
				if (count > 0) {
					sb.append("共").append(count).append("条");
				}
			}
		} else {
			if (content != null) {
				sb.append(content);
				sb.append(DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, true));
			} else {
				sb.append("自动识别");
				sb.append(DebugLog.formatTime(DMRMBApplication.getInstance(), cdate, true));
				if (count > 0) {
					sb.append("共").append(count).append("条");
				}
			}
		}
		return sb.toString();
	}

	private final int id;
	private final String content;
	private final long cdate;
	/**
	 * -1 means no count was given; only values above 0 are shown.
	 */
	private int count = -1;
}
