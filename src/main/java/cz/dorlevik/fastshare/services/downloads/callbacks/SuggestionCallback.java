/*
 * Task callback whose added method receives a loaded ArrayList of suggestion strings.
 */
package cz.dorlevik.fastshare.services.downloads.callbacks;

import cz.dorlevik.fastshare.services.callback.TaskCallback;

import java.util.ArrayList;

public interface SuggestionCallback extends TaskCallback {
    void onStringsLoaded(ArrayList<String> strings);
}
