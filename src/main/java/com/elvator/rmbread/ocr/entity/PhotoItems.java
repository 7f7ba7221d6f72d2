/*
 * Represents one image or video file as a list row. getItem marks the kind, and getDescription is
 * built from duration, size and creation time, each part added only when present. cdate holds
 * epoch seconds as a decimal string and is converted to milliseconds for formatting.
 * getSpeakString joins the item and description with a semicolon.
 */
package com.elvator.rmbread.ocr.entity;

import com.elvator.common.ListItem;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;

public class PhotoItems extends ListItem {
	private boolean video;
	private String imageName;
	private String imageUrl;
	private long size;
	private String cdate;
	private long duration;

	/**
	 * Image form: video stays false and duration stays 0, so no duration appears in the
	 * description.
	 */
	public PhotoItems(String imageUrl, String imageName, String cdate, long size) {
		this.imageName = imageName;
		this.imageUrl = imageUrl;
		this.cdate = cdate;
		this.size = size;
	}

	public PhotoItems(String imageUrl, String imageName, String cdate, long size,
										boolean isVideo, long duration) {
		this.imageName = imageName;
		this.imageUrl = imageUrl;
		this.cdate = cdate;
		this.size = size;
		this.video = isVideo;
		this.duration = duration;
	}

	public String getCdate() {
		return cdate;
	}

	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		if(duration > 0){
			// The duration is cast to int before formatting, so values above Integer.MAX_VALUE
			// wrap around.
			sb.append("时长：").append(Utils.formatDuration((int)duration));
		}
		if (size > 0) {
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append("大小：").append(OcrSettings.formatSize(size));
		}
		if(!Fusion.isEmpty(cdate)){
			// cdate must be a numeric string; anything else makes Long.valueOf throw
			// NumberFormatException. Multiplying seconds by 1000 gives milliseconds, so 100
			// becomes 100000.
			Long time = Long.valueOf(cdate);
			if (sb.length() > 0) {
				sb.append("，");
			}
			sb.append("创建时间：").append(OcrSettings.dateFormat.format(time*1000));
		}
		return sb.toString();
	}

	public long getDuration() {
		return duration;
	}

	public String getImageName() {
		return imageName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@Override
	public String getItem() {
		return (video ? "【视频】" : "【图片】") + imageName;
	}

	public long getSize() {
		return size;
	}

	@Override
	protected String getSpeakString() {
		// The semicolon is always present, even when the description is empty.
		return getItem() + ";" + getDescription();
	}

	public boolean isVideo() {
		return video;
	}

	public void setCdate(String cdate) {
		this.cdate = cdate;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setVideo(boolean video) {
		this.video = video;
	}
}
