/*
 * Wraps InputMethodService.enableHardwareAcceleration, deprecated on newer platforms, so a caller
 * gets false instead of an exception.
 */
package compat.ime;

import android.inputmethodservice.InputMethodService;

/**
 * Asks for hardware accelerated drawing of the input method's window. It must be called before
 * the service's onCreate.
 */
public class ImeHardwareAccel {

    @SuppressWarnings("deprecation")
    public static boolean isHardwareAccelerated(InputMethodService service) {
        try {
            return service.enableHardwareAcceleration();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
