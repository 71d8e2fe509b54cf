/*
 * Extends ListView with a pull-down header and a pull-up footer, both driven by onTouchEvent.
 * Dragging grows the header's height or the footer's bottom margin by the finger's travel divided
 * by 1.8. Releasing past a threshold calls onRefresh or onLoadMore, and the progress state stays
 * until the owner calls stopRefresh or stopLoadMore, as BaseActivity.onLoad does. mPullRefreshing
 * and mPullLoading stop a second request from starting while one is running.
 */
package com.elritix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elritix.R;

/**
 * A ListView with a pull-to-refresh header (row 0) and a load-more footer.
 */
public class XListView extends ListView {

	/** Callbacks for a refresh pulled from the header and for loading the next page. */
	public interface IXListViewListener {
		/**
		 * Called when a pull or setRefresh starts a refresh; the header stays open at full height
		 * until stopRefresh.
		 */
		void onRefresh();

		/**
		 * Called when the footer is pulled far enough or tapped; further loads are refused until
		 * stopLoadMore.
		 */
		void onLoadMore();
	}

	/**
	 * NORMAL shows the pull hint, READY shows the release hint, and LOADING shows the progress
	 * bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	private static final float OFFSET_RADIO = 1.8f; // damping of the finger's travel
	private static final int PULL_LOAD_MORE_DELTA = 50; // px the footer must be pulled up

	private IXListViewListener mListener;
	/**
	 * Raw Y of the previous touch event; -1 means no gesture is in progress, so the first move
	 * counts as zero travel.
	 */
	private float mLastY = -1;

	private View mHeaderContent;
	private View mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * Full header height, which is also the threshold: the header must be pulled taller than this
	 * to refresh.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;
	/**
	 * Current footer lift in pixels, always equal to the footer's bottom margin.
	 */
	private int mFooterPull;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// When the layout gives no fixed height, 60 dp is used: at density 2.0 that is 120.5,
		// truncated to 120 px.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		if (mHeaderHeight <= 0) {
			mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);
		}
		// The header starts closed and is added as a first row that cannot be selected, so
		// position 0 is always the header.
		setHeaderVisibleHeight(0);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer starts hidden with pull-load turned off; callers turn it on with
		// setPullLoadEnable(true).
		setPullLoadEnable(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added only on the first setAdapter, so a later adapter change does not add
		// it again.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Both branches clear any running load and any lift, so the footer starts again from rest.
		mPullLoading = false;
		setFooterPull(0);
		if (enable) {
			setFooterState(STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterContent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterContent.setOnClickListener(null);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** Shows the header refreshing and asks the listener for the first page. */
	public void setRefresh() {
		// A refresh already running is left alone, so onRefresh is not called twice.
		if (mPullRefreshing) {
			return;
		}
		startRefresh();
	}

	public void stopRefresh() {
		// Acts only while a refresh runs, and closes the header to zero height.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, while the top row shows, a finger moving down 90 px grows the header by
			// 50 px.
			float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int visible = getHeaderVisibleHeight();
			// The header takes the move when the top row is visible and the header is open or the
			// finger moves down; dragging up on an open header shrinks it.
			if (getFirstVisiblePosition() == 0 && mEnablePullRefresh && (visible > 0 || deltaY > 0)) {
				setHeaderVisibleHeight((int) (visible + deltaY / OFFSET_RADIO));
				if (!mPullRefreshing) {
					// While a refresh runs, the header keeps its loading look whatever the drag.
					setHeaderState(getHeaderVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
				}
				// Holds the list on the header while it resizes, so the drag opens the header
				// instead of scrolling.
				setSelection(0);
			} else if (getLastVisiblePosition() == getCount() - 1 && mEnablePullLoad
					&& (mFooterPull > 0 || deltaY < 0)) {
				// Moving up gives a negative deltaY, so the lift grows: a 90 px drag upward adds
				// 50 px, which is not yet above the 50 px threshold.
				setFooterPull((int) (mFooterPull - deltaY / OFFSET_RADIO));
				if (!mPullLoading) {
					setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				// A release past full height starts a refresh; otherwise the header snaps to full
				// height during a refresh, or closes.
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderVisibleHeight(mPullRefreshing ? mHeaderHeight : 0);
				}
			}
			if (mFooterPull > 0) {
				// Decided before the reset, because setFooterPull(0) clears mFooterPull.
				boolean load = mEnablePullLoad && mFooterPull > PULL_LOAD_MORE_DELTA;
				setFooterPull(0);
				if (load) {
					startLoadMore();
				}
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		// The flag is set before the callback, so a listener that finishes at once can call
		// stopRefresh and close the header.
		mPullRefreshing = true;
		setHeaderState(STATE_LOADING);
		setHeaderVisibleHeight(mHeaderHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Stops both the tap path and the release path from starting a second load or a load while
		// the footer is disabled.
		if (mPullLoading || !mEnablePullLoad) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Negative heights become 0: an open height of 20 dragged up 90 px gives 20 - 50 = -30,
		// stored as 0.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		if (state == STATE_READY) {
			mHeaderHint.setText(R.string.xlistview_header_hint_ready);
		} else if (state == STATE_LOADING) {
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
		}
	}

	/** Lifts the footer by a bottom margin while it is pulled up. */
	private void setFooterPull(int pull) {
		mFooterPull = Math.max(pull, 0);
		// Expects the footer content's layout params to carry margins; any other kind would throw
		// ClassCastException.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = mFooterPull;
		mFooterContent.setLayoutParams(lp);
	}

	private void setFooterState(int state) {
		mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// While loading, only the progress bar shows; the hint comes back with the NORMAL or READY
		// text.
		mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}
}
