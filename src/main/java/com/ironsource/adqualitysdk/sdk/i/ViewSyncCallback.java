package com.ironsource.adqualitysdk.sdk.i;

import java.util.List;

final class ViewSyncCallback extends ir {
    private ViewSyncTask task;
    private List items;

    /**
     * Keeps the owning task and the list so the list can be delivered later through the task's
     * outer instance.
     */
    ViewSyncCallback(ViewSyncTask task, List list) {
        this.task = task;
        items = list;
    }

    @Override
    public final void ﾒ() {
        z.access$16000(task.outer, items);
    }
}
