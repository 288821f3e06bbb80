/*
 * Callback pair: onDownloaded hands over an InstaModel, onEmptyFile signals an empty file.
 */
package wbon.live.instant.saver.controller;

import wbon.live.instant.saver.modal.InstaModel;

public interface  FetchListner {
    void onDownloaded(InstaModel instaModel);
    void onEmptyFile();
}
