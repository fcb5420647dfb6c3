package com.norvidor.ble.fastcon.light.view;

/**
 * Debounced click with a short 100 ms window, for buttons pressed in quick steps (+/-, rotate).
 */
public abstract class OnSingleClick100Listener extends OnSingleClickListener {
    public OnSingleClick100Listener() {
        super(100);
    }
}
