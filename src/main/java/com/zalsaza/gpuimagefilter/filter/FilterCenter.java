/*
 * Keeps a process-wide registry of filters grouped by an integer key, and tells that key's
 * observers about most changes. A public method records the change in filterTable and gets back an
 * action token. It then posts an Android Message with a numeric code and that token to every
 * ObserverHolder listed under the same key. Each holder's Handler decodes the message on its own
 * Looper and calls the matching FilterObserverInterface method. Alongside this, a type map pairs
 * type numbers with filter and param classes, and a map of query handlers lets filters loaded from
 * JSON raise events; ids and orders come from the shared IdGenerator and OrderCounter.
 */
package com.zalsaza.gpuimagefilter.filter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalsaza.api.config.ApiConfig;
import com.zalsaza.common.CommonHelper;
import com.zalsaza.gpuimagefilter.param.AnimationParam;
import com.zalsaza.gpuimagefilter.param.BasketBallParam;
import com.zalsaza.gpuimagefilter.param.BeautyParam;
import com.zalsaza.gpuimagefilter.param.ColorParam;
import com.zalsaza.gpuimagefilter.param.EffectParam;
import com.zalsaza.gpuimagefilter.param.FilterParam;
import com.zalsaza.gpuimagefilter.param.FrameParam;
import com.zalsaza.gpuimagefilter.param.GameParam;
import com.zalsaza.gpuimagefilter.param.GroupParam;
import com.zalsaza.gpuimagefilter.param.JsonParam;
import com.zalsaza.gpuimagefilter.param.LutParam;
import com.zalsaza.gpuimagefilter.param.MaskParam;
import com.zalsaza.gpuimagefilter.param.MusicParam;
import com.zalsaza.gpuimagefilter.param.OverlayParam;
import com.zalsaza.gpuimagefilter.param.ParticleParam;
import com.zalsaza.gpuimagefilter.param.RepeatParam;
import com.zalsaza.gpuimagefilter.param.ResizeParam;
import com.zalsaza.gpuimagefilter.param.ShaderParam;
import com.zalsaza.gpuimagefilter.param.ShapeParam;
import com.zalsaza.gpuimagefilter.param.SkillQueryParam;
import com.zalsaza.gpuimagefilter.param.SpeedParam;
import com.zalsaza.gpuimagefilter.param.StickerParam;
import com.zalsaza.gpuimagefilter.param.TextParam;
import com.zalsaza.gpuimagefilter.param.TransitionParam;
import com.zalsaza.gpuimagefilter.param.WatermarkParam;
import com.zalsaza.gpuimagefilter.utils.ClassPair;
import com.zalsaza.gpuimagefilter.utils.EventListener;
import com.zalsaza.gpuimagefilter.utils.FilterDescription;
import com.zalsaza.gpuimagefilter.utils.FilterInfo;
import com.zalsaza.gpuimagefilter.utils.FilterListParser;
import com.zalsaza.gpuimagefilter.utils.FilterRecords;
import com.zalsaza.gpuimagefilter.utils.FilterTable;
import com.zalsaza.gpuimagefilter.utils.FilterTableBase.ActionResult;
import com.zalsaza.gpuimagefilter.utils.FilterTypeInfo;
import com.zalsaza.gpuimagefilter.utils.IFilterInfoListener;
import com.zalsaza.gpuimagefilter.utils.IdGenerator;
import com.zalsaza.gpuimagefilter.utils.MessageTokens;
import com.zalsaza.gpuimagefilter.utils.OrderCounter;
import com.zalsaza.gpuimagefilter.utils.QueryRequireSkillListener;
import com.zalsaza.mediafilters.RepeatSegmentFilter;
import com.zalsaza.mediafilters.VideoResizeFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterCenter {

    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it another
     * thread could see a non-null reference before the constructor had finished.
     */
    public volatile static FilterCenter instance;
// data
    // observer
    public ConcurrentHashMap<Integer, CopyOnWriteArrayList<ObserverHolder>> observers
            = new ConcurrentHashMap<>();

    //filter info, table
    public FilterTable<Integer, FilterInfo> filterTable
            = new FilterTable<>();

    //event callback
    public HashMap<Integer, EventListener> queryHandlers;

    /**
     * Travels as msg.obj of message code 9, which the observer Handler unpacks into
     * onFilterRequireSkillQuery.
     */
    static public class SkillQueryRequest {
        public FilterInfo filter;
        public QueryRequireSkillListener listener;
    }

    /**
     * Every callback runs on the Looper given to addObserver, some time after the table change.
     * The token argument is the action token the table returned, rebuilt from the message's two
     * int arguments.
     */
    public interface FilterObserverInterface {

        void onFilterAdd(FilterInfo filter, long token);
        void onFilterRemove(Integer id, long token);
        /**
         * needsConsume is true when the change came through message code 3 and false for code 7,
         * the silent path used by modifyFilterParam with refresh false.
         */
        void onFilterModify(FilterInfo filter, long token, boolean needsConsume);
        void onFilterRestart(Integer id, long token);
        void onCacheClear();

        void onFilterRequireSkillQuery(FilterInfo filter, long token, QueryRequireSkillListener listener);

        void onFilterBatchAdd(ArrayList<FilterInfo> infos, long token);

        void onFilterBatchRemove(ArrayList<Integer> ids, long token);

        void onFilterBatchModify(ArrayList<FilterInfo> infos, long token);

        void onFilterClearActions(long token);
        void onFilterRestoreActions(long token);
    }

// entry
    public FilterCenter() {
        // Java runs the filterTypes field initializer before this constructor body, even though
        // the field is declared further down, so the map exists when these calls run. Registering
        // a number twice keeps only the later pair.
        registerFilterType(5, BeautyFilter.class, BeautyParam.class);
        registerFilterType(6, StickerFilter.class, StickerParam.class);
        registerFilterType(7, ColorFilter.class, ColorParam.class);
        registerFilterType(8, LutFilter.class, LutParam.class);
        registerFilterType(10, ShapeFilter.class, ShapeParam.class);
        registerFilterType(11, AnimationFilter.class, AnimationParam.class);
        registerFilterType(13, ParticleFilter.class, ParticleParam.class);
        registerFilterType(14, TransitionFilter.class, TransitionParam.class);
        registerFilterType(12, OFBasketBallGameFilter.class, BasketBallParam.class);
        registerFilterType(16, OverlayFilter.class, OverlayParam.class);
        registerFilterType(17, OFGameFilter.class, GameParam.class);
        registerFilterType(18, EffectFilter.class, EffectParam.class);
        registerFilterType(19, TextFilter.class, TextParam.class);
        registerFilterType(20, SkillQueryFilter.class, SkillQueryParam.class);
        registerFilterType(21, MusicFilter.class, MusicParam.class);
        registerFilterType(22, MaskVideoFilter.class, MaskParam.class);
        registerFilterType(24, VideoResizeFilter.class, ResizeParam.class);
        registerFilterType(23, GroupFilter.class, GroupParam.class);
        registerFilterType(25, RepeatSegmentFilter.class, RepeatParam.class);
        registerFilterType(26, WatermarkFilter.class, WatermarkParam.class);
        registerFilterType(27, SpeedFilter.class, SpeedParam.class);
        registerFilterType(28, FrameFilter.class, FrameParam.class);
        registerFilterType(29, JsonUtil.class, JsonParam.class);
        registerFilterType(30, ShaderFilter.class, ShaderParam.class);
    }

    /**
     * The first check skips the lock once the instance exists. The second check, under the class
     * lock, stops two racing threads from each building one.
     */
    public static FilterCenter getInstance() {
        if(instance == null){
            synchronized (FilterCenter.class) {
                if(instance == null){
                    instance = new FilterCenter();
                }
            }
        }
        return instance;
    }

// public interface:

    // build filter list from json
    public ArrayList<Integer> addFiltersFromString(String filter_list_json, int key, boolean with_new_id) {
        long token;

        // parse
        final FilterListParser parser = new FilterListParser();
        // The parser leaves its results in parser.filters, which stays null or empty when the JSON
        // yields nothing, and then this method returns null.
        parser.parse(filter_list_json);

        final Integer key_i = key;

        // add the filters into filter table
        ArrayList<FilterInfo> filters;
        if(parser.filters != null && !parser.filters.isEmpty()){
            //reorder filters based on orders
            Comparator<FilterInfo> comparator = new Comparator<FilterInfo>(){
                @Override
                public int compare(FilterInfo s1, FilterInfo s2) {
                    if(s1 != null && s2 != null){
                        return s1.order - s2.order;
                    }else if(s1 != null){
                        return 1;
                    }else {
                        return -1;
                    }
                }
            };
            Collections.sort(parser.filters, comparator);

            // Only the token from the last recordAdd is kept, and the whole batch is announced
            // once with it.
            token = -1L;
            filters = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            // add them one by one
            for(FilterInfo filter : parser.filters){
                // With new ids, each filter takes fresh values from the counters, overwriting
                // those in the JSON. Otherwise the JSON values stay, and the counters are set just
                // past them. For example, a filter with id 40 and order 7 leaves
                // IdGenerator.setNext(41) and OrderCounter.setNext(8), so later filters do not
                // reuse them.
                if(with_new_id) {
                    filter.order = OrderCounter.next();
                    filter.id = IdGenerator.next();
                }
                else{
                    OrderCounter.setNext(filter.order+1);
                    IdGenerator.setNext(filter.id+1);
                }
                CommonHelper.getInstance().refresh();
                // When skill query is enabled, a type 23 filter raises an event through the shared
                // instance's query handler registered under this key. It passes the type as what,
                // 1024 as extra, and the value of the first params entry as para2.
                if(ApiConfig.skillQueryEnabled && filter.type == 23) {
                    FilterCenter.getInstance().invokeQueryHandler(key, filter.type, 1024, "",
                            filter.params.firstEntry().getValue());
                }
                // The filter object is recorded and also put in the batch list, so observers get
                // the same instance the table holds.
                token = filterTable.recordAdd(filter.id, filter.type, filter, key_i);
                filters.add(filter);
                ids.add(filter.id);
            }
            // The returned ids follow the sorted order, not the order in the JSON.
            if(!filters.isEmpty()) notifyBatchAdd(filters, key_i, token);
            return ids;
        }

        return null;
    }

    // clear the filters of the key
    public void clearType(int key) {
        final Integer key_i = key;
        // The table returns the removed ids and a token. Observers are told only when ids is
        // non-null.
        final ActionResult<Integer, FilterInfo> result = filterTable.clear(key_i);
        if(result.ids != null) notifyBatchRemove(result.ids, key_i, result.token);
    }

    /**
     * Leaves the table as it is and only posts message code 10 with the table's current token.
     * restoreActions below does the same with code 12.
     */
    public void clearActions(int key) {
        notifyClearActions(key, filterTable.currentToken().token);
    }
    public void restoreActions(int key) {
        notifyRestoreActions(key, filterTable.currentToken().token);
    }


    // add a filter by type and config
    public int addFilter(int type, String config, int key) {

        final Integer key_i = key;
        // The new filter's index field is set to the key, so the filter holds the key it was added
        // under.
        final FilterInfo filter = new FilterInfo(type, config);
        // filter info construction
        filter.order = OrderCounter.next();
        // Type 26 always gets the fixed order 536870811 in place of the counter value.
        // OrderCounter.next() is still consumed for it, so sorting by order puts it after any
        // filter with a lower order.
        if(type == 26){
            filter.order = 536870811;
        }

        filter.id = IdGenerator.next();
        filter.index = key;
        long token = filterTable.recordAdd(filter.id, filter.type, filter, key_i);
        // Observers get the result of duplicate(), not the instance recorded in the table.
        notifyFilterAdd(filter.duplicate(), key_i, token);
        return filter.id;
    }

    // find a filter by id under the key
    public FilterInfo getFilter(Integer filter_id, int key) {
        // Returns the value field of the table lookup, which the caller must be ready to find null
        // when no filter with that id exists under the key.
        return filterTable.find(filter_id, key).value;
    }

    public boolean removeFilter(int filter_id, int key) {
        final Integer filter_id_i = filter_id;
        final Integer key_i = key;
        // The lookup comes first because removeEntry needs the filter's type. An unknown id
        // returns false without touching the table or notifying anyone.
        final FilterInfo filter = filterTable.find(filter_id_i, key).value;
        if(filter == null){
            return false;
        }
        final ActionResult<Integer, FilterInfo> result = filterTable.removeEntry(filter_id_i, filter.type, key_i);
        if(result.success) notifyFilterRemove(filter_id, key_i, result.token);

        return result.success;
    }

    public boolean applyFilterParam(int filter_id, int param_id, FilterParam param, int key) {
        // Unlike modifyFilterParam, this path posts no message, so observers do not learn of the
        // change through this class.
        ActionResult ret = filterTable.applyParam(filter_id, param_id, param, key);
        return ret.success && ret.value != null;
    }

    public int updateFilterParam(int type, FilterParam param, int key) {
        // A fresh param id is written into the caller's param before the table call. It is
        // consumed even when the update fails and -1 is returned.
        final int param_id = param.id = IdGenerator.nextParamId();
        final ActionResult result = filterTable.updateParam(type, param, key);
        // A success without a value counts as failure and sends nothing.
        if(result.success && result.value != null){
            notifyFilterModify((FilterInfo) result.value, key, result.token);
            return param_id;
        }
        return -1;
    }

    public int updateFilterParamOnce(int type, FilterParam param, int key) {
        final int param_id = param.id = IdGenerator.nextParamId();
        // Identical to updateFilterParam except that the table's updateParamOnce does the update.
        final ActionResult result = filterTable.updateParamOnce(type, param, key);
        if(result.success && result.value != null){
            notifyFilterModify((FilterInfo) result.value, key, result.token);
            return param_id;
        }
        return -1;
    }

    // update filter param by filter_id and param_id
    public boolean modifyFilterParam(int filter_id, int param_id, FilterParam param, int key, boolean refresh) {
        final ActionResult result = filterTable.modifyParam(filter_id, param_id, param, key, refresh);
        if(result.success && result.value != null){
            // refresh picks message code 3, delivered as needsConsume true, over code 7, delivered
            // as needsConsume false.
            if(refresh) {
                notifyFilterModify((FilterInfo) result.value, key, result.token);
            }else{
                notifyFilterModifySilently((FilterInfo) result.value, key, result.token);
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * The map is created on first use, and a later handler for the same msgId replaces the earlier
     * one.
     */
    public void addQueryHandler(int msgId, EventListener handler) {
        if (queryHandlers == null) {
            queryHandlers = new HashMap<>();
        }
        queryHandlers.put(msgId, handler);
    }


    public void removeQueryHandler(int msgId) {
        if (queryHandlers != null) {
            queryHandlers.remove(msgId);
        }
    }

    /**
     * The config starts from the id the generator currently holds, while createConfig takes the
     * starting id from the caller.
     */
    public PropUsedMessage createFilterConfig() {
        // create a config starting from the current id
        return new PropUsedMessage(IdGenerator.current());
    }

    public PropUsedMessage createConfig(int next_id) {
        return new PropUsedMessage(next_id);
    }

////////////////////////////////////////////////////////
/////// for msg send

    public void invokeQueryHandler(int msgId, int what, Integer extra, Object para1, FilterParam para2){
        // Returns quietly when there is no map, no handler for msgId, or no para2.
        if(queryHandlers == null || queryHandlers.get(msgId) == null || para2==null ){
            return;
        }
        queryHandlers.get(msgId).onEvent(what, extra, para1, para2);
    }

    public void releaseFilter(int key) {
        // Setting the field to null drops the query handlers for every msgId, not just the key
        // being released.
        filterTable.release(key);
        queryHandlers = null;
    }

///////////////////////////////////////////////////////////////
/// filter callback notification

    // filter callback notification
    public static class ObserverHolder {

        /**
         * handler stays null until addObserver sets it, and the notify methods skip any holder
         * whose handler is null.
         */
        public FilterObserverInterface observer;
        public Handler handler = null;

        public ObserverHolder(FilterObserverInterface obj) {
            this.observer = obj;
        }

        /**
         * Two holders are equal when they wrap the same observer object, compared by reference.
         * This lets removeObserver match a stored holder with a new one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return observer == ((ObserverHolder) o).observer;
        }
    }

    /**
     * Holds the same monitor as addObserver and removeObserver. The token is split into two ints
     * with arg1Of and arg2Of, and the Handler rebuilds it with combine(arg2, arg1), so the two
     * sides must stay matched. Each notify method below follows this pattern with its own message
     * code.
     */
    public synchronized void notifyFilterAdd(FilterInfo filter, Integer key, long token) {
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(1, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token), filter));
            }
        }
    }

    public synchronized void notifyFilterRemove(int filter_id, Integer key, long token) {
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(2, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token), Integer.valueOf(filter_id)));
            }
        }
    }

    public synchronized void notifyFilterModify(FilterInfo filter, Integer key, long token) {
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(3, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token), filter));
            }
        }
    }

    public synchronized void notifyFilterModifySilently(FilterInfo filter, Integer key, long token) {
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(7, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token), filter ));
            }
        }
    }

    /**
     * Every observer under the key receives the same list object as msg.obj.
     */
    public synchronized void notifyBatchAdd(ArrayList<FilterInfo> list, Integer key, long token){
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(4, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token), list));
            }
        }
    }

    public synchronized void notifyBatchRemove(ArrayList<Integer> ids, Integer key, long token){
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(5, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token), ids));
            }
        }
    }

    /**
     * These messages carry no object, only the token.
     */
    public synchronized void notifyClearActions(Integer key, long token){
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(10, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token)));
            }
        }
    }

    public synchronized void notifyRestoreActions(Integer key, long token){
        CopyOnWriteArrayList<ObserverHolder> copy = observers.get(key);
        if (copy != null) {
            for (int i = 0; i < copy.size(); i++) {
                ObserverHolder observer = copy.get(i);
                if (observer != null && observer.handler != null)
                    observer.handler.sendMessage(observer.handler.obtainMessage(12, MessageTokens.arg1Of(token), MessageTokens.arg2Of(token)));
            }
        }
    }

    public void addObserver(final FilterObserverInterface obj, Looper looper, int key) {
        // A null observer is ignored. Adding the same observer twice stores two holders, so it
        // gets each notification twice.
        if(obj == null) return;

        // observer use Handler to send message
        final ObserverHolder holder = new ObserverHolder(obj);
        // With no Looper given, callbacks are delivered on the main thread.
        Looper target_looper = looper;
        if (target_looper == null) {  // fall back to the main looper
            target_looper = Looper.getMainLooper();
        }
        holder.handler = new Handler(target_looper, null) {
            @Override
            public void handleMessage(Message msg) {
                // Each case casts msg.obj to the type its notify method posted. A new message code
                // therefore needs a matching case here and a matching object type on the sending
                // side.
                switch (msg.what) {
                    case 1: // filter added
                        holder.observer.onFilterAdd((FilterInfo)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 2: // filter removed
                        holder.observer.onFilterRemove((Integer)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 3: // filter modified
                        holder.observer.onFilterModify((FilterInfo)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1), true);
                        break;
                    case 4: // batch added
                        holder.observer.onFilterBatchAdd((ArrayList<FilterInfo>)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 5: // batch removed
                        holder.observer.onFilterBatchRemove((ArrayList<Integer>)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 6: // batch modified
                        holder.observer.onFilterBatchModify((ArrayList<FilterInfo>)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 7: // filter modified silently
                        holder.observer.onFilterModify((FilterInfo)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1), false);
                        break;
                    case 8: // cache cleared
                        holder.observer.onCacheClear();
                        break;
                    case 9: { // skill query required
                        final SkillQueryRequest request = (SkillQueryRequest) msg.obj;
                        holder.observer.onFilterRequireSkillQuery(request.filter, MessageTokens.combine(msg.arg2, msg.arg1), request.listener);
                        break;
                    }
                    case 10: // actions cleared
                        holder.observer.onFilterClearActions(MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 11: // filter restarted
                        holder.observer.onFilterRestart((Integer)msg.obj, MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    case 12: // actions restored
                        holder.observer.onFilterRestoreActions(MessageTokens.combine(msg.arg2, msg.arg1));
                        break;
                    default:
                        break;
                }
            }
        };

        // add the observer
        final Integer key_i = key;
        // The list read outside the lock may already have been taken out of the map by
        // removeObserver. Under the lock it is read again and created if absent, so the holder
        // never lands in a list that is no longer mapped.
        CopyOnWriteArrayList<ObserverHolder> list = observers.get(key_i);
        synchronized (this) {
            if (list == null || list != observers.get(key_i)) {
                list = observers.get(key_i);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    observers.put(key_i, list);
                }
            }
            list.add(holder);
        }
    }

    public void removeObserver(FilterObserverInterface obj, int key) {
        if(obj == null) return;

        final Integer key_i = key;
        // find the observer collection inside the map
        CopyOnWriteArrayList<ObserverHolder> list = observers.get(key_i);
        if (list != null) {
            // remove the observer
            synchronized (this) {
                // CopyOnWriteArrayList.remove takes out only the first holder equal to this one.
                // An observer added twice needs two calls to removeObserver.
                list.remove(new ObserverHolder(obj));
                // Once the key's last observer is gone its list is dropped from the map, and
                // notifications for that key then find no list.
                if (list.isEmpty()) observers.remove(key_i);
            }
        }
    }

    public void addFilterInfoListener(IFilterInfoListener listener, int key) {
        final Integer key_i = key;
        filterTable.setInfoListener(listener, key_i);
    }

    // add a filter with a user-specified order
    public int addFilterWithIndex(int type, String config_str, int order, int key) {

        final Integer key_i = key;
        final FilterInfo filter = new FilterInfo(type, config_str);
        // filter info construction
        filter.order = order;
        // The caller's order is used as given and OrderCounter is not advanced, unlike addFilter.
        filter.id = IdGenerator.next();
        filter.index = key;

        // The filter is recorded and announced just as addFilter does, but without the fixed order
        // that addFilter gives type 26.
        final long token = filterTable.recordAdd(filter.id, filter.type, filter, key_i);
        notifyFilterAdd(filter.duplicate(), key_i, token);
        return filter.id;
    }

    public ArrayList<FilterInfo> getFilterList(int key){
        // Returns the filters field of the table's query result for the key. getFilterResult
        // returns the whole result, token included.
        return filterTable.query(key).filters;
    }

    public ActionResult<Integer, FilterInfo> getFilterResult(int key) {
        return filterTable.query(key);
    }

    public List<FilterRecords.Record> getFilterInfoList() {
        return filterTable.getInfoList();
    }

    public List<FilterTypeInfo> getFilterTypeInfos() {
        return filterTable.getTypeInfos();
    }

    public IFilterInfoListener getFilterInfoListener(int key) {
        return filterTable.getInfoListener(key);
    }

    public ClassPair getFilterType(int type) {
        // Gives null for a type number that was never registered.
        return filterTypes.get(type);
    }

    public List<FilterDescription> getFilterDescriptions(){
        return filterTable.getDescriptions();
    }

///// register for each type
    // filter and param classes registered by type
    public ConcurrentHashMap<Integer, ClassPair> filterTypes
            = new  ConcurrentHashMap<Integer, ClassPair>();

    /**
     * Maps the type number to its pair, with the filter class as primaryClass and the param class
     * as secondaryClass.
     */
    public boolean registerFilterType(int type, Class filter_type, Class param_type){
        ClassPair pair = new ClassPair();
        pair.primaryClass = filter_type;
        pair.secondaryClass = param_type;
        // Returns true only when a pair was already registered for this type and has now been
        // replaced. For example, calling it again for 5 after the constructor returns true.
        return (filterTypes.put(type, pair) != null);
    }
}
