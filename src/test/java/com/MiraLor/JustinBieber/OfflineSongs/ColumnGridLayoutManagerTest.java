package com.MiraLor.JustinBieber.OfflineSongs;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /* A RecyclerView 1600 pixels wide on a screen 1080 pixels wide, laid out with two columns */
    private static int spanCount(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        view.layout(0, 0, 1600, 800);
        manager.onAttachedToWindow(view);
        int spanCount = manager.getSpanCount();
        // detached and attached again, as when its screen is left and shown again: the same count
        manager.onDetachedFromWindow(view, view.new Recycler());
        manager.onAttachedToWindow(view);
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test
    public void spanCountFollowsScreenOnMultiColumnDevicesOnly() {
        // the example of computeSpanCount: columns of 800, 533 and 400 against a target of 540
        assertEquals(3, spanCount("w1080dp-h1920dp-port-mdpi"));
        assertEquals(3, spanCount("w1080dp-h500dp-land-mdpi"));
        assertEquals(2, spanCount("w540dp-h960dp-port-xxhdpi"));
    }
}
