/*
 * Task callback whose added method receives the loaded related files as an ArrayList of FileInfo.
 */
package cz.dorlevik.fastshare.services.downloads.callbacks;

import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.services.callback.TaskCallback;

import java.util.ArrayList;

public interface RelatedFilesCallback extends TaskCallback{
    void onFilesLoaded(ArrayList<FileInfo> fileInfos);
}
