/*
 * Manages a single MessageDialog per helper: showDialog closes whatever is open, then builds and
 * shows a new dialog only if the requested type is active. The static init must run first, because
 * it copies the dialog background colour and lets the game register its own text and active types.
 * DialogType keeps the active set and the per-type title and message as static enum state, so
 * changes made through setActive or setText apply to every helper. The dismissable and cancelable
 * flags are set per type while the dialog is built, and the query methods report them only while a
 * dialog exists.
 */
package com.valrino.PathPixLib;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;

import com.valrino.PixLib.MessageDialog;

import java.util.EnumSet;

/**
 * Shows one MessageDialog at a time for help, restart, purchase
 * and congratulation messages, each type with its own buttons
 * and dismiss/cancel settings.
 */
public class DialogHelper {
  private MessageDialog dialog; // one at a time.
  /**
   * Holds the type of the current dialog; null when none is open.
   */
  private DialogType type;
  private boolean dismissable;
  private boolean cancelable;
  /**
   * 0 means not yet set. init copies dialogBackground and calls initDialogs only while it is 0.
   */
  private static int backgroundColor = 0; // taken from the game config on first init.

  /**
   * Because 0 marks "unset", a configured dialogBackground of 0 would make every call copy it
   * again and rerun initDialogs.
   */
  public static void init(GameCallbacks callbacks) {
    if (backgroundColor == 0) {
      backgroundColor = callbacks.getOptions().dialogBackground;
      callbacks.initDialogs();
    }
  }

  private void setDismissable(boolean flag) {
    dismissable = flag;
  }

  private void setCancelable(boolean flag) {
    cancelable = flag;
  }

  /**
   * true gives a dismissable dialog that cannot be cancelled; false gives the reverse.
   */
  private void setFlags(boolean flag) {
    setDismissable(flag);
    setCancelable(!flag);
  }
  public DialogHelper() {
    dialog = null;
    type = null;
  }

  DialogType getType() {
    return type;
  }

  /*
   * show prepopulated presets by type number.
   */
  void show(BaseGameActivity owner, DialogType whichOne, DialogInterface.OnClickListener listener) {
    showDialog(owner, whichOne, null, listener);
  }

  /*
   * showDialog - replace any open dialog with one of the given type, if that type is active.
   */
  @SuppressWarnings("StatementWithEmptyBody")
  void showDialog(BaseGameActivity owner, DialogType whichOne, String fileName, DialogInterface.OnClickListener listener) {
    if (isShowing()) {
    }
    // The old dialog is closed even when the new type is inactive, in which case nothing is shown
    // and type stays null.
    dismissDialog();
    if (whichOne.isActive()) {
      dialog = new MessageDialog(owner);
      this.type = whichOne;
      dialog.setBackgroundColor(backgroundColor);
      boolean fullWidth = true;
      switch (this.type) {
        case RESTART:
          dialog.setTitle("RESET PUZZLE");
          dialog.setMessage("WARNING!!!!!\nThis puzzle will be restarted from the beginning.\n\nYour progress will be lost.");
          dialog.addButton("Cancel", null);
          dialog.addPrimaryButton("RESTART", listener);
          setFlags(false);
          break;
        case HOWTOPLAY:
          dialog.setTitle("Draw paths between pairs of matching colored numbers.");
          dialog.setMessage("The length of each path must equal the numbers you are connecting.  There is only one way to complete all the paths.  Every cell will have a path through it when you are done.\nNEED TO ERASE?\nDouble tap on a path or partial path, or draw backwards from one end.");
          dialog.addPrimaryButton("Help", listener);
          dialog.addButton("OK", listener);
          setFlags(true);
          break;
        case HOWTOSCROLL:
          dialog.setTitle("Need to scroll?");
          dialog.setMessage("Use one finger. Touch any cell WITHOUT A NUMBER and drag.\n\nOr, try using the +/- button. Touch it to zoom out to see the entire puzzle. Then touch the puzzle where you want to play next.");
          dialog.addPrimaryButton("Help", listener);
          dialog.addButton("OK", listener);
          setFlags(true);
          break;
        case USEBRIGHTRINGS:
          dialog.setTitle("Those colors don't match.");
          dialog.setMessage("You can add bright colored rings to make it easier to tell the difference between close colors.\n\nGo to Settings (gear wheel icon) and select 'bright'.");
          dialog.addButton("OK", listener);
          setFlags(true);
          break;
        case HOWTOFLASH:
          dialog.setTitle("Need help finding empty cells?");
          dialog.setMessage("The flashlight appears when there are only a few cells to go. Touch the rising sun button (in the middle of the bottom toolbar). All empty cells will blink pink and green. Touch a blinking cell to go directly to that point in the puzzle.");
          dialog.addButton("OK", listener);
          setFlags(true);
          break;
        case WHITESPACE:
          // WHITESPACE, ALICEBOOK and BUYNAG use text from setText; it stays null until setText is
          // called.
          dialog.setTitle(type.titleText);
          dialog.setMessage(type.messageText);
          dialog.addButton("OK", listener);
          setFlags(true);
          break;
        case ALICEBOOK:
          dialog.setTitle(type.titleText);
          dialog.setMessage(type.messageText);
          dialog.addButton("OK", listener);
          setFlags(true);
          break;
        // app-specific.
        case BUYNAG:
          dialog.setTitle(type.titleText);
          dialog.setMessage(type.messageText);
          dialog.addPrimaryButton("Buy PathPix", listener);
          dialog.addButton("Later", listener);
          setFlags(false);
          fullWidth = false;
          break;
        case WOW:
          dialog.setTitle("WOW!!!!!!");
          dialog.setMessage("Congratulations!\nYou have solved ALL of the puzzles.\n\nFind more PathPix puzzles\nand more picture logic games from Acme Studio.");
          dialog.addPrimaryButton("Find more!", listener);
          dialog.addButton("CANCEL", listener);
          setFlags(false);
          break;
        default:
          break;
      }
      // RESTART, BUYNAG and WOW set cancelable, so back or an outside touch closes them; the other
      // types need a button.
      dialog.setCancelable(isCancelable());
      dialog.setCanceledOnTouchOutside(isCancelable());
      // only the purchase prompt uses the narrower width.
      float widthFraction = fullWidth ? 0.85f : 0.75f;
      // A fraction of the width from units, capped at 2.5 inches. A width of 1080 gives 918
      // unless the cap is smaller.
      int newWidth = Math.round(Math.min(widthFraction * owner.units.getWidth(), DeviceUtil.inchesToPixels(2.5f)));
      // Example: on a screen 1080 pixels wide, BUYNAG gets 0.75 × 1080 = 810 pixels, unless 2.5
      // inches is smaller.
      dialog.setWidth(newWidth);
      dialog.applyLayout(true, true);
      dialog.show();

      // specific button text overrides settings on buttons.
      switch (this.type) {
        // The primary button is restyled only after show(); RESTART's red bold text marks it as
        // the destructive choice.
        case RESTART:
          dialog.getPrimaryButton().setTextColor(Color.RED);
          dialog.getPrimaryButton().setTypeface(Typeface.DEFAULT_BOLD);
          break;
        default:
          break;
      }
    }
  }

  boolean isShowing() {
    return dialog != null && dialog.isShowing();
  }

  boolean isDismissable() {
    // Reports false whenever no dialog is held, whatever flag the last setFlags left.
    return dialog != null && dismissable;
  }

  void dismissDialog() {
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    // Clearing type as well makes getType return null after any dismissal.
    dialog = null;
    type = null;
  }

  boolean isCancelable() {
    return dialog != null && cancelable;
  }

  public enum DialogType {
    // common types incl. info dialogs.
    RESTART,
    HOWTOPLAY,
    HOWTOSCROLL,
    HOWTOFLASH,
    USEBRIGHTRINGS,
    WOW,
    // app-specific types.
    BUYNAG,
    WHITESPACE,
    ALICEBOOK;

    /**
     * Types whose dialogs carry an OK button without a separate confirm action.
     */
    static final EnumSet<DialogType> okOnlyTypes = EnumSet.of(HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, WHITESPACE, ALICEBOOK);
    /**
     * Mutable and shared across the process; BUYNAG, WHITESPACE and ALICEBOOK start inactive and
     * need setActive(true).
     */
    private static final EnumSet<DialogType> activeTypes = EnumSet.of(RESTART, HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, WOW);
    /**
     * Per-constant text shared by all helpers; the last setText call wins.
     */
    String titleText;
    String messageText;

    public boolean isOkOnly() {
      return okOnlyTypes.contains(this);
    }

    public boolean isActive() { return activeTypes.contains(this); }

    public void setText(String titleText, String messageText) {
      this.titleText = titleText;
      this.messageText = messageText;
    }

    public void setActive(boolean flag) {
      if (flag) {
        activeTypes.add(this);
      }
      else {
        activeTypes.remove(this);
      }
    }
  }
}
