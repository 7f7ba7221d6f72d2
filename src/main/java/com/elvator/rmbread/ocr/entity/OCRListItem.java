/*
 * Adapts CmdItem to a command-list row whose label comes either from a string resource or from
 * given text. getSpeakString joins the label and its descriptions behind an [n0] marker.
 */
package com.elvator.rmbread.ocr.entity;

import android.content.Context;

import com.elvator.common.CmdItem;
import com.elvator.support.Fusion;

public class OCRListItem extends CmdItem {
	/**
	 * Passes null text to the parent and then fills cmdStr from the resource string, so the
	 * context must not be null.
	 */
	public OCRListItem(int resid,Context context) {
		super(resid, null);
		cmdStr = context.getString(resid);
	}

	public OCRListItem(int resid, Context context, String desc) {
		super(resid, null, desc);
		cmdStr = context.getString(resid);
	}

	public OCRListItem(int resid, String text) {
		super(resid, text);
	}

	public OCRListItem(int resid, String text, String desc) {
		super(resid, text, desc);
	}

	public OCRListItem(int resid, String text, String desc,
			String desc2) {
		super(resid, text, desc, desc2);
	}

	@Override
	protected String getDescription() {
		return cmdDes;
	}

	@Override
	protected String getItem() {
		return cmdStr;
	}

	@Override
	protected String getSpeakString() {
		// If both parts are empty, nothing is spoken, and if one is empty, only the other is. If
		// both are present, cmdDes2 is added only when it is nonempty: label A with description B
		// gives [n0]A,B.
		if (Fusion.isEmpty(cmdStr)
				&& Fusion.isEmpty(cmdDes)) {
			return "";
		} else if (Fusion.isEmpty(cmdStr)) {
			return "[n0]" + cmdDes;
		} else if (Fusion.isEmpty(cmdDes)) {
			return "[n0]" + cmdStr;
		} else {
			return !Fusion
					.isEmpty(cmdDes2) ? "[n0]" + cmdStr
					+ "," + cmdDes + ","
					+ cmdDes2 : "[n0]"
					+ cmdStr + "," + cmdDes;
		}
	}
}
