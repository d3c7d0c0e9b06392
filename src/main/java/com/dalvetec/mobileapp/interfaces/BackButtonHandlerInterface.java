/*
 * Lets an implementing host register and remove back-click listeners.
 */
package com.dalvetec.mobileapp.interfaces;

public interface BackButtonHandlerInterface {

    public void addBackClickListener(OnBackClickListener onBackClickListener);

    public void removeBackClickListener(OnBackClickListener onBackClickListener);

}
