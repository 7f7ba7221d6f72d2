/*
 * Lets the user browse device storage and pick one file, returning its absolute path to the
 * calling activity. onCreate reads a start path and a file-type mode from the intent, builds
 * pathStack from the storage root down to that path, and pushes list levels for it; the first
 * level lists storage roots and deeper levels list directory contents filtered by FileNameFilter.
 * Clicking a directory lists it into childFiles, extends pathStack and enters a new level whose
 * filler reuses that array, while back pops the stack. pathStack, childFiles and the inherited
 * level counter must stay in step.
 */
package com.elvator.rmbread.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.storage.StorageUtils;
import com.elvator.common.DebugLog;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.MessageHelper;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileExplorer extends ListTouchFormActivity {
	/**
	 * Mode from the "InvokeType" extra: 1 audio, 2 documents, 3 the "Suffix" extra, 4 vCard,
	 * anything else video; read by FileNameFilter.
	 */
	int invokeType;

	/**
	 * Directories from the storage-list placeholder "/" at index 0 down to the one now shown; the
	 * directory filler reads entry mCurrentLevel - 1.
	 */
	ArrayList<File> pathStack = new ArrayList<File>();

	public FileExplorer() {
	}

	class FileNameFilter implements FilenameFilter {
		/**
		 * Hidden entries and LOST.DIR are dropped and every other directory kept so the user can
		 * descend; only plain files are tested against the mode.
		 */
		public boolean accept(File dir, String name) {
			File file = new File(dir, name);
			if (file.isHidden()) {
				return false;
			}

			if ("LOST.DIR".equals(name)) {
				return false;
			}

			if (file.isDirectory()) {
				return true;
			}

			switch (invokeType) {
			case 1:
				return FileItem.isAudio(name);
			case 2:
				return FileItem.isDocument(name);
			case 3:
				// The name is lower-cased but suffix is not, so a suffix containing capitals never
				// matches.
				return name.toLowerCase(Locale.ENGLISH).endsWith(suffix);
			case 4:
				return FileItem.isVcard(name);
			}
			return FileItem.isVideo(name);
		}
	}

	/**
	 * One list row: a file or directory plus an optional label that replaces its name, used for
	 * storage roots.
	 */
	static class FileItem extends ListItem implements Comparable {
		File file;

		String label;

		int kind;

		public FileItem(File file) {
			this.file = file;
			this.label = null;
			// Kind 1 marks a directory and 2 a file, so compareTo puts directories first.
			this.kind = file.isDirectory() ? 1 : 2;
		}

		public FileItem(File file, String label) {
			this.file = file;
			this.label = label;
			this.kind = file.isDirectory() ? 1 : 2;
		}

		@Override
		public int compareTo(Object obj) {
			FileItem item = (FileItem) obj;
			if (this.kind != item.kind) {
				return this.kind - item.kind;
			} else {
				// Items of the same kind fall back to the shared collator on the bare name; the
				// label plays no part.
				return collator.compare(file.getName(), item.file.getName());
			}
		}

		public static boolean isDocument(String item) {
			// The regex needs at least one character before the dot, so a name of just ".txt" is
			// not a document, whereas the endsWith check in isAudio accepts ".mp3".
			return Pattern.matches("^.+\\.(txt|pdf|doc)$",
					item.toLowerCase(Locale.ENGLISH));
		}

		public static boolean isVideo(String item) {
			return Pattern.matches(
					"^.+\\.(mov|avi|mpeg|wmv|mp4|flv|mkv|rmvb|rm)$",
					item.toLowerCase(Locale.ENGLISH));
		}

		public static boolean isAudio(String item) {
			item = item.toLowerCase(Locale.ENGLISH);
			return item.endsWith(".mp3") || item.endsWith(".wav")
					|| item.endsWith(".m4a") || item.endsWith(".3gp")
					|| item.endsWith(".amr");
		}

		public static boolean isVcard(String item) {
			return item.toLowerCase(Locale.ENGLISH).endsWith(".vcf");
		}

		@Override
		protected String getItem() {
			if (label != null) {
				return label;
			}
			return file.getName();
		}

		@Override
		protected String getDescription() {
			if (file.isDirectory()) {
				if (label != null) {
					// A labeled directory is a storage root, so its full path is shown; plain
					// directories get a fixed text.
					return file.getAbsolutePath();
				} else {
					return "目录";
				}
			} else {
				String item = getItem();
				// Files are classified in the order audio, document, video; other files show a
				// fixed text plus their last-modified time.
				if (isAudio(item)) {
					return "音乐文件";
				} else if (isDocument(item)) {
					return "书目文件";
				} else if (isVideo(item)) {
					return "视频文件";
				} else {
					return "其它文件/" + DebugLog.formatTime(DMRMBApplication.getInstance(), file.lastModified(), false);
				}
			}
		}

		@Override
		protected String getSpeakString() {
			StringBuilder sb = new StringBuilder();
			// Unlabeled directories speak their name plus a fixed word, labeled ones only the
			// label, and files their name plus formatted byte size.
			if (file.isDirectory()) {
				if (label == null)
					return sb.append(file.getName()).append(",目录").toString();
				else
					return sb.append(label).toString();
			} else {
				return sb.append(file.getName()).append(",大小")
						.append(OcrSettings.formatSize(file.length())).toString();
			}
		}

		@Override
		protected int getIconResourceId() {
			if (file.isDirectory()) {
				return R.drawable.ic_launcher_folder;
			} else {
				String item = getItem();
				if (isDocument(item)) {
					return R.drawable.icon_book;
				} else if (isAudio(item)) {
					return R.drawable.ic_mp_song_playback;
				} else {
					// Video and other files return 0.
					return 0;
				}
			}
		}
	}

	/**
	 * Walks from target up through its parents, inserting each at the front, until one equals a
	 * storage path; there "/" is inserted ahead as the storage-list placeholder. Example: storage
	 * "/storage/emulated/0" and target "/storage/emulated/0/Movies" give ["/",
	 * "/storage/emulated/0", "/storage/emulated/0/Movies"]. The walk also stops, without adding
	 * "/", at a null parent or at "/mnt".
	 */
	private void buildPathStack(String target) {
		String[] storagePaths = StorageUtils.getStoragePaths(this, false);
		File file = new File(target);
		File[] children = file.listFiles(new FileNameFilter());
		// A target that is not a directory or has no visible children, or no known storage, leaves
		// the stack empty so onCreate falls back to the storage list.
		if (children == null || children.length == 0 || storagePaths == null
				|| storagePaths.length == 0 || !file.isDirectory()) {
			return;
		}

		while (true) {
			pathStack.add(0, file);
			boolean atStorageRoot = false;

			for (String s : storagePaths) {
				if (s.equals(file.getAbsolutePath())) {
					pathStack.add(0, new File("/"));
					atStorageRoot = true;
					break;
				}
			}

			if (atStorageRoot) {
				break;
			} else {
				file = file.getParentFile();
				String path = file != null ? file.getAbsolutePath() : null;
				if (path == null || path.equals("/mnt")) {
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Level 1 is the storage list, so back there cancels and closes the picker.
		if (mCurrentLevel == 1) {
			this.setResult(Activity.RESULT_CANCELED);
			Utils.forceSpeakDefault("返回");
			this.finish();
		} else {
			// Clearing childFiles makes the directory filler list the parent afresh instead of
			// reusing the child's array; the last stack entry leaves with its level.
			childFiles = null;
			pathStack.remove(pathStack.size() - 1);
			notifyBackToPreviousLevel(this);
		}
	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String target = intent.getStringExtra("TargetPath");
		invokeType = intent.getIntExtra("InvokeType", 0);
		
		// Suffix mode cannot filter without the "Suffix" extra, so it cancels at once.
		if (invokeType == 3) {
			suffix = intent.getStringExtra("Suffix");
			if (suffix == null) {
				setResult(Activity.RESULT_CANCELED);
				this.finish();
				return;
			}
		} 

		pathStack.clear();
		if (target != null) {
			File file = new File(target);
			if (file.exists() && file.isDirectory()) {
				buildPathStack(target);
			}
		}
		if (pathStack.size() == 0) {
			pathStack.add(new File("/"));
		}

		// Example: a three-entry stack sets the level counter to 2.
		mCurrentLevel = pathStack.size() - 1;

		ListLevel level = new ListLevel(null, itemClickListener, storageLister,
				storageLister);
		level.setStrings("文件选择界面", "");
		// The first pushed level lists storage roots; after it, one directory level object is
		// pushed for each remaining entry but the last, and the final level is entered below.
		// Example: three entries push the storage level and one directory level, then enter
		// another directory level; a one-entry stack pushes nothing and enters the storage level
		// itself.
		for (int index = 0; index < pathStack.size() - 1; index++) {
			mLevelList.add(level);
			if (index == 0) {
				level = new ListLevel(null, itemClickListener, directoryLister,
						directoryLister);
			}
		}

		this.notifyNewLevelEnter(this, level);
	}

	/**
	 * Chinese-locale collation used by FileItem.compareTo.
	 */
	static final Comparator collator = Collator.getInstance(Locale.CHINA);

	/**
	 * Children of the directory being entered, set by onItemClick so directoryLister need not list
	 * it again; null means list on demand.
	 */
	File[] childFiles = null;

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FileItem item = (FileItem) mItemList.get(position);
			File file = item.file;
			if (file.isDirectory()) {
				childFiles = file.listFiles(new FileNameFilter());
				if (childFiles == null || childFiles.length <= 0) {
					// An empty or unreadable directory only speaks a message; the current level
					// and stack stay unchanged.
					Utils.forceSpeakDefault("此目录下没有文件");
				} else {
					// When the stack already holds more entries than the level counter, the entry
					// at mCurrentLevel - 1 is overwritten; otherwise the directory is appended.
					if (pathStack.size() > mCurrentLevel) {
						pathStack.set(mCurrentLevel - 1, file);
					} else {
						pathStack.add(file);
					}
					MessageHelper.getInstance().speak("进入");
					ListLevel level = new ListLevel(null,
							itemClickListener, directoryLister, directoryLister);
					level.setStrings(file.getName() + "目录界面", "");
					notifyNewLevelEnter(FileExplorer.this, level);
				}
			} else {
				// Choosing a file ends the picker with RESULT_OK and its absolute path in
				// "FilePathName".
				Intent intent = new Intent();
				intent.putExtra("FilePathName", file.getAbsolutePath());
				FileExplorer.this.setResult(Activity.RESULT_OK, intent);
				FileExplorer.this.finish();
			}
		}
	};

	String suffix = null;

	ItemListFiller directoryLister = new ItemListFiller() {
		public void doSomethingWithItemList() {
			mItemList.clear();
			// Relies on pathStack holding the shown directory at mCurrentLevel - 1.
			File dir = pathStack.get(mCurrentLevel - 1);

			if (childFiles == null) {
				childFiles = dir.listFiles(new FileNameFilter());
			}

			if (childFiles != null && childFiles.length > 0) {
				for (File file : childFiles) {
					mItemList.add(new FileItem(file));
				}
				// Sorted via FileItem.compareTo: directories first, then collated names.
				Collections.sort(mItemList);
			}
		}
	};

	ItemListFiller storageLister = new ItemListFiller() {
		@SuppressLint("NewApi")
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();

			String[] storagePaths = StorageUtils.getStoragePaths(
					FileExplorer.this, false);
			// Numbering counts only roots that exist and report nonzero total space, so labels
			// stay consecutive: paths A, missing B and C get numbers 1 and 2.
			int index = 1;
			for (String path : storagePaths) {
				File storageDir = new File(path);
				if (storageDir.exists() && storageDir.getTotalSpace()>0) {
					mItemList
							.add(new FileItem(storageDir, "存储卡" + (index++)));
				}
			}
		}
	};
}
