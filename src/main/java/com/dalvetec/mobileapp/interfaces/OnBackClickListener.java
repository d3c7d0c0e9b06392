package com.dalvetec.mobileapp.interfaces;

/**
 * Implemented by screens that want to intercept the back button.
 */
public interface OnBackClickListener {
    /**
     * Returns false if it couldn't get handled. Otherwise true
     *
     * @return whether the back click was handled
     */
    public boolean onBackClick();
}
