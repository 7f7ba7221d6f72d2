/*
 * Builds the camera settings list and applies each change the user makes. The constructor reads
 * the saved values for the current camera once. fillListView turns those fields into rows, and
 * ocrMode decides which rows appear. onCmdItemClicked either toggles a value in place or opens a
 * sub-list. Each sub-list reports the choice through a RefreshRequestHandler, which stores the
 * value, rewrites the clicked item's cmdDes, calls refreshModel and speaks a confirmation. Face
 * detection, frame description and location changes are also posted on RxBus, and a shooting mode
 * change posts a FaceDetectRefreshEvent.
 */
package com.elvator.rmbread.face;

import android.content.SharedPreferences;
import android.hardware.Camera.CameraInfo;
import android.preference.PreferenceManager;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.rmbread.PermissionRequester;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.main.resolution.VideoResolution;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.FaceDetectRefreshEvent;
import com.elvator.rmbread.main.rx.events.MoreEvent;
import com.elvator.rmbread.ocr.entity.BeanListItem;
import com.elvator.rmbread.ocr.entity.OCRListItem;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

public class CameraSettingsFragment extends CommonListFragment
{
    private boolean ocrMode = false;
    private boolean faceDetect = false;
    /**
     * Flash mode index stored under picture_turnlight and passed unchanged to
     * CameraRecorder.setFlashMode; 0, 1 and 2 map to the auto, on and off labels in
     * getTurnLightStatus.
     */
    private int turnLightMode = 0;
    /**
     * A VideoResolution level, not a list index, so every label for it goes through findByLevel.
     */
    private int videoQuality = 0;
    private boolean singleWordSwitch;
	private boolean kaSound;
	private String pictureQuality;
	/**
	 * Stays null when the saved size map for the current camera is empty, and the size picker
	 * checks for that.
	 */
	private List<String> pictureSizes;
	private String pictureSize;
	private boolean positionEnabled;
    private int videoFps;
	private List<VideoResolution> qualityOptions;

    public CameraSettingsFragment(CommonListActivity activity, boolean ocrMode)
    {
        super(activity);
        this.ocrMode = ocrMode;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        singleWordSwitch = prefs.getBoolean("single_work_switch", true);
        faceDetect = prefs.getBoolean("face_detect", true);
        turnLightMode = prefs.getInt("picture_turnlight", 0);
        qualityOptions = VideoResolution.supportedResolutions();
        // Defaults to the level of the first supported resolution, so supportedResolutions must
        // return at least one entry or get(0) throws.
        videoQuality   = prefs.getInt("video_quality_2024", qualityOptions.get(0).getLevel());
        videoFps = prefs.getInt("video_fps_2024", 30);
        this.kaSound = FaceSettings.isPictureSound(mActivity);
        this.positionEnabled = FaceSettings.isPictureAddressOpen(mActivity);
        this.pictureQuality = FaceSettings.getPictureQuality(mActivity);
        // The size choice and the size list are both read for the camera facing now, because front
        // and back cameras keep separate saved values.
        int cameraFacing = CameraRecorder.getInstance().getCameraFacing();
        this.pictureSize =  cameraFacing == CameraInfo.CAMERA_FACING_BACK ? FaceSettings.getPictureSizeBack(mActivity) : FaceSettings.getPictureSizeFront(mActivity);
       Map<Integer, List<String>> dicPictureSizes = cameraFacing == CameraInfo.CAMERA_FACING_BACK ? FaceSettings.getPictureAllSizeBack(mActivity) : FaceSettings.getPictureAllSizeFront(mActivity);
        // The map is keyed by camera facing, so only the list for the current camera is kept; a
        // map without that key leaves pictureSizes null.
        if (!Fusion.isEmpty(dicPictureSizes)) this.pictureSizes = dicPictureSizes.get(cameraFacing);
        // With no saved choice, the first offered size is shown as the default, but it is not
        // saved.
        if (Fusion.isEmpty(pictureSize) && !Fusion.isEmpty(pictureSizes)) pictureSize = pictureSizes.get(0);
    }

    /**
     * Any value outside 0 to 2 falls back to the auto label, the same as 0.
     */
    private String getTurnLightStatus()
	{
    	switch(turnLightMode)
    	{
    		case 0:
    			return "智能判断";
    		case 1:
    			return "已开启";
    		case 2:
    			return "已关闭";
    	}

    	return "智能判断";
    }

    @Override
    public void fillListView(List<ListItem> items)
    {
        // In OCR mode the frame description and video quality rows are hidden and the shooting
        // mode row is shown instead; all other rows appear in both modes.
        if(!ocrMode)
        {
        	items.add(new CmdItem(R.string.single_word_switch, "镜框描述", singleWordSwitch ? "已开启" : "已关闭"));
        }

		if(ocrMode)
		{
			items.add(new OCRListItem(R.string.switch_shooting_mode, mActivity.getString(R.string.switch_shooting_mode), FaceSettings.isVideoRecordMode(mActivity) ? "录像" : "拍照"));
		}
		
        items.add(new CmdItem(R.string.face_detect, mActivity.getString(R.string.face_detect), faceDetect ? "已开启" : "已关闭"));
        items.add(new CmdItem(R.string.picture_turnlight, mActivity.getString(R.string.picture_turnlight), getTurnLightStatus()));
        if(!ocrMode)
        {
            VideoResolution resolution = VideoResolution.findByLevel(videoQuality);

        	items.add(new CmdItem(R.string.video_quality, mActivity.getString(R.string.video_quality),
        			resolution.getDisplayName() + "，" + resolution.getDescription()));
        }

		items.add(new OCRListItem(R.string.picture_ka_sound, mActivity.getString(R.string.picture_ka_sound), kaSound ? "已开启" : "已关闭"));
		items.add(new OCRListItem(R.string.picture_quality, mActivity.getString(R.string.picture_quality), pictureQuality));
		// Only the displayed text carries the ratio suffix, for example 1920x1080(16:9); the
		// stored value stays bare.
		items.add(new OCRListItem(R.string.picture_size, mActivity.getString(R.string.picture_size), appendRatio(pictureSize)));
		items.add(new OCRListItem(R.string.picture_position, mActivity.getString(R.string.picture_position), positionEnabled ? "已开启" : "已关闭"));
    }

    @Override
    public String getPromptText()
    {
        return "拍摄设置界面";
    }

	/**
	 * Adds a ratio suffix by cross-multiplying width and height. For 1920x1080, 1920*9 = 17280 =
	 * 1080*16, so (16:9) is added. For 640x480 that test fails, but 640*3 = 1920 = 480*4, so (4:3)
	 * is added. Any other ratio, null, or a string that does not split into two integers on "x"
	 * comes back unchanged, because every exception is swallowed.
	 */
	private String appendRatio(String size)
	{
		try
		{
			String[] wh = size.split("x");
			int width = Integer.parseInt(wh[0]);
			int height = Integer.parseInt(wh[1]);
			
			if(width * 9 == height * 16) size += "(16:9)";
			else if(width * 3 == height * 4) size += "(4:3)";
		}catch (Exception e){}
		
		return size;
	}

	/**
	 * The three quality rows are string resources, and the label text of the chosen row becomes
	 * the stored quality and the item description.
	 */
	private void enterPictureQualitySelect(final CmdItem cmdItem)
	{
		RefreshRequestHandler resultHandler = new RefreshRequestHandler()
		{
			@Override
			public void onRefreshRequest(Object target)
			{
				pictureQuality = (String) target;
				FaceSettings.savePictureQuality(mActivity, pictureQuality);
				cmdItem.cmdDes = pictureQuality;
				refreshModel();
				Utils.forceSpeakDefault("设置成功");
			}
		};

		mActivity.enter(new CommonListFragment(mActivity, resultHandler)
		{
			@Override
			public void fillListView(List<ListItem> items)
			{
				items.add(new CmdItem(R.string.quality_high, mActivity.getString(R.string.quality_high)));
				items.add(new CmdItem(R.string.quality_middle, mActivity.getString(R.string.quality_middle)));
				items.add(new CmdItem(R.string.quality_low, mActivity.getString(R.string.quality_low)));
			}
			
			@Override
			public String getPromptText()
			{
				return "照片质量选择界面";
			}

			@Override
			public void onCmdItemClicked(CmdItem item)
			{
				// The resource text is passed rather than its id, so the saved quality equals the
				// displayed label.
				resultHandler.onRefreshRequest(mActivity.getString(item.cmdStrId));
				mActivity.back();
			}
		});
	}

	/**
	 * Unlike the other pickers, this one takes its handler from the caller, and each row uses the
	 * resolution level as its command id.
	 */
	private void enterVideoQualitySelect(final RefreshRequestHandler resultHandler)
	{
		mActivity.enter(new CommonListFragment(mActivity)
		{
			@Override
			public void fillListView(List<ListItem> items)
			{
				for(VideoResolution quality : qualityOptions)
				{
					items.add(new CmdItem(quality.getLevel(),
										  quality.getDisplayName(),
										  quality.getDescription()));
				}
			}
			
			@Override
			public String getPromptText()
			{
				return "视频录制质量设置";
			}

			@Override
			public void onCmdItemClicked(CmdItem item)
			{
				// cmdStrId holds a resolution level here, not a string resource, which is why the
				// caller casts the value to int.
				resultHandler.onRefreshRequest(item.cmdStrId);
				mActivity.back();
			}
		});
	}
	
	/**
	 * The choice is saved for the camera facing at the moment of picking, which is read again here
	 * rather than taken from the constructor.
	 */
	private void enterPictureSizeSelect(final CmdItem cmdItem)
	{
		RefreshRequestHandler resultHandler = new RefreshRequestHandler()
		{
			@Override
			public void onRefreshRequest(Object target)
			{
				pictureSize = (String) target;
				int cameraFacing = CameraRecorder.getInstance().getCameraFacing();
				if(cameraFacing == CameraInfo.CAMERA_FACING_BACK)
					FaceSettings.savePictureSizeBack(mActivity, pictureSize);
				else
					FaceSettings.savePictureSizeFront(mActivity, pictureSize);

				cmdItem.cmdDes = pictureSize;
				refreshModel();
				Utils.forceSpeakDefault("设置成功");
			}
		};

		mActivity.enter(new CommonListFragment(mActivity, resultHandler)
		{
			@Override
			public void fillListView(List<ListItem> items)
			{
				// No sizes are saved before the camera's first preview has offered them.
				if(pictureSizes == null)
					return;
				for(String size : pictureSizes)
				{
					String label = appendRatio(size);
					// The label carries the ratio suffix, while the bare size string is the entity
					// handed back on click.
					items.add(new BeanListItem(label, size));
				}
			}
			
			@Override
			public String getPromptText()
			{
				return "照片分辨率选择界面";
			}
			
			@Override
			public void onDataItemClicked(ListItem item)
			{
				if (item instanceof BeanListItem)
				{
					BeanListItem beanListItem = (BeanListItem) item;
					// Only a String entity is accepted; any other item leaves the picker open.
					if (beanListItem.getEntity() instanceof String)
					{
						String size = (String) beanListItem.getEntity();
						resultHandler.onRefreshRequest(size);
						mActivity.back();
					}
				}
			}
		});
	}

    @Override
    public void onCmdItemClicked(final CmdItem cmdItem)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Each case updates its field, persists it, rewrites cmdDes and speaks the new state,
        // although the order of those steps differs between cases.
        switch (cmdItem.cmdStrId)
        {
        	case R.string.video_fps:
        		// Flips between 30 and 60; any other stored value becomes 30.
        		videoFps = (videoFps == 30) ? 60 : 30;
				prefs.edit().putInt("video_fps_2024", videoFps).apply();
				cmdItem.cmdDes = videoFps + "fps";
				refreshModel();
        		Utils.speakDefault(cmdItem.cmdDes);
        		break;

    		case R.string.face_detect:
    			faceDetect = !faceDetect;
                prefs.edit().putBoolean("face_detect", faceDetect).apply();
    			cmdItem.cmdDes = faceDetect ? "已开启" : "已关闭";
    			Fusion.syncTTS(faceDetect ? "已开启" : "已关闭");
    			refreshModel();
    			// Listeners elsewhere receive the new value through RxBus with the row's id.
    			RxBus.getInstance().post(new MoreEvent(R.string.face_detect, faceDetect));
    			break;

    		case R.string.single_word_switch:
    			singleWordSwitch = !singleWordSwitch;
                prefs.edit().putBoolean("single_work_switch", singleWordSwitch).apply();
    			cmdItem.cmdDes = singleWordSwitch ? "已开启" : "已关闭";
    			Fusion.syncTTS(singleWordSwitch ? "已开启" : "已关闭");
    			refreshModel();
    			RxBus.getInstance().post(new MoreEvent(R.string.single_word_switch, singleWordSwitch));
    			break;
    			
    		case R.string.switch_shooting_mode:
    			// The shooting mode has no field here; it is read back from FaceSettings and
    			// inverted on each click.
    			boolean videoRecordMode = !FaceSettings.isVideoRecordMode(mActivity);
    			FaceSettings.setVideoRecordMode(mActivity, videoRecordMode);
    			cmdItem.cmdDes = videoRecordMode ? "录像" : "拍照";
    			refreshModel();
    			Fusion.syncTTS(videoRecordMode ? "录像模式" : "拍照模式");
    			RxBus.getInstance().post(new FaceDetectRefreshEvent());
    			break;

        	case R.string.picture_turnlight:
        		// Cycles through auto, on and off
        		turnLightMode = (turnLightMode + 1) % 3;
                // Mode 2 wraps back to 0, since (2 + 1) % 3 = 0.
                prefs.edit().putInt("picture_turnlight", turnLightMode).apply();
        		cmdItem.cmdDes = getTurnLightStatus();
				Fusion.syncTTS(cmdItem.cmdDes);
        		refreshModel();
        		// The new mode reaches the camera at once, after it has been saved.
        		CameraRecorder.getInstance().setFlashMode(turnLightMode);
        		break;

        	case R.string.video_quality:
        		// No picker opens while recording, so the quality cannot change during a
        		// recording.
        		if(CameraRecorder.getInstance().isRecording())
        		{
        			Utils.speakDefault("正在录像中，无法设置视频质量。如需设置，请先结束录像。");
        			return;
        		}

        		enterVideoQualitySelect(value ->
				{
					int level = (int) value;
					videoQuality = level;
					// prefs is captured from the enclosing call and written only when a choice
					// arrives from the picker.
					prefs.edit().putInt("video_quality_2024", level).apply();

					VideoResolution resolution = VideoResolution.findByLevel(videoQuality);
					// The description is rebuilt from findByLevel so it matches the format
					// fillListView uses.
					cmdItem.cmdDes = resolution.getDisplayName() + "，" + resolution.getDescription();

					refreshModel();
					Utils.forceSpeakDefault("设置成功");
				});
        		break;

        	case R.string.picture_ka_sound:
        		kaSound = !kaSound;
        		cmdItem.cmdDes = kaSound ? "已开启" : "已关闭";
				refreshModel();
				FaceSettings.setPictureSound(mActivity, kaSound);
        		Utils.speakDefault(kaSound ? "已开启" : "已关闭");
				break;
				
			case R.string.picture_quality:
				enterPictureQualitySelect(cmdItem);
				break;
				
			case R.string.picture_size:
				enterPictureSizeSelect(cmdItem);
				break;
				
			case R.string.picture_position:
				// The handler ignores its argument and just inverts positionEnabled, so each call
				// flips the setting once.
				RefreshRequestHandler toggleHandler = value ->
				{
					positionEnabled = !positionEnabled;
					cmdItem.cmdDes = positionEnabled ? "已开启" : "已关闭";
					refreshModel();
					FaceSettings.setPictureAddressOpen(mActivity, positionEnabled);
					Utils.speakDefault(positionEnabled ? "已开启" : "已关闭");
					RxBus.getInstance().post(new MoreEvent(R.string.picture_position, positionEnabled));
				};

				// Turning location on goes through the permission request, which is handed the
				// toggle to run; turning it off toggles at once.
				if(!positionEnabled)
				{
				    PermissionRequester.requestLocationPermission(mActivity, toggleHandler);
				}
				else
				{
					toggleHandler.onRefreshRequest(true);
				}
				break;
        }
    }
}
