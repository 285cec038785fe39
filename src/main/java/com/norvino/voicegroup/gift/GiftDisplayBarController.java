/*
 * Runs one gift display bar as a small scheduler: one gift is shown at a time, later gifts wait in
 * a FIFO queue, and a displaced gift can be parked in cachedGift. Gifts of the same group are
 * merged by raising or adding to a target count rather than being shown again. The bar's animation
 * callbacks drive the flow: hiding sets isHiding, and once the bar disappears onDisappeared picks
 * the next gift or reports through the AvailableListener that the bar is free.
 */
package com.norvino.voicegroup.gift;

import com.norvino.voicegroup.gift.bean.BaseGiftData;
import com.norvino.voicegroup.widget.GiftDisplayBar;

import java.util.LinkedList;
import java.util.Queue;

import log.Logger;

public class GiftDisplayBarController {
    public static String logTag = "GroupGiftDisplayBarController";
    public GiftDisplayBar displayBar;
    /**
     * Gifts waiting to show, in arrival order; onDisappeared takes them from the head.
     */
    public Queue<BaseGiftData> pendingGifts = new LinkedList<>();
    public BaseGiftData currentGift;
    /**
     * The user's own gift that last finished showing, kept so later gifts of its group extend it
     * instead of starting anew.
     */
    public BaseGiftData lastMyGift;
    /**
     * Gift taken off the bar by an interruption or by enqueueGift; onDisappeared shows it again
     * only while pendingCache is true.
     */
    public BaseGiftData cachedGift;
    public boolean pendingCache;
    public boolean isHiding = false;
    /**
     * Set when the current gift's count grows during the hide animation, so onDisappeared shows
     * that gift again instead of moving on.
     */
    public boolean pendingUpdate = false;
    public AvailableListener listener;

    public GiftDisplayBarController(GiftDisplayBar displayBar) {
        this.displayBar = displayBar;
        displayBar.setAnimationListener(new GiftDisplayBar.GiftAnimationListener() {
            @Override
            public void appeared() {
            }

            @Override
            public void hiding() {
                GiftDisplayBarController.this.isHiding = true;
            }

            @Override
            public void disappeared() {
                GiftDisplayBarController.this.isHiding = false;
                GiftDisplayBarController.this.onDisappeared();
            }
        });
    }

    // Picks the next gift to show once the bar has finished hiding.
    public final void onDisappeared() {
        if (this.currentGift != null) {
            Logger.info(logTag, "onDisappeared key=" + this.currentGift.getComboId());
        } else {
            Logger.info(logTag, "onDisappeared currentGift null");
        }

        // A count that grew during hiding comes first: the same gift reappears and the queue
        // waits.
        if (this.pendingUpdate) {
            this.pendingUpdate = false;
            this.showCurrentGift();
        } else {
            // The finished gift becomes lastMyGift only when it is the user's own.
            if (this.currentGift != null && this.currentGift.isMyGift()) {
                this.lastMyGift = this.currentGift;
            }

            // Queued gifts come before the cached one; poll on an empty queue would return null
            // anyway.
            BaseGiftData next = this.pendingGifts.size() >= 1 ? this.pendingGifts.poll() : null;
            if (next != null) {
                this.currentGift = next;
                this.showCurrentGift();
            } else if (this.pendingCache) {
                this.currentGift = this.cachedGift;
                this.cachedGift = null;
                this.pendingCache = false;
                this.showCurrentGift();
            } else {
                if (this.currentGift == null || this.currentGift.getComboId() == null) {
                    Logger.debug(logTag, "currentGift is null");
                }

                // With nothing left to show, the bar goes idle and the listener may supply a new
                // gift.
                this.currentGift = null;
                if (this.listener != null) {
                    this.listener.onAvailable();
                }
            }

        }
    }

    public boolean isIdle() {
        return this.currentGift == null;
    }

    public boolean isCurrentMyGift() {
        return this.currentGift != null && this.currentGift.isMyGift();
    }

    /**
     * Merges a gift into lastMyGift when they share a group, and returns true for any such gift
     * even when a lower nonzero target changes nothing. A target of 0 means the count is added: a
     * target of 10 plus a gift of count 5 gives 15. A changed lastMyGift is shown if the bar is
     * idle and queued otherwise.
     */
    public boolean updateMyLastGift(BaseGiftData gift) {
        if (this.lastMyGift != null && this.lastMyGift.sameGroup(gift)) {
            if (this.lastMyGift.getTarget() < gift.getTarget() || gift.getTarget() == 0) {
                this.lastMyGift.setTarget(gift.getTarget() == 0 ? this.lastMyGift.getTarget() + gift.getCount() : gift.getTarget());
                if (this.isIdle()) {
                    this.showGift(this.lastMyGift);
                } else {
                    this.enqueueGift(this.lastMyGift);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Queues the user's own gift while another gift plays, then interrupts that gift. Price is
     * target times unit price, and a failure while computing it leaves price at 0. If the bar
     * declines to flash at this price, nothing is queued or interrupted.
     */
    public void handleMyGiftWhilePlaying(BaseGiftData gift) {
        boolean sameGroup = false;
        int price = 0;

        try {
            price = gift.getTarget() * gift.getPrice();
        } catch (Exception e) {
            Logger.error(logTag, "onMyGiftComingWhilePlayingOthers " + e.getMessage());
        }

        if (this.displayBar.notShowGiftFlash(price)) {
            Logger.info(logTag, "onMyGiftComingWhilePlayingOthers notShowGiftFlash #####");
            return;
        } else if (this.lastMyGift != null && this.lastMyGift.sameGroup(gift)) {
            Logger.debug(logTag, "onMyGiftComingWhilePlayingOthers sameGroup with myLastGift " + gift.getGiftId() + " " + gift.getTarget() + " " + this.lastMyGift.getTarget());
            this.lastMyGift.setTarget(gift.getTarget() == 0 ? this.lastMyGift.getTarget() + gift.getCount() : gift.getTarget());
            Logger.info(logTag, "onMyGiftComingWhilePlayingOthers sameGroup with myLastGift " + gift.getGiftId());
            // The contains check keeps lastMyGift from sitting in the queue twice.
            if (!this.pendingGifts.contains(this.lastMyGift)) {
                this.pendingGifts.add(this.lastMyGift);
            }
        } else {
            // Unlike enqueueGift, this updates every queued gift of the same group, not just the
            // first.
            for (BaseGiftData g : this.pendingGifts) {
                if (g.sameGroup(gift)) {
                    sameGroup = true;
                    if (gift.getTarget() == 0) {
                        g.setTarget(g.getTarget() + gift.getCount());
                    } else if (gift.getTarget() > g.getTarget()) {
                        g.setTarget(gift.getTarget());
                    }
                }
            }

            Logger.info(logTag, "onMyGiftComingWhilePlayingOthers sameGroup = " + sameGroup + " " + gift.getGroupId());
            if (!sameGroup) {
                this.pendingGifts.add(gift);
            }
        }

        // Interrupt the gift being played so the queued one shows next.
        if (this.pendingGifts != null && !this.pendingGifts.isEmpty()) {
            Logger.info(logTag, "onMyGiftComingWhilePlayingOthers interruptCurrentAnim currentGift=" + this.currentGift);
            // This is skipped while the bar reports that an interruption is under way. Because
            // currentGift is now null, running it again would overwrite cachedGift with null.
            if (!this.displayBar.isInterruptAnim()) {
                this.cachedGift = this.currentGift;
                this.currentGift = null;
                this.displayBar.interruptCurrentAnim();
            }
        }
    }

    /**
     * Applies to cachedGift the same merge that updateCurrentGift applies to the current gift. Any
     * change sets pendingCache so that onDisappeared resumes the cached gift, and the method
     * returns true for any gift of the same group.
     */
    public final boolean updateCacheGift(BaseGiftData gift) {
        if (this.cachedGift != null && this.cachedGift.sameGroup(gift)) {
            if (gift.getTarget() > this.cachedGift.getTarget()) {
                this.cachedGift.setTarget(gift.getTarget());
                this.pendingCache = true;
            } else if (gift.getTarget() == 0) {
                int target = this.cachedGift.getTarget() + gift.getCount();
                this.cachedGift.setTarget(target);
                this.pendingCache = true;
            }

            Logger.info(logTag, "updateCacheGift gift=" + gift);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries the current gift first and checks the cached one only if that fails.
     */
    public boolean updateGift(BaseGiftData gift) {
        return this.updateCurrentGift(gift) || this.updateCacheGift(gift);
    }

    public void showGift(BaseGiftData gift) {
        if (gift != null) {
            this.currentGift = gift;
            this.showCurrentGift();
        }
    }

    /**
     * Does nothing when currentGift is null.
     */
    public final void showCurrentGift() {
        if (this.currentGift != null) {
            this.displayBar.setGiftInfo(this.currentGift);
            this.displayBar.appear();
        }
    }

    /**
     * A showing gift that isn't the user's own becomes cachedGift with pendingCache cleared, so it
     * returns only if updateCacheGift later changes it. The new gift is merged into the first
     * queued gift of its group, or appended to the queue.
     */
    public void enqueueGift(BaseGiftData gift) {
        if (this.currentGift != null && !this.currentGift.isMyGift()) {
            this.cachedGift = this.currentGift;
            this.pendingCache = false;
        }

        for (BaseGiftData g : this.pendingGifts) {
            if (g.sameGroup(gift)) {
                if (gift.getTarget() == 0) {
                    g.setTarget(g.getTarget() + gift.getCount());
                } else if (gift.getTarget() > g.getTarget()) {
                    g.setTarget(gift.getTarget());
                }

                return;
            }
        }

        this.pendingGifts.add(gift);
    }

    /**
     * Merges a gift of the same group into the current one: a higher target replaces the old
     * target, and a target of 0 adds the count. Returns true for any gift of the same group, even
     * one with a lower nonzero target that changes nothing.
     */
    public boolean updateCurrentGift(BaseGiftData gift) {
        if (this.currentGift != null && gift.sameGroup(this.currentGift)) {
            boolean needUpdate = false;
            if (this.currentGift.getTarget() < gift.getTarget()) {
                this.currentGift.setTarget(gift.getTarget());
                needUpdate = true;
            } else if (gift.getTarget() == 0) {
                int target = this.currentGift.getTarget() + gift.getCount();
                this.currentGift.setTarget(target);
                needUpdate = true;
            }

            Logger.info(logTag, "updateCurrentGift sameGroup needUpdate=" + needUpdate + " gift:" + gift + " isHiding=" + this.isHiding);
            if (needUpdate) {
                // While the bar is hiding, the change is left for onDisappeared, which shows the
                // gift again.
                if (this.isHiding) {
                    this.pendingUpdate = true;
                } else {
                    this.displayBar.updateCountingView(this.currentGift.getTarget());
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public void setAvailableListener(AvailableListener listener) {
        this.listener = listener;
    }

    public interface AvailableListener {
        void onAvailable();
    }
}
