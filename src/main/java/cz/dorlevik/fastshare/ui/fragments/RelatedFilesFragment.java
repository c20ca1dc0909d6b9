/*
 * Shows files related to one given file as pages in a ViewFlipper, each page a horizontal row of
 * equal-width tiles, columns per page. onViewCreated registers with DownloadedFilesService and
 * requests a load only when the file has a positive id. The results arrive in onFilesLoaded, which
 * builds the pages and reveals the title and container. While the fragment is resumed and there is
 * more than one page, the flipper advances every 5 seconds, and a horizontal fling on a tile moves
 * between pages. Taps on tiles go to the host activity, which must implement FileClickListener.
 */
package cz.dorlevik.fastshare.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;

import cz.dorlevik.fastshare.R;
import cz.dorlevik.fastshare.models.FileInfo;
import cz.dorlevik.fastshare.services.AppException;
import cz.dorlevik.fastshare.services.downloads.DownloadedFilesService;
import cz.dorlevik.fastshare.services.downloads.callbacks.RelatedFilesCallback;
import cz.dorlevik.fastshare.storage.FormatUtils;

import java.util.ArrayList;

public class RelatedFilesFragment extends BaseFragment implements RelatedFilesCallback
{
    /**
     * Fed by every tile's touch listener; its FlingGestureListener turns horizontal flings into
     * page changes.
     */
    private GestureDetector gestureDetector;
    private FileClickListener listener;

    private LayoutInflater inflater;
    private TextView titleView;
    private View container;
    private ViewFlipper flipper;

    private FileInfo file;
    /**
     * Tiles per page; it falls back to 2 only when the arguments lack the key. onFilesLoaded
     * computes i % columns, so zero would throw ArithmeticException.
     */
    private int columns;

    public RelatedFilesFragment ()
    {
        //Required empty constructor
    }

    public static RelatedFilesFragment newInstance(FileInfo file, int columns)
    {
        Bundle args = new Bundle();
        args.putInt("columns", columns);
        args.putParcelable("file_info", file);
        RelatedFilesFragment fragment = new RelatedFilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            columns = getArguments().getInt("columns", 2);
            file = getArguments().getParcelable("file_info");
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_related_files, container, false);

        this.inflater = inflater;

        this.container = view.findViewById(R.id.related_files_container);
        titleView = (TextView) view.findViewById(R.id.related_files_title);
        titleView.setVisibility(View.GONE);
        flipper = (ViewFlipper) view.findViewById(R.id.view_flipper);

        // Auto start is off; onResume and onFilesLoaded start flipping only when there are at
        // least two pages.
        flipper.setAutoStart(false);
        flipper.setFlipInterval(5000);
        flipper.setInAnimation(getActivity(), R.anim.flipin);
        flipper.setOutAnimation(getActivity(), R.anim.flipout);

        gestureDetector = new GestureDetector(getActivity(), new FlingGestureListener());

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The listener is registered before the load request so that results from loadRelatedFiles
        // reach this fragment; onDestroyView removes it.
        DownloadedFilesService.getInstance().addRelatedFilesListener(this);

        if(file != null && file.getFileId() > 0)
        {
            DownloadedFilesService.getInstance().loadRelatedFiles(file);
        }
    }

    @Override
    public void onDestroyView ()
    {
        super.onDestroyView();
        DownloadedFilesService.getInstance().removeRelatedFilesListener(this);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
        // With zero or one page there is nothing to flip to.
        if(flipper != null && flipper.getChildCount() > 1)
        {
            flipper.startFlipping();
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause();
        if(flipper != null)
        {
            flipper.stopFlipping();
        }
    }

    /**
     * Both onAttach overloads go through attachListener, so the listener is set whichever one the
     * framework calls.
     */
    @Override
    public void onAttach (Context context)
    {
        super.onAttach(context);
        attachListener(context);
    }

    @TargetApi(23)
    @Override
    public void onAttach (Activity activity)
    {
        super.onAttach(activity);
        attachListener(activity);
    }

    /**
     * A host that does not implement FileClickListener makes attaching fail with a
     * ClassCastException that states the requirement.
     */
    private void attachListener(Context context)
    {
        try
        {
            listener = (FileClickListener) context;
        }
        catch(ClassCastException exception)
        {
            throw new ClassCastException("Activity must implements FileClickListener");
        }
    }

    /**
     * Every columns-th file starts a new row, and the row before it is added to the flipper. After
     * the loop the last row is added only if it holds exactly columns tiles. With columns 2 and
     * four files, the pages are files 0 and 1, then files 2 and 3.
     */
    @Override
    public void onFilesLoaded (ArrayList<FileInfo> filesList)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // With weight 1 on each tile and a weight sum of columns on the row, each tile gets one
        // columns-th of the row's width.
        layoutParams.weight = 1.0f;

        LinearLayout layout = null;

        for(int i = 0; i < filesList.size(); i++)
        {
            final FileInfo fileItem = filesList.get(i);

            if(i % columns == 0)
            {
                if(layout != null)
                {
                    flipper.addView(layout);
                }

                layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setWeightSum(columns);
            }

            // The tile is inflated against the row for its layout parameters but not attached; it
            // is added to the row below.
            View fileItemContainer = inflater.inflate(R.layout.item_file_square, layout, false);
            fileItemContainer.setLayoutParams(layoutParams);

            fileItemContainer.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch (View v, MotionEvent event)
                {
                    // Feed the gesture detector so flings switch pages; the touch is not consumed
                    gestureDetector.onTouchEvent(event);

                    // Returning false lets the click listener below still receive taps.
                    return false;
                }
            });

            fileItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v)
                {
                    listener.onFileClick(fileItem);
                }
            });

            ImageView thumb = (ImageView) fileItemContainer.findViewById(R.id.thumb);
            TextView title = (TextView) fileItemContainer.findViewById(R.id.title);
            TextView size = (TextView) fileItemContainer.findViewById(R.id.size);
            TextView length = (TextView) fileItemContainer.findViewById(R.id.length);

            title.setText(fileItem.getFileName());
            size.setText(FormatUtils.formatSize(Long.valueOf(fileItem.getFileSize().getAmount()), false));

            // The duration amount is parsed as an integer and multiplied by 1000 before
            // formatting, so 90 becomes 90000; an empty amount shows "N/A".
            if (!TextUtils.isEmpty(fileItem.getDuration().getAmount()))
            {
                length.setText(FormatUtils.formatDuration(Integer.valueOf(fileItem.getDuration().getAmount()) * 1000));
            }
            else
            {
                length.setText("N/A");
            }

            // Picasso shows the placeholder while loading and no_thumbnail if the load fails; an
            // absent or empty URL goes straight to no_thumbnail.
            if (fileItem.getThumbnail() != null && !fileItem.getThumbnail().isEmpty())
            {
                Picasso.with(getActivity())
                        .load(fileItem.getThumbnail())
                        .error(R.drawable.no_thumbnail)
                        .placeholder(R.drawable.thumbnail)
                        .into(thumb);
            }
            else
            {
                thumb.setImageResource(R.drawable.no_thumbnail);
            }

            if(layout != null)
            {
                layout.addView(fileItemContainer);
            }
        }

        if(layout != null && layout.getChildCount() == columns)
        {
            flipper.addView(layout);
        }

        // The title and container stay hidden until at least one page exists.
        if(flipper != null && flipper.getChildCount() > 0)
        {
            titleView.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);

            if(flipper.getChildCount() > 1)
            {
                flipper.startFlipping();
            }
        }
    }

    /**
     * onStarted, onComplete and onFailure are part of RelatedFilesCallback; this fragment acts
     * only on onFilesLoaded.
     */
    @Override
    public void onStarted (String taskId)
    {

    }

    @Override
    public void onComplete (String taskId)
    {

    }

    @Override
    public void onFailure (String taskId, AppException exception)
    {

    }

    /**
     * A fling compares where it started and ended on x: moving leftward shows the next page with
     * forward animations, and moving rightward shows the previous one with reverse animations.
     * Stopping and then restarting the flipping restarts the 5-second countdown after a swipe.
     * When the start and end x are equal, the page does not change.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {

            if (flipper.getChildCount() > 1)
            {
                if (e1.getX() > e2.getX())
                {
                    //Next Screen
                    flipper.setInAnimation(getActivity(), R.anim.flipin);
                    flipper.setOutAnimation(getActivity(), R.anim.flipout);
                    flipper.showNext();
                    flipper.stopFlipping();
                    flipper.startFlipping();
                }

                if (e1.getX() < e2.getX())
                {
                    flipper.setInAnimation(getActivity(), R.anim.flipin_reverse);
                    flipper.setOutAnimation(getActivity(), R.anim.flipout_reverse);
                    flipper.showPrevious();
                    flipper.setFlipInterval(5000);
                    flipper.stopFlipping();
                    flipper.startFlipping();
                }

                // The forward animations are restored so that auto-advance after a backward swipe
                // still animates forward.
                flipper.setInAnimation(getActivity(), R.anim.flipin);
                flipper.setOutAnimation(getActivity(), R.anim.flipout);
            }
            // SimpleOnGestureListener returns false here, so the fling is not reported as
            // consumed.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Must be implemented by the host activity; attachListener enforces it when the fragment
     * attaches.
     */
    public interface FileClickListener
    {
        void onFileClick(FileInfo file);
    }
}
