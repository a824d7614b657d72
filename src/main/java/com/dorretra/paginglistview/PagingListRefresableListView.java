/*
 * ListView with a pull-down header that can trigger a refresh, and a footer that triggers loading
 * more pages. Touch handling runs in three stages. onInterceptTouchEvent records the down position
 * and the header height. dispatchTouchEvent turns a move at the top of the list into a pull
 * distance and may rewrite the event's action. On release, onTouchEvent either starts a refresh or
 * sends height steps to scrollHandler, and it starts a load when the last row is visible. The view
 * registers itself as its own scroll listener and forwards scroll events to the listener set by
 * callers; the footer is added on the first setAdapter.
 */
package com.dorretra.paginglistview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.dorretra.R;

public class PagingListRefresableListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnHeaderScrollListener extends OnScrollListener {
		void onHeaderScroll(View v);
	}

	public interface OnRefreshListener {

		void onLoadMore();

		void onRefresh(PagingListRefresableListView view);
	}

	public static int totalLoadCount = 0;
	/**
	 * Static, so shared by all instances; it is updated in onScrollStateChanged from the direction
	 * in which the first visible position moved.
	 */
	public static boolean scrollingUp = false;

	private int firstChildTop;
	private View headerView;
	private View headerContent; // The content of the header
	private ImageView arrowImage; // Image of arrow
	private ProgressBar progressBar; // Progress bar
	private TextView headerText; // Title text

	private AbsListView.OnScrollListener scrollListener; // External listeners

	// Variables used internally.
	private float lastTouchY;
	private float touchDownY;
	/**
	 * Header layout height captured on ACTION_DOWN and added to each pull distance.
	 */
	private int headerBaseHeight;
	/**
	 * Pull distance in pixels beyond which a release starts a refresh: 62dp, e.g. 124px at density
	 * 2.
	 */
	private int refreshThreshold;
	/**
	 * Total row count, including header and footer, as last reported by onScroll.
	 */
	private int totalItemCount;

	/**
	 * Set once the upward-slide branch has rewritten a move into ACTION_DOWN, so that rewrite
	 * happens only once per gesture; cleared on release.
	 */
	private boolean touchHandled;
	private boolean readyToRefresh;

	private boolean refreshing; // Marks whether the header has been refreshed.

	private OnRefreshListener refreshListener;

	// Footer
	private PagingFooterView footerView;
	private boolean footerLoading;
	private boolean pullLoadEnabled;
	private View progressView;
	private TextView stateText;
	private Scroller scroller;
	private int scrollPhase;

	private boolean footerAdded;

	/**
	 * -1 is a sentinel meaning that no raw Y has been recorded yet.
	 */
	private float lastRawY;
	private int lastFirstVisiblePosition;

	/**
	 * All three constructors set the same defaults and then call init.
	 */
	public PagingListRefresableListView(Context context) {
		super(context);
		headerView = null;
		headerContent = null;
		arrowImage = null;
		progressBar = null;
		headerText = null;
		touchDownY = lastTouchY = 0.0F;
		firstChildTop = headerBaseHeight = refreshThreshold = 0;
		touchHandled = readyToRefresh = refreshing = false;
		refreshListener = null;
		footerAdded = false;
		lastRawY = -1F;
		lastFirstVisiblePosition = -1;

		init();
	}

	public PagingListRefresableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = null;
		headerContent = null;
		arrowImage = null;
		progressBar = null;
		headerText = null;
		touchDownY = lastTouchY = 0.0F;
		firstChildTop = headerBaseHeight = refreshThreshold = 0;
		touchHandled = readyToRefresh = refreshing = false;
		refreshListener = null;
		footerAdded = false;
		lastRawY = -1F;
		lastFirstVisiblePosition = -1;

		init();
	}

	public PagingListRefresableListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		headerView = null;
		headerContent = null;
		arrowImage = null;
		progressBar = null;
		headerText = null;
		touchDownY = lastTouchY = 0.0F;
		firstChildTop = headerBaseHeight = refreshThreshold = 0;
		touchHandled = readyToRefresh = refreshing = false;
		refreshListener = null;
		footerAdded = false;
		lastRawY = -1F;
		lastFirstVisiblePosition = -1;

		init();
	}

	/**
	 * Initialization
	 */
	private void init() {
		scroller = new Scroller(getContext(), new DecelerateInterpolator());
		// Registering with super keeps this object as the list's actual listener; the overridden
		// setOnScrollListener only stores the caller's listener.
		super.setOnScrollListener(this);

		// Inflate header
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(
				R.layout.layout_activity_pull_to_refresh_header, null);

		// Gets various components of the header
		headerContent = headerView.findViewById(R.id.refreshable_list_header);
		arrowImage = (ImageView) headerView.findViewById(R.id.refreshable_list_arrow);
		progressBar = (ProgressBar) headerView.findViewById(R.id.refreshable_list_progress);
		headerText = (TextView) headerView.findViewById(R.id.refreshable_list_text);

		// Add the header to the ListView
		addHeaderView(headerView);

		// Create footer
		footerView = new PagingFooterView(getContext());
		progressView = footerView.findViewById(R.id.xlistview_footer_progressbar);
		stateText = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);

		// Refresh threshold of 62dp, converted to pixels
		float density = getContext().getResources().getDisplayMetrics().density;
		refreshThreshold = (int) (62F * density);
		// Starts with the header content hidden and readyToRefresh false.
		setHeaderHeight(0);

		// No refresh listener can be set yet, so this call only marks a load as running and puts
		// the footer in its loading state, until finishLoadMore or setPullLoadEnable.
		startLoadMore();
	}

	// A load already running is not started again; finishLoadMore ends it.
	private void startLoadMore() {
		if (footerLoading) return;
		footerLoading = true;
		// State 2 shows the footer's progress bar. The flag is set before the listener is told, so
		// a nested call to this method returns early.
		footerView.setState(2);
		if (refreshListener != null) {
			refreshListener.onLoadMore();
		}
	}

	// Prepare to enter refresh state
	private void startRefresh() {
		// Prepare animation transition to each component
		arrowImage.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		headerText.setText("Loading...");

		refreshing = true;

		if (refreshListener != null) refreshListener.onRefresh(this);
	}

	/**
	 * Animates the header height one step per message: what 0 targets refreshThreshold, what 1
	 * targets 0, and arg1 is the current height. Each step moves a tenth of the remaining
	 * distance, at least 1, and re-posts until arg1 falls below the target. From 200 toward 0 this
	 * gives 200, 180, 162 and so on, then steps of 1 once the remainder is under 10. Pending steps
	 * are cleared on ACTION_DOWN.
	 */
	private final Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			int targetHeight = 0;
			switch (message.what) {
			case 0:
				targetHeight = refreshThreshold;
				break;
			case 1:
				targetHeight = 0;
				break;
			}

			if (message.arg1 >= targetHeight) {
				setHeaderHeight(message.arg1);
				int scrollStep = (message.arg1 - targetHeight) / 10;
				if (scrollStep == 0)
					scrollHandler.sendMessage(scrollHandler.obtainMessage(
							message.what, message.arg1 - 1, 0));
				else
					scrollHandler.sendMessage(scrollHandler.obtainMessage(
							message.what, message.arg1 - scrollStep, 0));
			}
		}
	};

	private void animateFooterBack() {
		int fromY = footerView.getBottomMargin();
		// Only a positive margin is animated: the scroller runs from it to 0 over 400 ms, and
		// computeScroll applies each value.
		if (fromY > 0) {
			scrollPhase = 1;
			scroller.startScroll(0, fromY, 0, -fromY, 400);
			invalidate();
		}
	}

	private void notifyHeaderScroll() {
		// Only a listener that also implements OnHeaderScrollListener is told; this runs during
		// the footer animation in computeScroll.
		if (scrollListener instanceof OnHeaderScrollListener) {
			OnHeaderScrollListener headerScrollListener = (OnHeaderScrollListener) scrollListener;
			headerScrollListener.onHeaderScroll(this);
		}
	}

	/**
	 * Hides the header content; the height only marks whether a release starts a refresh.
	 * 
	 * @param height
	 */
	private void setHeaderHeight(int height) {

		headerContent.setVisibility(View.INVISIBLE);
		// Strictly greater: with a 124px threshold a height of 150 sets the flag, but 124 does
		// not.
		readyToRefresh = height > refreshThreshold;
	}

	// Used to reset the footer state after loading
	public void finishLoadMore() {
		// Does nothing when no load is running; otherwise it returns the footer to state 0.
		if (footerLoading) {
			footerLoading = false;
			footerView.setState(0);
		}
	}

	public void hideFooter() {
		if (footerView != null) {
			footerView.hideContent();
		}
	}

	public void showFooter() {
		if (footerView != null) {
			footerView.showContent();
		}
	}

	@Override
	public void computeScroll() {
		scroller.computeScrollOffset();

		if (scroller.computeScrollOffset()) {
			// While the scroller runs, its current Y becomes the footer's bottom margin.
			footerView.setBottomMargin(scroller.getCurrY());

			postInvalidate();
			notifyHeaderScroll();
		}
		super.computeScroll();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Determine when we can use the pull-down refresh function.
		if (event.getAction() == MotionEvent.ACTION_MOVE
				&& getFirstVisiblePosition() == 0) {
			// dy's sign gives the direction since the previous move. top is half the distance from
			// the down point plus the header's base height, floored at 0: down at 100, now at 400,
			// base 0 gives 150, which exceeds a 124px threshold.
			float dy = event.getY() - lastTouchY; // Y-axis scrolling offset
			int top = (int) (event.getY() - touchDownY) / 2 + headerBaseHeight;
			if (top < 0) top = 0;

			// Nothing changes until the finger has moved past the system touch slop from the down
			// point.
			if (Math.abs(touchDownY - event.getY()) > ViewConfiguration
					.get(getContext()).getScaledTouchSlop()) {
				if (dy > 0) { // Scrolling down
					if (getChildAt(0).getTop() == 0) {
						if (firstChildTop < 0) {
						}
						setHeaderHeight(top); // Pulldown
						// Rewriting a downward pull at the top to CANCEL keeps the list itself
						// from handling this move.
						event.setAction(MotionEvent.ACTION_CANCEL);
						touchHandled = false;
					}
				} else if (dy < 0) { // Upward slide
					if (getChildAt(0).getTop() == 0) { // The first line appears
						setHeaderHeight(top);
						if (getChildAt(1) != null
								&& getChildAt(1).getTop() <= 1 && !touchHandled) {
							// When the row below the header reaches the top, the move is replayed
							// once as ACTION_DOWN, so the list starts its own scroll gesture from
							// here.
							event.setAction(MotionEvent.ACTION_DOWN);
							touchHandled = true;
						}
					}
				}
			}
			lastTouchY = event.getY();
		}

		// Any exception thrown by the list's own dispatch is caught and reported as not handled.
		boolean ret = false;
		try {
			ret = super.dispatchTouchEvent(event);
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scrollHandler.removeMessages(0);
			scrollHandler.removeMessages(1);
			// Both kinds of pending header step are dropped, and the pull origin resets for the
			// new gesture.
			touchDownY = lastTouchY = event.getY();
			if (headerView.getLayoutParams() != null)
				headerBaseHeight = headerView.getLayoutParams().height;
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;

		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {

		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(absListView, scrollState);
		}

		/*
		 * To determine whether the user is scrolling up
		 */
		if (absListView.getId() == this.getId()) {
			// A rising first visible position sets scrollingUp false, a falling one sets it true,
			// and an unchanged one keeps the previous value; the initial -1 makes the first call
			// with position 0 or more set false.
			int currentFirstVisiblePosition = this.getFirstVisiblePosition();
			if (currentFirstVisiblePosition > lastFirstVisiblePosition) {
				scrollingUp = false;
			} else if (currentFirstVisiblePosition < lastFirstVisiblePosition) {
				scrollingUp = true;
			}
			lastFirstVisiblePosition = currentFirstVisiblePosition;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The -1 sentinel is replaced by the first raw Y seen, so a later move measures its offset
		// from a real point.
		if (lastRawY == -1) {
			lastRawY = event.getRawY();
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastRawY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// On release, while refreshing or once the pull has passed the threshold (which starts
			// the refresh first), the header steps toward refreshThreshold. Otherwise it steps
			// toward 0, but only if the first row is at the top. The pull distance uses the same
			// formula as dispatchTouchEvent.
			if (!refreshing) {
				if (readyToRefresh) { // If you can start refreshing
					startRefresh();
					scrollHandler.sendMessage(scrollHandler.obtainMessage(0,
							(int) (event.getY() - touchDownY) / 2
									+ headerBaseHeight, 0));
				} else {
					if (getChildAt(0).getTop() == 0) {
						scrollHandler
								.sendMessage(scrollHandler.obtainMessage(
										1,
										(int) (event.getY() - touchDownY) / 2
												+ headerBaseHeight, 0));
					}
				}
			} else {
				/* while loading */
				scrollHandler.sendMessage(scrollHandler.obtainMessage(0,
						(int) (event.getY() - touchDownY) / 2
								+ headerBaseHeight, 0));
			}
			// Reset so that the next event seeds lastRawY again.
			lastRawY = -1;

			/*
			 * When scrolling in the threshold of footer view
			 */
			if (getLastVisiblePosition() == totalItemCount - 1) {
				/*
				 * Start loading footer view
				 */
				startLoadMore();
				/*
				 * Scroll the footer margin back
				 */
				animateFooterBack();
			}

			// Allows the ACTION_DOWN rewrite again in the next gesture.
			touchHandled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			firstChildTop = getChildAt(0).getTop();
			float rawY = event.getRawY();
			// A negative offset means the finger has moved up since the recorded raw Y; with the
			// last row visible, that or a positive footer margin starts a load.
			float offset = rawY - lastRawY;

			/*
			 * When scrolling in the threshold of footer view
			 */
			if (getLastVisiblePosition() == totalItemCount - 1
					&& (footerView.getBottomMargin() > 0 || offset < 0)) {
				/*
				 * Start loading footer view
				 */
				startLoadMore();
			}

			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// Row 0 is the header added in init: its clicks are swallowed and reported as handled, and
		// later positions are shifted down by one, e.g. 3 becomes 2.
		if (position == 0) {
			return true;
		}

		return super.performItemClick(view, position - 1, id);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Add the footer before adding the adapter, else the footer will not
		// load
		if (!footerAdded) {
			// The flag keeps repeated setAdapter calls from adding the footer twice.
			footerAdded = true;
			addFooterView(footerView);
		}

		super.setAdapter(adapter);
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;

		if (!pullLoadEnabled) {
			footerView.hideContent();
			footerView.setOnClickListener(null);
		} else {
			// Enabling clears footerLoading, so a load marked as running earlier (as init does) no
			// longer blocks startLoadMore. The footer then shows state 0, and a tap on it starts a
			// load.
			footerLoading = false;
			footerView.showContent();
			footerView.setState(0);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	/**
	 * Works on the footer's progress bar and hint text found in init, mapping states as the
	 * footer's own setState does, but with different texts.
	 */
	public void setState(int state) {
		stateText.setVisibility(View.INVISIBLE);
		progressView.setVisibility(View.INVISIBLE);
		stateText.setVisibility(View.INVISIBLE);
		if (state == 1) {
			stateText.setVisibility(View.VISIBLE);
			stateText.setText("STATE_READY");
		} else if (state == 2) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			stateText.setVisibility(View.VISIBLE);
			stateText.setText("STATE_LOADING");
		}
	}

}
