package com.bririlor.bririlor.phoneuse.shell.server;

import kotlin.jvm.functions.Function0;

/** Callback without arguments on a {@link PhoneServerUi}, chosen by {@code kind}. */
public final class PhoneServerUiSupplier implements Function0 {
    public final PhoneServerUi ui;
    public final int kind;
    public PhoneServerUiSupplier(PhoneServerUi ui, int kind) {
        this.ui = ui;
        this.kind = kind;
    }
    @Override public final Object invoke() {
        // Only kind 0 reports that there is no other keyboard. Every other kind reclaims the IME.
        switch (kind) {
            case 0:
                return PhoneServerUi.reportNoOtherKeyboard(ui);
            default:
                return PhoneServerUi.reclaimIme(ui);
        }
    }
}
