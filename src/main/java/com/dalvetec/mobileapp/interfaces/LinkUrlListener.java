/*
 * Receives a URL string through linkUrl for the implementer to handle.
 */
package com.dalvetec.mobileapp.interfaces;

public interface LinkUrlListener {
    void linkUrl(String url);
}
