/*
 * Function0 over a PhoneOverlayWindow whose integer value picks the result. Value 0 builds the
 * initial CursorModel centred on the display. Values 1 to 4 fire the window's first-frame,
 * capsule-hidden, cursor-hidden and idle callbacks. Any other value returns what
 * LocaleContextWrapper.wrapContext gives for the window context.
 */
package app.notice;

import kotlin.Unit;
import app.runtime.LocaleContextWrapper;

import android.util.DisplayMetrics;

import kotlin.jvm.functions.Function0;

public final class ScreenSetupTask implements Function0 {
   public final int value;
   public final PhoneOverlayWindow overlayWindow;

   public ScreenSetupTask(PhoneOverlayWindow overlayWindow, int value) {
      this.value = value;
      this.overlayWindow = overlayWindow;
   }

   public final Object invoke() {
      PhoneOverlayWindow window;
      switch (this.value) {
         case 0:
            window = this.overlayWindow;
            DisplayMetrics metrics = window.context.getResources().getDisplayMetrics();
            // Float division keeps half pixels: a 1080 by 2340 px display centres at 540.0,
            // 1170.0, and a width of 1081 gives 540.5.
            float centerX = (float)metrics.widthPixels / 2.0F;
            float centerY = (float)metrics.heightPixels / 2.0F;
            // Every size is given in dp and converted through the window's dpToPx. The 12 dp value
            // becomes TimingConfig's label gap.
            return new CursorModel(centerX, centerY, new TimingConfig(window.dpToPx(12.0F)), new CursorStyle(window.dpToPx(16.0F), window.dpToPx(19.0F), window.dpToPx(9.0F), window.dpToPx(15.0F), window.dpToPx(12.0F), window.dpToPx(80.0F)));
         case 1:
            this.overlayWindow.onFirstFrame.invoke();
            return Unit.INSTANCE;
         case 2:
            this.overlayWindow.onCapsuleHidden.invoke();
            return Unit.INSTANCE;
         case 3:
            this.overlayWindow.onCursorHidden.invoke();
            return Unit.INSTANCE;
         case 4:
            this.overlayWindow.onIdle.invoke();
            return Unit.INSTANCE;
         default:
            // The return type depends on value (CursorModel, Unit or the wrapper's result), so a
            // caller must know which kind it built.
            return LocaleContextWrapper.wrapContext(this.overlayWindow.context);
      }
   }
}
