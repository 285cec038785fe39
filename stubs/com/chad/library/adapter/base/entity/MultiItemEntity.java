// Stand-in for BaseRecyclerViewAdapterHelper 2.x (JitPack only, not available): an item of a
// multi-type list names its row type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
