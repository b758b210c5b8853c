/*
 * updateKeyboardType reads the current field's inputType once and writes five static fields; the
 * static getters then serve any reader, even one without the detector. The fields are volatile, so
 * another thread sees the latest values, though the five are not written in one step. The getters
 * keep the last field's values until updateKeyboardType runs again for the next field.
 */
package ime.input;

import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

/**
 * Reads the kind of the field being edited and keeps it in static state that the keyboard's views
 * and the engine read. Password mode is a password field (the password panel and its cells);
 * number mode is a number, phone or date field (numeric recognition and character filtering).
 */
public class KeyboardTypeDetector {

    private static volatile boolean passwordMode = false;
    private static volatile boolean numberMode = false;
    private static volatile boolean emailMode = false;
    private static volatile int keyboardType = 0;
    private static volatile String symbolSet = "";

    private final InputMethodService service;

    public KeyboardTypeDetector(InputMethodService service) {
        this.service = service;
    }

    /** Takes the state of the field that the service is editing now. */
    public void updateKeyboardType() {
        EditorInfo info = service.getCurrentInputEditorInfo();
        // No editor info reads as inputType 0, whose class matches none of the cases below, so
        // every mode ends up off.
        int inputType = info != null ? info.inputType : 0;
        // Class and variation are separate bit fields of inputType; the signed and decimal flags
        // lie outside both masks and are tested on their own.
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;

        boolean password = (cls == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
                || (cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // A numeric password is left out here, so it gets the password panel rather than number
        // mode.
        boolean numberLike = !password && (cls == InputType.TYPE_CLASS_NUMBER
                || cls == InputType.TYPE_CLASS_PHONE || cls == InputType.TYPE_CLASS_DATETIME);

        int type = 0;
        String symbols = "";
        if (numberLike && cls == InputType.TYPE_CLASS_NUMBER) {
            boolean signed = (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) != 0;
            boolean decimal = (inputType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0;
            // Signed adds 1 and decimal adds 2: a field with only the decimal flag gets 3, one
            // with both flags gets 4.
            type = 1 + (signed ? 1 : 0) + (decimal ? 2 : 0);
            // A signed decimal field allows "-+."; a plain number field allows no symbols at all.
            symbols = (signed ? "-+" : "") + (decimal ? "." : "");
        } else if (numberLike && cls == InputType.TYPE_CLASS_PHONE) {
            // Phone fields keep type 0, though number mode is on.
            symbols = "#*+-(),/N. ;";
        } else if (numberLike) {
            // A date field gets separators and a time field gets the colon, letters and space; any
            // other datetime field gets the union of both sets.
            if (variation == InputType.TYPE_DATETIME_VARIATION_DATE) {
                symbols = "/-.";
            } else if (variation == InputType.TYPE_DATETIME_VARIATION_TIME) {
                symbols = ":amp ";
            } else {
                symbols = "/-.:amp ";
            }
        }

        // All five fields are overwritten on every call, so a field of another kind clears what
        // the last one set.
        passwordMode = password;
        numberMode = numberLike;
        // Set apart from the other two modes; an email text field is neither a password nor a
        // number field.
        emailMode = cls == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        keyboardType = type;
        symbolSet = symbols;
    }

    /** A password field. */
    public static boolean isPasswordMode() {
        return passwordMode;
    }

    /** A number, phone or date field. */
    public static boolean isNumberMode() {
        return numberMode;
    }

    public static boolean isEmailMode() {
        return emailMode;
    }

    /** For number fields: 1 plain, 2 signed, 3 decimal, 4 signed decimal; 0 otherwise. */
    public static int getKeyboardType() {
        return keyboardType;
    }

    /** The characters other than digits that the current field allows; never null. */
    public static String getSymbolSet() {
        return symbolSet;
    }

    public static String getCurrentPackageName(InputMethodService service) {
        EditorInfo info = service.getCurrentInputEditorInfo();
        // null when no field is bound.
        return info != null ? info.packageName : null;
    }
}
