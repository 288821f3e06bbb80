/*
 * Callback pair: one delivers a loaded InstaModel, the other signals an empty file.
 */
package wbon.live.instant.saver.controller;

import wbon.live.instant.saver.modal.InstaModel;

public interface DataFetchListner {
    void onDeliverData(InstaModel instaModel);
    void onEmptyFile();
}
