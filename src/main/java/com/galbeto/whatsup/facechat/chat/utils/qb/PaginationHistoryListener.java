/*
 * A one-method callback that an implementer uses to load more history when downloadMore is called.
 */
package com.galbeto.whatsup.facechat.chat.utils.qb;

public interface PaginationHistoryListener {
    void downloadMore();
}
