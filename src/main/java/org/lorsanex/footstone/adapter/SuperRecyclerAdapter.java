/*
 * Adapts a list of items for a RecyclerView and adds optional single header, footer, empty and
 * load-more rows around the data rows. getItemCount and getItemViewType apply the same layout
 * rules, mapping each adapter position either to one of four reserved view types or to a data
 * index offset by the header count. onCreateViewHolder and onBindViewHolder then route each type
 * to its stored special View or to the subclass hooks getRecyclerHolder and setItemData. Load-more
 * state (loadMoreEnabled, loadingMore, pageSize) is shared between binding, which fires the
 * listener, and notifyDataChangedAfterLoadMore, which re-arms it. Drag and swipe callbacks turn
 * holder positions back into data indexes and edit the data list in place.
 */
package org.lorsanex.footstone.adapter;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.IntDef;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lorsanex.footstone.adapter.animation.AlphaInAnimation;
import org.lorsanex.footstone.adapter.animation.BaseAnimation;
import org.lorsanex.footstone.adapter.animation.ScaleInAnimation;
import org.lorsanex.footstone.adapter.animation.SlideInBottomAnimation;
import org.lorsanex.footstone.adapter.animation.SlideInLeftAnimation;
import org.lorsanex.footstone.adapter.animation.SlideInRightAnimation;
import org.lorsanex.footstone.adapter.listener.OnItemChildClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemChildLongClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemDragListener;
import org.lorsanex.footstone.adapter.listener.OnItemLongClickListener;
import org.lorsanex.footstone.adapter.listener.OnItemSwipeListener;
import org.lorsanex.footstone.adapter.listener.OnLoadMoreListener;

/**
 * RecyclerView 万能Adapter
 */
public abstract class SuperRecyclerAdapter<VH extends SuperRecyclerHolder, M> extends RecyclerView.Adapter<VH> {

    /**
     * Animation choices accepted by openLoadAnimation(int). Any other value leaves the animation
     * null, and runItemAnimation then falls back to AlphaInAnimation.
     */
    public static final int ALPHAIN = 0x00000001;
    public static final int SCALEIN = 0x00000002;
    public static final int SLIDEIN_BOTTOM = 0x00000003;
    public static final int SLIDEIN_LEFT = 0x00000004;
    public static final int SLIDEIN_RIGHT = 0x00000005;
    protected Context mContext;
    /**
     * Backing list, kept by reference: setDatas and the first addDatas adopt the caller's list, so
     * later adds, removes and swaps change that list itself.
     */
    private List<M> datas;//数据集
    private int defItemLayoutId;// 默认条目 layoutId

    // ******* HeaderView FooterView *************************
    protected static final int HEADER_VIEW = 0x00000111;
    /**
     * Together with HEADER_VIEW, these are the reserved view types for the special rows.
     * onCreateViewHolder checks them before falling through to onCreateDefView, so a type returned
     * by getDefItemViewType must differ from all four or it is routed to a special view.
     */
    protected static final int LOADING_VIEW = 0x00000222;
    protected static final int FOOTER_VIEW = 0x00000333;
    protected static final int EMPTY_VIEW = 0x00000444;
    private View headerView;
    private View loadingView;
    private View footerView;
    private View emptyView;
    /**
     * When false, an empty data list shows only the header and footer, and shows the empty view
     * only if neither exists. When true, the header, empty view, loading row and footer can all
     * appear together.
     */
    private boolean emptyViewWithHeaders;//空时 是否显示头部或者尾部
    private boolean emptyViewEnabled;//是否显示空布局
    private boolean loadMoreEnabled;//是否开启了 加载更多
    /**
     * Guard against firing the load-more listener twice: true means a request is pending or
     * load-more has been closed.
     */
    private boolean loadingMore;//加载更多触发
    /**
     * When false, an active loading row takes the footer's place instead of sitting above it.
     */
    private boolean footerAndLoadingAllShow;//加载时 是否显示尾部
    /**
     * Expected page length. The default -1 means unset, which makes notifyDataChangedAfterLoadMore
     * turn load-more off after every load.
     */
    private int pageSize = -1;

    // ******* 动画*************************
    private boolean loadAnimationEnabled;//开启加载动画
    /**
     * When true, a row animates only when its layout position is above lastAnimatedPosition, so
     * scrolling back up does not replay the animation.
     */
    private boolean animFirstOnly = true;//是否开启 第一次加载动画
    /**
     * Position of the last row that ran the animation; with animFirstOnly set it is also the
     * highest. setDatas resets it to -1 so a new list animates from the top.
     */
    private int lastAnimatedPosition = -1;//最后动画条目
    private int animDuration = 300;//加载动画 执行时间
    private BaseAnimation loadAnimation;//动画效果
    private Interpolator animInterpolator = new LinearInterpolator();//加载动画插值器

    // ******* 条目点击事件 *************************
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private OnItemChildClickListener itemChildClickListener;
    private OnItemChildLongClickListener itemChildLongClickListener;
    private OnLoadMoreListener loadMoreListener;

    // ******* 条目拖动 *************************
    private ItemTouchHelper itemTouchHelper;
    private int toggleViewId;//拖动view id
    private boolean dragOnLongPress = true;//是否开启长按 拖动
    /**
     * Set by setToggleDragOnLongPress: after it runs, exactly one of this and
     * dragLongClickListener is non-null.
     */
    private View.OnTouchListener dragTouchListener;//拖动事件
    private View.OnLongClickListener dragLongClickListener;//长按 拖动事件

    /**
     * Checked by the drag listeners and the drag callbacks; disableDragItem clears it together
     * with itemTouchHelper.
     */
    private boolean itemDraggable;//item选中后 是否可以拖动
    private OnItemDragListener itemDragListener;//拖动事件

    // ******* 条目滑动*************************
    private boolean itemSwipeEnabled;
    private OnItemSwipeListener itemSwipeListener;

    /**
     * 构造方法
     *
     * @param context
     * @param defItemLayoutId
     */
    public SuperRecyclerAdapter(Context context, int defItemLayoutId) {
        // Starts with no list, which getItemCount treats as zero data rows until setDatas or
        // addDatas supplies one.
        this(context, defItemLayoutId, null);
    }


    public SuperRecyclerAdapter(Context context, int defItemLayoutId, List<M> datas) {
        mContext = context;
        this.defItemLayoutId = defItemLayoutId;
        // The list is stored as given and is not copied.
        this.datas = datas;
    }

    /************************
     * 获取整体 item 个数
     *************************/

    @Override
    public int getItemCount() {
        // Row order, top to bottom: header, data rows or empty view, loading row, footer.
        // getItemViewType must follow the same order and counts.
        int count = 0;
        if (getDataCount() == 0) {
            //集合数据为空
            if (!emptyViewWithHeaders) {//空时 是否显示头部或者尾部
                // Example: with header and footer both set and no data, this gives 2 and the empty
                // view stays hidden. With neither set, it gives 1 if an enabled empty view exists,
                // else 0.
                count = getHeaderViewsCount() + getFooterViewsCount();
                if (count == 0) {
                    count = getEmptyViewCount();
                }
                return count;
            } else {
                //首先获得头部+emptyView个数
                count = getHeaderViewsCount() + getEmptyViewCount();
                //是开启加载更多
                if (getLoadMoreViewCount() > 0) {
                    //加载时与尾部 是否同时展示
                    if (footerAndLoadingAllShow) {
                        count += getLoadMoreViewCount();
                        //尾部数量
                        count += getFooterViewsCount();
                    } else {
                        // The footer is left out while the loading row is active and comes back
                        // once load-more turns off.
                        count += getLoadMoreViewCount();
                    }
                } else {
                    //尾部数量
                    count += getFooterViewsCount();
                }
                return count;
            }
        }
        //获取头部item数量
        count = getHeaderViewsCount() + getDataCount();
        //是开启加载更多
        if (getLoadMoreViewCount() > 0) {
            //加载时与尾部 是否同时展示
            if (footerAndLoadingAllShow) {
                count += getLoadMoreViewCount();
                //尾部数量
                count += getFooterViewsCount();
            } else {
                // Example: 1 header, 10 items, a footer, and an active loading row with
                // footerAndLoadingAllShow false gives 1 + 10 + 1 = 12 rows, the last being the
                // loading row.
                count += getLoadMoreViewCount();
            }
        } else {
            //尾部数量
            count += getFooterViewsCount();
        }
        return count;
    }

    //数据条目
    public int getDataCount() {
        return datas == null ? 0 : datas.size();
    }

    //头部
    public int getHeaderViewsCount() {
        return headerView == null ? 0 : 1;
    }

    //尾部
    public int getFooterViewsCount() {
        return footerView == null ? 0 : 1;
    }

    //显示空
    public int getEmptyViewCount() {
        // The empty row needs both a view and the enabled flag, so setEmptyEnable(false) hides it
        // without dropping the view.
        return emptyView != null && emptyViewEnabled ? 1 : 0;
    }

    //加载更多显示
    public int getLoadMoreViewCount() {
        // The loading row likewise needs a view and loadMoreEnabled; closeLoadMore and
        // notifyDataChangedAfterLoadMore switch it through the flag.
        return loadingView != null && loadMoreEnabled ? 1 : 0;
    }


    /************************
     * View Type declare
     *************************/
    @Override
    public int getItemViewType(int position) {
        // Mirrors getItemCount case by case. A change to one must be made in the other, or
        // positions map to the wrong row type.
        if (getDataCount() == 0) {
            if (emptyViewWithHeaders) {
                if (position < getHeaderViewsCount()) {
                    return HEADER_VIEW;
                } else if (position < getHeaderViewsCount() + getEmptyViewCount()) {
                    return EMPTY_VIEW;
                } else {
                    if (getLoadMoreViewCount() > 0) {

                        if (footerAndLoadingAllShow) {
                            if (position < getHeaderViewsCount() + getEmptyViewCount() + getLoadMoreViewCount()) {
                                return LOADING_VIEW;
                            } else {
                                return FOOTER_VIEW;
                            }

                        } else {
                            return LOADING_VIEW;
                        }

                    } else {
                        return FOOTER_VIEW;
                    }
                }
            }
            // Without emptyViewWithHeaders the order is header, footer, then empty view;
            // getItemCount counts the empty view only when there is neither header nor footer.
            if (position < getHeaderViewsCount()) {
                return HEADER_VIEW;
            } else if (position < getHeaderViewsCount() + getFooterViewsCount()) {
                return FOOTER_VIEW;
            }
            return EMPTY_VIEW;
        }
        if (position < getHeaderViewsCount()) {
            return HEADER_VIEW;
        } else if (position < getHeaderViewsCount() + getDataCount()) {
            // Data rows ask the subclass for the type of the data index. Example: position 3 under
            // one header asks for index 2.
            return getDefItemViewType(position - getHeaderViewsCount());
        } else {
            if (getLoadMoreViewCount() > 0) {

                if (footerAndLoadingAllShow) {
                    if (position < getHeaderViewsCount() + getDataCount() + getLoadMoreViewCount()) {
                        return LOADING_VIEW;
                    } else {
                        return FOOTER_VIEW;
                    }
                } else {
                    return LOADING_VIEW;
                }

            } else {
                return FOOTER_VIEW;
            }
        }
    }

    /**
     * customer view type hook
     *
     * @param position
     * @return
     */
    protected int getDefItemViewType(int position) {
        // The RecyclerView.Adapter default gives 0 for every position, so all data rows share one
        // layout unless a subclass overrides this.
        return super.getItemViewType(position);
    }

    /************************
     * onCreateViewHolder
     *************************/
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        VH viewHolder = null;
        View view = null;
        // Special rows reuse the single View stored for their type instead of inflating one, so
        // each can appear at most once in the list.
        switch (viewType) {
            case HEADER_VIEW:
                view = headerView;
                break;
            case LOADING_VIEW:
                view = loadingView;
                break;
            case EMPTY_VIEW:
                view = emptyView;
                break;
            case FOOTER_VIEW:
                view = footerView;
                break;
            default:
                view = onCreateDefView(parent, viewType);
        }

        // Listeners are handed over when the holder is created, so listeners set later reach only
        // holders created afterwards.
        viewHolder = getRecyclerHolder(view, itemClickListener, itemLongClickListener);
        //设置点击事件
        viewHolder.getViewHolderHelper().setOnItemChildClickListener(itemChildClickListener);
        //设置长按事件
        viewHolder.getViewHolderHelper().setOnItemChildLongClickListener(itemChildLongClickListener);
        //设置条目中 子view 点击或者长按事件
        setItemChildListener(viewHolder.getViewHolderHelper(), viewType);
        return viewHolder;
    }

    /**
     * The subclass supplies the holder; its ViewHolderHelper is used immediately below to attach
     * the child listeners.
     */
    protected abstract VH getRecyclerHolder(View view, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener);

    protected View onCreateDefView(ViewGroup parent, int viewType) {
        // Every data row inflates defItemLayoutId; override this to pick a layout per viewType.
        return getItemView(defItemLayoutId, parent);
    }


    protected View getItemView(int layoutId, ViewGroup parent) {
        // Passing the parent with attachToRoot false gives the view layout params from the parent
        // without attaching it; RecyclerView attaches it itself.
        return LayoutInflater.from(mContext).inflate(layoutId, parent, false);
    }


    @Override
    public void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
        int type = holder.getItemViewType();
        // Special rows span all columns in a staggered grid, while data rows keep their single
        // span.
        if (type == EMPTY_VIEW || type == HEADER_VIEW || type == FOOTER_VIEW || type == LOADING_VIEW) {
            setFullSpan(holder);
        }
    }

    //StaggeredGridLayoutManager
    protected void setFullSpan(RecyclerView.ViewHolder holder) {
        // Only StaggeredGridLayoutManager params carry a full-span flag; rows under other layout
        // managers are left alone.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView
                    .getLayoutParams();
            params.setFullSpan(true);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            // Replaces any span lookup the grid already had, so each special row takes the whole
            // span count and each data row takes one column.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    if (type == EMPTY_VIEW || type == HEADER_VIEW || type == FOOTER_VIEW || type == LOADING_VIEW) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    /************************
     * onBindViewHolder
     *************************/
    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        // A non-empty payload, such as the "update" sent by updateItem, goes to onChangeViewHolder
        // for a partial rebind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            onChangeViewHolder(holder, position, payloads);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Switches on the type stored in the holder rather than recomputing it from the position.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case HEADER_VIEW:
                setHeaderData(holder.getViewHolderHelper(), position);
                break;
            case LOADING_VIEW:
                // The flag makes onLoadMoreClick fire once per load.
                // notifyDataChangedAfterLoadMore, resetLoadMore or setLoadingMoreEnable(false)
                // re-arm it. A load-more listener must be set before a loading row can be bound.
                if (!loadingMore) {//是否触发加载
                    loadingMore = true;
                    loadMoreListener.onLoadMoreClick();
                }
                break;
            case FOOTER_VIEW:
                setFooterData(holder.getViewHolderHelper(), position);
                break;
            case EMPTY_VIEW:
                setEmptyData(holder.getViewHolderHelper(), position);
                break;
            default:
                // A data row receives the item at position minus the header count; getItem returns
                // null past the end of the list.
                setItemData(holder.getViewHolderHelper(), position, getItem(position - getHeaderViewsCount()));
                break;
        }

        //执行动画
        runItemAnimation(holder);
    }

    /**
     * Same routing as a full bind, except data rows go to updateItemData with the payloads; the
     * load-more trigger and the animation still run.
     */
    protected void onChangeViewHolder(VH holder, int position, List<Object> payloads) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case HEADER_VIEW:
                setHeaderData(holder.getViewHolderHelper(), position);
                break;
            case LOADING_VIEW:
                if (!loadingMore) {//是否触发加载
                    loadingMore = true;
                    loadMoreListener.onLoadMoreClick();
                }
                break;
            case FOOTER_VIEW:
                setFooterData(holder.getViewHolderHelper(), position);
                break;
            case EMPTY_VIEW:
                setEmptyData(holder.getViewHolderHelper(), position);
                break;
            default:
                updateItemData(holder.getViewHolderHelper(), position, getItem(position - getHeaderViewsCount()), payloads);
                break;
        }

        //执行动画
        runItemAnimation(holder);
    }


    /**
     * headerView 数据绑定
     *
     * @param viewHolderHelper
     * @param position
     */
    protected void setHeaderData(ViewHolderHelper viewHolderHelper, int position) {
    }

    /**
     * footerView 数据绑定
     *
     * @param viewHolderHelper
     * @param position
     */
    protected void setFooterData(ViewHolderHelper viewHolderHelper, int position) {
    }


    /**
     * emptyView 数据绑定
     *
     * @param viewHolderHelper
     * @param position
     */
    protected void setEmptyData(ViewHolderHelper viewHolderHelper, int position) {
    }

    /**
     * 设置条目中 字view 点击或者长按事件
     *
     * @param viewHolderHelper
     * @param viewType
     */
    protected void setItemChildListener(ViewHolderHelper viewHolderHelper, int viewType) {
    }

    /**
     * 抽象 条目数据绑定
     *
     * @param viewHolderHelper
     * @param position
     * @param item             position 位置数据
     */
    protected abstract void setItemData(ViewHolderHelper viewHolderHelper, int position, M item);

    protected void updateItemData(ViewHolderHelper viewHolderHelper, int position, M item,List<Object> payloads) {
        // The default ignores the payloads and rebinds fully; override it to update only the
        // changed views.
        setItemData(viewHolderHelper, position, item);
    }

    /****************************
     * * 开启动画
     *
     ******************************/
    private void runItemAnimation(RecyclerView.ViewHolder viewHolder) {
        if (loadAnimationEnabled) {
            // Example with animFirstOnly: after positions 0 to 7 have animated, rebinding position
            // 3 while scrolling back is skipped because 3 is not above 7.
            if (!animFirstOnly || viewHolder.getLayoutPosition() > lastAnimatedPosition) {

                if (loadAnimation == null) {
                    loadAnimation = new AlphaInAnimation();//默认渐变动画为 AlphaInAnimation
                }
                // The BaseAnimation supplies the animators for this item view, and each one gets
                // the shared duration and interpolator.
                for (Animator anim : loadAnimation.getAnimators(viewHolder.itemView)) {
                    anim.setDuration(animDuration).start();
                    anim.setInterpolator(animInterpolator);
                }
                lastAnimatedPosition = viewHolder.getLayoutPosition();
            }
        }
    }


    /***************************************
     * 外部调用
     ***************************************/

    /**
     * 设置条目点击事件
     *
     * @param itemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * 设置条目长按点击事件
     *
     * @param itemLongClickListener
     */
    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * 加载更多事件
     *
     * @param loadMoreListener
     */
    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * 设置条目中 子view 的点击事件
     *
     * @param itemChildClickListener
     */
    public void setOnItemChildClickListener(OnItemChildClickListener itemChildClickListener) {
        this.itemChildClickListener = itemChildClickListener;
    }

    public void setOnItemChildLongClickListener(OnItemChildLongClickListener itemChildLongClickListener) {
        this.itemChildLongClickListener = itemChildLongClickListener;
    }

    /**
     * 开启条目动画效果  默认为渐变动画
     */
    public void openLoadAnimation() {
        openLoadAnimation(ALPHAIN);
    }

    /**
     * 开启条目动画效果
     *
     * @param animationType
     */
    public void openLoadAnimation(@AnimationType int animationType) {
        BaseAnimation animation = null;
        switch (animationType) {
            case ALPHAIN:
                animation = new AlphaInAnimation();
                break;
            case SCALEIN:
                animation = new ScaleInAnimation();
                break;
            case SLIDEIN_BOTTOM:
                animation = new SlideInBottomAnimation();
                break;
            case SLIDEIN_LEFT:
                animation = new SlideInLeftAnimation();
                break;
            case SLIDEIN_RIGHT:
                animation = new SlideInRightAnimation();
                break;
        }
        // An unrecognised type passes null here. Animation is still switched on, and
        // runItemAnimation substitutes AlphaInAnimation.
        openLoadAnimation(animation);
    }

    /**
     * 开启 自定义动画效果
     *
     * @param baseAnimation
     */
    public void openLoadAnimation(BaseAnimation baseAnimation) {
        // Only this method sets loadAnimationEnabled, and it only ever sets it to true.
        this.loadAnimationEnabled = true;
        loadAnimation = baseAnimation;
    }

    /**
     * 是否开启第一次 动画
     *
     * @param animFirstOnly
     */
    public void setAnimFirstOnly(boolean animFirstOnly) {
        this.animFirstOnly = animFirstOnly;
    }

    /**
     * 加载动画时间
     *
     * @param animDuration
     */
    public void setAnimDuration(int animDuration) {
        this.animDuration = animDuration;
    }

    /**
     * 设置加载动画插值器
     *
     * @param animInterpolator
     */
    public void setAnimInterpolator(Interpolator animInterpolator) {
        this.animInterpolator = animInterpolator;
    }


    public void setHeaderView(int headerLayoutId) {
        // Inflated with no parent; setHeaderView(View) then refreshes the whole list.
        setHeaderView(getItemView(headerLayoutId, null));
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }


    public void setFooterView(int footerLayoutId) {
        setFooterView(getItemView(footerLayoutId, null));
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        notifyDataSetChanged();
    }


    public void setEmptyView(int emptyLayoutId) {
        setEmptyView(getItemView(emptyLayoutId, null));
    }

    public void setEmptyView(int emptyLayoutId, boolean isWithHeads) {
        setEmptyView(isWithHeads, getItemView(emptyLayoutId, null));
    }

    public void setEmptyView(View emptyView) {
        setEmptyView(false, emptyView);
    }

    /**
     * Unlike the header and footer setters, this sends no refresh, so the new empty state shows at
     * the next notify.
     */
    public void setEmptyView(boolean isWithHeads, View emptyView) {
        this.emptyViewWithHeaders = isWithHeads;
        this.emptyViewEnabled = true;
        this.emptyView = emptyView;
    }

    public void setEmptyEnable(boolean enable) {
        emptyViewEnabled = enable;
    }

    /**
     * 开启滑动加载
     *
     * @param loadingLayoutId
     * @param pageSize
     */
    public void openLoadMore(int loadingLayoutId, int pageSize) {
        // Only prepares state and sends no refresh, so the loading row appears at the next notify.
        // pageSize later decides in notifyDataChangedAfterLoadMore whether load-more stays on.
        setLoadingView(loadingLayoutId);
        setPageSize(pageSize);
        setLoadMoreEnable(true);
    }

    public void closeLoadMore() {
        loadMoreEnabled = false;
        // Setting loadingMore to true as well stops a loading row that is already bound from
        // firing the listener; resetLoadMore clears both flags.
        loadingMore = true;
        notifyDataSetChanged();
    }

    public void resetLoadMore() {
        loadMoreEnabled = true;
        loadingMore = false;
        notifyDataSetChanged();
    }

    public void setLoadingView(int layoutId) {
        // Inflated with no parent, so setLoadingView(View) gives it explicit full-width,
        // wrap-height layout params.
        setLoadingView(LayoutInflater.from(mContext).inflate(layoutId, null));
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
        this.loadingView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setLoadMoreEnable(boolean loadMoreEnabled) {
        // Sets the flag only and sends no refresh.
        this.loadMoreEnabled = loadMoreEnabled;
    }

    /**
     * 当加载更多成功时 调用此方法
     */
    public void notifyDataChangedAfterLoadMore(List<M> datas) {
        notifyDataChangedAfterLoadMore(datas, true);
    }

    /**
     * 当加载更多成功时 调用此方法
     */
    public void notifyDataChangedAfterLoadMore(List<M> datas, boolean isNotify) {
        // Example with pageSize 20: a page of 20 items keeps load-more on, and a page of 7 turns
        // it off as the last page. With pageSize unset (-1), load-more always turns off.
        if (pageSize > 0) {
            if (datas.size() >= pageSize) {
                loadMoreEnabled = true;
            } else {
                loadMoreEnabled = false;
            }
        } else {
            loadMoreEnabled = false;
        }
        loadingMore = false;
        // The state is set first so that the refresh below counts rows with the new load-more
        // setting.
        addDatas(datas, isNotify);
    }

    /**
     * 设置加载状态
     *
     * @param loadingMore
     */
    public void setLoadingMoreEnable(boolean loadingMore) {
        // Passing false re-arms the trigger, so the next bind of the loading row calls the
        // listener again.
        this.loadingMore = loadingMore;
    }

    /**
     * 加载更多和 尾部 是否同时展示 默认false
     *
     * @param footerAndLoadingAllShow
     */
    public void setFooterAndLoadingAllShow(boolean footerAndLoadingAllShow) {
        this.footerAndLoadingAllShow = footerAndLoadingAllShow;
    }

    public List<M> getDatas() {
        return datas;
    }

    public M getItem(int position) {
        // Returns null when there is no list or when the position is at or past its end.
        return datas != null && datas.size() > position ? datas.get(position) : null;
    }

    /************************** * 添加数据方法 ****************************/

    public void setDatas(List<M> datas) {
        // Adopts the caller's list itself, so later edits through this adapter change that list.
        this.datas = datas;
        lastAnimatedPosition = -1;//重新刷新集合
        notifyDataSetChanged();
    }

    public void addDatas(List<M> datas, boolean isNotify) {
        if (this.datas == null) {
            // With no list yet, the passed list becomes the backing list.
            setDatas(datas);
        } else {
            // Otherwise the new items are appended to the existing backing list in place.
            this.datas.addAll(datas);
            if (isNotify) {
                notifyDataSetChanged();
            } else {
                // The range starts after the header and the old items. Example: 10 existing plus 5
                // new under no header gives start 10, count 5.
                notifyItemRangeInserted(this.datas.size() - datas.size() + getHeaderViewsCount(), datas.size());
            }
        }
    }

    public void addData(int position, M data, boolean isNotify) {
        if (datas == null) {
            datas = new ArrayList<>();
        }
        datas.add(position, data);
        if (isNotify) {
            notifyDataSetChanged();
        } else {
            // position is a data index; adding the header count turns it into an adapter position.
            notifyItemRangeInserted(position + getHeaderViewsCount(), 1);
        }
    }

    public void replaceItem(M oldData, M newData) {
        // An item not in the list gives index -1, which List.set rejects with
        // IndexOutOfBoundsException.
        replaceItem(datas.indexOf(oldData), newData);
    }

    public void replaceItem(int index, M data) {
        datas.set(index, data);
        updateItem(index, data);
    }

    public void updateItem(int position, M data) {
        // The data argument is not read. The "update" payload routes the rebind through
        // onChangeViewHolder to updateItemData.
        notifyItemChanged(position + getHeaderViewsCount(), "update");
    }

    public void removeItem(M fromData) {
        removeItem(datas.indexOf(fromData));
    }

    public void removeItem(int position) {
        datas.remove(position);
        // position is a data index; adding the header count gives the adapter position to remove.
        notifyItemRemoved(position + getHeaderViewsCount());
    }

    public void clearDatas() {
        clearDatas(false);
    }

    public void clearDatas(boolean isNotify) {
        if (datas != null) {
            // The list is cleared in place before it is dropped, so a list handed to setDatas is
            // emptied for its owner too. After this, the null list counts as zero rows and the
            // next addDatas adopts its argument.
            datas.clear();
        }
        datas = null;
        if (isNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * 绑定拖动item view id
     *
     */
    public void setToggleViewId(int viewId) {
        toggleViewId = viewId;
    }


    /**
     * onLongPress 开启长按或者点击拖动
     *
     * @param onLongPressDragEnable
     */
    public void setToggleDragOnLongPress(boolean onLongPressDragEnable) {
        this.dragOnLongPress = onLongPressDragEnable;
        if (onLongPressDragEnable) {
            dragTouchListener = null;
            // Reads the ViewHolder from the view's tag, so the view this listener is set on must
            // carry its holder as its tag.
            dragLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //返回true 说明监听消息被消耗了  则itemClickListener则不使用
                    if (itemTouchHelper != null && itemDraggable) {
                        itemTouchHelper.startDrag((RecyclerView.ViewHolder) v.getTag());
                    }
                    return true;
                }
            };
        } else {
            dragTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Drag starts on ACTION_DOWN and that event is consumed; every other event
                    // returns false and goes on to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN
                            && !dragOnLongPress) {
                        //Touch请求Touch消息  然后释放自己
                        if (itemTouchHelper != null && itemDraggable) {
                            itemTouchHelper.startDrag((RecyclerView.ViewHolder) v.getTag());
                        }
                        return true;
                    }
                    return false;
                }
            };
            dragLongClickListener = null;
        }
    }

    /**
     * 开启条目拖动
     *
     * @param itemTouchHelper
     */
    public void enableDragItem(ItemTouchHelper itemTouchHelper) {
        // Defaults to toggle view id 0 and drag on long press.
        enableDragItem(itemTouchHelper, 0, true);
    }

    public void enableDragItem(ItemTouchHelper itemTouchHelper, int toggleViewId, boolean onLongPressDragEnable) {
        itemDraggable = true;
        this.itemTouchHelper = itemTouchHelper;
        setToggleViewId(toggleViewId);
        setToggleDragOnLongPress(onLongPressDragEnable);
    }

    /**
     * 关闭条目拖动
     */
    public void disableDragItem() {
        itemDraggable = false;
        // With the helper gone, the drag listeners no longer start a drag because they check it
        // for null.
        itemTouchHelper = null;
    }

    public boolean isItemDraggable() {
        return itemDraggable;
    }

    /**
     * 开启左右滑动删除
     */
    public void enableSwipeItem() {
        itemSwipeEnabled = true;
    }

    /**
     * 关闭左右滑动删除
     */
    public void disableSwipeItem() {
        itemSwipeEnabled = false;
    }

    public boolean isItemSwipeEnable() {
        return itemSwipeEnabled;
    }


    public void setOnItemDragListener(OnItemDragListener listener) {
        itemDragListener = listener;
    }

    // 获取holder真实位置
    public int getViewHolderPosition(RecyclerView.ViewHolder viewHolder) {
        // Example: under one header, adapter position 3 is data index 2; with no header the two
        // are equal.
        return viewHolder.getAdapterPosition() - getHeaderViewsCount();
    }

    public void setOnItemSwipeListener(OnItemSwipeListener listener) {
        itemSwipeListener = listener;
    }

    /**
     * 点击拖动
     *
     * @param source
     */
    public void onItemDragStart(RecyclerView.ViewHolder source) {
        if (itemDragListener != null && itemDraggable) {
            itemDragListener.onItemDragStart(source, getViewHolderPosition(source));
        }
    }

    /**
     * 拖动
     *
     * @param source
     * @param target
     */
    public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // These data indexes drive the list edits, while the notification below uses adapter
        // positions.
        int from = getViewHolderPosition(source);
        int to = getViewHolderPosition(target);

        // Adjacent swaps move the dragged item and shift the items in between by one. Example from
        // 1 to 4: swaps (1,2), (2,3), (3,4) put the old item 1 at index 4 and the old items 2 to 4
        // at indexes 1 to 3.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(datas, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(datas, i, i - 1);
            }
        }
        // The list and view update whether or not dragging is enabled; only the listener call
        // below checks itemDraggable.
        notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());

        if (itemDragListener != null && itemDraggable) {
            itemDragListener.onItemDragMoving(source, from, target, to);
        }
    }

    /**
     * 拖动结束
     *
     * @param source
     */
    public void onItemDragEnd(RecyclerView.ViewHolder source) {
        if (itemDragListener != null && itemDraggable) {
            itemDragListener.onItemDragEnd(source, getViewHolderPosition(source));
        }
    }

    /**
     * 侧滑开始
     *
     * @param source
     */
    public void onItemSwipeStart(RecyclerView.ViewHolder source) {
        if (itemSwipeListener != null && itemSwipeEnabled) {
            itemSwipeListener.onItemSwipeStart(source, getViewHolderPosition(source));
        }
    }


    /**
     * 侧滑结束按钮
     *
     * @param source
     */
    public void onItemSwipeClear(RecyclerView.ViewHolder source) {
        if (itemSwipeListener != null && itemSwipeEnabled) {
            itemSwipeListener.clearView(source, getViewHolderPosition(source));
        }
    }

    /**
     * 侧滑 执行时
     *
     * @param source
     */
    public void onItemSwiped(RecyclerView.ViewHolder source) {
        // The listener is told first, while the item is still in the list at that index.
        if (itemSwipeListener != null && itemSwipeEnabled) {
            itemSwipeListener.onItemSwiped(source, getViewHolderPosition(source));
        }

        // The item is removed even when swipe is disabled or no listener is set.
        datas.remove(getViewHolderPosition(source));
        notifyItemRemoved(source.getAdapterPosition());
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so a row's id follows its position rather than its item.
        return position;
    }


    /**
     * 动画效果
     */
    @IntDef({ALPHAIN, SCALEIN, SLIDEIN_BOTTOM, SLIDEIN_LEFT, SLIDEIN_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AnimationType {
    }

}
