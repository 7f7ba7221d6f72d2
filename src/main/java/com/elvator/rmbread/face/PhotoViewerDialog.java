/*
 * Full-screen dialog that pages through a list of photos, speaks a description as the user moves
 * between them, and offers a menu to rename, recognise, share or delete the current photo. The
 * constructor converts the photos into items, and onCreate builds the pager and adapter over that
 * same items list. onPageSelected keeps position in step with the visible page, and the menu, the
 * speech and deletion all index photos and items by position. Key events pass through keyHandler,
 * which reports taps back to onKeyTap, while single taps and long presses on a page arrive through
 * the adapter.
 */
package com.elvator.rmbread.face;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.storage.KeyHandler;
import com.elvator.common.CmdItem;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.editor.MenuListDialog;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.HackyViewPager;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.face.util.ScreenHelper;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.main.media.OcrRequestService;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.ImageSimpleInfo;
import com.elvator.rmbread.ocr.entity.OCRListItem;
import com.elvator.rmbread.ocr.entity.PhotoInfo;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

@SuppressWarnings("deprecation")
public class PhotoViewerDialog extends ConfirmDialog implements
		ViewPager.OnPageChangeListener, DialogInterface.OnDismissListener, KeyHandler.KeyTapListener {
	
	/**
	 * Builds one PhotoView per item, scaling large images down before display, and forwards each
	 * view's tap, zoom and long-press events back to the dialog.
	 */
	public class PhotoPagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener,
			PhotoViewAttacher.OnMatrixChangedListener, View.OnLongClickListener {
		private Point screenSize;
		private List<ImageSimpleInfo> items;

		public PhotoPagerAdapter(Context context, List<ImageSimpleInfo> items) {
			this.items = items;
			// Screen size is read once, when the adapter is built, and both the image downscaling
			// and the centring test use it.
			screenSize = ScreenHelper.getScreenSize(context);
		}

		@Override
		public void onMatrixChanged(RectF rect) {
			// Turns pager touch intercept on only when the image rect is horizontally centred.
			// Example: with a 1080 screen, left -200 plus right 1280 gives 1080. The scaled edges
			// carry float error (a 480-px photo fitted to 320 px ends at 320.00003), so a pixel's
			// difference still counts as centred.
			if (Math.abs(rect.left + rect.right - screenSize.x) < 1) {
				viewPager.setTouchIntercept(true);
			} else {
				viewPager.setTouchIntercept(false);
			}
		}

		@Override
		public void onPhotoTap(View view, float x, float y) {
			dismiss();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object viewObj) {
			container.removeView((View) viewObj);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			// 控制图片边界时父视图是否可以获取滑动手势
			photoView.setAllowParentInterceptOnEdge(false);
			String url = items.get(position).getUrl();

			/* 对大图进行缩放显示 */
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;//只解码尺寸信息
			BitmapFactory.decodeFile(url, opt);//加载图片，计算出图片大小，并把计算后的值存放再属性里面
			int width = opt.outWidth;
			// Example: a 2160x1440 photo on a 1080-wide screen gets width 1080, scale 2.0 and
			// height 720. A photo no wider than the screen keeps its own size, with scale 1.
			if(width>screenSize.x){
				width = screenSize.x;//图片宽度超过屏幕宽度时缩至屏幕宽度
			}
			double scale = opt.outWidth/(double)width;//宽度缩放比例
			int height = (int)(opt.outHeight/scale);
			//设置图片，保持原图片缩放等比例
			RequestCreator creator = Picasso.with(container.getContext()).load(new File(url));
			creator.resize(width, height);
			creator.centerInside();
			// Picasso loads asynchronously, so the page is returned before its bitmap is set.
			creator.into(photoView);
			
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			photoView.setOnPhotoTapListener(this);
			photoView.setOnMatrixChangeListener(this);
			photoView.setOnLongClickListener(this);

			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public boolean onLongClick(View v) {
			showPhotoMenu();
			return true;
		}
	}

	/**
	 * Callbacks to the opener: onDismissed on every dismissal, and onPhotoDeleted after a photo's
	 * file has been deleted.
	 */
	public static interface PhotoViewerListener {
		void onDismissed();

		void onPhotoDeleted(PhotoInfo photoInfo);
	}

	/**
	 * Per-page url and spoken text built from photos. The adapter holds this same list, so
	 * removals here change the pager's pages once the adapter is reset.
	 */
	private List<ImageSimpleInfo> items;

	/**
	 * Index of the page currently shown. It is set from the constructor, then by onPageSelected,
	 * and reset to 0 when the last page is deleted.
	 */
	private int position;

	private HackyViewPager viewPager;
	private PhotoPagerAdapter adapter;
	private final List<PhotoInfo> photos;
	private final PhotoViewerListener listener;

	/**
	 * Cleared when a drag starts and set on settling or idle, so the end-of-list announcement is
	 * spoken at most once per drag.
	 */
	private boolean edgeNotified;

	private KeyHandler keyHandler = new KeyHandler();

	/**
	 * 将具有相对复杂结构的图片列表中的关键内容拆分出来
	 * 以供图片查看器使用
	 */
	private static List<ImageSimpleInfo> toSimpleInfos(List<PhotoInfo> photos){
		// A null or empty list yields null rather than an empty list. Photos with no url are
		// skipped, so items can then be shorter than photos.
		if(photos==null||photos.size()==0){
			return null;
		}
		List<ImageSimpleInfo> simpleInfos = new ArrayList<ImageSimpleInfo>();
		for (PhotoInfo photoInfo : photos) {
			if(photoInfo != null && !Fusion.isEmpty(photoInfo.getUrl())){
				// The spoken text joins title and description with a full-width comma, the same
				// format the rename path rebuilds later.
				simpleInfos.add(new ImageSimpleInfo(photoInfo.getUrl(), photoInfo.getTitle()+"，"+photoInfo.getDescription() ));
			}
		}
		return simpleInfos;
	}
	
	public PhotoViewerDialog(Context context, int position,
			List<PhotoInfo> photos, PhotoViewerListener listener) {
		super(context, null);
		this.position = position;
		this.photos = photos;
		this.listener = listener;
		// Items are derived here, before onCreate, because the adapter built there reads them.
		this.items = toSimpleInfos(photos);
	}

	private void showPhotoMenu() {
		// Current speech is stopped so that it does not overlap the menu.
		DMRMBApplication.getInstance().stopVoiceService();
		// photo is captured now, so every command acts on the photo shown when the menu opened,
		// even if the pager moves later.
		final PhotoInfo photo = photos.get(position);
		final Activity ownerActivity = getOwnerActivity();
		MenuListDialog.open(getOwnerActivity(), "图片操作菜单", new MenuListDialog.MenuHandler() {

			@Override
			public String getTitle() {
				return "图片操作菜单";
			}

			@Override
			public void onCommandSelected(MenuListDialog dialog, CmdItem item) {
				// Only the rename, recognise, share and delete entries act. The other info rows
				// fall to default and do nothing.
				switch (item.cmdStrId) {
				case R.string.photo_info_title: {
					InputDialog.openInput(ownerActivity, "请输入照片名称", null,
							VideoFileUtils.getFileNameWithoutExtension(photo.getUrl()), 1, InputDialog.DefaultValidator, photoFileName -> {
						File oldFile = new File(photo.getUrl());
						// The new file stays in the old file's directory and keeps its extension.
						// Only the base name comes from the input.
						File newFile = new File(oldFile.getParent(), photoFileName + VideoFileUtils.getFileExtension(oldFile));
						String msg = "";
						// A name that is already taken is refused without calling renameTo.
						if (newFile.exists()) {
							msg = "重命名失败, 文件已存在";
						}
						else if(oldFile.renameTo(newFile)){
							// On success the photo, the current page's url and spoken text, and
							// the media record are all moved to the new path, with the old path
							// passed along.
							photo.rename(newFile);
							ImageSimpleInfo simpleInfo = items.get(PhotoViewerDialog.this.position);
							simpleInfo.setUrl(newFile.getAbsolutePath());
							simpleInfo.setDescription(photo.getTitle()+"，"+photo.getDescription());
							MediaFileUtil.updatePhotoRecord(ownerActivity, photo, oldFile.getAbsolutePath());
							msg = "重命名成功";
						} else {
							msg = "重命名失败";
						}
						Utils.speakDefault(msg);
						// The menu closes whatever the outcome, after the result is spoken.
						dialog.dismiss();
					});
				}
					break;
				case R.string.photo_recognize: {
					// When needsOcrModel returns false, the user is told the feature needs the
					// full version and the menu stays open.
					if(!DMRMBApplication.getInstance().needsOcrModel()){
						Utils.speakDefault("正式版用户才可使用此功能！");
						return;
					}
					MainHelper.recognizeImage(ownerActivity, photo.getUrl(), true);
				}
					break;
				case R.string.share_photo: {
					File file = new File(photo.getUrl());

					// A missing file is announced and the menu stays open. Sharing is attempted
					// only for a file that exists.
					if(!file.exists()) {
						Utils.forceSpeakDefault("此图片不存在或已经被删除");
						return;
					}

					VideoFileUtils.shareFile(ownerActivity, file);
					dialog.dismiss();
				}
					break;
				case R.string.delete_photo: {
					ConfirmDialog.open(ownerActivity, "确定要删除此图片吗？", confirmed -> {
						if (confirmed) {
							File file = new File(photo.getUrl());
							// A file that cannot be removed is told as such and its page stays.
							if (!file.delete()) {
								Utils.forceSpeakDefault("删除失败");
								return;
							}
							// The media store is rescanned at the deleted path.
							MediaFileUtil.scanMediaFile(ownerActivity, photo.getUrl());
							dialog.dismiss();
							Utils.forceSpeakDefault("删除成功");
							if (listener != null) {
								listener.onPhotoDeleted(photo);
							}
							
							// isLast must be computed before the removal shrinks the list. photos loses
							// the photo too (the listener may have removed it already), so that the
							// menu and the descriptions keep indexing the same photo as the pages.
							boolean isLast = PhotoViewerDialog.this.position==items.size()-1;
							items.remove(PhotoViewerDialog.this.position);
							photos.remove(photo);
							if (items.isEmpty()) {
								PhotoViewerDialog.this.dismiss();
							} else {
								// Resetting the adapter makes the pager rebuild its pages from the
								// shortened items list.
								viewPager.setAdapter(adapter);
								//删除的是最后一张，则回到第一张
								if(isLast){
									PhotoViewerDialog.this.position = 0;
								}
								// Example: with three photos, deleting index 2 moves the view to
								// index 0. Deleting index 1 keeps position 1, which now shows the
								// photo that was at index 2.
								viewPager.setCurrentItem(PhotoViewerDialog.this.position);
							}
						}
					});
				}
					break;
				default:
					break;
				}
			}

			@Override
			public void fillItems(List<ListItem> items) {
				// Rows appear in display order: recognise, then the read-only info rows with their
				// values, then share and delete as plain commands.
				items.add(new OCRListItem(R.string.photo_recognize, ownerActivity.getString(R.string.photo_recognize)));
				items.add(new OCRListItem(R.string.photo_info_title,
						ownerActivity.getString(R.string.photo_info_title), photo.getTitle()));
				items.add(new OCRListItem(R.string.photo_info_dimension,
						ownerActivity.getString(R.string.photo_info_dimension), photo.getResolving_power()));
				items.add(new OCRListItem(R.string.photo_info_size, ownerActivity.getString(R.string.photo_info_size),
						OcrSettings.formatSize(photo.getSize())));
				items.add(new OCRListItem(R.string.photo_info_quality,
						ownerActivity.getString(R.string.photo_info_quality), photo.getQuality()));
				items.add(new OCRListItem(R.string.photo_info_cdate,
						ownerActivity.getString(R.string.photo_info_cdate), OcrSettings.dateFormat.format(photo.getCdate())));
				items.add(new OCRListItem(R.string.photo_info_address,
						ownerActivity.getString(R.string.photo_info_address), photo.getAddress()));
				items.add(new OCRListItem(R.string.photo_info_url, ownerActivity.getString(R.string.photo_info_url), photo.getUrl()));
				items.add(new CmdItem(R.string.share_photo, ownerActivity.getString(R.string.share_photo)));
				items.add(new CmdItem(R.string.delete_photo, ownerActivity.getString(R.string.delete_photo)));
			}

		}, null);
	}

	private void speakDescription(final int direction, final int index) {
		final PhotoInfo photoInfo = photos.get(index);
		// A photo with a url but no OCR text yet is recognised first and spoken when the result
		// arrives. One that already has OCR text is spoken at once, and anything else stays
		// silent.
		if (photoInfo != null && !Fusion.isEmpty(photoInfo.getUrl()) && Fusion.isEmpty(photoInfo.getOcrDesc())) {
			OcrRequestService.recognizeBitmap(BitmapFactory.decodeFile(photoInfo.getUrl()), (ok, desc) -> {
				if (ok) {
					// A successful result is dropped unless CameraRecorder reports busy.
					if(!CameraRecorder.getInstance().isBusy()) {
						return;
					}
					photoInfo.setOcrDesc(desc);
					// The OCR text is kept on the photo, but it is spoken only if the user is
					// still on the page it was requested for.
					if (index != PhotoViewerDialog.this.position) {
						return;
					}
					String text = photoInfo.getDescription();
					DMRMBApplication.getInstance().stopVoiceService();
					// direction 0 speaks the plain description, 1 prefixes it with "previous", and
					// any other value prefixes it with "next".
					if (direction == 0) {
					} else if (direction == 1) {
						text = "上一张：" + photoInfo.getDescription();
					} else {
						text = "下一张：" + photoInfo.getDescription();
					}
						
					Utils.speak(text, false);
				} else {
					// A failed recognition clears the busy flag and nothing is spoken.
					CameraRecorder.getInstance().setBusy(false);
				}
			});
		} else if (photoInfo != null && !Fusion.isEmpty(photoInfo.getOcrDesc())) {
			DMRMBApplication.getInstance().stopVoiceService();
			String text = photoInfo.getDescription();
				
			if (direction == 0) {
			} else if (direction == 1) {
				text = "上一张：" + photoInfo.getDescription();
			} else {
				text = "下一张：" + photoInfo.getDescription();
			}
			Utils.speak(text, false);
		}
	}

	public static void open(Context context, int position,
			List<PhotoInfo> items, PhotoViewerListener listener) {
		
		PhotoViewerDialog dlg = new PhotoViewerDialog(context, position, items, listener);
		dlg.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// keyHandler sees each press and release first, and the event is then passed on unchanged
		// to the dialog's default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			keyHandler.keyDown(keyCode, event);
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			// Every release ends its press in keyHandler, a short press's as well as a held key's.
			keyHandler.keyUp(keyCode, event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must supply a HackyViewPager with id iv_photo, because the adapter's centring
		// check calls its setTouchIntercept.
		setContentView(R.layout.dialog_photo2);
		
		viewPager = findViewById(R.id.iv_photo);
		adapter = new PhotoPagerAdapter(getContext(), items);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		// The listener is attached after setCurrentItem, so opening at the start position does not
		// trigger onPageSelected or its speech.
		viewPager.setOnPageChangeListener(this);
		setOnDismissListener(this);
		// Registering here routes the taps that keyHandler detects to onKeyTap.
		keyHandler.register(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.onDismissed();
		}
		DMRMBApplication.getInstance().stopVoiceService();
	}

	@Override
	public boolean onKeyTap(int keyCode) {
		// DEL opens the photo menu and DPAD_CENTER closes the dialog. Other keys are ignored, and
		// false is returned for every key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DEL:
			showPhotoMenu();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			this.dismiss();
		}
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			// On the last page the end is announced as "no next". A single-page list matches this
			// check first, so it never hears "no previous".
			if (viewPager.getCurrentItem() == adapter.getCount() - 1
					&& !this.edgeNotified) {
				EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_NAV_RIGHT);
				Utils.speakDefault("没有下一张了！");
			} else if ((viewPager.getCurrentItem() == 0) && !this.edgeNotified) {
				EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_NAV_LEFT);
				Utils.speakDefault("没有上一张了！");
			}
		// IDLE falls through to here, so after an idle announcement the flag is set, and a further
		// idle without a new drag stays silent.
		case ViewPager.SCROLL_STATE_SETTLING:
			edgeNotified = true;
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			edgeNotified = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Moving to a lower index speaks with the "previous" prefix and a higher one with "next".
		// For example, going from page 3 to page 2 calls speakDescription(1, 2). Nothing is spoken
		// when the stored position is no longer a valid page.
		if (position != this.position && this.position < adapter.getCount()) {
			EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
			if (this.position > position) {
				speakDescription(1, position);
			} else if (this.position < position) {
				speakDescription(2, position);
			}
		}
		// position is updated even when nothing is spoken, so the menu and the speech follow the
		// selected page.
		this.position = position;
	}
	
	@Override
	public void onPromptDone() {
		super.onPromptDone();
		// Once the entry prompt finishes, the current photo is spoken without a direction prefix.
		speakDescription(0, position);
	}

	@Override
	public String optEnteringText() {
		// The longer usage hint is spoken only when FaceSettings.isSpeakPrompt is enabled.
		if (FaceSettings.isSpeakPrompt(getContext())) {
			return "图片查看界面！单击关闭图片，双击屏幕或双指捏合缩放图片，左右滑动切换图片，长按进入图片操作菜单！";
		}
		return "图片查看界面！";
	}

	@Override
	public boolean optPromptCancelable() {
		return false;
	}

	@Override
	public String optPromptText() {
		return "图片查看界面！";
	}
}
