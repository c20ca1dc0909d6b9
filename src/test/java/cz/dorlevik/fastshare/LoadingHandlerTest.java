/*
 * Checks how LoadingHandler reports to listeners registered for one tag or, with a null tag, for
 * all tags. Each recorder adds one line per callback to events, so one list shows the order of
 * calls across listeners.
 */
package cz.dorlevik.fastshare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.callback.TaskCallback;
import cz.dorlevik.fastshare.services.loading.LoadingHandler;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoadingHandlerTest {

    private final List<String> events = new ArrayList<>();

    private TaskCallback recorder(final String name) {
        return new TaskCallback() {
            public void onStarted(String taskId) { events.add(name + " start " + taskId); }
            public void onFailure(String taskId, AppException e) { events.add(name + " fail " + e.getMessage()); }
            public void onComplete(String taskId) { events.add(name + " stop " + taskId); }
        };
    }

    @Test
    public void firstStartAndLastStopOfATagAreReported() {
        LoadingHandler handler = LoadingHandler.getInstance();
        handler.addListener("a", recorder("t"));
        // A null tag registers for all tags; its callbacks get a null task id, as the expected
        // lines show.
        handler.addListener(null, recorder("all"));
        handler.notifyStart("a");
        handler.notifyStart("a");
        handler.notifyStart("b");
        handler.notifyStop("a");
        handler.notifyStop("b");
        handler.notifyStop("a");
        // Trace: the second start of a is not reported, the first stop of a leaves one a running,
        // the stop of b ends b, and the last stop of a ends both a and the all-tags state.
        assertEquals("[t start a, all start null, t stop a, all stop null]", events.toString());
    }

    @Test
    public void lateListenerHearsTheStartAndFailureFollowsTheStop() {
        LoadingHandler handler = LoadingHandler.getInstance();
        handler.notifyStart("a");
        handler.addListener("a", recorder("t"));
        // The listener added while a is running heard its start at once; the exception ends the
        // tag, so its stop comes before the failure.
        handler.notifyException("a", new AppException("boom"));
        // A stop for a tag that never started reports nothing.
        handler.notifyStop("never-started");
        assertEquals("[t start a, t stop a, t fail boom]", events.toString());
    }
}
