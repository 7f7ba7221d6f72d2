/*
 * Shows one image full screen and lets the user swipe through the other images in the same folder,
 * with spoken prompts for a screen-reader style interface. onCreate turns the launching intent's
 * URI into a readable file, lists that file's image siblings into imageList and hands them to a
 * ViewPager through PhotoPagerAdapter. currentPosition is shared state: onCreate sets it to the
 * opened file's index, onPageSelected keeps it current, and the long-press or DEL-key menu acts on
 * the image at that index. Speech goes through a bound SpeakService unless MessageHelper already
 * holds one, and the scroll-state listener speaks when a swipe hits either end of the list.
 */
package com.elvator.rmbread;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.storage.KeyHandler;
import lib.support.speech.SpeakService;

import com.elvator.common.CmdItem;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.common.MessageHelper;
import com.elvator.editor.CommandListDialog;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.HackyViewPager;
import com.elvator.rmbread.face.util.MediaFileUtil;
import com.elvator.rmbread.face.util.ScreenHelper;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.ImageSimpleInfo;
import com.elvator.rmbread.ocr.entity.OCRListItem;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.video.VideoFileUtils;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends Activity implements ViewPager.OnPageChangeListener, KeyHandler.KeyTapListener {

    /**
     * Set false when a drag starts and true once an edge has been announced or a real page change
     * is settling, so each drag announces an edge at most once.
     */
    private boolean edgeNotified;

    /**
     * Builds one zoomable PhotoView per page, and routes its taps, zoom changes and long presses
     * back into the activity.
     */
    public class PhotoPagerAdapter extends PagerAdapter implements PhotoViewAttacher.OnPhotoTapListener,
            PhotoViewAttacher.OnMatrixChangedListener, View.OnLongClickListener {

        private List<ImageSimpleInfo> images;
        private Point screenSize;

        /**
         * Screen size is read once here; instantiateItem caps image width with it and
         * onMatrixChanged compares image bounds against it.
         */
        public PhotoPagerAdapter(Context context, List<ImageSimpleInfo> images) {
            this.images = images;
            screenSize = ScreenHelper.getScreenSize(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // The PhotoView does not hand drags at the photo's edge to the parent on its own;
            // onMatrixChanged sets the pager's touch intercept instead.
            photoView.setAllowParentInterceptOnEdge(false);

            String sdcardPath = images.get(position).getUrl();
            // 在解析图片前，先取出图片的宽高数据
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only outWidth and outHeight are filled; no pixels are
            // decoded here.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sdcardPath, options);

            // 将要设置的宽高
            int width = options.outWidth > screenSize.x ? screenSize.x : options.outWidth;
            // Keeps the aspect ratio when width is capped: a 4000x3000 photo on a 1080-px-wide
            // screen gives width 1080, ratio about 3.70 and height 810; a narrower photo keeps its
            // size (ratio 1).
            double ratio = (double) options.outWidth / width;
            int height = (int) (options.outHeight / ratio);

            // Picasso loads off the UI thread and decodes at the reduced size computed above
            // rather than at full resolution.
            RequestCreator creator = Picasso.with(container.getContext()).load(new File(sdcardPath));
            creator.resize(width, height);
            creator.centerInside();
            creator.into(photoView);

            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            photoView.setOnPhotoTapListener(this);
            photoView.setOnMatrixChangeListener(this);
            photoView.setOnLongClickListener(this);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // A single tap on the photo closes the viewer.
            ImageViewActivity.this.finish();
        }

        /**
         * rect is the displayed image bounds. left + right equals the screen width only when the
         * image is horizontally centred, as at fit scale (0 + 1080 on a 1080-px screen). Only that
         * case passes true to setTouchIntercept; the scaled edges carry float error, so a pixel's
         * difference still counts as centred.
         */
        @Override
        public void onMatrixChanged(RectF rect) {
            if (Math.abs(rect.left + rect.right - screenSize.x) < 1) {
                viewPager.setTouchIntercept(true);
            } else {
                viewPager.setTouchIntercept(false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press so no further click handling follows.
            showImageMenu();
            return true;
        }
    }


    /**
     * Pager view from the layout; its touch intercept is switched by
     * PhotoPagerAdapter.onMatrixChanged.
     */
    private HackyViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Index into imageList of the shown image.
     */
    private int currentPosition;

    /**
     * The long hint with gesture instructions is given only when the spoken-prompt setting is on.
     */
    private String getHintText() {
        if (FaceSettings.isSpeakPrompt(this)) {
            return "图片查看界面！单机关闭图片，双击屏幕或双指捏合缩放图片，左右滑动切换图片，长按进入图片操作菜单！";
        } else {
            return "图片查看界面！";
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is passed to the KeyHandler for both down and up before normal dispatch,
        // so it can detect taps and report them to onKeyTap.
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            helper.keyDown(keyCode, event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            helper.keyUp(keyCode, event);
        }

        return super.dispatchKeyEvent(event);
    }

    // 按键点击监听，DELETE键为67
    @Override
    public boolean onKeyTap(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                showImageMenu();
                break;
            default:
                break;
        }
        // Returns false even after handling DEL.
        return false;
    }

    private void showImageMenu() {
        // With no image listed (the opened one of a type the folder filter skips) there is nothing
        // to act on.
        if (imageList.isEmpty()) {
            return;
        }
        // currentPosition must index imageList; onCreate and onPageSelected keep it in range.
        final ImageSimpleInfo imageInfo = imageList.get(currentPosition);
        final File imageFile = new File(imageInfo.getUrl());
        final ImageViewActivity self = ImageViewActivity.this;

        CommandListDialog.open(this, "图片操作菜单", new CommandListDialog.Callback() {
            @Override
            public String getPromptText() {
                return "图片操作菜单";
            }

            @Override
            public void onCmdItemClicked(CommandListDialog dlg, CmdItem item) {
                switch (item.cmdStrId) {
                    case R.string.delete_photo:
                        // Deletion runs only after the user confirms; the list is not updated
                        // because a successful delete closes the viewer.
                        ConfirmDialog.open(self, "确定要删除此图片吗？", confirmed -> {
                            if (confirmed) {
                                // A file that cannot be removed (e.g. on read-only storage) is
                                // told as such and the viewer stays on it.
                                if (!imageFile.delete()) {
                                    Utils.forceSpeakDefault("删除失败");
                                    return;
                                }
                                // The media scan lets the media store drop its entry for the
                                // removed file.
                                MediaFileUtil.scanMediaFile(self, imageFile.getAbsolutePath());
                                dlg.dismiss();
                                Utils.forceSpeakDefault("删除成功");
                                ImageViewActivity.this.finish();
                            }
                        });
                        break;
                    case R.string.share_photo:
                        VideoFileUtils.shareFile(self, imageFile);
                        dlg.dismiss();
                        break;
                    case R.string.photo_recognize:
                        // Recognition is offered only when the application reports
                        // needsOcrModel(); otherwise the user is told and the dialog stays open.
                        if (!DMRMBApplication.getInstance().needsOcrModel()) {
                            Utils.speakDefault("正式版用户才可使用此功能！");
                            return;
                        }
                        MainHelper.recognizeImage(self, imageInfo.getUrl(), true);
                        break;
                    case R.string.photo_info_title:
                        InputDialog.openInput(
                                self, "请输入照片名称", null,
                                VideoFileUtils.getFileNameWithoutExtension(imageFile.getAbsolutePath()),
                                1, InputDialog.DefaultValidator, name -> {
                                    // The new file stays in the same folder and keeps the old
                                    // extension; the user types only the base name.
                                    File newName = new File(imageFile.getParent(),
                                            name + VideoFileUtils.getFileExtension(imageFile));
                                    String msg;
                                    if (newName.exists()) {
                                        msg = "重命名失败, 文件已存在";
                                    } else if (imageFile.renameTo(newName)) {
                                        // Re-reads the entry at currentPosition. renamePhoto is
                                        // called before setUrl so it still receives the old path
                                        // alongside the new file.
                                        ImageSimpleInfo imageInfo = imageList.get(currentPosition);
                                        MediaFileUtil.renamePhoto(self, imageInfo.getUrl(), newName);
                                        imageInfo.setUrl(newName.getAbsolutePath());
                                        imageInfo.setDescription(name);
                                        msg = "重命名成功";
                                    } else {
                                        msg = "重命名失败";
                                    }
                                    Utils.speakDefault(msg);
                                    dlg.dismiss();
                                });
                        break;
                }
            }

            @Override
            public void fillListView(List<ListItem> list) {
                // Item order here is the spoken and displayed menu order; the info items carry the
                // file name, size, modification date and path as their values.
                list.add(new OCRListItem(R.string.photo_recognize, getString(R.string.photo_recognize)));
                list.add(new OCRListItem(R.string.photo_info_title, getString(R.string.photo_info_title), imageFile.getName()));
                list.add(new OCRListItem(R.string.photo_info_size, getString(R.string.photo_info_size), OcrSettings.formatSize(imageFile.length())));
                list.add(new OCRListItem(R.string.photo_info_cdate, getString(R.string.photo_info_cdate), OcrSettings.dateFormat.format(new Date(imageFile.lastModified()))));
                list.add(new OCRListItem(R.string.photo_info_url, getString(R.string.photo_info_url), imageFile.getAbsolutePath()));
                list.add(new CmdItem(R.string.share_photo, getString(R.string.share_photo)));
                list.add(new CmdItem(R.string.delete_photo, getString(R.string.delete_photo)));
            }
        }, null);
    }

    /**
     * Receives the raw key events from dispatchKeyEvent; register(this) in onCreate makes this
     * activity its tap listener.
     */
    private KeyHandler helper = new KeyHandler();

    private SpeakService service = null;
    /**
     * Records that onCreate called bindService, so onDestroy unbinds exactly once.
     */
    private boolean bound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The hint is spoken only once the service is connected, as the bind is asynchronous
            // and no speech service exists before that.
            service = SpeakService.Stub.asInterface(ibinder);

            MessageHelper.getInstance().setSpeakService(service, ImageViewActivity.this, serviceConnection);

            Utils.speakDefault(getHintText());
        }

        public void onServiceDisconnected(ComponentName componentname) {
            service = null;

            // On disconnect the helper is given null so later speech does not use the dead binder.
            MessageHelper.getInstance().setSpeakService(service, ImageViewActivity.this, serviceConnection);
        }
    };

    /**
     * Filled once in onCreate from the opened file's folder and never reordered, so indexes stay
     * aligned with the pager pages.
     */
    private final List<ImageSimpleInfo> imageList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds only when no speech service is already held; otherwise the existing one speaks the
        // hint at once.
        if (MessageHelper.getInstance().getSpeakService() == null) {
            Intent intent = new Intent();

            intent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
            intent.setPackage("com.elvator.phoneapp");

            ImageViewActivity.this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bound = true;
        } else {
            MessageHelper.getInstance().speak(getHintText());
        }

        setContentView(R.layout.dialog_photo2);


        File imageFile = null;
        String sdcardPath;
        // Resolves the URI to a local file in stages, each step changing sdcardPath only when a
        // candidate file exists.
        Uri uri = getIntent().getData();
        if (uri != null) {
            sdcardPath = uri.getPath();

            // Content URIs with authority "media" are looked up in the media store for their DATA
            // column (the file path).
            if(TextUtils.equals(uri.getAuthority(), "media")) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if(cursor != null) {
                    if(cursor.moveToNext()) {
                        String data =cursor.getString(0);
                        File f = new File(data);
                        if(f.exists()){
                            sdcardPath = f.getAbsolutePath();
                        }
                    }
                    cursor.close();
                }
            }
            else if (sdcardPath.startsWith("/external")) {
                // For "/external/DCIM/a.jpg", pos is 9 and the first try is "/DCIM/a.jpg"; failing
                // that, the path after the nine-character "/external" prefix is tried under the
                // external storage directory.
                int pos = sdcardPath.indexOf("/", 1);
                File fileRoot = new File(sdcardPath.substring(pos));
                if (fileRoot.exists()) {
                    sdcardPath = fileRoot.getAbsolutePath();
                } else {
                	fileRoot = new File(Environment.getExternalStorageDirectory(), sdcardPath.substring(9));
                	if (fileRoot.exists()) {
                		sdcardPath = fileRoot.getAbsolutePath();
                	}
                }
            }

            // 逐级去掉路径开头的目录，直到文件存在
            File file = new File(sdcardPath);
            // Drops one leading directory per pass: "/x/storage/emulated/0/a.jpg" becomes
            // "/storage/emulated/0/a.jpg". It stops when the file exists or no slash remains after
            // the first character, as in "/a.jpg".
            while (true) {
                if (!file.exists()) {
                    int pos = sdcardPath.indexOf("/", 1);
                    if (pos != -1) {
                        sdcardPath = sdcardPath.substring(pos);
                    } else {
                        break;
                    }
                    file = new File(sdcardPath);
                } else {
                    break;
                }
            }

            if (file.isFile() && file.canRead()) {
                imageFile = file;
            } else {
                // Last resort when path rewriting found no readable file: the URI is handed to
                // VideoFileUtils for resolution.
                sdcardPath = VideoFileUtils.getPathFromUri(this, uri);
                if (sdcardPath != null) {
                    imageFile = new File(sdcardPath);
                }
            }
        }

        // The return stops onCreate here, so nothing below runs on a file that is missing, a
        // directory or unreadable.
        if (imageFile == null || !imageFile.isFile() || !imageFile.canRead()) {
            MessageHelper.getInstance().showToast(this, "打开图片失败！");
            finish();
            return;
        }

        File[] imageFiles = imageFile.getParentFile().listFiles(new FileFilter() {
            String extensions = "jpg;gif;png;jpeg;";

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                String ext = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);

                // The extension must be a whole entry of the list, not a part of one.
                return pathname.length() > 0L && name.contains(".") && (";" + extensions).contains(";" + ext + ";");
            }
        });

        // If the opened file was filtered out (empty or with another extension), no index matches
        // and currentPosition stays at its default of 0.
        for (int i = 0; i < imageFiles.length; i++) {
            if (imageFiles[i].getAbsolutePath().equals(imageFile.getAbsolutePath())) {
                currentPosition = i;
            }
            imageList.add(new ImageSimpleInfo(imageFiles[i].getAbsolutePath(), imageFiles[i].getName()));
        }
        viewPager = findViewById(R.id.iv_photo);
        pagerAdapter = new PhotoPagerAdapter(this, imageList);
        viewPager.setAdapter(pagerAdapter);
        // The page-change listener is attached after setCurrentItem, so the initial positioning is
        // not announced as a page change.
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOnPageChangeListener(this);

        // From here the KeyHandler reports taps to onKeyTap.
        helper.register(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinds whenever onCreate bound, connected or not: a binding is released only so.
        if (bound) {
            ImageViewActivity.this.unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A new drag clears the flag; a settle sets it because the page really changes, so the
        // following idle state announces no edge.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            edgeNotified = false;
        } else
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Reached at idle only when the drag did not settle onto another page. With a single
            // image, index 0 is also the last, so "no next" is spoken.
            if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1 && !edgeNotified) {
                EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_NAV_RIGHT);
                Utils.speakDefault("没有下一张了！");
            } else
            if (viewPager.getCurrentItem() == 0 && !edgeNotified) {
                EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_NAV_LEFT);
                Utils.speakDefault("没有上一张了！");
            }
            // Set after any idle state, so the edge is announced once per drag.
            edgeNotified = true;
        } else
        if (state == ViewPager.SCROLL_STATE_SETTLING) {
            edgeNotified = true;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // description is the file name set in onCreate, or the new base name after a rename.
        ImageSimpleInfo imageInfo = imageList.get(position);
        String description = imageInfo.getDescription();

        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);

        // Direction is worked out against the previous index before currentPosition is
        // overwritten; when the index is unchanged, only the switch sound plays.
        if (currentPosition > position) {
            Utils.speakDefault("上一张," + description);
        } else if (currentPosition < position) {
            Utils.speakDefault("下一张," + description);
        }
        currentPosition = position;
    }
}
