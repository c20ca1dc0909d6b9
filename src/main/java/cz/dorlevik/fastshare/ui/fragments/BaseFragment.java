package cz.dorlevik.fastshare.ui.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cz.dorlevik.fastshare.ui.BaseActivity;

/**
 * Base for the app's fragments. Dialogs go through the hosting BaseActivity.
 */
public class BaseFragment extends Fragment {

    /**
     * The host shows the progress of the task; here only the keyboard is put away. Nothing is left
     * that would block a retry after a failure.
     */
    public void showLoading() {
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public void showMessage(int titleRes, int messageRes) {
        showErrorDialog(getString(titleRes), getString(messageRes));
    }

    public void showErrorDialog(String title, String message) {
        ((BaseActivity) getActivity()).showMessageDialog(title, message);
    }
}
