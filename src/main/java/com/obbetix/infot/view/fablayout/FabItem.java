/*
 * Binds an element's data and scale, and reports the element's scaled pixel box.
 */
package com.obbetix.infot.view.fablayout;

import com.obbetix.common.bean.FabObj;

public interface FabItem {
    FabObj getFabObj();

    void bind(FabObj fabObj, float scale);

    int getLeftPx();

    int getTopPx();

    int getWidthPx();

    int getHeightPx();

}
