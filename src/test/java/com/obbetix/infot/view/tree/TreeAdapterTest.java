/*
 * Checks under Robolectric that TreeAdapter shows a tree of DirItem and FileItem nodes as flat
 * RecyclerView rows, which grow and shrink in place when a directory row is clicked. The helpers
 * share one RecyclerView. layout measures it at a fixed 400x2000, rows reads the attached rows'
 * names in order, and click taps a row by name and lays the list out again. Every check on rows()
 * must follow a layout, because rows() sees only attached children.
 */
package com.obbetix.infot.view.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbetix.infot.R;
import com.obbetix.infot.view.tree.adapter.DirAdapter;
import com.obbetix.infot.view.tree.adapter.FileAdapter;
import com.obbetix.infot.view.tree.model.DirItem;
import com.obbetix.infot.view.tree.model.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeAdapterTest {
    private final RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());

    private void layout() {
        // The exact size lets the list lay out without a parent, and the height must fit every
        // expected row, because rows() counts only attached children.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private void click(String name) throws InterruptedException {
        Thread.sleep(510); // the row's double-click guard reads the wall clock
        // A name that is not shown gives index -1, getChildAt returns null for it, and the click
        // throws a NullPointerException.
        list.getChildAt(rows().indexOf(name)).performClick();
        // Laying out again attaches the rows the click inserted or drops the ones it removed, so
        // the next rows() call sees them.
        layout();
    }

    /** Expanding inserts children after the row; collapsing hides every descendant, and re-expanding restores inner expansion. */
    @Test
    public void expandsAndCollapsesInPlace() throws InterruptedException {
        TreeNode a = new TreeNode<>(new DirItem("A", "/A"));
        TreeNode b = new TreeNode<>(new DirItem("B", "/A/B"));
        b.addChild(new TreeNode<>(new FileItem("D.mp4", "/A/B/D.mp4")));
        // The chain adds B and then C.mp4 as children of A, and the expected order A, B, C.mp4
        // relies on that.
        a.addChild(b).addChild(new TreeNode<>(new FileItem("C.mp4", "/A/C.mp4")));
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setItemAnimator(null); // removed rows leave at once
        list.setAdapter(new TreeAdapter(new ArrayList<>(Collections.singletonList(a)),
                Arrays.<NodeBinder<?>>asList(new FileAdapter(), new DirAdapter())));
        layout();

        // Only A is a root, so before this click the list shows one row.
        click("A");
        assertEquals(Arrays.asList("A", "B", "C.mp4"), rows());
        click("B");
        assertEquals(Arrays.asList("A", "B", "D.mp4", "C.mp4"), rows());
        click("A");
        assertEquals(Collections.singletonList("A"), rows());
        // B kept its expanded flag while A was collapsed, so D.mp4 comes back without clicking B
        // again.
        click("A");
        assertEquals(Arrays.asList("A", "B", "D.mp4", "C.mp4"), rows());
        assertTrue(b.isExpanded());
        click("C.mp4"); // a leaf does not toggle
        assertEquals(4, rows().size());
    }
}
