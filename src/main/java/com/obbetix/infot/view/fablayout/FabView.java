/*
 * Lets a view expose the scaled box that FabLayout uses to place it.
 */
package com.obbetix.infot.view.fablayout;

public interface FabView {
    FabItem getFabObject();
}
