/*
 * Actions a user can take on the capture screen, including flash toggling.
 */
package com.jalrilin.gnfocr;

public enum GnfOcrUserAction {
    ENTER_ON_CAPTURE_SCREEN,
    START_CAPTURE_SESSION,
    CANCEL_CAPTURE_SESSION,
    FLASH_ON,
    FLASH_OFF
}
