/*
 * Inflates a layout, sets up an optional RecyclerView found by the id common_recycler, and delays
 * data loading until the view exists and the fragment is visible. onViewCreated applies the layout
 * manager, divider and scroll listener chosen by overridable hooks, then calls initView, then
 * calls initPresenter if the fragment is already visible. Otherwise setUserVisibleHint calls it
 * later; the shared flags isViewPrepared and hasFetchData make sure it runs at most once per view.
 * setRecyclerAdapter passes adapter clicks through a time-based debounce into overridable
 * callbacks. onDestroyView clears both flags so that a recreated view loads again.
 */
package com.dordevio.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordevio.app.R;

import java.io.Serializable;
import java.util.List;

import org.lorsanex.footstone.adapter.BaseRecyclerAdapter;
import org.lorsanex.footstone.adapter.BaseRecyclerDivider;
import org.lorsanex.footstone.adapter.listener.OnItemChildClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemLongClickListener;
import org.lorsanex.footstone.adapter.listener.OnLoadMoreListener;
import org.lorsanex.footstone.log.Logger;
import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses supply the layout, the view setup and the first load; every other hook has a default
 * that does nothing or returns a fixed value.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    protected Activity mActivity;

    protected RecyclerView commonRecycler;
    protected BaseRecyclerAdapter baseRecyclerAdapter;
    /**
     * True while the list is being dragged or is settling, and false once it is idle;
     * MyScrollListener sets it, and onScrolled forwards to onScrolling only while it is true.
     */
    protected boolean mScrollState = false;
    /**
     * Updated on every scroll event, but only when the layout manager is a LinearLayoutManager or
     * a subclass of it such as GridLayoutManager.
     */
    protected int myFirstItemPosition;
    /**
     * When false, isCanClick rejects every click, including clicks on the ids in noLinitClicks.
     */
    protected boolean isOnClick = true;
    /**
     * View ids that skip the click debounce; null or empty means no id skips it.
     */
    protected List<Integer> noLinitClicks;
    /**
     * Time in milliseconds of the last click that was accepted; it starts at 0, so the first click
     * always passes.
     */
    protected long oldClickTime;
    /**
     * Debounce window in milliseconds; a click arriving less than this long after the last
     * accepted one is dropped.
     */
    protected long clickSleepTime = 500;
    protected BaseRecyclerDivider recyclerDivider;

    /**
     * Runs at most once per view lifetime, from onViewCreated or from setUserVisibleHint,
     * whichever first sees the view ready and the fragment visible.
     */
    abstract void initPresenter();

    /**
     * Called after the recycler has been set up and before the first initPresenter;
     * savedInstanceState is null on a first creation.
     */
    abstract void initView(View root, Bundle savedInstanceState);

    /**
     * Used only when initRootView returns null.
     */
    abstract int getLayoutId(Bundle savedInstanceState);

    public void onRecyclerItemClick(final int position) {

    }

    public void onRecyclerItemLongClick(View view, final int position) {

    }

    public void onRecyclerItemChildClick(View view, final int position) {

    }

    public void isNoData() {

    }

    public void onStartRefresh() {
        Logger.e("onStartRefresh");
    }

    public void onEndRefresh() {
        Logger.e("onEndRefresh");
    }

    public void onStartLoadMore() {
        Logger.e("onStartLoadMore");
    }

    /**
     * Closes the adapter's load-more footer; does nothing before setRecyclerAdapter has stored an
     * adapter.
     */
    public void onEndLoadMore() {
        Logger.e("onEndLoadMore");
        if (baseRecyclerAdapter != null) {
            baseRecyclerAdapter.closeLoadMore();
        }
    }

    /**
     * Called only while mScrollState is true; the default calls useBackTop and ignores its result.
     */
    public void onScrolling(int firstVisiblePosition, int lastVisiblePosition,
                            int itemCount) {
        useBackTop();
    }

    public void onScrollStop() {
    }

    public boolean useEventBus() {
        return false;
    }

    public boolean useScrollListener() {
        return false;
    }

    /**
     * This and the other use* hooks are read in onViewCreated, except useEventBus, which
     * onDestroyView reads again.
     */
    public boolean useBackTop() {
        return false;
    }

    public boolean useRecyclerDivider() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so that listeners and subclasses can reach the host activity.
        mActivity = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tabs' initView prefers the saved state to the arguments, so the arguments go into it.
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass can build its own view here; otherwise the layout is inflated with
        // attachToRoot false, because the fragment manager adds the returned view itself.
        View root = initRootView(inflater, container, savedInstanceState);
        if (root == null) {

            root = inflater.inflate(getLayoutId(savedInstanceState), container, false);
        }
        return root;
    }

    public View initRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        if (useEventBus()) {
            EventBus.getDefault().register(this);
        }

        // The lookup returns null when the layout has no view with this id; recycler setup is then
        // skipped, and setRecyclerAdapter later returns without doing anything.
        commonRecycler = rootView.findViewById(R.id.common_recycler);
        if (commonRecycler != null) {
            // Any value other than 0, 1 or 2 leaves the RecyclerView without a layout manager.
            switch (useRecyclerLayoutManager()) {
                case 0:
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
                    commonRecycler.setLayoutManager(linearLayoutManager);
                    break;
                case 1:
                    LinearLayoutManager linearLayoutManagerH = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
                    commonRecycler.setLayoutManager(linearLayoutManagerH);
                    break;
                case 2:
                    // The column count comes from useGridLayoutManagerColumns, which is 4 unless
                    // overridden.
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(mActivity, useGridLayoutManagerColumns());
                    commonRecycler.setLayoutManager(gridLayoutManager);
                    break;
            }
            if (useRecyclerDivider()) {
                recyclerDivider = new BaseRecyclerDivider();
                commonRecycler.addItemDecoration(recyclerDivider);
            }

            if (useScrollListener()) {
                MyScrollListener myScrollListener = new MyScrollListener();
                commonRecycler.addOnScrollListener(myScrollListener);
            }
        }

        // initView runs before the flag is set, so data loading cannot start before the view is
        // built. If the visible hint is already true, for example in a fragment not hosted by a
        // pager, the load starts here.
        initView(rootView, savedInstanceState);
        isViewPrepared = true;
        if (getUserVisibleHint() && !hasFetchData && isViewPrepared) {
            hasFetchData = true;
            initPresenter();
        }
    }

    public int useRecyclerLayoutManager() {
        return 0;
    }

    public int useGridLayoutManagerColumns() {
        return 4;
    }

    protected boolean isViewPrepared; // 标识fragment视图已经初始化
    protected boolean hasFetchData; // 标识已经触发过懒加载数据

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !hasFetchData && isViewPrepared) {
            hasFetchData = true;
            initPresenter();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both flags lets the next onViewCreated load again after the view is recreated.
        hasFetchData = false;
        isViewPrepared = false;
        // useEventBus must return the same value here as in onViewCreated, so that register and
        // unregister stay paired.
        if (useEventBus()) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void initData() {

    }

    public void setRecyclerAdapter(final BaseRecyclerAdapter baseRecyclerAdapter) {
        setRecyclerAdapter(baseRecyclerAdapter, true);
    }

    protected boolean isLoadMore;

    /**
     * With isLoadMore true, the adapter shows layout_loading as its load-more footer, and a
     * load-more from the adapter is forwarded to onStartLoadMore. Returns early if either the
     * adapter or commonRecycler is null.
     */
    public void setRecyclerAdapter(final BaseRecyclerAdapter baseRecyclerAdapter, boolean isLoadMore) {
        if (baseRecyclerAdapter == null || commonRecycler == null) {
            return;
        }
        this.isLoadMore = isLoadMore;

        if (isLoadMore) {
            baseRecyclerAdapter.openLoadMore(R.layout.layout_loading, 1);
            baseRecyclerAdapter.setLoadMoreEnable(false);
            baseRecyclerAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                @Override
                public void onLoadMoreClick() {
                    onStartLoadMore();
                }
            });
        }

        baseRecyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only positions inside headers plus data pass. For example, with 2 headers and 10
                // items, positions 0 to 11 are handled and a click on the footer at 12 is ignored.
                // The check reads the field, which is assigned at the end of this method, before
                // any click can happen.
                if (position < BaseFragment.this.baseRecyclerAdapter.getDataCount() + BaseFragment.this.baseRecyclerAdapter.getHeaderViewsCount()
                        && (isCanClick(view))) {
                    onRecyclerItemClick(position);
                }
            }
        });

        baseRecyclerAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (position < BaseFragment.this.baseRecyclerAdapter.getDataCount() + BaseFragment.this.baseRecyclerAdapter.getHeaderViewsCount()
                        && (isCanClick(view))) {
                    onRecyclerItemLongClick(view, position);
                }
                // Returns false whether or not the callback ran.
                return false;
            }
        });
        baseRecyclerAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View view, int position) {
                if (position < BaseFragment.this.baseRecyclerAdapter.getDataCount() + BaseFragment.this.baseRecyclerAdapter.getHeaderViewsCount()
                        && (isCanClick(view))) {
                    onRecyclerItemChildClick(view, position);
                }
            }
        });
        baseRecyclerAdapter.setPageSize(1);
        commonRecycler.setAdapter(baseRecyclerAdapter);
        // Stored last; the listeners above read this field, not the parameter.
        this.baseRecyclerAdapter = baseRecyclerAdapter;
    }

    /**
     * Ids in noLinitClicks pass at once and do not move oldClickTime. For other ids, with a window
     * of 500: a click at 1000 is accepted, one at 1300 is rejected because 300 < 500, and one at
     * 1500 is accepted. Rejected clicks do not reset the timer.
     */
    public boolean isCanClick(View view) {
        if (isOnClick) {
            int id = view.getId();
            if (noLinitClicks != null && noLinitClicks.size() > 0) {
                for (int no : noLinitClicks) {
                    if (id == no) {
                        return true;
                    }
                }
            }
            long newClickTime = System.currentTimeMillis();
            if ((newClickTime - oldClickTime) < clickSleepTime) {
                return false;
            } else {
                oldClickTime = newClickTime;
            }
            return true;
        }
        return false;
    }

    /**
     * Tracks whether the list is moving and reports visible positions while it scrolls; it is
     * added only when useScrollListener returns true.
     */
    private class MyScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_DRAGGING://手指滑动
                    mScrollState = true;
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING://滑动中
                    mScrollState = true;
                    break;
                case RecyclerView.SCROLL_STATE_IDLE:
                    mScrollState = false;
                    onScrollStop();
                    break;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
                myFirstItemPosition = lm.findFirstVisibleItemPosition();//当前展示的第一个Item位置
                int myLastItemPosition = lm.findLastVisibleItemPosition();//当前最后一个可见的item位置
                // Counts the child views currently laid out, which can include partly visible
                // ones; this is passed on as itemCount.
                int myVisibleItemCount = lm.getChildCount();//当前可见item数量
                if (mScrollState) {
                    //正在滑动中
                    onScrolling(myFirstItemPosition, myLastItemPosition, myVisibleItemCount);
                }
            }
        }
    }

    /**
     * Stores each value under "p" followed by its position, so the first argument becomes "p0".
     * Every value must be Serializable or the cast throws ClassCastException; null or no arguments
     * give an empty bundle.
     */
    protected static Bundle getBundle(Object... obj) {
        Bundle bundle = new Bundle();
        if (obj != null && obj.length > 0) {
            for (int i = 0; i < obj.length; i++) {
                bundle.putSerializable("p" + i, (Serializable) obj[i]);
            }
        }
        return bundle;
    }
}
