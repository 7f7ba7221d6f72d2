/*
 * Lets the user type a name for a barcode passed in the intent and stores it through the shared
 * BarcodeDao: mode 1 inserts a new record and mode 2 renames an existing one. The confirm button
 * and key code 2 both refuse an empty name with a spoken prompt. Otherwise saveName writes the
 * name, announces it, returns RESULT_OK and closes the screen.
 */
package com.elvator.rmbread;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.elvator.common.DebugLog;
import com.elvator.common.MessageHelper;
import com.elvator.common.TouchFormActivity;
import com.elvator.rmbread.ocr.helper.Utils;

/** The barcode naming screen. */
public class BarcodeNameCompose extends TouchFormActivity {

	private EditText nameInput = null;
	private Button confirmButton = null;
	private BarcodeDao barcodeStore = null;

	private String barcode = null;
	private String originalName = null;

	/**
	 * Any other value passed as mode skips both writes in saveName but still returns RESULT_OK.
	 */
	private int mode = 1; // 1-save 2-modify

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		Utils.forceSpeakDefault("返回");
	}

	private void saveName() {
		String name = nameInput.getText().toString();
		if (mode == 1) {
			barcodeStore.insertBarcode(barcode, name);
			Utils.speakDefault("已保存");
		} else if (mode == 2) {
			barcodeStore.updateTitle(barcode, name);
			Utils.speakDefault("已更新");
		}

		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barcodeStore = BarcodeDao.getInstance();

		// Set up the window layout
		Intent intent = getIntent();
		barcode = intent.getStringExtra("barcode");
		originalName = intent.getStringExtra("naming");
		// Defaults to 1, so an intent without a mode inserts a new record.
		mode = intent.getIntExtra("mode", 1);
		setContentView(R.layout.barcode_naming);

		nameInput = findViewById(R.id.barcodeNaming);
		nameInput.setOnEditorActionListener(onEditorActionListener);
		nameInput.requestFocus();
		// A missing or empty name leaves the field blank; otherwise the old name is prefilled for
		// editing.
		if (originalName != null && originalName.length() > 0) {
			nameInput.setText(originalName);
		}
		DebugLog.showKeyboard(nameInput);

		confirmButton = findViewById(R.id.button2);
		confirmButton.setOnClickListener(v -> {
			String name = nameInput.getText().toString();
			if (TextUtils.isEmpty(name)) {
				Utils.speakDefault("标签名称不能为空,请输入要访问的标签名称");
				return;
			}
			saveName();
		});
		mContextHelpString = "请输入您想标记的名称";
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key code 1 behaves like back, and key code 2 behaves like the confirm button, including
		// the empty-name check; every key still reaches the superclass.
		switch (event.getKeyCode()) {
			case 1: {
				this.onBackPressed();
				break;
			}
			case 2: {
				String name = nameInput.getText().toString();
				if (TextUtils.isEmpty(name)) {
					Utils.speakDefault("标签名称不能为空,请输入要访问的标签名称");
				} else {
					saveName();
				}
				break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MessageHelper.getInstance().announce("标签名称输入界面，请输入您想标记的名称");
	}

}
