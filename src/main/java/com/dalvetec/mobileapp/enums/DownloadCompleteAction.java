package com.dalvetec.mobileapp.enums;

/**
 * Defines the variations of ways to deliver a downloaded item.
 */
public enum DownloadCompleteAction {
  /**
   * How a finished download is delivered, chosen by the caller.
   */
  ONCOMPLETE_SAVEPUBLIC,
  ONCOMPLETE_OPEN,
  ONCOMPLETE_OPEN_OFFLINE,
  ONCOMPLETE_OPEN_WITH,
  ONCOMPLETE_EXPORT,
  ONCOMPLETE_VIEW_IMAGE,
  ONCOMPLETE_OFFLINE
}
