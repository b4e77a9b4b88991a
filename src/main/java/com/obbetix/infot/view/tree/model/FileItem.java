/*
 * Holds a file's display name and path, and reports the file row layout as its view type.
 */
package com.obbetix.infot.view.tree.model;

import com.obbetix.infot.R;
import com.obbetix.infot.view.tree.ViewType;

public class FileItem implements ViewType {
    private String name;
    private String path;

    public FileItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int getViewType() {
        // Matches the layout id returned by FileAdapter.getViewType.
        return R.layout.item_file;
    }
}
