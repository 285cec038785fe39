/*
 * Hosts one gift display bar and routes arriving gifts to its controller. onViewCreated builds the
 * controller, so the routing methods need the view to exist first. When the controller reports
 * that the bar is free, the next gift comes from the GroupGiftManager passed to setGiftManager.
 * The user's own gifts may be shown, queued or allowed to interrupt another gift, while other
 * users' gifts are only merged into a gift already on the bar or cached.
 */
package com.norvino.voicegroup.gift;

import android.os.Bundle;
import android.view.View;

import com.norvino.voicegroup.base.BaseFragment;
import com.norvino.voicegroup.chat.GroupGiftManager;
import com.norvino.voicegroup.gift.bean.BaseGiftData;
import com.norvino.voicegroup.widget.GiftDisplayBar;

import log.Logger;

public class GiftDisplayFragment extends BaseFragment {
    public GiftDisplayBarController barController;
    public GroupGiftManager giftManager;

    @Override
    public int getLayoutId() {
        return com.norvino.voicegroup.R.layout.groupchat_fragment_gift_display;
    }

    public final void initView(View view) {
        GiftDisplayBar displayBar = view.findViewById(com.norvino.voicegroup.R.id.first_gift_display_bar);
        this.barController = new GiftDisplayBarController(displayBar);
        this.barController.setAvailableListener(new GiftDisplayBarController.AvailableListener() {
            @Override
            public void onAvailable() {
                // showGift ignores a null result, which leaves the bar idle.
                GiftDisplayFragment.this.barController.showGift(GiftDisplayFragment.this.giftManager.nextGift());
            }
        });
        this.setupListeners();
    }

    public final void setupListeners() {
    }

    /**
     * True only when the gift shares a group with the current or cached gift.
     */
    public final boolean tryUpdateGift(BaseGiftData gift) {
        return this.barController.updateGift(gift);
    }

    /**
     * The current gift is updated if it is in the same group. Otherwise, if a gift that isn't the
     * user's own is playing, it is interrupted for this one. If the bar is idle or the current gift
     * is the user's own, the gift is merged into lastMyGift, shown, or queued.
     */
    public final void dispatchGift(BaseGiftData gift) {
        if (!this.barController.updateCurrentGift(gift)) {
            if (!this.barController.isIdle() && !this.barController.isCurrentMyGift()) {
                this.barController.handleMyGiftWhilePlaying(gift);
            } else if (!this.barController.updateMyLastGift(gift)) {
                GiftDisplayBarController target = this.getIdleController();
                if (target != null) {
                    target.showGift(gift);
                } else {
                    this.barController.enqueueGift(gift);
                }
            }
        }
    }

    /**
     * With a single bar, this returns that bar's controller while it shows nothing, and null
     * otherwise.
     */
    public final GiftDisplayBarController getIdleController() {
        return this.barController != null && this.barController.isIdle() ? this.barController : null;
    }

    /**
     * Fills the bar from the gift manager only when it is idle.
     */
    public void refreshGift() {
        GiftDisplayBarController target = this.getIdleController();
        if (target != null) {
            target.showGift(this.giftManager.nextGift());
        }

    }

    /**
     * Null and box gifts return true without being shown, and the user's own gifts are always
     * dispatched and return true. Other gifts return true only when merged into a gift already
     * shown or cached.
     */
    public boolean onGiftArrive(BaseGiftData gift) {
        if (gift == null) {
            return true;
        } else {
            boolean isBoxGift = gift.isBoxGift();
            Logger.info("GiftDisplayFragment", "onGiftArriveNotice gift " + gift.getGiftId() + "," + gift.getRecvNickName() + "," + gift.getTarget() + "," + gift.getCount() + ", isBoxGift=" + isBoxGift);
            if (isBoxGift) {
                return true;
            } else {
                if (gift.isMyGift()) {
                    this.dispatchGift(gift);
                    return true;
                }

                return this.tryUpdateGift(gift);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.initView(view);
    }

    public void setGiftManager(GroupGiftManager giftManager) {
        this.giftManager = giftManager;
    }
}
