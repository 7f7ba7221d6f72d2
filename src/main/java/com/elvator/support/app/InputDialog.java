/*
 * A text-entry dialog built only through the static openInput overloads, which settle the line
 * counts and show it. onCreate sets up the field from the stored values: input type, hint, line
 * mode, an optional length filter that speaks the limit message, and the preset text. The action
 * key and the confirm gesture both go through confirm. confirm asks the validator: a refusal is
 * spoken and the dialog stays open, otherwise the dialog is dismissed and the text goes to the
 * handler. The prompt is rebuilt from the title, hint and current field content each time it is
 * spoken.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.MessageHelper;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.rmbread.R;

/**
 * A spoken text entry: a right swipe or the keyboard's action key confirms, a left swipe or Back
 * cancels, a tap speaks the title and what is typed. The validator may refuse the text, with its
 * reason spoken; the handler gets accepted text as typed, and nothing on cancel.
 */
public class InputDialog extends FullScreenDialog {
    public interface IInputHandler {
        void onInput(String text);
    }

    /**
     * Refuses an empty entry.
     */
    public static Validator DefaultValidator = new Validator() {
        @Override
        public String isValid(String value) {
            // Only null or "" is refused; a text of spaces passes.
            return value == null || value.isEmpty() ? "输入内容不能为空" : null;
        }

        @Override
        public String getLimitString() {
            return "输入内容不能为空";
        }

        @Override
        public int getMaxLength() {
            // onCreate installs a length filter only for values above zero, so -1 leaves the
            // length open.
            return -1;
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }
    };

    private final String title;
    private final String hint;
    private final String text;
    private final int inputType;
    private final int minLines;
    private final int maxLines;
    private final Validator validator;
    private final IInputHandler handler;
    /**
     * Null until onCreate; optPromptText falls back to the preset text until then.
     */
    private EditText editText;

    private InputDialog(Activity activity, String title, String hint, String text, int inputType, int minLines,
                        int maxLines, Validator validator, IInputHandler handler) {
        super(activity);
        this.title = title;
        this.hint = hint;
        this.text = text;
        this.inputType = inputType;
        this.minLines = minLines;
        this.maxLines = maxLines;
        this.validator = validator;
        this.handler = handler;
    }

    private static void show(Activity activity, String title, String hint, String text, int inputType, int minLines,
                             int maxLines, Validator validator, IInputHandler handler) {
        new InputDialog(activity, title, hint, text, inputType, minLines, maxLines, validator, handler).show();
    }

    /**
     * One line, unless the validator asks for several.
     */
    public static void openInput(Activity activity, String title, String hint, String text, int inputType,
                                 Validator validator, IInputHandler handler) {
        // A null validator, or one that is not multi-line, gives a single-line field; otherwise
        // the field grows up to 4 lines.
        int lines = validator != null && validator.isMultiLine() ? 4 : 1;
        show(activity, title, hint, text, inputType, 1, lines, validator, handler);
    }

    public static void openInput(Activity activity, String title, String hint, int inputType, Validator validator,
                                 IInputHandler handler) {
        openInput(activity, title, hint, null, inputType, validator, handler);
    }

    public static void openInput(Activity activity, String title, String hint, String text, int inputType,
                                 boolean singleLine, Validator validator, IInputHandler handler) {
        show(activity, title, hint, text, inputType, 1, singleLine ? 1 : 4, validator, handler);
    }

    public static void openInput(Activity activity, String title, String hint, String text, int inputType,
                                 boolean singleLine, int maxLines, Validator validator, IInputHandler handler) {
        // maxLines counts only when singleLine is false.
        show(activity, title, hint, text, inputType, 1, singleLine ? 1 : maxLines, validator, handler);
    }

    public static void openInput(Activity activity, String title, String hint, String text, int inputType,
                                 Validator validator, int minLines, int maxLines, IInputHandler handler) {
        // Line counts pass through as given; onCreate raises minLines to at least 1, and a
        // maxLines of 1 or less makes the field single-line whatever minLines is.
        show(activity, title, hint, text, inputType, minLines, maxLines, validator, handler);
    }

    @Override
    public String optPromptText() {
        // E.g. title "名称", hint "最多十字" and typed "abc" give "名称，最多十字，当前内容：abc"; an empty hint or
        // empty content drops its part.
        StringBuilder prompt = new StringBuilder(title);
        if (hint != null && !hint.isEmpty()) {
            prompt.append("，").append(hint);
        }
        String typed = editText == null ? text : editText.getText().toString();
        if (typed != null && !typed.isEmpty()) {
            prompt.append("，当前内容：").append(typed);
        }
        return prompt.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        // Asks for the soft keyboard to be visible as soon as the dialog shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ((TextView) findViewById(R.id.input_title)).setText(title);
        editText = findViewById(R.id.input_edit);
        editText.setInputType(inputType);
        editText.setHint(hint);
        if (maxLines > 1) {
            editText.setSingleLine(false);
            // E.g. minLines 0 with maxLines 4 gives a field of 1 to 4 lines.
            editText.setMinLines(Math.max(1, minLines));
            editText.setMaxLines(maxLines);
        } else {
            editText.setSingleLine(true);
            // The done action makes the keyboard's action key reach the editor listener, which
            // confirms.
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        if (validator != null && validator.getMaxLength() > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(validator.getMaxLength()) {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // LengthFilter returns null when the whole insertion fits, so a non-null
                    // result means input was cut; e.g. with a limit of 5, typing "ef" after "abcd"
                    // keeps "e" and speaks the limit text.
                    CharSequence kept = super.filter(source, start, end, dest, dstart, dend);
                    if (kept != null) {
                        MessageHelper.getInstance().speak(validator.getLimitString());
                    }
                    return kept;
                }
            }});
        }
        if (text != null) {
            // Set after the filters, so a preset text longer than the limit is cut as well.
            editText.setText(text);
            // Puts the cursor at the end so new typing appends.
            editText.setSelection(editText.length());
        }
        editText.setOnEditorActionListener((view, actionId, event) -> {
            // The soft keyboard passes a null event; a hardware key calls here on both down and
            // up, and consuming the up without confirming keeps it to one confirm per press.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                return true;
            }
            confirm();
            return true;
        });
        GestureRecognizer gestures = new GestureRecognizer(getContext(), findViewById(R.id.input_layout));
        gestures.register(4, (event, info) -> confirm());
        // Dialog.cancel dismisses without reaching the handler, as Back does by default.
        gestures.register(3, (event, info) -> cancel());
        gestures.register(20, (event, info) -> repeatPrompt());
    }

    private void confirm() {
        String typed = editText.getText().toString();
        String refused = validator == null ? null : validator.isValid(typed);
        if (refused != null) {
            MessageHelper.getInstance().speak(refused);
            return;
        }
        // Dismissed before the handler runs; the text is passed as typed, untrimmed.
        dismiss();
        handler.onInput(typed);
    }
}
