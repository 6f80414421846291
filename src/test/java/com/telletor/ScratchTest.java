package com.telletor;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        MainActivity a = Device.start();
        Device.answerLogin(a, true);
        Device.settle(a, 1500);
        ListView list = (ListView) a.findViewById(R.id.listView);
        System.out.println("XX count=" + list.getCount() + " children=" + list.getChildCount() + " h=" + list.getHeight() + " first=" + list.getFirstVisiblePosition() + " loading=" + a.loading + " offset=" + a.offset + " stop=" + a.stop);
        for (android.view.View v = list; v != null; v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null) System.out.println("XX " + v.getClass().getSimpleName() + " h=" + v.getHeight() + " w=" + v.getWidth() + " vis=" + v.getVisibility());
        android.view.ViewGroup ll = (android.view.ViewGroup) list.getParent().getParent();
        for (int i = 0; i < ll.getChildCount(); i++) { android.view.View c = ll.getChildAt(i); System.out.println("XX child " + c.getClass().getSimpleName() + " h=" + c.getHeight() + " mh=" + c.getMeasuredHeight() + " vis=" + c.getVisibility()); }
        list.setSelection(29);
        Device.settle(a, 1500);
        System.out.println("XX count=" + list.getCount() + " children=" + list.getChildCount() + " h=" + list.getHeight() + " first=" + list.getFirstVisiblePosition() + " loading=" + a.loading + " offset=" + a.offset);
    }
}
