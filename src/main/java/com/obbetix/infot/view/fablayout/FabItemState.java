/*
 * Stores one element's FabObj and scale, and converts design units to pixels by multiplying by the
 * scale. Every getter reads fabObj, so bind must run first.
 */
package com.obbetix.infot.view.fablayout;

import com.obbetix.common.bean.FabObj;
import com.obbetix.common.util.Logger;

public class FabItemState implements FabItem {
    private FabObj fabObj;
    private float scale = 1;

    @Override
    public FabObj getFabObj() {
        return fabObj;
    }

    @Override
    public void bind(FabObj fabRaw, float scale) {
        this.fabObj = fabRaw;
        this.scale = scale;
        Logger.d("setFabRaw# %s", fabRaw.toString());
    }


    @Override
    public int getLeftPx() {
        return (int) (fabObj.getLeft() * scale);
    }

    @Override
    public int getTopPx() {
        return (int) (fabObj.getTop() * scale);
    }

    @Override
    public int getWidthPx() {
        // Width also applies scaleX and adds 1; for example, 200 × 1.5 × 0.5 = 150, which becomes
        // 151.
        return (int) (fabObj.getWidth() * fabObj.getScaleX() * scale) + 1;
    }

    @Override
    public int getHeightPx() {
        return (int) (fabObj.getHeight() * fabObj.getScaleY() * scale) + 1;
    }

    public int getFontSizePx() {
        // Font size subtracts 1 after truncating, so 20 × 0.5 × 1 gives 9.
        return (int) (fabObj.getFontSize() * scale * fabObj.getScaleX()) - 1;
    }



}
